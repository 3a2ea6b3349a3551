/*
 * Keeps a process-wide, in-memory lookup from a device's id to the last address and scan record
 * stored for it. init must run once before getInstance, and putCache and remove fill and empty
 * both maps together.
 */
package com.jalrafen.lib.ble.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.lib.ble.device.IBleDevice;

import java.util.HashMap;
import java.util.Map;

public class ConnectionCacher {

    private static final String BLE_LIB_CONNECTION_CACHE = "ble_lib_connection_cache";
    private static ConnectionCacher INSTANCE;

    private SharedPreferences preferences;
    private Map<String, String> addressCaches;
    private Map<String, byte[]> scanRecordCaches;

    /**
     * A second call throws IllegalAccessError instead of replacing the instance, so existing
     * holders keep the same maps.
     */
    public static synchronized void init(Context context) {
        if (INSTANCE != null)
            throw new IllegalAccessError("call init more then once?");

        INSTANCE = new ConnectionCacher(context);
    }

    private ConnectionCacher(Context context) {
        preferences = context.getSharedPreferences(BLE_LIB_CONNECTION_CACHE, Context.MODE_PRIVATE);
        addressCaches = new HashMap<>();
        scanRecordCaches = new HashMap<>();
    }

    public static ConnectionCacher getInstance() {
        if (INSTANCE == null)
            throw new IllegalAccessError("Call init firstly");

        return INSTANCE;
    }

    /**
     * Returns null for an id that was never stored or has been removed; putCache can also store
     * null values, since HashMap accepts them.
     */
    public String getAddressCache(IBleDevice device) {
        return addressCaches.get(device.getDeviceId());
    }

    public byte[] getScanRecordCache(IBleDevice device) {
        return scanRecordCaches.get(device.getDeviceId());
    }

    public void putCache(IBleDevice device, String address, byte[] scanRecord) {
        addressCaches.put(device.getDeviceId(), address);
        scanRecordCaches.put(device.getDeviceId(), scanRecord);
    }

    public void remove(IBleDevice device) {
        addressCaches.remove(device.getDeviceId());
        scanRecordCaches.remove(device.getDeviceId());
    }
}
