/*
 * Sends an event order to the box and waits for one acknowledgement. execute writes the first
 * packet. The first validated reply on the manager's characteristic finishes the command, with
 * onSuccess(true) for the 110101 prefix and error 10 for anything else. A write that fails twice
 * ends it with error 8, and a timeout reports onComplete.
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

public class EventOrderCommand extends BaseCommand {


    private static final String TAG = EventOrderCommand.class.getSimpleName();
    private UUID writeUuid = DingOrderSupport.WRITE_UUID;

    /**
     * Filled from the order on each execute, and its first entry is written at once.
     */
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    /**
     * The base constructor receives a null listener and a null order. The fields here are set by
     * their initialisers.
     */
    protected EventOrderCommand() {
        super(null, null);
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        queuePackets();
    }

    private void queuePackets() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // remove(0) throws IndexOutOfBoundsException if the order produced no packets.
        writePacket(pendingPackets.remove(0));
    }

    // 写入失败时重试一次
    private void writePacket(byte[] data) {
        // Retries the same bytes once. Error 8 and finish follow only when both writes return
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
                    // Replies failing validateResponse are ignored, and the command waits for
                    // another reply or the timeout.
                    if (validateResponse(order.getCode(), bytesToHexString)) {
                        if (isEventAck(bytesToHexString)) {
                            getListener().onSuccess(true);
                        } else {
                            getListener().onError(10);
                        }
                        // The command finishes on either outcome, so after the first validated
                        // reply no further packet is written.
                        finish();
                    }
                }
            }
        };
    }

    /**
     * 判断是否是事件命令响应的回复
     */
    public boolean isEventAck(String response) {
        // The prefix has only decimal digits, so a single case check is enough.
        return response.startsWith("110101");
    }
}
