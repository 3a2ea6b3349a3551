/*
 * Sends an audio file to the box over the audio characteristic as a queue of packet groups.
 * execute builds the order from the file path and type, reports the group count, and startSending
 * fills packageQueue and writes the first packet of the first group. Each successful write on the
 * audio characteristic sends the next packet of the current group. When the device acks on the OTA
 * characteristic, that group is dropped and the next one starts, and an empty queue means success.
 * A failed write status, a non-ack reply or a doubly failed write call reports error 0.
 */
package com.evrodor.boxble.order.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OTAOrderCallBack;
import com.evrodor.boxble.listener.OrderCallBack;
import com.evrodor.boxble.order.command.base.BaseCommand;
import com.evrodor.boxble.order.command.base.DingOrderSupport;
import com.evrodor.boxble.utils.BLETools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SendAudioFileCommand extends BaseCommand {

    private static final String logTag = SendAudioFileCommand.class.getSimpleName();

    UUID writeUuid = DingOrderSupport.AUDIO_UUID;

    /**
     * Groups still waiting for the device's ack; the head is the group being sent.
     */
    List<List<byte[]>> packageQueue = new ArrayList<>();

    /**
     * Points at the head group inside packageQueue itself, so removing packets here empties that
     * group in place.
     */
    List<byte[]> currentPackets = new ArrayList<>();
    private final OTAOrderCallBack callback = new OTAOrderCallBack() {
        @Override
        public void onOtaOrderStart() {
        }

        @Override
        public void onOtaOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(writeUuid)) {
                    // Write confirmations pace the transfer: each successful write sends one more
                    // packet.
                    sendNextPacket();
                }
            } else {
                getSendAudioFileListener().onError(0);
                // A failed write, a negative ack or a rejected write call all drop the OTA order
                // callback, so later writes and acks reach nobody.
                getBleManager().clearOtaOrderCallBack();
                Log.d(logTag, "onWrite: 写入失败");
            }
        }

        @Override
        public void onOtaOrderWritten(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(getBleManager().getOtaCharacteristicUuid())) {
                String value = BLETools.bytesToHexString(characteristic.getValue());
                Log.d(logTag, "onChange: 收到回应:" + value);
                if (isAckResponse(value)) {
                    // The ack confirms the whole head group, which is removed before the next
                    // group is picked.
                    removeFirstGroup();
                    if (!packageQueue.isEmpty()) {
                        sendNextGroup();
                        Log.d(logTag, "onChange: 收到回应了，开始发送下一个大包" + packageQueue.size() + "--当前小包剩余" + currentPackets.size());
                        // Reports the number of groups still left; 5 groups give 4 after the first
                        // ack.
                        getSendAudioFileListener().onProgress(packageQueue.size());
                    } else {
                        getSendAudioFileListener().onSuccess(true);
                        getBleManager().clearOtaOrderCallBack();
                    }
                } else {
                    getSendAudioFileListener().onError(0);
                    getBleManager().clearOtaOrderCallBack();
                }
            }
        }
    };

    int fileType;
    String audioPath;

    @Override
    public CommandListener getListener() {
        return getSendAudioFileListener();
    }

    public SendAudioFileCommand(String path, int type, SendAudioFileListener listener) {
        super(listener, null);
        audioPath = path;
        fileType = type;
        cancel();
    }

    @Override
    public void execute(BLEManager bleConn) {
        super.execute(bleConn);
        getSendAudioFileListener().onStart();
        DingOrderSupport.Order order = DingOrderSupport.createAudioFileOrder(audioPath, fileType);
        getSendAudioFileListener().onTotalPackages(order.getPacketGroups().size());
        startSending(order);
    }

    @Override
    public OrderCallBack createCallBack() {
        return null;
    }

    private void startSending(DingOrderSupport.Order order) {
        packageQueue.clear();
        packageQueue.addAll(order.getPacketGroups());
        Log.d(logTag, "startSendOrder: 开始发送，一共大包个数: " + packageQueue.size());
        // onComplete is sent before the first packet is written, not when the transfer ends.
        getSendAudioFileListener().onComplete();
        sendNextGroup();
    }

    /**
     * 查看要发送的第一个包
     */
    private List<byte[]> peekFirstGroup() {
        if (!packageQueue.isEmpty()) {
            return packageQueue.get(0);
        }
        return null;
    }

    /**
     * 移除已经发送已收到回应的大包
     */
    private boolean removeFirstGroup() {
        if (!packageQueue.isEmpty()) {
            packageQueue.remove(0);
            return true;
        }
        return false;
    }

    private boolean sendNextGroup() {
        currentPackets = peekFirstGroup();
        if (currentPackets != null) {
            // Writes the first packet of the head group; its later packets follow from write
            // confirmations.
            sendPacket(currentPackets.remove(0));
            return true;
        }
        return false;
    }

    private void sendNextPacket() {
        // Once a group's packets are used up, nothing more is written until the device acks.
        if (!currentPackets.isEmpty()) {
            sendPacket(currentPackets.remove(0));
        }
    }

    private void sendPacket(byte[] data) {
        Log.d(logTag, "sendOrderPkg: 发送：" + BLETools.bytesToHexString(data));
        // A false return from writeOtaOrder is retried once before the error path runs.
        if (getBleManager().writeOtaOrder(writeUuid, data, callback)) {

        } else if (getBleManager().writeOtaOrder(writeUuid, data, callback)) {
            // do nothing.
        } else {
            getSendAudioFileListener().onError(0);
            getBleManager().clearOtaOrderCallBack();
        }
    }

    public boolean isAckResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            // Reads the second-to-last byte of the reply; for "AABB01CC" (length 8) it takes chars
            // 4 to 6, "01", which counts as an ack.
            String ack = response.substring(response.length() - 4, response.length() - 2);
            if (ack.equals("01")) {
                return true;
            }
        }
        return false;
    }

    public SendAudioFileListener getSendAudioFileListener() {
        return (SendAudioFileListener) super.getListener();
    }

    public interface SendAudioFileListener extends CommandListener {
        void onStart();

        void onTotalPackages(int size);

        void onProgress(int size);
    }
}
