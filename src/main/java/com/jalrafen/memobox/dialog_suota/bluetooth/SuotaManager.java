/*
 * processStep reads three extras, each -1 when absent. An error of 0 or more ends the upload
 * through onError, and a memDevValue of 0 or more is only logged. Otherwise a given step replaces
 * the stored one, and then the stored step runs. Step 5 sends one chunk per call, then the end
 * signal, then success, so the caller has to run processStep again after each write completes.
 */
package com.jalrafen.memobox.dialog_suota.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalrafen.memobox.dialog_suota.LogUtils;

/**
 * Firmware update by SUOTA: notifications (1), memory device (2), GPIO map (3), patch length (4),
 * then blocks (5), each confirmed by the box, and at last the end and reboot signals.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SuotaManager extends DialogUpgradeManager {
    private static final String TAG = SuotaManager.class.getSimpleName();
    public static final int TYPE = 1;

    private static final int MEMORY_TYPE_EXTERNAL_I2C = 0x12;
    private static final int MEMORY_TYPE_EXTERNAL_SPI = 0x13;

    public SuotaManager(Context context, BluetoothGatt gatt) {
        super(context, gatt);
        this.type = TYPE;
    }

    @Override
    public void processStep(Intent intent) {
        int newStep = intent.getIntExtra("step", -1);
        int error = intent.getIntExtra("error", -1);
        int memDevValue = intent.getIntExtra("memDevValue", -1);
        // The error is checked first, so an intent carrying both an error and a step never
        // advances.
        if (error >= 0) {
            onError(error);
            return;
        }
        if (memDevValue >= 0) {
            LogUtils.d(TAG, "memDev readback " + memDevValue);
            return;
        }
        // An intent without a step repeats the stored step. This is how step 5 sends one chunk
        // after another.
        if (newStep >= 0) {
            step = newStep;
        }
        LogUtils.d(TAG, "step " + step);
        switch (step) {
            case 1:
                enableNotifications();
                break;
            case 2:
                setSpotaMemDev();
                break;
            case 3:
                setSpotaGpioMap();
                break;
            case 4:
                setPatchLength();
                break;
            case 5:
                if (!lastBlockSent) {
                    // A chunkCounter of -1 marks a block boundary, and the flag makes this length
                    // write happen only once. With 501 bytes in 240-byte blocks, block 2 is 21
                    // bytes, so 21 is written before its two chunks.
                    if (chunkCounter == -1 && isShortLastBlock() && !lastPatchLengthSet) {
                        // the last block is shorter: its length goes first, then step 5 again
                        lastPatchLengthSet = true;
                        setPatchLength();
                    } else {
                        sendBlock();
                    }
                } else if (!endSignalSent) {
                    sendEndSignal();
                } else if (!finished) {
                    // onSuccess sets finished before the reboot signal goes out, so any later
                    // step-5 call does nothing.
                    onSuccess();
                    sendRebootSignal();
                }
                break;
            default:
                break;
        }
    }

    private boolean lastPatchLengthSet = false;

    private boolean isShortLastBlock() {
        // The blockCounter > 0 check leaves out a one-block file, whose length step 4 has already
        // written.
        return blockCounter > 0 && blockCounter == file.getNumberOfBlocks() - 1
                && file.getBlockSize(blockCounter) != file.getFileBlockSize();
    }

    @Override
    protected int getSpotaMemDev() {
        // Any memoryType other than SpotaManager's I2C constant selects SPI. The type goes in the
        // top byte and the bank in the low byte, so SPI with bank 1 gives 0x13000001.
        int memType = memoryType == SpotaManager.MEMORY_TYPE_EXTERNAL_I2C ? MEMORY_TYPE_EXTERNAL_I2C : MEMORY_TYPE_EXTERNAL_SPI;
        return (memType << 24) | (imageBank & 0xFF);
    }
}
