/*
 * Holds the state and GATT operations of a step-driven firmware upload over the SPOTA service. A
 * subclass's processStep picks the action for the current step and calls the helpers here, each of
 * which issues one write or read and returns before the device answers. The file, memory type,
 * bank and GPIO setters must run before the steps that read them. sendBlock advances the block and
 * chunk counters and sets lastBlockSent; together with endSignalSent and finished, these fields
 * tell processStep how far the upload has got.
 */
package com.jalrafen.memobox.dialog_suota.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalrafen.memobox.dialog_suota.LogUtils;
import com.jalrafen.memobox.dialog_suota.data.File;
import com.jalrafen.memobox.dialog_suota.data.Statics;

/**
 * Firmware update over the SPOTA/SUOTA service of a connected box. Subclasses drive the steps in
 * processStep; the GATT results reach processStep again through the caller. Progress is broadcast
 * as "ProgressUpdate" with the percentage in "progress".
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class DialogUpgradeManager {
    private static final String TAG = DialogUpgradeManager.class.getSimpleName();

    public interface UpgradeStatus {
        void onSuccess();

        void onError(int error);
    }

    /**
     * Every constructor call overwrites this, so getInstance returns whichever manager was built
     * last.
     */
    private static DialogUpgradeManager instance;

    public int type;
    protected Context context;
    protected BluetoothGatt gatt;
    protected File file;
    protected UpgradeStatus listener;
    protected int step = -1;
    protected int memoryType;
    protected int patchBaseAddress;
    protected int imageBank;
    protected int misoGpio;
    protected int mosiGpio;
    protected int csGpio;
    protected int sckGpio;
    /**
     * Index of the block being sent. It also counts the blocks whose last chunk has already been
     * queued.
     */
    protected int blockCounter = 0;
    /**
     * Index of the chunk last written from the current block. A value of -1 means the next
     * sendBlock call starts the block.
     */
    public int chunkCounter = -1;
    protected boolean lastBlockSent = false;
    protected boolean endSignalSent = false;
    protected boolean finished = false;

    /**
     * Keeps the context exactly as passed and registers this object as the static instance.
     */
    public DialogUpgradeManager(Context context, BluetoothGatt gatt) {
        this.context = context;
        this.gatt = gatt;
        instance = this;
    }

    /**
     * The manager of the upgrade in progress (the last one made)
     */
    public static DialogUpgradeManager getInstance() {
        return instance;
    }

    public abstract void processStep(Intent intent);

    protected abstract int getSpotaMemDev();

    public void registerListener(UpgradeStatus listener) {
        this.listener = listener;
    }

    public void setImageBank(int imageBank) {
        this.imageBank = imageBank;
    }

    public void setMemoryType(int memoryType) {
        this.memoryType = memoryType;
    }

    public void setPatchBaseAddress(int patchBaseAddress) {
        this.patchBaseAddress = patchBaseAddress;
    }

    public void setMISO_GPIO(int gpio) {
        this.misoGpio = gpio;
    }

    public void setMOSI_GPIO(int gpio) {
        this.mosiGpio = gpio;
    }

    public void setCS_GPIO(int gpio) {
        this.csGpio = gpio;
    }

    public void setSCK_GPIO(int gpio) {
        this.sckGpio = gpio;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Runs processStep at once on the calling thread, with an intent that carries only the step,
     * so no error or readback extra is present.
     */
    protected void goToStep(int newStep) {
        Intent intent = new Intent();
        intent.putExtra("step", newStep);
        processStep(intent);
    }

    protected void onSuccess() {
        // finished is set before the listener runs, so a processStep call made from inside the
        // listener already sees the upload as over.
        finished = true;
        LogUtils.i(TAG, "upgrade finished");
        if (listener != null) {
            listener.onSuccess();
        }
    }

    protected void onError(int error) {
        LogUtils.e(TAG, "upgrade error " + error);
        // Also marks the upload finished. The helpers below pass 0 here when the SPOTA service or
        // a characteristic is missing.
        finished = true;
        if (listener != null) {
            listener.onError(error);
        }
    }

    protected BluetoothGattCharacteristic getCharacteristic(java.util.UUID uuid) {
        BluetoothGattService service = gatt.getService(Statics.SPOTA_SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void writeValue(java.util.UUID uuid, int value, int format) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(uuid);
        if (characteristic == null) {
            onError(0);
            return;
        }
        // setValue stores the integer little-endian at offset 0. The device's answer comes later
        // through the GATT callback, not from this method.
        characteristic.setValue(value, format, 0);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns on the status notifications (written to the CCCD of the status characteristic)
     */
    protected void enableNotifications() {
        BluetoothGattCharacteristic characteristic = getCharacteristic(Statics.SPOTA_SERV_STATUS_UUID);
        if (characteristic == null) {
            onError(0);
            return;
        }
        // This only turns on local delivery of notifications. The descriptor write below asks the
        // device to start sending them.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Statics.CLIENT_CONFIG_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    protected void setSpotaMemDev() {
        writeValue(Statics.SPOTA_MEM_DEV_UUID, getSpotaMemDev(), BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    protected void setSpotaGpioMap() {
        // Packs four GPIO numbers one per byte, MISO highest. For example, MISO 5, MOSI 6, CS 3
        // and SCK 0 give 0x05060300, which goes out as the bytes 00 03 06 05. Each number must fit
        // in 8 bits, or it spills into its neighbour's byte.
        int map = (misoGpio << 24) | (mosiGpio << 16) | (csGpio << 8) | sckGpio;
        writeValue(Statics.SPOTA_GPIO_MAP_UUID, map, BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    /**
     * Patch length of the next block (the last block may be shorter)
     */
    protected void setPatchLength() {
        // For 501 bytes in 240-byte blocks, blocks 0 and 1 give 240, and block 2 gives 501 - 480 =
        // 21.
        int length = file.getBlockSize(blockCounter);
        writeValue(Statics.SPOTA_PATCH_LEN_UUID, length, BluetoothGattCharacteristic.FORMAT_UINT16);
    }

    /**
     * Writes the next chunk of the current block. chunkCounter returns to -1 after the block's
     * last chunk; lastBlockSent is set after the last block.
     */
    public void sendBlock() {
        if (lastBlockSent || file == null) {
            return;
        }
        byte[][] block = file.getBlock(blockCounter);
        // Incremented before use, so the -1 left by the previous block selects chunk 0.
        chunkCounter++;
        BluetoothGattCharacteristic characteristic = getCharacteristic(Statics.SPOTA_PATCH_DATA_UUID);
        if (characteristic == null) {
            onError(0);
            return;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(block[chunkCounter]);
        boolean lastChunk = chunkCounter == block.length - 1;
        // The counters move on before the last chunk is written. When that write completes and
        // processStep runs again, the state already points at the next block.
        if (lastChunk) {
            chunkCounter = -1;
            blockCounter++;
            if (blockCounter >= file.getNumberOfBlocks()) {
                lastBlockSent = true;
            }
            Intent progress = new Intent("ProgressUpdate");
            // Whole percent of blocks done. With 3 blocks the broadcasts carry 33, 66 and 100.
            progress.putExtra("progress", blockCounter * 100 / file.getNumberOfBlocks());
            context.sendBroadcast(progress);
        }
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Tells the box the image is complete
     */
    public void sendEndSignal() {
        writeValue(Statics.SPOTA_MEM_DEV_UUID, 0xFE000000, BluetoothGattCharacteristic.FORMAT_UINT32);
        // SuotaManager's step 5 checks this flag to move on from the end signal to success and the
        // reboot signal.
        endSignalSent = true;
    }

    /**
     * Lets the box restart with the new image
     */
    protected void sendRebootSignal() {
        writeValue(Statics.SPOTA_MEM_DEV_UUID, 0xFD000000, BluetoothGattCharacteristic.FORMAT_UINT32);
    }

    protected void readNextCharacteristic() {
        // Unlike the write helpers, this reports no error when the characteristic is missing; it
        // simply reads nothing.
        BluetoothGattCharacteristic characteristic = getCharacteristic(Statics.SPOTA_MEM_INFO_UUID);
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    protected void disconnect() {
        gatt.disconnect();
    }
}
