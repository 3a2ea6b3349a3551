package com.jalrafen.sdk.core.sdk;

/**
 * Chainable options for MemoSDK.init; each setter returns this. The device module is on by default
 * and the drugs provider is null until set.
 */
public class MemoSDKConfigs {

    private boolean withDeviceModule = true;

    private IDrugsProvider drugsProvider;

    public MemoSDKConfigs setDrugsProvider(IDrugsProvider drugsProvider) {
        this.drugsProvider = drugsProvider;
        return this;
    }

    public MemoSDKConfigs enableDeviceModule(boolean enable) {
        withDeviceModule = enable;
        return this;
    }

    public IDrugsProvider getDrugsProvider() {
        return drugsProvider;
    }

    public boolean isWithDeviceModule() {
        return withDeviceModule;
    }
}
