/*
 * Prepares firmware for the protocol-v2 upgrade path. onStartUpgrade reads the file, appends a
 * one-byte XOR checksum, splits the result into 240-byte entries and gives them to an
 * UpgradeHelper created on the connector's ProtocolV2Processor. It reports an error if the file
 * cannot be turned into entries or the connector's protocol is not ProtocolV2Processor. The helper
 * is released on cancel and simply dropped on success or error.
 */
package com.jalrafen.sdk.memobox.bledevice.upgrade.imp.v2;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.memobox.bledevice.entities.SpotarPatchDataEntry;
import com.jalrafen.sdk.memobox.bledevice.protocol.ProtocolV2Processor;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.MemoUpgradeHandler;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MemoUpgradeV2Handler extends MemoUpgradeHandler {

    private static final String TAG = MemoUpgradeV2Handler.class.getSimpleName();

    private ProtocolV2Processor.UpgradeHelper upgradeHelper;
    private FirmwareUpgradeInfo upgradeInfo;

    public MemoUpgradeV2Handler(MemoBoxDeviceEntity deviceEntity) {
        super(deviceEntity);
    }

    @Override
    protected void onStartUpgrade() {
        // A fresh info object, so the isUpgrading check in analysisiFileData does not block a new
        // start.
        this.upgradeInfo = new FirmwareUpgradeInfo();

        ArrayList<SpotarPatchDataEntry> dataEntries = analysisiFileData(firmwareFile);
        if (dataEntries != null) {
            if (getDevice().getConnector().getProtocolInterface() instanceof ProtocolV2Processor){
                // The inner-class creation ties the helper to the processor instance active right
                // now, and passing this lets the helper report back to this handler.
                upgradeHelper = ((ProtocolV2Processor) getDevice().getConnector().getProtocolInterface()).new UpgradeHelper(upgradeInfo, this);
                upgradeHelper.upgrade(dataEntries);
            }else{
                notifyError();
            }

        } else {
            notifyError();
        }
    }

    @Override
    protected void onUpgradeSuccess() {
        this.upgradeHelper = null;
    }

    @Override
    protected void onUpgradeError() {
        this.upgradeHelper = null;
    }

    @Override
    protected void onCancelUpgrade() {
        // release() is called only on cancel; success and error just clear the reference.
        if (upgradeHelper != null) {
            upgradeHelper.release();
            upgradeHelper = null;
        }
    }


    /**
     * Returns null for a missing or empty file, an upgrade already in progress, or any exception;
     * a null upgradeInfo also calls notifyError before returning null. The stream is closed in
     * finally on every path.
     */
    private ArrayList<SpotarPatchDataEntry> analysisiFileData(File file) {
        FileInputStream is = null;
        try {
            if (upgradeInfo == null) {
                notifyError();
            } else {
                if (upgradeInfo.isUpgrading()) {
                    return null;
                }

                if (!file.exists()) {
                    return null;
                } else {

                    is = new FileInputStream(file);
                    final int size = (int) file.length();
                    if (size == 0) {
                        return null;
                    } else {
                        // The buffer size comes from available() rather than from the length
                        // checked above, plus one byte kept for the checksum.
                        int fileSize = is.available();
                        byte[] buf = new byte[fileSize + 1];   //将原byte数组的长度加1
                        is.read(buf);
                        ////////////////求crc校验和///////////////////////
                        byte crc_code = getCrc(buf, fileSize);
                        buf[fileSize] = crc_code;  //将crc校验结果添加到新数组的最后一位
                        upgradeInfo.setFirmware(buf);
                        upgradeInfo.setProgress(0);

                        ArrayList<SpotarPatchDataEntry> dataEntries = new ArrayList<>();

                        //分包
                        int pckNum = buf.length / 240;
                        int remainderPckLen = buf.length % 240;
                        if (remainderPckLen != 0) {
                            pckNum = pckNum + 1;
                        } else {
                            remainderPckLen = 240;
                        }
                        for (int i = 0; i < pckNum; i++) {
                            SpotarPatchDataEntry entry = new SpotarPatchDataEntry();
                            if (i == pckNum - 1) {
                                entry.setLen((short) remainderPckLen);
                                // Payload arrays are always 240 bytes; past the remainder the last
                                // one stays zero-filled, and len gives the real byte count.
                                byte[] date = new byte[240];
                                System.arraycopy(buf, i * 240, date, 0, remainderPckLen);
                                entry.setPd(date);

                            } else {
                                entry.setLen((short) 240);

                                byte[] date = new byte[240];
                                System.arraycopy(buf, i * 240, date, 0, 240);
                                entry.setPd(date);
                            }
                            dataEntries.add(entry);
                        }

                        return dataEntries;
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * XORs the first fileSize bytes, leaving out the slot kept for the result, so 0x01, 0x03, 0x04
     * gives 0x06.
     */
    private byte getCrc(byte[] buf, int fileSize) {
        //求出校验和
        byte crc_code = 0x00;

        for (int i = 0; i < fileSize; i++) {
            Byte bt = buf[i];
            int btInt = bt.intValue();
            crc_code ^= btInt;
        }
        LogUtils.e(TAG, "-crc: " + String.format("%#10x", crc_code));

        return crc_code;
    }

}
