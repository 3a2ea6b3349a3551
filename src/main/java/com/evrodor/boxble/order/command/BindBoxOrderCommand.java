/*
 * Binds the box to a user with a bind order built from the HTTP token, phone and sn, then reads
 * back a date and time from the box's reply. Packets go out one per validated device reply until a
 * reply with the 11030000 prefix arrives. That reply is split on the two characters after the
 * prefix. 01 parses the settings and calls onSuccess, 03 reports error 6, and anything else
 * reports error 10. All three cases finish the command.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.bean.BoxSettingInfo;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.UUID;

public class BindBoxOrderCommand extends BaseCommand {

    private static final String TAG = BindBoxOrderCommand.class.getSimpleName();
    private UUID writeUuid;

    /**
     * Holds the packets not yet written. It is refilled on each execute and consumed one entry per
     * non-bind reply.
     */
    private ArrayList<byte[]> pendingPackets;


    public BindBoxOrderCommand(String httpToken, String phone, int sn, CommandListener<BoxSettingInfo> listener) {
        super(listener, DingOrderSupport.createBindOrder(httpToken, phone, sn));
        writeUuid = DingOrderSupport.WRITE_UUID;
        pendingPackets = new ArrayList<>();
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        // Only the first packet is written here. The rest are sent from onOrderWritten as replies
        // arrive.
        queuePackets();
    }

    private void queuePackets() {
        // 将命令分割的所有包添加到队列
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        // remove(0) throws IndexOutOfBoundsException if the order produced no packets.
        writePacket(pendingPackets.remove(0));
    }

    // 写入失败时重试一次
    private void writePacket(byte[] data) {
        // The write is tried a second time with the same data. Two false results report error 8
        // and finish the command.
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
                    String writeData = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + writeData);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String bytesToHexString = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + bytesToHexString);
                    // Replies rejected by validateResponse are dropped. The queue does not advance
                    // and the command stays open.
                    if (validateResponse(order.getCode(), bytesToHexString)) {
                        // A bind reply ends the command whatever its status. Any other validated
                        // reply only moves the queue on.
                        if (isBindResponse(bytesToHexString)) {
                            if (isBindSuccess(bytesToHexString)) {
                                // 绑定设备成功
                                BoxSettingInfo bindSuccess = parseBoxSettings(bytesToHexString);
                                // parseBoxSettings returns null when the reply is shorter than 20
                                // characters, so the listener can receive onSuccess(null).
                                getListener().onSuccess(bindSuccess);
                            } else if (isBindRejected(bytesToHexString)) {
                                getListener().onError(6);
                            } else {
                                getListener().onError(10);
                            }
                            finish();
                        } else if (!pendingPackets.isEmpty())
                            writePacket(pendingPackets.remove(0));
                        else {
                            // No packets remain and still no bind reply has arrived, so the
                            // command ends with error 0.
                            getListener().onError(0);
                            finish();
                        }
                    }
                }
            }
        };
    }

    /**
     * 判断是否是绑定响应的回复
     */
    private boolean isBindResponse(String response) {
        // The success and rejection prefixes both extend this one, so this check must pass before
        // either is tested.
        return response.startsWith("11030000");
    }

    /**
     * 判断是否是绑定成功的回复
     */
    public boolean isBindSuccess(String response) {
        return response.startsWith("1103000001");
    }

    /**
     * 判断是否是绑定被拒绝的回复
     */
    public boolean isBindRejected(String response) {
        return response.startsWith("1103000003");
    }

    /**
     * 解析绑定成功回复中的设置信息，长度不足时返回 null
     */
    public BoxSettingInfo parseBoxSettings(String response) {
        String year, month, day, hour, min;
        BoxSettingInfo info = null;
        // 20 characters cover the 10-character success prefix plus five two-character fields. A
        // shorter reply leaves info null.
        if (response.length() >= 20) {
            // The fields follow the prefix directly. For the reply 1103000001180A0F0C1E, year gets
            // "18", month "0A", day "0F", hour "0C" and min "1E". Each is then passed to
            // BLETools.hexToInt.
            year = response.substring(10, 12);
            month = response.substring(12, 14);
            day = response.substring(14, 16);
            hour = response.substring(16, 18);
            min = response.substring(18, 20);
            int yearInt = BLETools.hexToInt(year);
            int monthInt = BLETools.hexToInt(month);
            int dayInt = BLETools.hexToInt(day);
            int hourInt = BLETools.hexToInt(hour);
            int minInt = BLETools.hexToInt(min);
            info = new BoxSettingInfo(yearInt, monthInt, dayInt, hourInt, minInt);

        }
        return info;
    }

}
