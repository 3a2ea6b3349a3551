/*
 * Turns the result of a device bind into calls on the helper's DingCareCallBack.
 * BindResultListener receives the bind processor's events: success is passed straight through, and
 * each failure code is changed to this SDK's own code before onFailure is called. The listener's
 * helper, and that helper's callBack, must both be assigned before any event arrives, because
 * neither is checked for null.
 */
package com.evrodor.dingbox.utils;

import com.evrodor.dingbox.processer.BindActiveDeviceProcesser;

public class DingBoxConnectHelper {
    DingCareCallBack callBack;

    static class BindResultListener implements BindActiveDeviceProcesser.BindActiveListener {
        DingBoxConnectHelper helper;

        @Override
        public void onStart() {
        }

        @Override
        public void onError(int errorCode, int subErrorCode) {
            // The mapping is many-to-one: 1011 and 102 both become 2007. Any code not listed is
            // passed on unchanged, and the sub-error code is always dropped.
            if (errorCode == 108) {
                helper.callBack.onFailure(2004);
            } else if (errorCode == 1011) {
                helper.callBack.onFailure(2007);
            } else if (errorCode == 102) {
                helper.callBack.onFailure(2007);
            } else if (errorCode == 103) {
                helper.callBack.onFailure(2008);
            } else if (errorCode == 105) {
                helper.callBack.onFailure(2009);
            } else if (errorCode == 1010) {
                helper.callBack.onFailure(2010);
            } else {
                helper.callBack.onFailure(errorCode);
            }
        }

        @Override
        public void onSuccess() {
            helper.callBack.onSuccess();
        }
    }
}
