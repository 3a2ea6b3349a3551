/*
 * Sends a medication plan to the box as a sequence of command packets and reports whether the box
 * accepted it. execute loads every packet of the order and writes the first; each validated reply
 * that is not the plan result triggers the next pending packet. A reply starting 11050000 ends the
 * command: 1105000001 means success, and any other such reply gives error 10. Running out of
 * packets before that reply gives error 5, and two failed write calls give error 8.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.bean.BoxDrugPlan;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * @see DingOrderSupport
 */
public class SendMedPlanOrderCommand extends BaseCommand {
    private static final String logTag = SendMedPlanOrderCommand.class.getSimpleName();
    private UUID writeUuid = DingOrderSupport.COMMAND_UUID;
    /**
     * Holds the packets not yet written; one is taken for each intermediate reply.
     */
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public SendMedPlanOrderCommand(ArrayList<BoxDrugPlan> drugPlans, CommandListener<String> listener) {
        super(listener, DingOrderSupport.createMedPlanOrder(drugPlans));
    }

    @Override
    public void execute(BLEManager ble) {
        super.execute(ble);
        sendNextPacket();
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCode()) {
            @Override
            public void onOrderTimeout() {
                // A timeout is reported to the listener as onComplete, not as an error.
                getListener().onComplete();
            }

            @Override
            public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(writeUuid)) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(logTag, "成功写入:" + value);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    // The log reads chars 4 to 8 as the packets-remaining count, which is shown
                    // only when the reply is at least 8 hex chars long.
                    Log.d(logTag, "收到回包: " + value + "--包倒计数："
                            + (value.length() >= 8 ? value.substring(4, 8) : ""));

                    // Replies that fail validateResponse are ignored and send nothing further.
                    if (validateResponse(order.getCode(), value)) {
                        if (isPlanResponse(value)) {
                            if (isPlanSuccess(value)) {
                                getListener().onSuccess("");
                            } else {
                                getListener().onError(10);
                            }
                            finish();
                        } else {
                            // Each intermediate reply acts as the device's request for the next
                            // packet.
                            if (!pendingPackets.isEmpty()) {
                                byte[] data = pendingPackets.remove(0);
                                Log.d(logTag, "发送下一包数据: " + Arrays.toString(data));
                                sendPacket(data);
                            } else {
                                Log.d(logTag, "没有数据命令结束");
                                getListener().onError(5);
                                finish();
                            }
                        }
                    }
                }
            }
        };
    }

    private void sendNextPacket() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // Only the first packet goes out here; the rest wait in pendingPackets for replies.
        sendPacket(pendingPackets.remove(0));
    }

    private void sendPacket(byte[] data) {
        // A false return from writeOrder is retried once; if both attempts fail, error 8 is
        // reported and the command finishes.
        if (getBleManager().writeOrder(writeUuid, data, callBack)) {
        } else if (getBleManager().writeOrder(writeUuid, data, callBack)) {
            // do nothing.
        } else {
            getListener().onError(8);
            finish();
        }
    }

    public boolean isPlanResponse(String hexResponse) {
        // Empty replies are never taken as plan replies.
        return !TextUtils.isEmpty(hexResponse) && hexResponse.startsWith("11050000");
    }

    public boolean isPlanSuccess(String hexResponse) {
        return hexResponse.startsWith("1105000001");
    }

}
