package com.evrodor.dingbox.utils;

public class DingBoxConnectHelper {
    /**
     * Every bind outcome from the listener below is forwarded to this callback.
     */
    DingCareCallBack callBack;
}
