package com.jalrafen.memobox.dialog_suota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive takes no action for any intent it receives.
 */
public class BluetoothGattReceiver extends BroadcastReceiver {

    public BluetoothGattReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
