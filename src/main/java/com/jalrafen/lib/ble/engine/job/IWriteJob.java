/*
 * Empty subtype of IJob; BleEngine and IBleIO accept it and return it for write batches.
 */
package com.jalrafen.lib.ble.engine.job;

public interface IWriteJob extends IJob {}
