/*
 * Reads the box's battery level three times and reports one averaged reading. execute writes the
 * order's first packet to the command characteristic. Each validated notification on the manager's
 * characteristic raises receivedCount, and a battery reply is parsed and stored in batteryInfos.
 * Until three replies have arrived, the same first packet is written again; on the third,
 * buildAverageInfo merges the stored readings, the listener gets onSuccess and finish is called. A
 * non-battery reply, or two failed write calls, ends the command with an error instead.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.bean.BoxBatteryInfo;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 读取电池信息
 */
public class ReadBatteryInfoOrderCommand extends BaseCommand {
    private static final String logTag = ReadBatteryInfoOrderCommand.class.getSimpleName();
    private UUID writeUuid = DingOrderSupport.COMMAND_UUID;
    /**
     * Refilled from the order on every send, so each round starts again from the order's first
     * packet.
     */
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    private List<BoxBatteryInfo> batteryInfos = new ArrayList<>();
    /**
     * Counts validated replies whether or not they are battery replies; reaching 3 ends the
     * collection.
     */
    private int receivedCount = 0;


    public ReadBatteryInfoOrderCommand(int originId, CommandListener<BoxBatteryInfo> listener) {
        super(listener, DingOrderSupport.createBatteryInfoOrder(originId));
        receivedCount = 0;

    }

    @Override
    public void execute(BLEManager ble) {
        super.execute(ble);
        sendNextPacket();
    }

    /**
     * Clears and reloads the queue each time, so every call writes the order's first packet again
     * rather than moving on to later packets.
     */
    private void sendNextPacket() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        sendPacket(pendingPackets.remove(0));
    }

    private void sendPacket(byte[] data) {
        // A false return from writeOrder is retried once; only when both attempts fail does the
        // listener get error 8 and the command finish.
        if (getBleManager().writeOrder(writeUuid, data, callBack)) {

        } else if (getBleManager().writeOrder(writeUuid, data, callBack)) {
            // do nothing.
        } else {
            getListener().onError(8);
            finish();
        }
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
                // Only logs the echo of a write on the command characteristic; replies from the
                // box are handled in onOrderWritten.
                if (characteristic.getUuid().equals(writeUuid)) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(logTag, "onWrite: 成功写入：" + value);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(logTag, "onChange: " + value);
                    // Notifications that fail validateResponse for this order's code are dropped
                    // and not counted.
                    if (validateResponse(order.getCode(), value)) {
                        receivedCount++;
                        if (isBatteryResponse(value)) {
                            BoxBatteryInfo info = BoxBatteryInfo.parse(value);
//                      收集三次数据
                            batteryInfos.add(info);
                            // Counts 1 and 2 trigger another request; the third reply goes on to
                            // averaging.
                            if (receivedCount < 3) {
                                Log.d(logTag, "------"+info.toString());
                                sendNextPacket();
                            } else {
                                BoxBatteryInfo data = buildAverageInfo();
                                if (info != null) {
                                    getListener().onSuccess(data);
                                } else {
                                    getListener().onError(5);
                                }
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
     * Sums the battery levels of all stored readings and writes the integer mean into the last
     * stored reading, which is returned; levels 80, 81 and 83 give a total of 244, and 244 / 3
     * gives 81 with the remainder dropped.
     */
    private BoxBatteryInfo buildAverageInfo() {
        int total = 0;
        BoxBatteryInfo boxBatteryInfo = null;
        for (BoxBatteryInfo batteryInfo : batteryInfos) {
            boxBatteryInfo = batteryInfo;
            total +=batteryInfo.getBatteryLevel();
        }
        boxBatteryInfo.setBatteryLevel(total/batteryInfos.size());
        return boxBatteryInfo;
    }

    private boolean isBatteryResponse(String hexResponse) {
        // Battery replies are the hex strings that begin with 1109.
        return hexResponse.startsWith("1109");
    }
}
