/*
 * Signals that a job could not be queued because the queue is full.
 */
package com.jalrafen.lib.ble.throwable.exception;

public class OfferJobQueueException extends Exception {
    public OfferJobQueueException() {
        super("the job queue is full...");
    }
}
