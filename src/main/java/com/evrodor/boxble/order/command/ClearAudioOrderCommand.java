/*
 * Asks the box to clear stored audio of one file type and reports a Boolean result. The order's
 * packets are written one at a time, the first from execute. Each further packet goes out only
 * after a validated reply that starts with 110C but carries neither the 01 success nor the 03
 * failure marker. A validated reply without the 110C prefix ends the command with error 5 at once.
 * So the queue only advances on 110C replies.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 清除音频的指令
 */
public class ClearAudioOrderCommand extends BaseCommand {

    private static final String TAG = ClearAudioOrderCommand.class.getSimpleName();
    private UUID writeUuid;

    /**
     * Holds the packets waiting to be written, consumed from index 0 as qualifying replies arrive.
     */
    private ArrayList<byte[]> pendingPackets;


    /**
     * fileType goes straight to DingOrderSupport.createClearAudioOrder. Nothing is written until
     * execute.
     */
    public ClearAudioOrderCommand(int fileType, CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.createClearAudioOrder(fileType));
        writeUuid = DingOrderSupport.WRITE_UUID;
        pendingPackets = new ArrayList<>();
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        queuePackets();
    }

    private void queuePackets() {
        // 将命令分割的所有包添加到队列
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // The first packet is sent immediately. An order with no packets makes remove(0) throw
        // IndexOutOfBoundsException.
        writePacket(pendingPackets.remove(0));
    }

    // 写入失败时重试一次
    private void writePacket(byte[] data) {
        // A false result from writeOrder gets one retry with the same bytes. A second false
        // reports error 8 and finishes.
        if (!(getBleManager().writeOrder(writeUuid, data, callBack))) {
            if (!(getBleManager().writeOrder(writeUuid, data, callBack))) {
                getListener().onError(8);
                finish();
            }
        }
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCode()) {


            @Override
            public void onOrderTimeout() {
                // A timeout reports onComplete rather than an error.
                getListener().onComplete();
            }

            @Override
            public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(writeUuid)) {
                    String bytesToHexString = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + bytesToHexString);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String bytesToHexString = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + bytesToHexString);
                    // Replies rejected by validateResponse are ignored and leave the command open.
                    if (validateResponse(order.getCode(), bytesToHexString)) {
                        if (isClearAudioResponse(bytesToHexString)) {
                            if (isClearAudioSuccess(bytesToHexString)) {
                                // 清除成功
                                getListener().onSuccess(true);
                                finish();
                            } else if (isClearAudioFailed(bytesToHexString)) {
                                getListener().onError(6);
                                finish();
                            } else if (!pendingPackets.isEmpty())
                                writePacket(pendingPackets.remove(0));
                            else {
                                // A 110C reply with an unrecognised status after the last packet
                                // has been written ends with error 10.
                                getListener().onError(10);
                                finish();
                            }
                        } else {
                            // A reply with any other prefix stops the command even if packets are
                            // still queued.
                            getListener().onError(5);
                            finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * 判断是否是清除音频响应的回复
     */
    private boolean isClearAudioResponse(String response) {
        // Both letter cases are checked, so the match holds whichever case bytesToHexString uses
        // for hex letters.
        return response.startsWith("110C") || response.startsWith("110c");
    }

    /**
     * 判断是否是清除音频成功的回复
     */
    private boolean isClearAudioSuccess(String response) {
        // This success prefix extends the response prefix, so it is only consulted after
        // isClearAudioResponse passes.
        return response.startsWith("110C01") || response.startsWith("110c01");
    }

    /**
     * 判断是否是清除音频失败的回复
     */
    private boolean isClearAudioFailed(String response) {
        return response.startsWith("110C03") || response.startsWith("110c03");
    }
}
