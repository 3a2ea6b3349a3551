/*
 * Nordic DFU firmware-update service whose progress notification, when tapped, opens
 * SettingActivity.
 */
package com.evrodor.dingbox.service;

import android.app.Activity;

import com.evrodor.dingbox.ui.setting.SettingActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return SettingActivity.class;
    }
}
