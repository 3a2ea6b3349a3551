/*
 * Clears the medication plan on the box and reports a Boolean result. The order from
 * createClearMedPlanOrder is written packet by packet, the first one in execute. Each next packet
 * goes out after a validated reply that starts with 110F but has neither the 01 success nor the 03
 * failure marker. A validated reply with another prefix ends the command with error 5. An
 * unrecognised 110F status after the last packet does the same.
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

public class ClearMedPlanOrderCommand extends BaseCommand {

    private static final String TAG = ClearMedPlanOrderCommand.class.getSimpleName();
    private UUID writeUuid;

    /**
     * Holds packets not yet written. It is refilled on each execute and shrinks by one per
     * qualifying reply.
     */
    private ArrayList<byte[]> pendingPackets;


    /**
     * Takes no parameters, because the order content comes entirely from DingOrderSupport.
     */
    public ClearMedPlanOrderCommand(CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.createClearMedPlanOrder());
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
        // remove(0) throws IndexOutOfBoundsException if the order yields no packets.
        writePacket(pendingPackets.remove(0));
    }

    // 写入失败时重试一次
    private void writePacket(byte[] data) {
        // The write is attempted twice. Only two false results report error 8 and finish.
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
                    // Replies rejected by validateResponse are skipped and the command stays open.
                    if (validateResponse(order.getCode(), bytesToHexString)) {
                        if (isClearPlanResponse(bytesToHexString)) {
                            if (isClearPlanSuccess(bytesToHexString)) {
                                // 清除成功
                                getListener().onSuccess(true);
                                finish();
                            } else if (isClearPlanFailed(bytesToHexString)) {
                                // A 110F03 reply reports error 6 and ends the command.
                                getListener().onError(6);
                                finish();
                            } else if (!pendingPackets.isEmpty())
                                writePacket(pendingPackets.remove(0));
                            else {
                                // The exhausted-queue case and the wrong-prefix case both report
                                // error 5, so the listener cannot tell them apart by code.
                                getListener().onError(5);
                                finish();
                            }
                        } else {
                            getListener().onError(5);
                            finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * 判断是否是清除用药计划响应的回复
     */
    private boolean isClearPlanResponse(String response) {
        // Both letter cases are accepted so either hex case from bytesToHexString matches.
        return response.startsWith("110F") || response.startsWith("110f");
    }

    /**
     * 判断是否是清除用药计划成功的回复
     */
    private boolean isClearPlanSuccess(String response) {
        // This success prefix extends the response prefix, so it is tested only after
        // isClearPlanResponse passes.
        return response.startsWith("110F01") || response.startsWith("110f01");
    }

    /**
     * 判断是否是清除用药计划失败的回复
     */
    private boolean isClearPlanFailed(String response) {
        return response.startsWith("110F03") || response.startsWith("110f03");
    }
}
