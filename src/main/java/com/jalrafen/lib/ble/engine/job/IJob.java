/*
 * Contract for a schedulable GATT job that splits its data into indexed patches, carries a task id
 * and counts its retries.
 */
package com.jalrafen.lib.ble.engine.job;

public interface IJob {

    int MAX_RETRY = 3;
    int PACKAGE_MAX_SIZE = 20;

    void setId(long id);

    int getPatchSize();

    /**
     * 可能按照不同的size分包传输数据。这里封装数据的分包方式
     * @param i patch index
     * @return patch
     */
    Patch getPatch(int i);

    long getId();

    boolean canRetry();

    int getRetryCount();

    void increaseRetryCount();

    void resetPatches();
}
