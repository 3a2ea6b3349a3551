/*
 * Empty subtype of IJob that adds no members of its own.
 */
package com.jalrafen.lib.ble.engine.job;

public interface IReadJob extends IJob {}
