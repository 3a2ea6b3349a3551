/*
 * Clears the token stored on the box and reports the result as a String. Packets are written one
 * at a time. The next one goes out only after a validated reply that is neither the 110D01 success
 * reply nor the 110D03 failure reply. When the queue is empty, such a reply ends the command with
 * error 5. No prefix gate comes first, so any validated reply that matches neither outcome can
 * advance the queue.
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
 * 清除盒子令牌的指令
 */
public class ClearBoxTokenCommand extends BaseCommand {

    private static final String TAG = SendMedPlanOrderCommand.class.getSimpleName();
    /**
     * Initialised at declaration because the no-argument constructor has nothing to set it from.
     */
    private UUID writeUuid = DingOrderSupport.WRITE_UUID;

    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * The base constructor receives null for both the listener and the order. Still, execute reads
     * order.getPackets() and every callback path calls getListener().
     */
    protected ClearBoxTokenCommand() {
        super(null, null);
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        // The first packet is written right after base setup. Later packets depend on device
        // replies.
        queuePackets();
    }

    private void queuePackets() {
        // 将命令分割的所有包添加到队列
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // An order with no packets makes remove(0) throw IndexOutOfBoundsException.
        writePacket(pendingPackets.remove(0));
    }

    // 写入失败时重试一次
    private void writePacket(byte[] data) {
        // One retry with the same bytes. Error 8 and finish follow only when both writes return
        // false.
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
                // A timeout reports onComplete, not an error.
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
                    // Replies that fail validateResponse are ignored and the command stays open.
                    if (validateResponse(order.getCode(), bytesToHexString)) {
                        if (isClearTokenResponse(bytesToHexString)) {
                            // 清除成功
                            getListener().onSuccess("");
                            finish();
                        } else if (isClearTokenFailed(bytesToHexString)) {
                            getListener().onError(6);
                            finish();
                        } else if (!pendingPackets.isEmpty())
                            writePacket(pendingPackets.remove(0));
                        else {
                            // No packets remain and the reply matched neither outcome, so the
                            // command ends with error 5.
                            getListener().onError(5);
                            finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * 判断是否是清除令牌成功的回复
     */
    public boolean isClearTokenResponse(String response) {
        // Checks both letter cases so the result does not depend on the hex case produced by
        // bytesToHexString.
        return response.startsWith("110D01") || response.startsWith("110d01");
    }

    /**
     * 判断是否是清除令牌失败的回复
     */
    public boolean isClearTokenFailed(String response) {
        return response.startsWith("110D03") || response.startsWith("110d03");
    }
}
