/*
 * Callback base class whose five methods are all empty. A subclass overrides only the events it
 * cares about, and the rest are ignored.
 */
package com.evrodor.dingbox.utils;

public class DingCareCallBack {
    public void onSuccess() {
    }

    public void onFailure(int code) {
    }

    public void onError(int errorCode) {
    }

    public void onProgress(int code) {
    }

    public void onPartialError(int errorCode) {
    }
}
