/*
 * Wraps a single FeedbackDataEntry behind a getter and setter; it stays null until set.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

public class FeedbackEntry {
    private FeedbackDataEntry data;

    public FeedbackDataEntry getData() {
        return data;
    }

    public void setData(FeedbackDataEntry data) {
        this.data = data;
    }
}
