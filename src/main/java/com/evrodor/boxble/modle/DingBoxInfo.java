/*
 * Mutable holder for firmware and hardware version strings, written through setters and shown only
 * by toString.
 */
package com.evrodor.boxble.modle;

public class DingBoxInfo {
    /**
     * Both fields start null, and toString prints them as "null" until they are set.
     */
    String firmwareVersion;
    String hardwareVersion;

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
    @Override
    public String toString() {
        return "DingBoxInfo{" +
                "firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                '}';
    }
}
