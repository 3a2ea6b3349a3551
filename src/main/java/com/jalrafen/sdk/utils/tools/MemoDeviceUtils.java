/*
 * Converts 6-byte box ids between binary form and colon-separated text, parses BLE advertisement
 * records into BleAdvertiseData, and builds comma-separated device-name hints. The binary form
 * stores the address in reverse byte order, and convertToDiviceId and convertToBinDeviceId undo
 * each other. parseUuids walks the record once, collecting service UUIDs and reading the id and
 * day position from manufacturer data. Only after that walk does it set the protocol flag from the
 * collected UUIDs.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MemoDeviceUtils {

    /**
     * Compared with UUID.toString(), which is lowercase, so this constant matches only when
     * written in lowercase.
     */
    private static final String NEW_PROTO_SERVICE = AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID;

    /**
     * 药盒广播包中解析出的内容
     */
    public static class BleAdvertiseData {
        /**
         * Kept in the order found in the record; duplicates are not removed.
         */
        public List<UUID> uuids = new ArrayList<UUID>();
        /**
         * Stays six zero bytes when the record has no manufacturer data of 8 or more bytes. That
         * converts to 00:00:00:00:00:00, which StringUtils.isErrorRecord rejects.
         */
        public byte[] deviceId = new byte[6];
        /**
         * False unless a collected UUID equals NEW_PROTO_SERVICE.
         */
        public boolean isNewProtoVersion;
        /** 七日盒中的位置（1~7），普通药盒为 0 */
        public int dayPos;
    }

    /**
     * 6 字节设备 id（小端，首字节为地址末位）→ "AA:BB:CC:DD:EE:FF"，如 {1,0,0,0,0,0} → "00:00:00:00:00:01"
     */
    public static String convertToDiviceId(byte[] binId) {
        // Walks the array backwards and accepts any length; an empty array gives an empty string.
        // Hex digits are uppercase.
        StringBuilder sb = new StringBuilder();
        for (int i = binId.length - 1; i >= 0; i--) {
            sb.append(String.format("%02X", binId[i] & 0xFF));
            if (i > 0) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public static byte[] convertToBinDeviceId(String deviceId) {
        // Reverses convertToDiviceId. For 00:00:00:00:00:01 the hex is 000000000001: its first
        // pair 00 goes to the last slot and its last pair 01 to slot 0, giving {1,0,0,0,0,0}. A
        // non-hex pair throws NumberFormatException, and an odd trailing digit is dropped. Pairs
        // above 7F become negative bytes with the same bits.
        String hex = deviceId.replace(":", "");
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[result.length - 1 - i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * A null list gives an empty list; each ByteString is formatted as convertToDiviceId does it.
     */
    public static List<String> byteStrListToStrings(List<ByteString> list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (ByteString id : list) {
                result.add(convertToDiviceId(id.toByteArray()));
            }
        }
        return result;
    }

    /**
     * 解析广播包（AD 结构：长度、类型、数据）。16/128 位服务 UUID 放入 uuids；厂商数据
     * （类型 0xFF）为 2 字节厂商号 + 6 字节设备 id，其后可有 1 字节七日盒位置。
     * 广播 FEE7 服务的药盒使用新协议（V2）。
     */
    public static BleAdvertiseData parseUuids(byte[] scanRecord) {
        BleAdvertiseData data = new BleAdvertiseData();
        // A null record yields an empty result: no UUIDs, zero id bytes, dayPos 0 and the old
        // protocol.
        if (scanRecord == null) {
            return data;
        }
        int pos = 0;
        while (pos < scanRecord.length) {
            // Each AD structure is a length byte, which counts the type byte plus the data,
            // followed by the type and the data. A zero length marks the padding at the end. A
            // structure running past the array stops parsing, and what was already read is kept.
            int len = scanRecord[pos] & 0xFF;
            if (len == 0 || pos + 1 + len > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            // start is the first data byte and end is one past the last: for {3, 0x03, 0x34,
            // 0x12}, start is 2 and end is 4.
            int start = pos + 2;
            int end = pos + 1 + len;
            switch (type) {
                case 0x02:
                case 0x03:
                    for (int i = start; i + 1 < end; i += 2) {
                        // 16-bit UUIDs are little-endian and expanded with the Bluetooth base
                        // UUID: bytes 34 12 give 0x1234, that is
                        // 00001234-0000-1000-8000-00805f9b34fb. The i + 1 < end bound skips a
                        // trailing odd byte.
                        int uuid16 = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
                        data.uuids.add(UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                case 0x06:
                case 0x07:
                    // 128-bit UUIDs are also little-endian, so the last 8 bytes, read from the
                    // end, form the most significant half.
                    for (int i = start; i + 15 < end; i += 16) {
                        long msb = 0;
                        long lsb = 0;
                        for (int j = 15; j >= 8; j--) {
                            msb = (msb << 8) | (scanRecord[i + j] & 0xFF);
                        }
                        for (int j = 7; j >= 0; j--) {
                            lsb = (lsb << 8) | (scanRecord[i + j] & 0xFF);
                        }
                        data.uuids.add(new UUID(msb, lsb));
                    }
                    break;
                case 0xFF:
                    // The first two data bytes are skipped, the next six are the id, and an
                    // optional ninth byte is the day position. A shorter block is ignored, and a
                    // later manufacturer block overwrites an earlier one.
                    if (end - start >= 8) {
                        System.arraycopy(scanRecord, start + 2, data.deviceId, 0, 6);
                        if (end - start >= 9) {
                            data.dayPos = scanRecord[start + 8] & 0xFF;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Jumping to end also skips structures of types not handled above.
            pos = end;
        }
        // Runs after the whole record is read, so a UUID from any structure counts.
        for (UUID uuid : data.uuids) {
            if (NEW_PROTO_SERVICE.equals(uuid.toString())) {
                data.isNewProtoVersion = true;
            }
        }
        return data;
    }

    /**
     * Joins names in list order with comma and space. A null or empty list gives an empty string,
     * and duplicate names are repeated.
     */
    private static String joinNames(List<MemoBoxDeviceEntity> devices) {
        StringBuilder sb = new StringBuilder();
        if (devices != null) {
            for (MemoBoxDeviceEntity device : devices) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(device.getName());
            }
        }
        return sb.toString();
    }

    public static String getDisconnectedInfoHint(List<MemoBoxDeviceEntity> devices) {
        return joinNames(devices);
    }

    public static String getLowBatteryDevicesInfoHint(List<MemoBoxDeviceEntity> devices) {
        return joinNames(devices);
    }

    /**
     * 有未同步到药盒的闹钟的药盒名称，没有时为空串
     */
    public static String getNoSyncedDevice(List<BoxAlarm> alarmList, Context context) {
        // LinkedHashSet drops repeated box names and keeps the order in which they first appear,
        // so two unsynced alarms on one box list it once.
        Set<String> names = new LinkedHashSet<String>();
        if (alarmList != null) {
            for (BoxAlarm alarm : alarmList) {
                if (alarm.isUnsynced()) {
                    // Unsynced alarms without a device are skipped.
                    MemoBoxDeviceEntity device = alarm.getDevice();
                    // 手机不是药盒，它的闹钟不同步
                    if (device != null && !device.isAppVirtualBox()) {
                        names.add(device.getName());
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }
}
