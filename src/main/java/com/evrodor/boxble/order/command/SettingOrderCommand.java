/*
 * Writes one settings order, built from the origin id, voice flag, tone type and status, and maps
 * the box's reply to a result. The order's first packet goes to the command characteristic. A
 * validated reply starting 110A ends the command with success, error 6 or error 10, and any other
 * validated reply ends it with error 5. Two failed write calls give error 8.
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
 * @see DingOrderSupport
 */
public class SettingOrderCommand extends BaseCommand {
    private static final String logTag = SettingOrderCommand.class.getSimpleName();
    private UUID writeUuid = DingOrderSupport.COMMAND_UUID;
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public SettingOrderCommand(int originId, int isVoice, int toneType, int status, CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.createSettingOrder(originId, isVoice, toneType, status));
    }

    @Override
    public void execute(BLEManager ble) {
        super.execute(ble);
        sendNextPacket();
    }

    private void sendNextPacket() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // Writes only the order's first packet; the command then waits for one reply.
        sendPacket(pendingPackets.remove(0));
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
                    Log.d(logTag, "onWrite: 成功写入：" + value);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(logTag, "onChange: " + value);
                    // Replies that fail validateResponse are ignored and the command keeps
                    // waiting.
                    if (validateResponse(order.getCode(), value)) {
                        if (isSettingResponse(value)) {
                            if (isSettingSuccess(value)) {
                                getListener().onSuccess(true);

                            } else if (isSettingRejected(value)) {
                                // Code 03 after 110A marks a rejection, mapped to error 6; any
                                // code other than 01 or 03 gives error 10.
                                getListener().onError(6);
                            } else {
                                getListener().onError(10);
                            }
                            finish();
                        } else {
                            getListener().onError(5);
                            finish();
                        }

                    }
                }
            }
        };
    }

    private void sendPacket(byte[] data) {
        // A false return from writeOrder is retried once before error 8 is reported.
        if (getBleManager().writeOrder(writeUuid, data, callBack)) {

        } else if (getBleManager().writeOrder(writeUuid, data, callBack)) {
            // do nothing.
        } else {
            getListener().onError(8);
            finish();
        }
    }

    private boolean isSettingResponse(String hexResponse) {
        // Both letter cases are accepted, so the check holds however the hex string is cased.
        return hexResponse.startsWith("110A") || hexResponse.startsWith("110a") ;
    }

    private boolean isSettingSuccess(String hexResponse) {
        return hexResponse.startsWith("110A01") || hexResponse.startsWith("110a01");
    }

    private boolean isSettingRejected(String hexResponse) {
        return hexResponse.startsWith("110A03") || hexResponse.startsWith("110a03");
    }
}
