/*
 * Fetches the box's medication-taking records, which can arrive over several notifications.
 * execute writes the order's first packet, and each validated reply is sorted by its prefix:
 * 110700 means no records and yields an empty list, while 110703 gives error 6. Head replies
 * (2207, 1207) and data replies add their payload to recordChunks until a final reply (12070000 or
 * 1107) arrives. The last payload is then added, all chunks are joined and cut into 28-character
 * records, and the list goes to onSuccess before finish.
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

/**
 * 同步服药记录
 *
 * @see DingOrderSupport#createSyncMedRecordOrder()
 */
public class SyncMedRecordOrderCommand extends BaseCommand {
    private static final String logTag = SyncMedRecordOrderCommand.class.getSimpleName();
    private UUID writeUuid = DingOrderSupport.COMMAND_UUID;
    /**
     * Payload pieces in arrival order; they are joined only when the final reply arrives.
     */
    private ArrayList<String> recordChunks = new ArrayList<>();
    private ArrayList<byte[]> pendingPackets = new ArrayList<>();

    public SyncMedRecordOrderCommand(CommandListener<ArrayList<String>> listener) {
        super(listener, DingOrderSupport.createSyncMedRecordOrder());
    }

    @Override
    public void execute(BLEManager ble) {
        super.execute(ble);
        sendNextPacket();
    }

    private void sendNextPacket() {
        pendingPackets.clear();
        pendingPackets.addAll(order.getPackets());
        sendPacket(pendingPackets.remove(0));
    }

    private void sendPacket(byte[] data) {
        // A false return from writeOrder is retried once; if both attempts fail, error 0 is
        // reported and the command finishes.
        if (getBleManager().writeOrder(writeUuid, data, callBack)) {

        } else if (getBleManager().writeOrder(writeUuid, data, callBack)) {
            // do nothing.
        } else {
            getListener().onError(0);
            finish();
        }
    }

    @Override
    public OrderCallBack createCallBack() {
        return new OrderCallBack(order.getCode()) {
            @Override
            public void onOrderTimeout() {
                getListener().onComplete();
            }

            @Override
            public void onOrderResponse(int status, BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(writeUuid)) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(logTag, "onWrite: 成功写入:" + value);
                }
            }

            @Override
            public void onOrderWritten(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(getBleManager().getCharacteristicUuid())) {
                    String value = BLETools.bytesToHexString(characteristic.getValue());
                    Log.d(logTag, "onChange: " + value);
                    // Replies that fail validateResponse, or whose prefix fails isRecordResponse,
                    // are ignored and the command keeps waiting.
                    if (validateResponse(order.getCode(), value)) {
                        if (isRecordResponse(value)) {
                            // These two checks come before isRecordData because both prefixes also
                            // start with 1107 and would otherwise be taken as final data.
                            if (isNoRecords(value)) {
                                getListener().onSuccess(new ArrayList<String>());
                                finish();

                            } else if (isRecordError(value)) {
                                getListener().onError(6);
                                finish();
                            } else if (isRecordData(value)) {
                                // A final reply starting 12070000 is also a head, so its payload
                                // starts after 8 chars; a 1107 reply keeps everything after the
                                // first 4.
                                if (isRecordHead(value)) {
                                    recordChunks.add(extractHeadPayload(value));
                                } else {
                                    recordChunks.add(extractDataPayload(value));
                                }
                                // 拼接全部数据后按每条 28 个字符切分记录
                                String rawDrugList = "";
                                ArrayList<String> remindList = new ArrayList<>();
                                for (String drugProps : recordChunks) {
                                    rawDrugList += drugProps;
                                }
                                // Chars left past the last full record are dropped: 60 joined
                                // chars give 2 records, chars 0-27 and 28-55, and the last 4 are
                                // ignored.
                                int numOfRecords = rawDrugList.length() / 28;

                                for (int i = 0; i < numOfRecords; i++) {
                                    remindList.add(rawDrugList.substring(i * 28, (i + 1) * 28));
                                }
                                getListener().onSuccess(remindList);
                                finish();
                            } else if (isRecordHead(value)) {
                                recordChunks.add(extractHeadPayload(value));
                            } else {
                                recordChunks.add(extractDataPayload(value));
                            }
                        }


                    }
                }
            }
        };
    }

    private boolean isRecordHead(String value) {
        // Heads carry 4 more chars of framing than data replies, so their payload starts at char 8
        // instead of char 4.
        return value.startsWith("2207") || value.startsWith("1207");
    }

    private boolean isRecordResponse(String hexResponse) {
        return hexResponse.startsWith("2207")
                || hexResponse.startsWith("1207")
                || hexResponse.startsWith("1107");
    }

    private boolean isRecordData(String hexResponse) {
        return !TextUtils.isEmpty(hexResponse)
                && (hexResponse.startsWith("12070000")
                || hexResponse.startsWith("1107")
        );
    }

    private String extractHeadPayload(String response) {
        // Drops the first 8 chars and the final byte (2 chars); a 20-char head yields chars 8 to
        // 17.
        return response.substring(8, response.length() - 2);
    }

    private String extractDataPayload(String response) {
        // Drops the first 4 chars and the final byte; a 20-char reply yields chars 4 to 17.
        return response.substring(4, response.length() - 2);
    }

    private boolean isNoRecords(String hexResponse) {
        return hexResponse.startsWith("110700");
    }

    private boolean isRecordError(String hexResponse) {
        return hexResponse.startsWith("110703");
    }

}
