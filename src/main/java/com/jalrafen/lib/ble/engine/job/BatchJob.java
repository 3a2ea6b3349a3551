/*
 * Presents several jobs as one job whose patches are the inner jobs' patches laid end to end, with
 * one id and one retry count.
 */
package com.jalrafen.lib.ble.engine.job;

import android.support.annotation.NonNull;

public class BatchJob implements IJob {


    @NonNull
    private long id;

    @NonNull
    private IJob[] jobs;
    private int retry;
    private int patchSize;
    /**
     * patchIndex[i] is where job i's patches start in the combined numbering; with patch sizes 3,
     * 2 and 4 it is [0, 3, 5], and patchSize is 9. Sizes are read only once, in the constructor.
     */
    private int[] patchIndex;

    public BatchJob(@NonNull long id, @NonNull IJob... jobs) {
        this.id = id;
        this.jobs = jobs;

        patchSize = 0;
        patchIndex = new int[jobs.length];
        patchIndex[0] = 0;
        for (int i =0; i< jobs.length; i++) {
            patchSize += jobs[i].getPatchSize();

            if (i > 0)
                patchIndex[i] = patchIndex[i -1] + jobs[i - 1].getPatchSize();
        }
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getPatchSize() {
        return patchSize;
    }

    @Override
    public Patch getPatch(int i) {
        // Searches from the last job for the first start offset not above i, so getPatch(6) in
        // that example picks job 2 and asks it for patch 1; a negative i returns null.
        for (int j = jobs.length - 1; j >= 0; j--) {
            if (patchIndex[j] <= i) {
                return jobs[j].getPatch(i - patchIndex[j]);
            }
        }

        return null;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean canRetry() {
        return retry < MAX_RETRY;
    }

    @Override
    public int getRetryCount() {
        return retry;
    }

    @Override
    public void increaseRetryCount() {
        retry += 1;
    }

    @Override
    public void resetPatches() {
        for (IJob job : jobs) {
            job.resetPatches();
        }
    }
}
