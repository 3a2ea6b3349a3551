/*
 * Runs a firmware upgrade over BLE by driving a SuotaManager step machine from GATT events.
 * onStartUpgrade builds the manager on the connector's current BluetoothGatt, registers the GATT
 * listener and a "ProgressUpdate" broadcast receiver, then reads the firmware file and sends the
 * first step. After that, descriptor writes, status notifications and characteristic writes are
 * turned into "BluetoothGattUpdate" intents carrying step, error or memDevValue extras and passed
 * to processStep, which moves the manager forward. The manager reports back through onSuccess or
 * onError. The listener and receiver are removed on cancel, on error, or one second after success.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade.imp.v1;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jalrafen.lib.ble.listener.IConnectionStateChangedListener;
import com.jalrafen.lib.ble.listener.OnBluetoothGattCallbackListener;
import com.jalrafen.memobox.dialog_suota.bluetooth.DialogUpgradeManager;
import com.jalrafen.memobox.dialog_suota.bluetooth.SpotaManager;
import com.jalrafen.memobox.dialog_suota.bluetooth.SuotaManager;
import com.jalrafen.memobox.dialog_suota.data.Statics;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHandler;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MemoUpgradeV1Handler extends MemoUpgradeHandler implements DialogUpgradeManager.UpgradeStatus, IConnectionStateChangedListener {

    private static final String TAG = MemoUpgradeV1Handler.class.getSimpleName();

    /**
     * Parsed from a string to 240, and applied to the manager's file object in upgradeFirmware.
     */
    private static final int DATA_BLOCK_SIZE = Integer.valueOf("240");

    /**
     * A new manager is made on every start, and every GATT handler below calls processStep on it,
     * so those handlers rely on onStartUpgrade having run first.
     */
    private DialogUpgradeManager dialogUpgradeManager;
    /**
     * Its isUpgrading flag, set in upgradeFirmware, makes a second upgrade() call return early
     * while an attempt is running.
     */
    private FirmwareUpgradeInfo upgradeInfo;

    /**
     * Registered with the connector only for the length of an upgrade. Each callback returns
     * whether this handler consumed the event, and false leaves it to other listeners.
     */
    private OnBluetoothGattCallbackListener onBluetoothGattCallbackListener = new OnBluetoothGattCallbackListener() {
        @Override
        public boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            return MemoUpgradeV1Handler.this.handleSpotaServiceStatusWrite(getDevice(), gatt, descriptor, status);
        }

        @Override
        public boolean onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // UUIDs are compared as strings, and only status-characteristic notifications are
            // consumed; any other change returns false.
            if (characteristic.getUuid().toString().equals(Statics.SPOTA_SERV_STATUS_UUID.toString())) {
                MemoUpgradeV1Handler.this.handleSpotaServiceStatusChange(getDevice(), gatt, characteristic);
                return true;
            }
            return false;
        }

        @Override
        public boolean onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            return MemoUpgradeV1Handler.this.handleUpgradeCharacteristicWrite(getDevice(), gatt, characteristic, status);
        }
    };

    private Context context;

    /**
     * The int extra defaults to 0 and is multiplied by 100 before it is forwarded, so a broadcast
     * with 7 reports 700.
     */
    private BroadcastReceiver progressUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            MemoUpgradeV1Handler.this.notifyUpgradeProgress(progress * 100);
        }
    };


    public MemoUpgradeV1Handler(Context context, MemoBoxDeviceEntity deviceEntity) {
        super(deviceEntity);
        this.context = context;
    }

    @Override
    protected void onStartUpgrade() {
        // Binds to whatever GATT the connector holds right now, so the device must already be
        // connected; registering this class right after lets the manager's results reach onSuccess
        // and onError.
        this.dialogUpgradeManager = new SuotaManager(BaseApplication.getContext(),
                getDevice().getConnector().getBluetoothGatt());
        this.dialogUpgradeManager.registerListener(this);

        getDevice().getConnector().registerBluetoothGattCallbackListener(onBluetoothGattCallbackListener);

        // A fresh info object each start, so an isUpgrading flag left over from an earlier attempt
        // cannot block upgrade().
        this.upgradeInfo = new FirmwareUpgradeInfo();

        context.registerReceiver(progressUpdateReceiver, new IntentFilter("ProgressUpdate"));

        upgrade(firmwareFile);
    }

    @Override
    protected void onCancelUpgrade() {
        getDevice().getConnector().unregisterBluetoothGattCallbackListener(onBluetoothGattCallbackListener);
        context.unregisterReceiver(progressUpdateReceiver);
    }

    /**
     * Nothing to do here, because onSuccess already unregisters the listener and the receiver
     * before calling notifySuccess.
     */
    @Override
    protected void onUpgradeSuccess() {

    }

    @Override
    protected void onUpgradeError() {
        getDevice().getConnector().unregisterBluetoothGattCallbackListener(onBluetoothGattCallbackListener);
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so the exception is swallowed and error cleanup can finish even if the
        // receiver was already removed.
        try {
            context.unregisterReceiver(progressUpdateReceiver);
        } catch (Exception ex) {
        }
    }

    //callback from dialog manager
    @Override
    public void onSuccess() {
        // Cleanup and the success notice run 1000 ms later on eventHandler, not inside the
        // manager's callback.
        eventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MemoUpgradeV1Handler.this.getDevice().getConnector().unregisterBluetoothGattCallbackListener(onBluetoothGattCallbackListener);
                context.unregisterReceiver(progressUpdateReceiver);
                MemoUpgradeV1Handler.this.notifySuccess();
            }
        }, 1000);
    }

    @Override
    public void onError(int e) {
        // The code e is not passed on; every manager error becomes a plain notifyError.
        notifyError();
    }

    /**
     * Returns quietly if the base class is not upgrading or an attempt is already running. A null
     * upgradeInfo, a missing or empty file, an exception while reading, or a nonzero result from
     * upgradeFirmware each end in notifyError.
     */
    public void upgrade(File file) {
        if (!isUpgrading()) {
            return;
        }
        if (upgradeInfo == null) {
            notifyError();
        } else {
            if (upgradeInfo.isUpgrading()) {
                return;
            }

            if (!file.exists()) {
                notifyError();
            } else {
                try {
                    upgradeInfo.setFile(file);
                    FileInputStream is = new FileInputStream(file);
                    // The length is cast to int and zero-length files are rejected before the
                    // buffer is allocated.
                    final int size = (int) file.length();
                    if (size == 0) {
                        is.close();
                        notifyError();
                    } else {
                        LogUtils.i(TAG, String.format("OnTaskCompleted: read file %s size %d",
                                file.getName(), size));
                        byte[] buf = new byte[size];
                        try {
                            is.read(buf);
                        } finally {
                            is.close();
                        }
                        upgradeInfo.setFirmware(buf);
                        // upgradeFirmware returns 1 when the device is disconnected or has no
                        // GATT, and 0 once the first step has been sent.
                        int resultCode = upgradeFirmware(getDevice(), upgradeInfo);
                        if (resultCode != 0) {
                            notifyError();
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.e(TAG, ex);
                    notifyError();
                }
            }
        }
    }

    /**
     * Configures the manager with a fixed image bank, the external SPI memory type, GPIO pin
     * numbers and the block size, and does this before the connection check, so the settings are
     * applied even when it returns 1.
     */
    private int upgradeFirmware(MemoBoxDeviceEntity deviceEntity, FirmwareUpgradeInfo upgradeInfo) throws IOException {
        dialogUpgradeManager.setImageBank(0);
        dialogUpgradeManager.setMemoryType(SpotaManager.MEMORY_TYPE_EXTERNAL_SPI);
        dialogUpgradeManager.setMISO_GPIO(5);
        dialogUpgradeManager.setMOSI_GPIO(6);
        dialogUpgradeManager.setCS_GPIO(3);
        dialogUpgradeManager.setSCK_GPIO(0);
        // The manager loads the image from the file path itself, not from the bytes stored in
        // upgradeInfo.
        dialogUpgradeManager.setFile(com.jalrafen.memobox.dialog_suota.data.File.
                getByFileName(upgradeInfo.getFile().getAbsolutePath()));
        // Must follow setFile, since the size is set on the file object that setFile installed.
        dialogUpgradeManager.getFile().setFileBlockSize(DATA_BLOCK_SIZE);


        if (!deviceEntity.isConnected() || deviceEntity.getConnector().getBluetoothGatt() == null) {
            return 1;
        }
        // Set before the first step is sent, so a repeated upgrade() call returns early from here
        // on.
        upgradeInfo.setIsUpgrading(true);


        Intent intent = new Intent();
        intent.setAction("BluetoothGattUpdate");
        intent.putExtra("bleAddress", deviceEntity.getDeviceId());

        // Protocol version 2 starts the manager at step 2, and every other version starts at step
        // 1.
        if (deviceEntity.getConnector().getProtocolInterface().getProtocolVersion() == 2) {
            // v2 protocol
            intent.putExtra("step", 2);
        } else {
            intent.putExtra("step", 1);
        }
        intent.putExtra("bleAddress", deviceEntity.getDeviceId());
        if (isUpgrading()) {
            dialogUpgradeManager.processStep(intent);
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean handleSpotaServiceStatusWrite(MemoBoxDeviceEntity deviceEntity,
                                                  BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Consumes only descriptor writes on the status characteristic while upgrading, and moves
        // straight to step 2 without looking at status.
        if (descriptor.getCharacteristic().getUuid().equals(Statics.SPOTA_SERV_STATUS_UUID) && isUpgrading()) {
            int step = 2;
            Intent intent = new Intent();
            intent.setAction("BluetoothGattUpdate");
            intent.putExtra("bleAddress", deviceEntity.getDeviceId());
            intent.putExtra("step", step);
            dialogUpgradeManager.processStep(intent);
            return true;
        } else {
            return false;
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void handleSpotaServiceStatusChange(MemoBoxDeviceEntity deviceEntity,
                                                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // BigInteger reads the bytes as a signed big-endian number, so {0x10} gives 16 and {0x02}
        // gives 2.
        int mem_dev = new BigInteger(characteristic.getValue()).intValue();
        // "%#10x" left-pads to width 10 with spaces, so 16 becomes "      0x10", which is why
        // every comparison trims first.
        String strvalue = String.format("%#10x", mem_dev);
        LogUtils.d("changed", strvalue + " uuid:" + characteristic.getUuid().toString());

        int step = -1;
        int error = -1;
        int memDevValue = -1;

        // 0x10 maps to step 3. 0x2 maps to step 5 or 8 depending on the type of the shared
        // DialogUpgradeManager instance, not the field. 0x3 and 0x1 are passed on as memDevValue
        // with step -1, and any other value becomes an error.
        if (strvalue.trim().equals("0x10")) {
            step = 3;
        } else if (strvalue.trim().equals("0x2")) {
            if (DialogUpgradeManager.getInstance().type == 1) {
                step = 5;
            } else {
                step = 8;
            }
        } else if (strvalue.trim().equals("0x3") || strvalue.trim().equals("0x1")) {
            memDevValue = mem_dev;
        } else {
            // The status byte is sent as the error code, so 0x17 is sent as error 23 and 0xff as 255.
            error = mem_dev & 0xff;
        }
        // Each branch sets one of the three values to zero or more, since error is masked to
        // 0..255, so in practice only isUpgrading() decides; the extras that were not set stay -1.
        if ((step >= 0 || error >= 0 || memDevValue >= 0) && isUpgrading()) {
            Intent intent = new Intent();
            intent.setAction("BluetoothGattUpdate");
            intent.putExtra("bleAddress", deviceEntity.getDeviceId());
            intent.putExtra("step", step);
            intent.putExtra("error", error);
            intent.putExtra("memDevValue", memDevValue);
            dialogUpgradeManager.processStep(intent);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean handleUpgradeCharacteristicWrite(MemoBoxDeviceEntity deviceEntity,
                                                     BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Returns true for the four upgrade characteristics even when no step is sent, and false
        // for any other UUID.
        boolean success = false;
        int step = -1;
        if (characteristic.getUuid().equals(Statics.SPOTA_GPIO_MAP_UUID)) {
            step = 4;
            success = true;
        } else if (characteristic.getUuid().equals(Statics.SPOTA_PATCH_LEN_UUID)) {
            // Type 1 goes to step 5, and any other type goes to step 7.
            step = dialogUpgradeManager.type == 1 ? 5 : 7;
            success = true;
        } else if (characteristic.getUuid().equals(Statics.SPOTA_MEM_DEV_UUID)) {
            // Only protocol version 2 moves to step 4 here; for others step stays -1 and no intent
            // is sent.
            step = deviceEntity.getConnector().getProtocolInterface().getProtocolVersion() == 2 ? 4 : -1;
            success = true;
        } else if (characteristic.getUuid().equals(Statics.SPOTA_PATCH_DATA_UUID)) {
            success = true;
            // A chunkCounter other than -1 means blocks remain in the current chunk, so the next
            // one is sent directly without a step intent.
            if (dialogUpgradeManager.chunkCounter != -1 && isUpgrading()) {
                LogUtils.i(TAG, "Next block in chunk " + dialogUpgradeManager.chunkCounter);
                dialogUpgradeManager.sendBlock();
            } else {
                // Once the chunk is done, protocol version 2 blocks this callback thread for 300
                // ms and then sends step 5; other versions send nothing.
                if (deviceEntity.getConnector().getProtocolInterface().getProtocolVersion() == 2) {
                    step = 5;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Requires step above zero, so the -1 left by other paths sends nothing.
        if (step > 0 && isUpgrading()) {
            Intent intent = new Intent();
            intent.setAction("BluetoothGattUpdate");
            intent.putExtra("bleAddress", deviceEntity.getDeviceId());
            intent.putExtra("step", step);
            dialogUpgradeManager.processStep(intent);
        }
        return success;
    }

}
