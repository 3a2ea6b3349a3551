package com.evrodor.boxble.order.command.base;

import com.evrodor.boxble.BLEConfig;
import com.evrodor.boxble.order.bean.BoxDrugPlan;
import com.evrodor.boxble.utils.BLETools;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 药盒指令的组包：UUID 与各指令的帧。
 * <p>
 * 单包帧：11 指令码 数据 校验和，最长 20 字节。超过 20 字节时分包：
 * 首包 22、后续包 12，之后是指令码、剩余包数(2字节小端)、数据、校验和；
 * 药盒对中间包回复 11 指令码 剩余包数，对最后一包回复 11 指令码 0000 结果。
 * 多字节整数都是小端；校验和为前面所有字节之和 mod 256。
 */
public class DingOrderSupport implements BLEConfig {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    //指令写入特征
    public static final UUID WRITE_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    //指令写入特征（与 WRITE_UUID 为同一特征）
    public static final UUID COMMAND_UUID = WRITE_UUID;
    //音频数据写入特征（无回复写入）
    public static final UUID AUDIO_UUID = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    //指令回复通知特征（indication）
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    //大包/OTA 回复通知特征
    private static final UUID OTA_NOTIFY_UUID = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");

    public static final int PACKET_SIZE = 20;
    //音频每个大包包含的小包数，药盒每收完一个大包回复一次
    public static final int AUDIO_GROUP_PACKETS = 16;
    //音频小包头：11 0b 类型 大包序号(2) 大包总数(2) 小包序号 小包数
    public static final int AUDIO_HEADER_SIZE = 9;

    private static final long SCAN_TIMEOUT = 10 * 1000L;
    //药盒推送：11 06
    private static final String BOX_NOTIFY_PREFIX = "1106";

    private static DingOrderSupport instance;

    public static synchronized DingOrderSupport getInstance() {
        if (instance == null) {
            instance = new DingOrderSupport();
        }
        return instance;
    }

    @Override
    public long getScanTimeout() {
        return SCAN_TIMEOUT;
    }

    @Override
    public String getBoxNotifyPrefix() {
        return BOX_NOTIFY_PREFIX;
    }

    @Override
    public UUID getServiceUuid() {
        return SERVICE_UUID;
    }

    @Override
    public UUID getCharacteristicUuid() {
        return NOTIFY_UUID;
    }

    @Override
    public UUID getOtaCharacteristicUuid() {
        return OTA_NOTIFY_UUID;
    }

    //==============================  orders  ==============================

    public static Order getBoxInfoOrder() {
        return createOrder("02", "box info", new byte[0]);
    }

    /**
     * 绑定：用户 token(8字节 ASCII) + 药盒 token(8字节 ASCII) + 绑定时间(秒)
     */
    public static Order createBindOrder(String httpToken, String phone, int sn) {
        byte[] payload = BLETools.concatBytes(asciiField(httpToken, 8), asciiField(phone, 8), BLETools.intToBytes(sn, 4));
        return createOrder("03", "bind", payload);
    }

    /**
     * 解绑：药盒 token(8字节 ASCII)
     */
    public static Order createUnbindOrder(String netInfo) {
        return createOrder("04", "unbind", asciiField(netInfo, 8));
    }

    /**
     * 用药计划：计划条数(1)，每条 26 字节：计划项ID(4) 次数(2) 循环小时(2) 频率(1) 音频序号(1) 四个服药时间(各4, 秒)
     */
    public static Order createMedPlanOrder(ArrayList<BoxDrugPlan> drugPlans) {
        byte[] payload = BLETools.intToBytes(drugPlans.size(), 1);
        for (BoxDrugPlan plan : drugPlans) {
            payload = BLETools.concatBytes(payload,
                    BLETools.intToBytes(plan.getItemId(), 4),
                    BLETools.intToBytes(plan.getRecordCount(), 2),
                    BLETools.intToBytes(plan.getLoopHours(), 2),
                    BLETools.intToBytes(plan.getFrequency(), 1),
                    BLETools.intToBytes(plan.getCustomAudioIndex(), 1));
            for (Integer time : plan.getTimes()) {
                payload = BLETools.concatBytes(payload, BLETools.intToBytes(time, 4));
            }
        }
        return createOrder("05", "med plan", payload);
    }

    public static Order createSyncMedRecordOrder() {
        return createOrder("07", "sync med record", new byte[0]);
    }

    public static Order createClearMedRecordOrder() {
        return createOrder("08", "clear med record", new byte[0]);
    }

    public static Order createBatteryInfoOrder(int originId) {
        return createOrder("09", "battery", BLETools.intToBytes(originId, 1));
    }

    /**
     * 设置：四个字节依次为常规提醒间隔、服药前提醒、服药后延迟、声音提示间隔
     */
    public static Order createSettingOrder(int originId, int isVoice, int toneType, int status) {
        byte[] payload = BLETools.concatBytes(BLETools.intToBytes(originId, 1), BLETools.intToBytes(isVoice, 1),
                BLETools.intToBytes(toneType, 1), BLETools.intToBytes(status, 1));
        return createOrder("0a", "setting", payload);
    }

    public static Order createClearAudioOrder(int fileType) {
        return createOrder("0c", "clear audio", BLETools.intToBytes(fileType, 1));
    }

    public static Order getFindBoxOrder() {
        return createOrder("0e", "find box", new byte[0]);
    }

    public static Order createClearMedPlanOrder() {
        return createOrder("0f", "clear med plan", new byte[0]);
    }

    public static Order getVersionOrder() {
        return createOrder("10", "version", new byte[0]);
    }

    public static Order createAudioSwitchOrder(boolean isOpen) {
        return createOrder("14", "audio switch", BLETools.intToBytes(isOpen ? 1 : 0, 1));
    }

    /**
     * 音频文件：按大包分组，每个小包为 11 0b 类型 大包序号(2) 大包总数(2) 小包序号 小包数 数据 校验和
     */
    public static Order createAudioFileOrder(String audioPath, int fileType) {
        byte[] data = BLETools.readFile(audioPath);
        int dataSize = PACKET_SIZE - AUDIO_HEADER_SIZE - 1;
        int packetCount = Math.max(1, (data.length + dataSize - 1) / dataSize);
        int groupCount = (packetCount + AUDIO_GROUP_PACKETS - 1) / AUDIO_GROUP_PACKETS;
        List<List<byte[]>> groups = new ArrayList<>();
        for (int group = 0; group < groupCount; group++) {
            int first = group * AUDIO_GROUP_PACKETS;
            int count = Math.min(AUDIO_GROUP_PACKETS, packetCount - first);
            List<byte[]> packets = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int from = (first + i) * dataSize;
                byte[] chunk = Arrays.copyOfRange(data, Math.min(from, data.length), Math.min(from + dataSize, data.length));
                byte[] header = BLETools.concatBytes(new byte[]{0x11, 0x0b, (byte) fileType},
                        BLETools.intToBytes(group, 2), BLETools.intToBytes(groupCount, 2),
                        new byte[]{(byte) i, (byte) count});
                packets.add(withChecksum(BLETools.concatBytes(header, chunk)));
            }
            groups.add(packets);
        }
        return new Order("0b", "audio file", "", groups);
    }

    //==============================  framing  ==============================

    private static Order createOrder(String code, String name, byte[] payload) {
        byte codeByte = (byte) Integer.parseInt(code, 16);
        byte[] frame = withChecksum(BLETools.concatBytes(new byte[]{0x11, codeByte}, payload));
        List<byte[]> packets = new ArrayList<>();
        if (frame.length <= PACKET_SIZE) {
            packets.add(frame);
        } else {
            // 分包：头 4 字节 + 数据 + 校验和
            int dataSize = PACKET_SIZE - 5;
            int count = (payload.length + dataSize - 1) / dataSize;
            for (int i = 0; i < count; i++) {
                byte[] chunk = Arrays.copyOfRange(payload, i * dataSize, Math.min((i + 1) * dataSize, payload.length));
                byte[] header = BLETools.concatBytes(new byte[]{(byte) (i == 0 ? 0x22 : 0x12), codeByte},
                        BLETools.intToBytes(count - 1 - i, 2));
                packets.add(withChecksum(BLETools.concatBytes(header, chunk)));
            }
        }
        List<List<byte[]>> groups = new ArrayList<>();
        groups.add(packets);
        return new Order(code, name, BLETools.bytesToHexString(frame), groups);
    }

    private static byte[] withChecksum(byte[] bytes) {
        String checksum = BLETools.hexChecksum(BLETools.bytesToHexString(bytes));
        return BLETools.concatBytes(bytes, BLETools.hexStringToBytes(checksum));
    }

    /**
     * 定长 ASCII 字段，不足补 0，超出截断
     */
    private static byte[] asciiField(String value, int length) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(Charset.forName("US-ASCII"));
        return Arrays.copyOf(bytes, length);
    }

    /**
     * 一条指令：指令码（两位十六进制）与拆好的包
     */
    public static class Order {
        private final String code;
        private final String name;
        private final String content;
        private final List<List<byte[]>> packetGroups;

        Order(String code, String name, String content, List<List<byte[]>> packetGroups) {
            this.code = code;
            this.name = name;
            this.content = content;
            this.packetGroups = packetGroups;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * 整条指令的十六进制内容
         */
        public String getContent() {
            return content;
        }

        /**
         * 全部小包（新列表）
         */
        public List<byte[]> getPackets() {
            List<byte[]> packets = new ArrayList<>();
            for (List<byte[]> group : packetGroups) {
                packets.addAll(group);
            }
            return packets;
        }

        /**
         * 按大包分组的小包（新列表，发送方会逐个取出）
         */
        public List<List<byte[]>> getPacketGroups() {
            List<List<byte[]>> groups = new ArrayList<>();
            for (List<byte[]> group : packetGroups) {
                groups.add(new ArrayList<>(group));
            }
            return groups;
        }
    }
}
