/*
 * Encodes commands for a memo box into little-endian byte arrays and writes them to its BLE
 * characteristics through the IBleIO: name, bound uid, clock, ping, low-battery flag and alarm
 * schedules. It also decodes what the box sends back. After service discovery it reads the bound
 * uid, then the name, then the firmware version, and only then signals that the device is ready;
 * it also enables notifications for key holds, switch records and battery. Reads and notifications
 * update the shared MemoBoxDeviceEntity, save it, and post events on the default EventBus. Guarded
 * commands report a typed failure to their listener instead of writing.
 */
package com.jalrafen.sdk.memobox.bledevice.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.jalrafen.lib.ble.engine.IBleIO;
import com.jalrafen.lib.ble.engine.job.IWriteJob;
import com.jalrafen.lib.ble.listener.IOnReadDataListener;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.protocol.ProtocolProcessor;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.bledevice.DeviceStateChecker;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceNotBindException;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceNotConnectedException;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceNotPermittedException;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceVersionException;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceInfoUpdateEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceKeyLongPressedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRecordReportEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.AlarmCustomEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.AlarmEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.HashUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

/**
 * The target API level marks the BluetoothGatt calls used below, which need API 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ProtocolV1Processor extends ProtocolProcessor implements IMemoProtocol {
    private static final String TAG = ProtocolV1Processor.class.getSimpleName();

    /**
     * Shared with the rest of the SDK. Callbacks in this class read its bound, permitted and
     * battery state and write name, uid, version and battery values back into it.
     */
    private MemoBoxDeviceEntity device;
    /**
     * Every read and write to the box goes through this object, including queued multi-part writes
     * built with newWriteJob.
     */
    private IBleIO bleIO;

    /**
     * The name characteristic takes a fixed 20-byte field; shorter names are zero-padded and
     * longer ones truncated.
     */
    private static final int NAME_LEN = 20;
    /**
     * The paired uid is one little-endian long, so both the write and the read use exactly 8
     * bytes.
     */
    private static final int UID_LEN = 8;
    /**
     * The most alarm entries packed into one alarm-info write; each entry takes 9 bytes after a
     * one-byte count.
     */
    private static final int TRANSFER_MAX_ALARM_NUM = 3;
    /**
     * The most per-alarm offset records sent in one custom-info write.
     */
    private static final int TRANSFER_MAX_ALARM_CUSTOM_NUM = 2;

    public ProtocolV1Processor(MemoBoxDeviceEntity device, IBleIO bleIO) {
        this.device = device;
        this.bleIO = bleIO;
    }

    @Override
    public int getProtocolVersion() {
        return 1;
    }

    /**
     * Checks run in a fixed order: connected, bound, permitted, then version. Only the first
     * failing check is reported, with its own exception type, and the method returns false so the
     * caller writes nothing. The listener must not be null. sendAlarm, unbind, ping and
     * enterLowBattery call this; rename and bind do not.
     */
    private boolean checkDeviceState(IOnWriteDataListener onWriteDataListener) {
        boolean checkPass = false;

        if (!device.isConnected()) {
            BleLogger.e(TAG, "device is not connected.", device);
            onWriteDataListener.onFailure(new DeviceNotConnectedException());
        } else if (!device.isBind()) {
            BleLogger.e(TAG, "device is not bind.", device);
            onWriteDataListener.onFailure(new DeviceNotBindException());
        } else if (!DeviceStateChecker.checkPermitted(device)) {
            BleLogger.e(TAG, "device is not permitted.", device);
            onWriteDataListener.onFailure(new DeviceNotPermittedException());
        } else if (!DeviceStateChecker.checkVersion(device)) {
            BleLogger.e(TAG, "device needs to upgrade.", device);
            onWriteDataListener.onFailure(new DeviceVersionException());
        } else {
            checkPass = true;
        }
        return checkPass;
    }

    @Override
    public void rename(String deviceName, IOnWriteDataListener onWriteDataListener) {
        BleLogger.i(TAG, "doRename: " + deviceName, device);

        // Uses the platform default charset, so the byte count, not the character count, decides
        // truncation.
        byte[] nameBytes = deviceName.getBytes();

        int len = nameBytes.length;

        // A 25-byte name is cut to its first 20 bytes, with no check that a multi-byte character
        // stays whole.
        if (nameBytes.length > NAME_LEN) {
            BleLogger.e(TAG, "doRename: name too long", device);
            len = NAME_LEN;
        }

        // allocate zero-fills, so a 5-byte name is sent as those 5 bytes followed by 15 zero
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(NAME_LEN);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(nameBytes, 0, len);
        buf.flip();

        // array() returns the whole 20-byte backing array whatever the position, so the flip does
        // not shorten the payload.
        byte[] value = buf.array();

        String characteristicUUID = AppConstants.UUID.MEMO_BOX_NAME_INFO_UUID;
        bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, characteristicUUID, value, onWriteDataListener);
    }

    @Override
    public void sendAlarm(List<BoxAlarm> boxAlarmList, IOnWriteDataListener onWriteDataListener) {
        BleLogger.i(TAG, "sending alarm ", device);
        if (!checkDeviceState(onWriteDataListener)) {
            return;
        }

        // The sync time is stored before any bytes are queued, so it is set even if the writes
        // later fail.
        device.getConnection().setLastSyncAlarmMillis(System.currentTimeMillis());

        // Called before the entries are built because it refreshes each alarm's next alarm time,
        // which the weekly case below reads to rotate its day bits.
        sendAlarmCustomInfo(boxAlarmList);

        List<IWriteJob> writeJobList = new ArrayList<>();
        IWriteJob writeJob = bleIO.newWriteJob(
                AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID,
                MemoBoxCommon.SYNC_DEVICE_STA.getBytes(),
                2);
        writeJobList.add(writeJob);

        // A null or empty list takes the else branch and sends a single zero count byte between
        // the markers. A non-empty list whose alarms are all repeat-off sends only the two
        // markers.
        if (boxAlarmList != null && boxAlarmList.size() > 0) {
            int sendNum = 0;
            int remainNum = 0;
            // remainNum counts the entries still to send so each chunk's count byte and buffer
            // size can be set before it is filled.
            for (BoxAlarm activeAlarm : boxAlarmList) {
                if (!activeAlarm.getAlarm().isRepeatOff()) {
                    remainNum++;
                }
            }
            ByteBuffer buf = null;

            for (BoxAlarm boxAlarm : boxAlarmList) {
                if (boxAlarm.getAlarm().isRepeatOff()) {
                    continue;
                }

                // Flushes a full chunk before adding a fourth entry. With 7 active alarms: chunk
                // one holds 3 (29 bytes), remainNum drops to 4, chunk two holds 3, remainNum drops
                // to 1, and the last chunk holds 1 (10 bytes).
                if (sendNum >= TRANSFER_MAX_ALARM_NUM) {
                    buf.flip();
                    writeJobList.add(bleIO.newWriteJob(
                            AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                            AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID,
                            buf.array(),
                            2));
                    BleLogger.i(TAG, "buf.array():" + StringUtils.byte2hex(buf.array()), device);
                    buf = null;
                    remainNum -= sendNum;
                    sendNum = 0;
                }

                // A new buffer is sized exactly for min(remainNum, 3) entries plus the count byte.
                if (buf == null) {
                    byte num;
                    if (remainNum > TRANSFER_MAX_ALARM_NUM) {
                        num = TRANSFER_MAX_ALARM_NUM;
                    } else {
                        num = (byte) remainNum;
                    }
                    buf = ByteBuffer.allocate(1 + num * 9);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    buf.put(num);   // 第一个字节是数目
                }

                AlarmEntry alarmEntry = new AlarmEntry();
                alarmEntry.setTimeSenseBeg(boxAlarm.getAlarm().getTimeSenseBeg());
                alarmEntry.setTimeAlarmBeg(boxAlarm.getAlarm().getTimeAlarmBeg());

                BleLogger.i(TAG, "sendAlarm:TimeSenseBeg=" + alarmEntry.getTimeSenseBeg()
                        + ",TimeAlarmBeg=" + alarmEntry.getTimeAlarmBeg(), device);

                // Maps the alarm's repeat type to the box's repeat byte. Types 2 and 4 map to
                // fixed values. Type 3 builds a weekday mask. Any other type is logged and the
                // entry is still appended with the repeat type left unset.
                switch (boxAlarm.getAlarm().getRepeatType()) {
                    case 2:
                        alarmEntry.setRepeatType((byte) 0x01);
                        break;
                    case 3: {
                        byte bRepeatType = 0x01;
                        // Bit 0 is always set. For each weekday i whose customize flag is off, bit
                        // pos+1 is set, where pos rotates the week so the next alarm's weekday is
                        // 0. With startIndex 3 and i 1: pos = (1+7-3)%7 = 5, giving 0x02<<5 =
                        // 0x40.
                        int startIndex = GMTime.from(boxAlarm.getAlarm().getAlarmTimeNext()).getWeekDayIndexGmt();
                        for (int i = 0; i < 7; i++) {
                            if (!boxAlarm.getAlarm().isTimeAlarmCustomizeEnabled(i)) {
                                int pos = (i + 7 - startIndex) % 7;
                                bRepeatType |= (0x02 << pos);
                            }
                        }
                        alarmEntry.setRepeatType(bRepeatType);
                    }
                    break;
                    case 4:
                        alarmEntry.setRepeatType((byte) 0x02);
                        break;
                    default:
                        BleLogger.e(TAG, "getRequestCode Invalid repeat_type:" + boxAlarm.getAlarm().getRepeatType(), device);
                        break;

                }
                buf.put(alarmEntry.array());
                sendNum++;
            }
            // Writes the last, possibly partial, chunk. It is reached whenever at least one active
            // alarm was encoded.
            if (sendNum > 0) {
                buf.flip();
                writeJobList.add(bleIO.newWriteJob(
                        AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                        AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID,
                        buf.array(),
                        2));
                // The delay minutes are sent only when entries were sent, and they use the same
                // index order as the entries.
                syncAlarmMinutesToDevice(boxAlarmList);
            }
            writeJobList.add(bleIO.newWriteJob(
                    AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                    AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID,
                    MemoBoxCommon.SYNC_DEVICE_END.getBytes(),
                    2));

            bleIO.write(onWriteDataListener, writeJobList.toArray(new IWriteJob[writeJobList.size()]));
        } else {
            // The empty case still sends a count of zero, so the box receives an explicit empty
            // schedule between the markers.
            byte[] data = new byte[]{0};
            writeJobList.add(bleIO.newWriteJob(
                    AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                    AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID,
                    data,
                    2));
            writeJobList.add(bleIO.newWriteJob(
                    AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                    AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID,
                    MemoBoxCommon.SYNC_DEVICE_END.getBytes(),
                    2));
            bleIO.write(onWriteDataListener, writeJobList.toArray(new IWriteJob[writeJobList.size()]));
        }
    }

    /**
     * Sends one byte per alarm, its latency range converted from seconds to whole minutes, e.g.
     * 900 s becomes 15. The payload is always 16 bytes and unused slots stay zero. Indexes follow
     * the alarms sent, repeat-off alarms skipped. The write result is only logged and the method
     * always returns true.
     */
    private boolean syncAlarmMinutesToDevice(List<BoxAlarm> boxAlarmList) {
        byte[] data = new byte[16];
        int j = 0;
        for (int i = 0; i < boxAlarmList.size(); i++) {
            BoxAlarm boxAlarm = boxAlarmList.get(i);
            if (!boxAlarm.getAlarm().isRepeatOff())
                data[j++] = (byte) (boxAlarm.getAlarm().getLatencyRangeTime()/60);
        }

        bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_ALARM_DELAY_UUID, data, new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
                BleLogger.i(TAG, "syncAlarmMinutesToDevice success.", device);
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "syncAlarmMinutesToDevice fail...", device);
            }
        });

        return true;
    }


    /**
     * Returns false only for a null list. A list with no weekday-repeat alarms writes nothing and
     * still returns true.
     */
    private boolean sendAlarmCustomInfo(List<BoxAlarm> boxAlarmList)
    {
        if (boxAlarmList == null) {
            return false;
        }

        // 得到所有的单次闹铃个性化时间偏移的集合
        List<AlarmCustomEntry.OffsetInfo> lstSendCustomAll = new ArrayList<>();
        int n = boxAlarmList.size();
        int lstIdx = 0;
        for (int i = 0; i < n; i++) {
            BoxAlarm boxAlarm = boxAlarmList.get(i);
            // Refreshes next alarm times for every alarm, including those not sent here; sendAlarm
            // relies on this afterwards.
            boxAlarm.getAlarm().refreshNextAlarmTime();
            if (boxAlarm.getAlarm().isRepeatWeekday()) {
                AlarmCustomEntry.OffsetInfo offsetInfo = new AlarmCustomEntry.OffsetInfo();
                // The index is the position among the alarms sent, not among weekday alarms only.
                offsetInfo.setLstidx((byte)lstIdx);
                int nextAlarmTime = boxAlarm.getAlarm().getAlarmTimeNext();
                // Offset slot cwi is filled from day cwi+startIndex, so slot 0 holds the day of
                // the next alarm. Days with customizing off get 0.
                int startIndex = GMTime.from(nextAlarmTime).getWeekDayIndexGmt();
                for (int cwi = 0; cwi < 7; cwi++) {
                    if (boxAlarm.getAlarm().isTimeAlarmCustomizeEnabled(cwi+startIndex)) {
                        offsetInfo.setOffset(cwi, (short)boxAlarm.getAlarm().getCustomizeOffset(cwi+startIndex));
                    } else {
                        offsetInfo.setOffset(cwi, (short)0);
                    }
                }
                lstSendCustomAll.add(offsetInfo);
            }
            // lstIdx advances once per active alarm, so it matches the entry order sendAlarm uses.
            if (!boxAlarm.getAlarm().isRepeatOff())
                lstIdx++;
        }

        if (lstSendCustomAll.size() > 0) {
            device.getAddress();

            AlarmCustomEntry.Utils alarmCustomEntryUtils = new AlarmCustomEntry.Utils();

            // 如果集合不为空，则批量发送个性化偏移时间
            List<IWriteJob> writeJobList = new ArrayList<>();
            IWriteJob writeJob = bleIO.newWriteJob(
                    AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                    AppConstants.UUID.MEMO_BOX_ALARM_CUSTOM_INFO_UUID,
                    MemoBoxCommon.SYNC_DEVICE_STA.getBytes(),
                    2);
            writeJobList.add(writeJob);
            {
                // Groups records in pairs. With 5 records, chunks [0,1], [2,3] and [4] are each
                // written between the STA and END markers; the part list is cleared after each
                // conversion so it can be reused.
                List<AlarmCustomEntry.OffsetInfo> lstSendCustomPart = new ArrayList<>(TRANSFER_MAX_ALARM_CUSTOM_NUM);
                for (int i = 0, size = lstSendCustomAll.size(); i < size; i++) {
                    lstSendCustomPart.add(lstSendCustomAll.get(i));
                    if ((i + 1) % TRANSFER_MAX_ALARM_CUSTOM_NUM == 0 || i == size - 1) {
                        writeJobList.add(bleIO.newWriteJob(
                                AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                                AppConstants.UUID.MEMO_BOX_ALARM_CUSTOM_INFO_UUID,
                                alarmCustomEntryUtils.toByteArray(lstSendCustomPart), 2));
                        lstSendCustomPart.clear();
                    }
                }
            }
            IWriteJob endWriteJob = bleIO.newWriteJob(
                    AppConstants.UUID.MEMO_BOX_SERVICE_UUID,
                    AppConstants.UUID.MEMO_BOX_ALARM_CUSTOM_INFO_UUID,
                    MemoBoxCommon.SYNC_DEVICE_END.getBytes(),
                    2);
            writeJobList.add(endWriteJob);
            bleIO.write(new IOnWriteDataListener(){

                @Override
                public void onSuccess() {
                    BleLogger.i(TAG, "write alarm custom info success.", device);
                }

                @Override
                public void onFailure(Exception exception) {
                    BleLogger.e(TAG, "write alarm custom info fail...", device);
                }
            }, writeJobList.toArray(new IWriteJob[writeJobList.size()]));
        }
        return true;
    }

    @Override
    public void bind(final IOnWriteDataListener listener) {
        writeUID(BaseApplication.mQQCore.mAccountManager.getUid(), new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
                BleLogger.i(TAG, "bind success & try to read info", device);
                device.setPermitted(true);
                readInfo();
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "bind fail...", device);
                if (listener != null) {
                    listener.onFailure(exception);
                }
            }
        });
        // The clock write is issued right after the uid write without waiting for it, so it is
        // attempted whatever the bind result.
        writeTime();
    }

    @Override
    public void unbind(IOnWriteDataListener onWriteDataListener) {
        if (checkDeviceState(onWriteDataListener)) {
            // A uid of 0 is sent as eight zero bytes, the same value that
            // handleBindUIDCharacteristicRead accepts as unowned.
            writeUID(0, onWriteDataListener);
        }
    }

    /**
     * Encodes the uid as 8 little-endian bytes; uid 1 becomes 01 00 00 00 00 00 00 00.
     */
    private void writeUID(long uid, IOnWriteDataListener onWriteDataListener) {
        BleLogger.i(TAG, "doWriteUID " + uid, device);

        ByteBuffer buf = ByteBuffer.allocate(UID_LEN);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(uid);
        buf.flip();

        byte[] value = buf.array();
        String characteristicUUID = AppConstants.UUID.MEMO_BOX_PAIRED_UID_UUID;
        bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, characteristicUUID, value, onWriteDataListener);
    }

    // 写入当前时间
    private void writeTime() {
        byte[] data = null;
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int time = (int) (System.currentTimeMillis() / 1000);
        buf.putInt(time);
        buf.flip();
        data = buf.array();

        bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_TIME_UUID, data, new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "write time error : " + exception.getMessage(), device);
            }
        });
    }

    @Override
    public void ping(IOnWriteDataListener onWriteDataListener) {
        if (checkDeviceState(onWriteDataListener)) {
            // The command 0x0a is sent as the 4 bytes 0a 00 00 00.
            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            final int cmd = 0x0a;
            buf.putInt(cmd);
            buf.flip();

            byte[] value = buf.array();
            bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_PING_UUID, value, onWriteDataListener);
        }
    }

    @Override
    public void enterLowBattery(IOnWriteDataListener onWriteDataListener) {
        // This logs the entity's stored low-battery values before the state check, so it is logged
        // even when the write is refused.
        BleLogger.i(TAG, "enterLowBattery: " + device + " battery:" + device.getLowBatteryPercentage() + "% enter since " + TimeUtils.getDateTime(device.getLowBatteryTime()), device);

        if (checkDeviceState(onWriteDataListener)) {
            // A single 0x01 byte on the low-battery characteristic is the whole command.
            byte[] data = new byte[]{0x01};

            bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_LOW_BATTERY_UID_UUID, data, onWriteDataListener);
        }
    }

    @Override
    public boolean onServicesDiscovered(final BluetoothGatt gatt, int status) {
        boolean foundService = false;

        BluetoothGattService service = gatt.getService(UUID.fromString(AppConstants.UUID.MEMO_BOX_SERVICE_UUID));
        if (service == null) {
            BleLogger.e(TAG, String.format("%s BluetoothGattService MemoBox Service is not found!", gatt.getDevice().getAddress()), device);
        } else {
            BleLogger.i(TAG, "onServicesDiscovered", device);
            final BluetoothGattService finalService = service;

            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(AppConstants.UUID.MEMO_BOX_PAIRED_UID_UUID));
            bleIO.read(gattCharacteristic, new IOnReadDataListener() {
                @Override
                public void onSuccess(byte[] value) {
                    // The uid must be decoded before the name read, because handleDeviceNameReaded
                    // and the later commands depend on the bind and permitted state it sets.
                    handleBindUIDCharacteristicRead(value);
                    BluetoothGattCharacteristic gattCharacteristic = finalService.getCharacteristic(UUID.fromString(AppConstants.UUID.MEMO_BOX_NAME_INFO_UUID));
                    bleIO.read(gattCharacteristic, new IOnReadDataListener() {
                        @Override
                        public void onSuccess(byte[] data) {
                            handleDeviceNameReaded(data);
                            bleIO.read(AppConstants.UUID.SYSTEM_INFO_SERVICE_UUID, AppConstants.UUID.SYSTEM_INFO_VERSION_UUID,
                                    new IOnReadDataListener() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            if (StringUtils.isEmpty(data)) {
                                                BleLogger.e(TAG, "Read Version data is null...", device);
                                            } else {
                                                device.setVersion(new String(data));
                                                notifyDeviceReady(true);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Exception exception) {
                                            BleLogger.e(TAG, "Read Version fail... " + exception.getMessage(), device);
                                            notifyDeviceReady(false);
                                        }
                                    });
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            BleLogger.e(TAG, "read device name fail...", device);
                            notifyDeviceReady(false);
                        }
                    });
                }

                @Override
                public void onFailure(Exception exception) {
                    BleLogger.e(TAG, "read uid fail...", device);
                    notifyDeviceReady(false);
                }
            });

            // These steps run as soon as the first read is issued, without waiting for the read
            // chain.
            device.setUpgradeProtocolVersion(1);
            enableNotificationCharacteristic(gatt);
            BleLogger.i(TAG, "onServicesDiscovered", device);
            foundService = true;
        }
        return foundService;
    }

    private void handleDeviceNameReaded(byte[] data) {
        BleLogger.i(TAG, "read device name & device bind? " + device.isBind(), device);
        // trim() strips the trailing zero padding that rename writes, as well as ordinary
        // whitespace.
        String name = new String(data).trim();
        BleLogger.i(TAG, "read device name : " + name + " : current name : " + device.getName(), device);

        // A bound device keeps its local name and pushes it to the box when they differ
        if (device.isBind() && device.getName() != null && !device.getName().equals(name)) {
            rename(device.getName(), new IOnWriteDataListener() {
                @Override
                public void onSuccess() {
                    BleLogger.i(TAG, "onServicesDiscovered rename to device.", device);
                }

                @Override
                public void onFailure(Exception exception) {
                    BleLogger.e(TAG, "onServicesDiscovered rename to device fail...", device);
                }
            });
        } else {
            device.setName(name);
        }
    }

    /**
     * Enables three characteristics in order: key hold, switch record, battery. If key hold is
     * missing, nothing further is enabled; if switch record is missing, battery is skipped.
     */
    private void enableNotificationCharacteristic(BluetoothGatt gatt) {
        BleLogger.i(TAG, "enableNotificationCharacteristic", device);

        BluetoothGattService service = gatt.getService(UUID.fromString(AppConstants.UUID.MEMO_BOX_SERVICE_UUID));
        if (service == null) {
            BleLogger.e(TAG, "BluetoothGattService service is null", device);
            return;
        }

        BleLogger.i(TAG, "enableNotificationCharacteristic", device);

        BluetoothGattCharacteristic gattctic = service.getCharacteristic(UUID.fromString(AppConstants.UUID.MEMO_BOX_KEY_HOLD_UUID));
        if (gattctic == null) {
            BleLogger.e(TAG, "BluetoothGattCharacteristic gattctic key is null", device);
            return;
        } else {
            setCharacteristicNotification(gatt, gattctic);
        }

        gattctic = service.getCharacteristic(UUID.fromString(AppConstants.UUID.MEMO_BOX_SWITCH_RECORD_UUID));
        if (gattctic == null) {
            BleLogger.e(TAG, "BluetoothGattCharacteristic gattctic switch is null", device);
            return;
        } else {
            setCharacteristicNotification(gatt, gattctic);
        }

        gattctic = service.getCharacteristic(UUID.fromString(AppConstants.UUID.MEMO_BOX_BATTERY_INFO_UUID));
        if (gattctic == null) {
            BleLogger.e(TAG, "BluetoothGattCharacteristic gattctic battery is null", device);
        } else {
            setCharacteristicNotification(gatt, gattctic);
        }
    }

    /**
     * The local enable only routes notifications on this phone. The box starts sending them after
     * the client configuration descriptor is written; without that descriptor only the local part
     * is done.
     */
    private void setCharacteristicNotification(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID
                .fromString(AppConstants.UUID.CLIENT_CHARACTERISTIC_CONFIG));

        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bleIO.write(descriptor, new IOnWriteDataListener() {
                @Override
                public void onSuccess() {
                    BleLogger.i(TAG, "setCharacteristicNotification success! | Characteristic UUID: "+ characteristic.getUuid(), device);
                }

                @Override
                public void onFailure(Exception exception) {
                    BleLogger.e(TAG, "setCharacteristicNotification fail... | Characteristic UUID: "+ characteristic.getUuid(), device);
                }
            });
        }
    }

    /**
     * Values shorter than 8 bytes are ignored and leave the uid and permitted state unchanged.
     * Longer values use only their first 8 bytes.
     */
    private void handleBindUIDCharacteristicRead(byte[] val) {
        if (val.length < UID_LEN) {
            BleLogger.e(TAG, String.format("handleBindUIDCharacteristicRead: %s data len is wrong", device.getName()), device);
            return;
        }

        ByteBuffer buf = ByteBuffer.wrap(val);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        long uid = buf.getLong();

        device.setUid(uid);
        BleLogger.d(TAG, "my uid: " + BaseApplication.mQQCore.mAccountManager.getUid(), device);
        BleLogger.i(TAG, String.format("handleBindUIDCharacteristicRead: uid: %d", uid), device);

        // The phone is permitted when the box has no owner (uid 0) or is owned by this account.
        device.setPermitted(uid == 0 || uid == BaseApplication.mQQCore.mAccountManager.getUid());

        if (device.isBind()) {
            BleLogger.i(TAG, "onReadUid & device is bind.", device);
            if (device.isPermitted()) {
                BleLogger.i(TAG, "attached", device);

                // A bound, permitted box with uid 0 is claimed by writing this account's uid; one
                // already holding it goes straight to reading info.
                if (uid == 0) {
                    BleLogger.i(TAG, "handleBindUIDCharacteristicRead: update to my uid!", device);
                    bind(new IOnWriteDataListener() {
                        @Override
                        public void onSuccess() {
                            BleLogger.i(TAG, "Bind again success.", device);
                            readInfo();
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            BleLogger.e(TAG, "Bind again fail...", device);
                        }
                    });
                } else {
                    readInfo();
                }
            }
        }
    }

    /**
     * Issues the key write, then the clock, battery, switch-record and alarm reads. Each reports
     * through its own callback, and no step waits for another.
     */
    private void readInfo() {
        writeValidBytes();
        readTime();
        readBattery();
        readRecords();

        readAlarmInfo();
    }

    private void readAlarmInfo() {
        bleIO.read(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_ALARM_INFO_UUID, new IOnReadDataListener() {
            @Override
            public void onSuccess(byte[] val) {
                if (StringUtils.isEmpty(val)) {
                    BleLogger.e(TAG, "handleVersionCharacteristicRead read val is null", device);
                } else {
                    // Any non-zero count byte triggers parsing. The entry count comes from the
                    // length, not the count byte: 28 bytes gives (28-1)/9 = 3 entries at offsets
                    // 1, 10 and 19.
                    int num = val[0];
                    if (num != 0) {
                        List<AlarmEntry> alarmEntryList = new ArrayList<>();
                        int pos = 1;
                        int totalNum = (val.length - 1) / 9;
                        for (int i = 0; i < totalNum; i++) {
                            AlarmEntry alarm = new AlarmEntry();
                            alarm.parseFrom(val, i * 9 + pos, 9);
                            // The parsed entries are only logged here.
                            alarmEntryList.add(alarm);
                            BleLogger.d(TAG, String.format("[DeviceAlarm] recv %s alarm %s %s",
                                    device.getDeviceId(),
                                    TimeUtils.getDateTime(alarm.getTimeSenseBeg()),
                                    TimeUtils.getDateTime(alarm.getTimeAlarmBeg())), device);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "read alarm info fail...", device);
            }
        });
    }

    private void readRecords() {
        bleIO.read(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_SWITCH_RECORD_UUID, new IOnReadDataListener() {
            @Override
            public void onSuccess(byte[] val) {
                if (StringUtils.isEmpty(val)) {
                    return;
                }

                SwitchRecordNotification recordNotification = new SwitchRecordNotification();
                recordNotification.setDeviceId(device.getDeviceId());
                // The count byte is signed, so a count above 127 is negative and skips parsing.
                int num = val[0];
                int totalSize = SwitchRecord.getByteSize() * num + 1;
                BleLogger.i(TAG, String.format("handleSwitchRecordCharacteristicRead: %s records num %d, size %d",
                        device.getName(), num, val.length), device);
                if (num > 0) {
                    // If the count claims more records than the value holds, only the whole
                    // records present are parsed. With a count of 5 but room for 3, num becomes 3.
                    if (totalSize > val.length) {
                        num = (val.length - 1) / SwitchRecord.getByteSize();
                    }

                    recordNotification.setSwitchRecordList(parseSwitchRecord(device.getDeviceId(), val, 1, num));
                    // The box is told to clear its stored records only after they have been
                    // parsed.
                    clearDeviceSwitchRecord();
                }
                // The event is posted even with no records; the notification's list is then left
                // unset.
                EventBus.defaultBus().post(new DeviceRecordReportEvent(device, recordNotification));
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "read record fail...", device);
            }
        });
    }

    /**
     * Reads recordNum fixed-size records starting at pos. A count of 0 returns null, not an empty
     * list.
     */
    private List<SwitchRecord> parseSwitchRecord(String deviceId, byte[] val, int pos, int recordNum) {
        List<SwitchRecord> recordList = null;
        if (recordNum != 0) {
            recordList = new ArrayList<>();
            for (int i = 0; i < recordNum; i++) {

                SwitchRecord rawRecord = new SwitchRecord();
                rawRecord.parseFrom(val, SwitchRecord.getByteSize() * i + pos, SwitchRecord.getByteSize());
                rawRecord.setDeviceId(deviceId);
                recordList.add(rawRecord);
                BleLogger.i(TAG, String.format("[DeviceRecord] recv %s record-%d %s",
                        deviceId, rawRecord.getState(), TimeUtils.getDateTime(rawRecord.getHappenedTime())), device);
            }
        }
        return recordList;
    }

    private void clearDeviceSwitchRecord() {
        BleLogger.d(TAG, "old clearDeviceSwitchRecord: clean:", device);
        // A single zero byte on the switch-record characteristic clears the box's list. The write
        // result is ignored.
        byte[] b = new byte[]{0x00};
        bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_SWITCH_RECORD_UUID, b, new IOnWriteDataListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(Exception exception) {

            }
        });
    }

    private void readBattery() {
        bleIO.read(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_BATTERY_INFO_UUID, new IOnReadDataListener() {
            @Override
            public void onSuccess(byte[] val) {
                if (StringUtils.isEmpty(val) || val.length < 2) {
                    BleLogger.e(TAG, "read battery info data is null", device);
                    return;
                }

                // The voltage is two little-endian bytes: {0x34, 0x0C} gives 0x0C34 = 3124.
                int battery = val[1] & 0xff;
                battery = (battery << 8) | (val[0] & 0xff);
                device.setBatteryVol(battery);
                int percent = device.getBatteryPercentage();
                BleLogger.i(TAG, String.format("handleBatteryInfoCharacteristicRead: %dV, current battery %d%% new %d%%", battery, device.getLowBatteryPercentage(), battery), device);

                // While already in low battery, the stored percentage and low-battery time are
                // kept and only an update event is posted.
                if (device.isLowBattery()) {
                    EventBus.defaultBus().post(new DeviceInfoUpdateEvent(device));
                } else {
                    device.setBattery(percent);
                    device.setLowBatteryTime(0);    // 保存数据用到 0 标识未低电
                    device.saveToDB();

                    EventBus.defaultBus().post(new DeviceInfoUpdateEvent(device));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "read battery info fail...", device);
            }
        });

        bleIO.read(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_LOW_BATTERY_FLAG_UUID, new IOnReadDataListener() {
            @Override
            public void onSuccess(byte[] value) {
                if (StringUtils.isEmpty(value)) {
                    BleLogger.e(TAG, "handleLowBatteryFlag read val is null", device);
                    return;
                }

                byte flag = value[0];
                BleLogger.i(TAG, "handleLowBatteryFlag: low battery flag " + (int) flag, device);

                // Bit 0 selects the lowest level and bit 1 the low level; bit 0 is checked first,
                // so 0x03 enters the lowest level. If neither bit is set, the low time is cleared
                // in memory but not saved.
                if ((flag & 0x03) == 0) { // no low battery
                    device.setLowBatteryTime(0); // 保存数据用到 0 标识未低电
                    return;
                }

                if (((flag & 0x01) > 0) && (!device.isLowBattery())) {
                    device.enterLowBattery(MemoBoxCommon.LOWEST_BATTERY_LEVEL);
                } else if (((flag & 0x02) > 0) && (!device.isLowBattery())) {
                    device.enterLowBattery(MemoBoxCommon.LOW_BATTERY_LEVEL);
                }

                // Save, post and the box write happen for any set flag, even when the device was
                // already in low battery and no level changed.
                device.saveToDB();
                EventBus.defaultBus().post(new DeviceInfoUpdateEvent(device));

                enterLowBattery(new IOnWriteDataListener() {
                    @Override
                    public void onSuccess() {
                        BleLogger.i(TAG, "enter low battery success!", device);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        BleLogger.e(TAG, "enter low battery fail...", device);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "read low battery flag fail...", device);
            }
        });
    }

    private void readTime() {
        bleIO.read(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_TIME_UUID, new IOnReadDataListener() {
            @Override
            public void onSuccess(byte[] val) {
                ByteBuffer buf = ByteBuffer.wrap(val);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                // The device time is four little-endian bytes of Unix seconds.
                long deviceTime = buf.getInt();
                long localTime = System.currentTimeMillis() / 1000;
                BleLogger.i(TAG, String.format("handleCurrentTimeCharacteristicRead: %s current time %s",
                        device, TimeUtils.getDateTime(deviceTime * 1000)), device);
                // too much difference

                if (Math.abs(localTime - deviceTime) > 30) {
                    BleLogger.i(TAG, String.format("handleCurrentTimeCharacteristicRead: update time %d to %d",
                            deviceTime, localTime), device);
                    writeTime();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "read time fail...", device);
            }
        });
    }

    private void writeValidBytes() {
        // The key bytes come from the account uid and the device id; they are written as is, and
        // the result is only logged.
        byte[] scrKey = HashUtils.getBoxValidKey(BaseApplication.mQQCore.mAccountManager.getUid(), device.getDeviceId());

        bleIO.write(AppConstants.UUID.MEMO_BOX_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_WRITE_KEY_UID_UUID, scrKey, new IOnWriteDataListener() {
            @Override
            public void onSuccess() {
                BleLogger.i(TAG, "writeValidBytes success!", device);
            }

            @Override
            public void onFailure(Exception exception) {
                BleLogger.e(TAG, "writeValidBytes fail...", device);
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] val = characteristic.getValue();

        if (StringUtils.isEmpty(val)) {
            BleLogger.e(TAG, String.format("onCharacteristicChanged uuid: %s, val is null",
                    characteristic.getUuid().toString()), device);
            return;
        }

        BleLogger.i(TAG, String.format("characteristicChanged, uuid: %s, val: 0x%s",
                characteristic.getUuid().toString(), new String(Hex.encodeHex(val))), device);
        String characteristicUUIDStr = characteristic.getUuid().toString();
        if (characteristicUUIDStr.equals(AppConstants.UUID.MEMO_BOX_SWITCH_RECORD_UUID)) {
            // Switch-record notifications from an unbound box are dropped without clearing them.
            if (!device.isBind()) {
                return;
            }

            int num = val[0];
            int totalSize = SwitchRecord.getByteSize() * num + 1;
            BleLogger.i(TAG, String.format("onCharacteristicChanged: switch record num: %d", num), device);

            // A notification too short for its declared count is not parsed. Instead, the full
            // value is fetched with readRecords, which parses what fits and clears the box.
            if (totalSize > val.length) {
                // data is too long!
                BleLogger.i(TAG, "onCharacteristicChanged: records data is too long, read it", device);
                readRecords();
            } else {
                SwitchRecordNotification recordNotification = new SwitchRecordNotification();
                recordNotification.setDeviceId(device.getDeviceId());
                recordNotification.setSwitchRecordList(parseSwitchRecord(device.getDeviceId(), val, 1, num));
                clearDeviceSwitchRecord();

                EventBus.defaultBus().post(new DeviceRecordReportEvent(device, recordNotification));

            }
        } else if (characteristicUUIDStr.equals(AppConstants.UUID.MEMO_BOX_BATTERY_INFO_UUID)) {
            // Decoded the same way as readBattery: low byte first.
            int battery = val[1] & 0xff;
            battery = (battery << 8) | (val[0] & 0xff);
            BleLogger.i(TAG, "onCharacteristicChanged: battery " + battery, device);
            device.setBatteryVol(battery);
            battery = device.getBatteryPercentage();
            BleLogger.i(TAG, "onCharacteristicChanged: battery " + battery, device);
            // Entry happens only on the first crossing at or below LOW_BATTERY_LEVEL. Later
            // notifications while low do nothing more, and a battery rise here does not leave the
            // low state.
            if (!device.isLowBattery() && battery <= MemoBoxCommon.LOW_BATTERY_LEVEL) { // 10%
                device.enterLowBattery(MemoBoxCommon.LOW_BATTERY_LEVEL);
                device.saveToDB();
                enterLowBattery(new IOnWriteDataListener() {
                    @Override
                    public void onSuccess() {
                        BleLogger.i(TAG, "enterLowBattery success!", device);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        BleLogger.e(TAG, "enterLowBattery fail...", device);
                    }
                });
            }
        } else if (characteristicUUIDStr.equals(AppConstants.UUID.MEMO_BOX_KEY_HOLD_UUID)) {
            // A key-hold notification carries no parsed payload; any non-empty value posts the
            // event.
            EventBus.defaultBus().post(new DeviceKeyLongPressedEvent(device));
        }
    }

}
