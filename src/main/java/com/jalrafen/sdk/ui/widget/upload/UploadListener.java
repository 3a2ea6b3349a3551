package com.jalrafen.sdk.ui.widget.upload;

/**
 * onProgress gets the cumulative count, so writes of 4096 and then 1000 bytes report 4096, then
 * 5096.
 */
public interface UploadListener {
    /**
     * 开始
     */
    void onStart();

    /**
     * 进度
     * 
     * @param value
     *            总历史，而不是当前的长度
     */
    void onProgress(long value);
}
