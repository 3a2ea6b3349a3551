/*
 * Clears the medication records on the box and reports a String result. execute writes the first
 * packet of the order. The first validated reply on the manager's characteristic decides the
 * outcome. A 110801 prefix gives onSuccess with an empty string, and anything else gives error 10.
 * Either way the command finishes. A write that fails twice ends the command with error 8.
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

public class ClearMedRecordOrderCommand extends BaseCommand {

    private static final String TAG = ClearMedRecordOrderCommand.class.getSimpleName();
    private UUID writeUuid;

    private ArrayList<byte[]> pendingPackets;


    /**
     * The order content comes from DingOrderSupport.createClearMedRecordOrder, so the constructor
     * takes only the listener.
     */
    public ClearMedRecordOrderCommand(CommandListener<String> listener) {
        super(listener, DingOrderSupport.createClearMedRecordOrder());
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
        // A false result from writeOrder is retried once. A second false reports error 8 and
        // finishes.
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
                // A timeout only logs. The listener gets neither onComplete nor an error from this
                // path.
                Log.d(TAG, "onStart: 正在发送命令" + order.getContent());

            }

            @Override
            public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(writeUuid)) {
                    byte[] value = characteristic.getValue();
                    String bytesToHexString = BLETools.bytesToHexString(value);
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
                        // Any validated reply ends the command, with success for the 110801 prefix
                        // and error 10 otherwise.
                        if (isClearRecordResponse(bytesToHexString)) {
                            // 清除成功
                            getListener().onSuccess("");
                            finish();
                        } else {
                            getListener().onError(10);
                            finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * 判断是否是清除服药记录成功的回复
     */
    private boolean isClearRecordResponse(String response) {
        // The prefix contains no hex letters, so no lower-case variant is needed.
        return response.startsWith("110801");
    }


}
