package com.jalrafen.lib.ble.throwable;

/**
 * The action for writing no response operation
 */

public class DoneWriteNoResponseThrowable extends Throwable {

}
