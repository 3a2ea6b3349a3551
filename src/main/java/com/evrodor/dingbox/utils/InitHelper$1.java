package com.evrodor.dingbox.utils;

import com.evrodor.dingbox.BoxManager;

class InitHelper$1 implements BoxManager.LauchSDKListener {
    InitHelper helper;

    @Override
    public void onBindStart() {
    }

    @Override
    public void onBindSuccess() {
        // Sync starts from the token step once binding succeeds.
        helper.runStep(0);
    }
}
