/*
 * Passes -1 as the write type, which JobWorker treats as a read; any data is split like a write.
 */
package com.jalrafen.lib.ble.engine.job;

public class ReadJob extends Job implements IReadJob {
    private ReadJob(long id, Object target, byte[] data) {
        super(id, -1, target, data, null);
    }

    public static IReadJob newJob(long id, Object target, byte[] data) {
        return new ReadJob(id, target, data);
    }
}
