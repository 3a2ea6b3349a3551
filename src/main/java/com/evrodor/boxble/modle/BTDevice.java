/*
 * Serializable snapshot of a scanned device. It holds the address, the name, and the configuration
 * parsed from the scan record, and equality uses the address and name only.
 */
package com.evrodor.boxble.modle;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class BTDevice implements Serializable {
    String address;
    String name;
    BoxConfigInfo configInfo;

    public BTDevice(BluetoothDevice device, byte[] scanRecord) {
        this.address = device.getAddress();
        this.name = device.getName();
        // The scan record is parsed once, here. BoxConfigInfo keeps its defaults when the record
        // is too short.
        this.configInfo = new BoxConfigInfo(scanRecord);
    }

    public String getAddress() {
        return address;
    }

    /**
     * Strips the colons, so "01:23:45:67:89:AB" becomes "0123456789AB". getAddressCompact returns
     * the same result.
     */
    public String getAddressHex() {
        return address.replace(":", "");
    }

    public String getAddressCompact(){
        return address.replace(":","");
    }

    public String getName() {
        return name;
    }


    public BoxConfigInfo getConfigInfo() {
        return configInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BTDevice device = (BTDevice) o;

        // configInfo is left out of equality. A null name matches only another null name, and
        // hashCode mixes the same two fields so equal devices hash alike.
        return address.equals(device.address) && (name != null ? name.equals(device.name) : device.name == null);

    }

    @Override
    public int hashCode() {
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
