/*
 * Sends an unbind order, built from the network info string, to the device as a series of packets,
 * one at a time. execute starts the base timeout and writes the first packet. Each later packet
 * goes out only after a notification on the manager's characteristic passes the order-code check
 * but is not yet the final reply. A reply whose hex starts with the command prefix ends the
 * command with success or error 10, and running out of packets first gives error 5. cacheList
 * holds the packets still to send and is shared between the send path and the callback.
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

public class UnBindDeviceCommand extends BaseCommand {
    private static final String TAG = UnBindDeviceCommand.class.getSimpleName();
    private UUID writeUUID = DingOrderSupport.WRITE_UUID;//写入UUID
    private ArrayList<byte[]> cacheList = new ArrayList<>();//cmd分包拆分包

    public UnBindDeviceCommand(String netInfo, CommandListener<Boolean> listener) {
        super(listener, DingOrderSupport.createUnbindOrder(netInfo));
    }

    @Override
    public void execute(BLEManager bleManager) {
        super.execute(bleManager);
        // This must follow super.execute so the manager is stored and the timeout is armed before
        // writeOrder calls getBleManager().
        sendFirstPackage();
    }

    private void sendFirstPackage() {
        //取出所有cmd拆包
        cacheList.clear();
        cacheList.addAll(order.getPackets());
        byte[] tmpAllCmdByte = cacheList.remove(0);//取临时小包进行outCmd

        //输出接口cmdByte
        sendPackage(tmpAllCmdByte);
    }

    private void sendPackage(byte[] sendCmds) {
        // A failed write is retried once; a second failure reports error 8 and finishes, which
        // stops the timer and drops the callback.
        if (!getBleManager().writeOrder(writeUUID, sendCmds, callBack)) {//判断是否码流写入成功
            if (!getBleManager().writeOrder(writeUUID, sendCmds, callBack)) {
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
                // A timeout from the callback is reported as completion rather than as an error.
                getListener().onComplete();
            }

            @Override
            public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(writeUUID)) {
                    String s = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onWrite: 成功写入:" + s);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String result = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(TAG, "onChange: " + result);


                    // Notifications whose order code differs are ignored, so the command keeps
                    // waiting for a matching reply or its own timeout.
                    if (validateResponse(order.getCode(), result)) {
                        if (isCommandResponse(result)) {
                            if (isUnbindSuccess(result))
                                getListener().onSuccess(true);
                            else
                                getListener().onError(10);

                            finish();
                        } else {
                            if (cacheList.isEmpty()) {
                                getListener().onError(5);
                                finish();
                            } else {
                                sendPackage(cacheList.remove(0));//如果数组不空，继续发包
                            }
                        }
                    }
                }
            }
        };
    }

    /*判断响应指令码是否正确*/
    private boolean isCommandResponse(String result) {
        // This matches on the hex string's prefix, so "110401..." passes both this and the success
        // check, while "110400..." passes only this one.
        return result.startsWith("1104");
    }

    /*判断解绑是否成功*/
    private boolean isUnbindSuccess(String result) {
        return result.startsWith("110401");
    }
}
