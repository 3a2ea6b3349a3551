/*
 * Progress message carrying the bytes read so far and the expected total, posted on DingBus by
 * FileResponseBody.
 */
package com.evrodor.dingbox.update;

public class FileLoadEvent {

    long progress;
    long total;


    public void setTotal(long total) {
        this.total = total;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
