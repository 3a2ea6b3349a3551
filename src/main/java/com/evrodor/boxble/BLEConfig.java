package com.evrodor.boxble;

import java.util.UUID;

/**
 * 药盒的蓝牙配置：扫描时长、通知前缀、服务与特征UUID
 */
public interface BLEConfig {
    /**
     * 扫描时长，毫秒
     */
    long getScanTimeout();

    /**
     * 药盒主动推送消息的前缀（小写十六进制）
     */
    String getBoxNotifyPrefix();

    UUID getServiceUuid();

    /**
     * 指令回复的通知特征
     */
    UUID getCharacteristicUuid();

    /**
     * 大包/OTA回复的通知特征
     */
    UUID getOtaCharacteristicUuid();
}
