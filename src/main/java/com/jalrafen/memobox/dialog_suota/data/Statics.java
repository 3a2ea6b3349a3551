/*
 * Fixed identifiers used by DialogUpgradeManager: one service UUID, six characteristic UUIDs
 * looked up inside that service, the descriptor that enableNotifications writes, and the chunk
 * size that File cuts blocks into.
 */
package com.jalrafen.memobox.dialog_suota.data;

import java.util.UUID;

/**
 * UUIDs of the SUOTA/SPOTA firmware update service of the V1 pill box.
 */
public class Statics {
    public static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    /**
     * Carries the memory-device setting of step 2, and also the end and reboot signals.
     */
    public static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    /**
     * The characteristic whose notifications enableNotifications turns on.
     */
    public static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Bytes per write on the patch data characteristic */
    public static final int CHUNK_SIZE = 20;
}
