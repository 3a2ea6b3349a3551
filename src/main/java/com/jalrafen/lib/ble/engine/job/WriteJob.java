/*
 * newJob always passes a null generator, so data is split into 20-byte patches; the write type is
 * applied to each characteristic write.
 */
package com.jalrafen.lib.ble.engine.job;

public class WriteJob extends Job implements IWriteJob {
    private WriteJob(long id, int writeType, Object target, byte[] data,
            IJobPatchGenerator jobPatchGenerator) {
        super(id, writeType, target, data, jobPatchGenerator);
    }

    public static IWriteJob newJob(long id, int writeType, Object target, byte[] data) {
        return new WriteJob(id, writeType, target, data, null);
    }
}
