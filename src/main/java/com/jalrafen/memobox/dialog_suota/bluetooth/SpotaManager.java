/*
 * Drives a SPOTA firmware upgrade as a step machine fed by Intents. processStep first acts on an
 * error, a memory-device reply or an explicit step from the extras, then performs the action of
 * the current step: notifications, memory-device write, memory-info reads, patch length and
 * blocks, end signal and finish. processMemDevValue checks the device's reply to memory-device
 * writes in steps 2 and 9 and advances or fails. getSpotaMemDev packs the memory type and patch
 * base address into the 32-bit value that is written. The memory-info characteristic must be set
 * before steps 4 and 8 can read it.
 */
package com.jalrafen.memobox.dialog_suota.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.jalrafen.memobox.dialog_suota.LogUtils;
import com.jalrafen.memobox.dialog_suota.data.Statics;

/**
 * Manages the upgrade process using SPOTA.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SpotaManager extends DialogUpgradeManager {

    private static final String TAG = SpotaManager.class.getSimpleName();

    public static final int TYPE = 2;

    // Memory types
    public static final int MEMORY_TYPE_SYSTEM_RAM = 0;
    public static final int MEMORY_TYPE_RETENTION_RAM  = 1;
    public static final int MEMORY_TYPE_EXTERNAL_I2C  = 2;
    public static final int MEMORY_TYPE_EXTERNAL_SPI  = 3;

    /**
     * SPOTA memory info characteristic.
     */
    private BluetoothGattCharacteristic spotaMemInfoCharacteristic = null;

    public SpotaManager(Context context, BluetoothGatt gatt) {
        super(context, gatt);
        this.type = TYPE;
    }

    @Override
    public void processStep(Intent intent) {
        // Each extra defaults to -1, so only non-negative values count as present.
        int newStep = intent.getIntExtra("step", -1);
        int error = intent.getIntExtra("error", -1);
        int memDevValue = intent.getIntExtra("memDevValue", -1);

        // An error takes priority over a memory-device reply, which takes priority over a new
        // step. With error 0 and step 5 both present, onError runs and the step extra is ignored.
        if (error >= 0)
            onError(error);
        else if (memDevValue >= 0)
            processMemDevValue(memDevValue);
        else if (newStep >= 0)
            step = newStep;
        else {
            // Reached only when the Intent carries none of the three control extras.
            int characteristic = intent.getIntExtra("characteristic", -1);
            String value = intent.getStringExtra("value");
            readNextCharacteristic();
        }

        Log.d(TAG, "step " + step);

        // Runs on whatever step holds after the branch above, so the current step's action can run
        // again on unrelated Intents.
        switch(step) {
            case 0:
                // Resets to -1, which matches no case, so later Intents do nothing here until a
                // new step arrives.
                step = -1;
                break;
            case 1:
                enableNotifications();
                break;
            case 2:
                setSpotaMemDev();
                break;
            case 3:
                goToStep(4);
                break;
            case 4:
                readMemInfo();
                break;
            case 5:
                // A memory-info value of 0 with blocks still to send moves to step 6. Once the
                // last block is sent it moves to step 9. Any other nonzero value with blocks left
                // keeps the step unchanged.
                int memInfoValue = intent.getIntExtra("value", -1);
                // %#10x adds a 0x prefix and pads to 10 characters, e.g. 1 becomes "       0x1".
                String stringValue = String.format("%#10x", memInfoValue);
                Log.d(TAG, "mem info: " + stringValue);
                if (!lastBlockSent && memInfoValue == 0)
                    goToStep(6);
                else if (lastBlockSent)
                    goToStep(9);
                break;
            case 6:
                // After the last block, step 6 skips the patch length and goes to step 8 to read
                // memory info.
                if (!lastBlockSent)
                    setPatchLength();
                else
                    goToStep(8);
                break;
            case 7:
                sendBlock();
                break;
            case 8:
                readMemInfo();
                break;
            case 9:
                sendEndSignal();
                break;
            case 10:
                // The finished flag prevents onSuccess and disconnect from running twice if step
                // 10 is processed again.
                if (!finished) {
                    onSuccess();
                    disconnect();
                }
                break;
        }
    }

    @Override
    protected int getSpotaMemDev() {
        int spotaMemDev;

        int memTypeBits = 0x0;
        int patchBaseAddrBits = 0x0;
        boolean hasPatchBaseAddrBits = false;

        // Case labels use raw memoryType values. 2 gives type bits 0x1 with no address, 3 gives
        // 0x3 with an address, 4 gives 0x2 with an address, and any other value gives 0.
        switch (memoryType) {
            case 2:
                memTypeBits = 0x1;
                break;
            case 3:
                memTypeBits = MEMORY_TYPE_EXTERNAL_SPI;
                hasPatchBaseAddrBits = true;
                break;
            case 4:
                memTypeBits = 0x2;
                hasPatchBaseAddrBits = true;
                break;
        }

        if (hasPatchBaseAddrBits) {
            // The address keeps only its low 24 bits because the top byte holds the type.
            // memoryType 3 with patchBaseAddress 0x12345678 yields 0x03345678, and memoryType 2
            // yields 0x01000000.
            patchBaseAddrBits = patchBaseAddress & 0x00FFFFFF;
        }

        spotaMemDev = (memTypeBits << 24) | patchBaseAddrBits;
        return spotaMemDev;
    }

    public BluetoothGattCharacteristic getSpotaMemInfoCharacteristic() {
        return spotaMemInfoCharacteristic;
    }

    public void setSpotaMemInfoCharacteristic(BluetoothGattCharacteristic spotaMemInfoCharacteristic) {
        this.spotaMemInfoCharacteristic = spotaMemInfoCharacteristic;
    }

    private void readMemInfo() {
        Log.d(TAG, "readMemInfo");
        if (getSpotaMemInfoCharacteristic() != null) {
            gatt.readCharacteristic(getSpotaMemInfoCharacteristic());
        } else {
            Log.e(TAG, "spotaMemInfoCharacteristic not set");
        }
    }

    @Override
    public void sendEndSignal() {
        BluetoothGattCharacteristic characteristic = gatt.getService(Statics.SPOTA_SERVICE_UUID).getCharacteristic(Statics.SPOTA_MEM_DEV_UUID);

        // Written as an unsigned 32-bit value at offset 0 with upper byte 0xFF and zero address
        // bits, the same layout as getSpotaMemDev.
        characteristic.setValue(0xFF000000, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
        gatt.writeCharacteristic(characteristic);
        // Set as soon as the write is queued, before any reply from the device.
        endSignalSent = true;
    }

    private void processMemDevValue(int memDevValue) {
        String stringValue = String.format("%#10x", memDevValue);
        Log.d(TAG, "processMemDevValue() step: " + step + ", value: " + stringValue);
        // Only steps 2 and 9 interpret the reply; in any other step it is just logged.
        switch (step) {
            case 2:
                // After the memory-device write in step 2, a reply of 1 advances to step 3 and
                // anything else calls onError(0).
                if (memDevValue == 1) {
                    LogUtils.i(TAG, "Set SPOTA_MEM_DEV: 0x1");
                    goToStep(2 + 1);
                } else
                    onError(0);
                break;
            case 9:
                // After the end signal in step 9, the device must report 3 to move to step 10; any
                // other value calls onError(0).
                if (memDevValue == 3) {
                    goToStep(9 + 1);
                } else {
                    LogUtils.i(TAG, "Set SPOTA_MEM_DEV: 0x03");
                    onError(0);
                }
                break;
        }
    }
}
