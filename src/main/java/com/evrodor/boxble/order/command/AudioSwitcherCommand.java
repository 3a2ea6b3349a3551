/*
 * Sends an on/off audio-switch order to the box over BLE and reports the outcome to a
 * CommandListener. execute writes the first packet of the order that DingOrderSupport builds. Each
 * later packet goes out only when a validated reply arrives on the manager's characteristic and
 * that reply is not the switch acknowledgement. A reply starting with 111401 ends the command with
 * onSuccess(true). If no packets are left, a non-matching reply ends it with error 10.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class AudioSwitcherCommand extends BaseCommand {

    private static final String TAG = SendMedPlanOrderCommand.class.getSimpleName();
    private UUID writeUuid;

    /**
     * Packets still to be written. Each execute refills the list from order.getPackets(), and
     * device replies drain it from the front.
     */
    private ArrayList<byte[]> pendingPackets;

    public AudioSwitcherCommand(boolean isOpen, CommandListener listener) {
        super(listener, DingOrderSupport.createAudioSwitchOrder(isOpen));
        writeUuid = DingOrderSupport.WRITE_UUID;
        pendingPackets = new ArrayList<>();
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        // Base setup runs first, then only the first packet is written. The rest wait for device
        // replies.
        queuePackets();
    }

    private void queuePackets() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // The order must yield at least one packet, because remove(0) on an empty ArrayList throws
        // IndexOutOfBoundsException.
        writePacket(pendingPackets.remove(0));
    }

    // 写入失败时重试一次
    private void writePacket(byte[] data) {
        // The same bytes are offered to writeOrder twice. The listener gets error 8 and the
        // command finishes only when both calls return false.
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
                // A timeout reports onComplete to the listener rather than an error.
                getListener().onComplete();
                Log.d(TAG, "onStart: 正在发送命令" + order.getContent());

            }

            @Override
            public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
                // Write confirmations on the write characteristic are only logged. The outcome
                // comes from replies handled in onOrderWritten.
                if (characteristic.getUuid().equals(writeUuid)) {
                    Log.d(TAG, "onWrite: 成功写入");
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String bytesToHexString = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + bytesToHexString);
                    // Replies that fail validateResponse for this order's code are ignored. No
                    // packet is sent and the command stays open.
                    if (validateResponse(order.getCode(), bytesToHexString)) {
                        if (isAudioSwitchAck(bytesToHexString)) {
                            getListener().onSuccess(true);
                            finish();
                        } else if (!pendingPackets.isEmpty())
                            writePacket(pendingPackets.remove(0));
                        else {
                            getListener().onError(10);
                            finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * 判断是否是切换命令响应的回复
     */
    public boolean isAudioSwitchAck(String response) {
        // An empty or null string returns false instead of reaching startsWith.
        return !TextUtils.isEmpty(response) && response.startsWith("111401");
    }
}
