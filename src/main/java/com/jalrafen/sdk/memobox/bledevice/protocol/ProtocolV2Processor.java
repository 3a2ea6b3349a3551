/*
 * Implements version 2 of the memo box BLE protocol. Outgoing commands (bind, unbind, alarms,
 * ping, low battery, rename, challenge, acknowledgements, firmware upgrade) are framed as
 * JalrafenBleMessage packets and written through IBleIO to one service and write characteristic.
 * Indications arriving on the indication characteristic are reassembled and dispatched by command
 * id. Connection setup runs onServicesDiscovered, then enableCharacteristicNotification, then
 * sendChallenge once the descriptor write succeeds, and readiness is reported as true only when
 * the device's status report (command 27513) arrives. Most public commands first pass
 * checkDeviceState, which reports the failing condition to the listener instead of writing.
 * Fragments share analysisBleMsgEntry across calls until a message completes, and upgrade replies
 * go to whichever UpgradeHelper is registered in upgradeHelper.
 */
package com.jalrafen.sdk.memobox.bledevice.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.jalrafen.lib.ble.engine.IBleIO;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.protocol.ProtocolProcessor;
import com.jalrafen.lib.ble.utils.BleLogger;
import com.jalrafen.memobox.dialog_suota.data.Statics;
import com.jalrafen.protocol.ble.JalrafenBleData;
import com.jalrafen.protocol.ble.JalrafenBleDataHead;
import com.jalrafen.protocol.ble.JalrafenBleMessage;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.memobox.MemoBoxCommon;
import com.jalrafen.sdk.memobox.bledevice.DeviceStateChecker;
import com.jalrafen.sdk.memobox.bledevice.entities.AnalysisBleMessageEntry;
import com.jalrafen.sdk.memobox.bledevice.entities.BoxSwitchListEntry;
import com.jalrafen.sdk.memobox.bledevice.entities.SpotarPatchDataEntry;
import com.jalrafen.sdk.memobox.bledevice.entities.UpgradeCtrlEntry;
import com.jalrafen.sdk.memobox.bledevice.entities.UpgradeDataEntry;
import com.jalrafen.sdk.memobox.bledevice.entities.UploadDevStatusEntry;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceNotBindException;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceNotConnectedException;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceNotPermittedException;
import com.jalrafen.sdk.memobox.bledevice.exception.DeviceVersionException;
import com.jalrafen.sdk.memobox.bledevice.upgrade.imp.v2.MemoUpgradeV2Handler;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceKeyLongPressedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRecordReportEvent;
import com.jalrafen.sdk.support.eventbus.event.device.ProtocolAnalysisiErrorEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.AlarmEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.AlarmListEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.AlarmOffsetEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.AlarmOffsetListEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.BindUIDEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.ChallengEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.FirmwareUpgradeInfo;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;
import com.jalrafen.sdk.support.msgobserver.business.helper.UpdateAlarmEntry;
import com.jalrafen.sdk.support.msgobserver.business.helper.UpdateNameEntry;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * BLE data transfer protocol processor for protocol version 2.
 *
 */
@TargetApi(18)
public class ProtocolV2Processor extends ProtocolProcessor implements IMemoProtocol {

    private static final String TAG = ProtocolV2Processor.class.getSimpleName();

    /**
     * Shared device entity: read for write keys and state checks, and written by the status report
     * handler (device info, permission, low battery) and by enableCharacteristicNotification
     * (upgrade protocol version).
     */
    private MemoBoxDeviceEntity device;
    /**
     * Transport for every write; all protocol commands go to the same service and write
     * characteristic UUID pair.
     */
    private IBleIO bleIO;
    /**
     * Reassembly state for one incoming message: null between messages, created by the first
     * fragment, and set back to null by onCharacteristicChanged once a message completes.
     */
    private AnalysisBleMessageEntry analysisBleMsgEntry;
    /**
     * Set by the UpgradeHelper constructor and cleared by its release; while it is null, upgrade
     * replies (command 27519) are dropped.
     */
    private UpgradeHelper upgradeHelper = null;

    public ProtocolV2Processor(MemoBoxDeviceEntity device, IBleIO bleIO) {
        this.device = device;
        this.bleIO = bleIO;
    }

    @Override
    public int getProtocolVersion() {
        return 2;
    }

    /**
     * This method will send bind ble data pkg to device.
     *
     * @param lis The interface methods for sending the result.
     */
    @Override
    public void bind(IOnWriteDataListener lis) {
        // Unlike the other commands, bind skips checkDeviceState, because that check refuses any
        // device that is not yet bound; the status report handler also calls it to re-bind. The
        // payload carries the current account uid and the device write key under command 27507.
        BleLogger.i(TAG, "bind...write_key = " + device.getWriteKey(), device);
        BindUIDEntry bindUIDEntry = new BindUIDEntry();
        bindUIDEntry.setOwner_id(BaseApplication.mQQCore.mAccountManager.getUid());
        bindUIDEntry.setWrite_key(device.getWriteKey());
        // The data length comes from the entry itself, unlike rename and sendChallenge, which pass
        // fixed lengths.
        final byte[] valueBytes = JalrafenBleMessage.newInstance(JalrafenBleData.newInstance(
                bindUIDEntry.getLen(), (short) 27507,
                bindUIDEntry.array())).toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, lis);
    }

    /**
     * This method will send the alarm list ble data pkg, include weekday repeat alarm offsets.
     * Alarms whose repeat is off are skipped.
     *
     * @param alarmList The alarm list.
     * @param lis       The interface methods for sending the result.
     */
    @Override
    public void sendAlarm(List<BoxAlarm> alarmList, IOnWriteDataListener lis) {

        // Stops here, with the failure already passed to lis, when the device is not connected,
        // bound, permitted or up to date.
        if (!checkDeviceState(lis))
            return;

        BleLogger.i(TAG, "send alarm...", device);

        // A null list is sent as an empty schedule: zero alarms and zero weekday offsets, with
        // only the time, the alarm version and zeroed latency bytes.
        if (null == alarmList) {
            alarmList = new ArrayList<BoxAlarm>();
        }

        // alarm list
        AlarmListEntry alarmListEntry = new AlarmListEntry();
        // Only alarms whose repeat is not off are sent. This count sizes the list, and each entry
        // is counted as nine bytes, so three active alarms give a length of 27.
        int alarmNum = 0;
        for (BoxAlarm alarm : alarmList) {
            if (!alarm.getAlarm().isRepeatOff())
                alarmNum++;
        }
        alarmListEntry.setNum((byte) alarmNum);
        alarmListEntry.setLen(alarmListEntry.getNum() * 9);

        // latency,align with the alarm array, not the alarm id
        byte[] latency = new byte[16];

        int len = alarmList.size();
        int alarmIdx = 0;
        for (int i = 0; i < len; i++) {
            BoxAlarm item = alarmList.get(i);
            if (!item.getAlarm().isRepeatOff()) {
                // Refreshed before any time is read from the alarm, both here and in the weekday
                // loop below.
                item.getAlarm().refreshNextAlarmTime();
                AlarmEntry alarmEntry = new AlarmEntry();
                alarmEntry.setTimeSenseBeg(item.getAlarm().getTimeSenseBeg());
                alarmEntry.setTimeAlarmBeg(item.getAlarm().getTimeAlarmBeg());

                // map the repeat type to the device value: types 2 and 3 -> 1, type 4 -> 2
                switch (item.getAlarm().getRepeatType()) {
                    case 2:
                    case 3:
                        alarmEntry.setRepeatType((byte) 1);
                        break;
                    case 4:
                        alarmEntry.setRepeatType((byte) 2);
                        break;
                    // Any other repeat type leaves the entry's repeat type at whatever AlarmEntry
                    // holds by default.
                    default:
                        break;
                }
                alarmListEntry.addAlarmEnry(alarmEntry);
                // latency in minutes
                latency[alarmIdx] = (byte) (item.getAlarm().getLatencyRangeTime() / 60);
                String account = "alarmId = " + item.getAlarm().getAlarmId() + ", "
                        + "the alarm initBaseTime:" + TimeUtils.getDateTime(item.getAlarm().getTimeAlarmInit()) + ", "
                        + "nextBaseTime:" + TimeUtils.getDateTime(item.getAlarm().getAlarmTimeNext()) + ", "
                        + "TimeSenseBeg:" + TimeUtils.getDateTime(alarmEntry.getTimeSenseBeg()) + ", "
                        + "TimeAlarmBeg:" + TimeUtils.getDateTime(alarmEntry.getTimeAlarmBeg()) + ", "
                        + "latency:" + latency[alarmIdx];
                BleLogger.i(TAG, "send alarm to device , " + account, device);
                // Advanced only for alarms that were sent, so latency[k] belongs to the k-th entry
                // added to alarmListEntry.
                alarmIdx++;
            }
        }
        // week repeat alarm
        AlarmOffsetListEntry offsetListEntry = new AlarmOffsetListEntry();
        // j counts weekday-repeat alarms for the offset list header. alarmIdx is rebuilt with the
        // same rule as the first loop, so each offset id lines up with the alarm array.
        int j = 0;
        len = alarmList.size();
        alarmIdx = 0;
        for (int i = 0; i < len; i++) {
            BoxAlarm item = alarmList.get(i);
            if (item.getAlarm().isRepeatWeekday()) {
                j++;
                AlarmOffsetEntry offsetEntry = new AlarmOffsetEntry();
                // The id is the position in the device alarm array, the same index used for the
                // latency slot, not the alarm's own id.
                offsetEntry.setAlarm_id((byte) (alarmIdx));
                int alarmTimeNext = item.getAlarm().getAlarmTimeNext();
                GMTime gmt = GMTime.from(alarmTimeNext);
                // Slot cwi of the offset entry describes the day cwi days after the GMT weekday of
                // the next alarm time; the index handed to getCustomizeOffset and
                // isTimeAlarmCustomizeEnabled is cwi plus that weekday index.
                int firstoffset = gmt.getWeekDayIndexGmt();
                for (int cwi = 0; cwi < 7; cwi++) {
                    short offset = (short) item.getAlarm().getCustomizeOffset(cwi + firstoffset);
                    // Enabled offsets are divided by 60 and sent in sign-magnitude form. A stored
                    // -300 becomes -5, then 5, then 5 | 0x8000 = 0x8005, while a stored 120 is
                    // sent as 2.
                    if (item.getAlarm().isTimeAlarmCustomizeEnabled(cwi + firstoffset)) {
                        offset = (short) (offset / 60);
                        if (offset < 0) {
                            offset = (short) -offset;
                            offset = (short) (offset | 0x8000);
                        }
                    } else {
                        // A disabled day is sent as 0x8000, the sign bit with a zero magnitude; an
                        // enabled offset never produces this value, because zero is never flagged
                        // negative.
                        offset = -32768;
                    }
                    offsetEntry.setOffset(cwi, offset);
                    String account = "alarmId = " + item.getAlarm().getAlarmId() + ", "
                            + "the alarm initBaseTime:" + TimeUtils.getDateTime(item.getAlarm().getTimeAlarmInit()) + ", "
                            + "nextBaseTime:" + TimeUtils.getDateTime(item.getAlarm().getAlarmTimeNext()) + ", "
                            + "cwi:" + cwi + ", "
                            + "offset:" + offset;
                    BleLogger.i(TAG, account, device);
                }

                offsetListEntry.addOffsetEntry(offsetEntry);
            }
            // Counts every active alarm, weekday or not, keeping alarmIdx equal to the position in
            // the device alarm array.
            if (!item.getAlarm().isRepeatOff())
                alarmIdx++;
        }
        offsetListEntry.setNum((byte) j);
        // Each offset entry is one id byte plus seven 2-byte offsets, 15 bytes, so two weekday
        // alarms give 30.
        offsetListEntry.setLen(offsetListEntry.getNum() * 15);
        // for feeding ble message
        UpdateAlarmEntry updateAlarmEntry = new UpdateAlarmEntry();
        // Current time in whole seconds since the epoch, sent together with the local alarm
        // version.
        updateAlarmEntry.setCurrent_time((int) (System.currentTimeMillis() / 1000));
        updateAlarmEntry.setAlarm_version(MemoBoxCommon.getLocalAlarmVersion());
        updateAlarmEntry.setLatency(latency);
        updateAlarmEntry.setCustomize(offsetListEntry);
        updateAlarmEntry.setAlarm(alarmListEntry);

        // The whole schedule goes out as a single command 27509 packet, with its length taken from
        // updateAlarmEntry.getLen().
        final byte[] valueBytes = JalrafenBleMessage.newInstance(JalrafenBleData.newInstance(
                updateAlarmEntry.getLen(), (short) 27509,
                updateAlarmEntry.array())).toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, lis);
    }

    /**
     * This method will send unbind ble data pkg to device.
     *
     * @param lis The interface methods for sending the result.
     */
    @Override
    public void unbind(IOnWriteDataListener lis) {
        if (!checkDeviceState(lis))
            return;
        BleLogger.i(TAG, "unbind...", device);
        // Reuses the bind command 27507 with owner id 0 and the device's unbind write key. Unlike
        // bind, it requires the device to pass checkDeviceState, so an unbound device gets
        // DeviceNotBindException.
        BindUIDEntry bindUIDEntry = new BindUIDEntry();
        bindUIDEntry.setOwner_id(0);
        bindUIDEntry.setWrite_key(device.getUnBindWriteKey());

        final byte[] valueBytes = JalrafenBleMessage.newInstance(JalrafenBleData.newInstance(
                bindUIDEntry.getLen(), (short) 27507,
                bindUIDEntry.array())).toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, lis);
    }

    /**
     * This method will send ping ble data pkg to device.
     *
     * @param lis The interface methods for sending the result.
     */
    @Override
    public void ping(IOnWriteDataListener lis) {
        if (!checkDeviceState(lis))
            return;

        BleLogger.i(TAG, "ping...", device);
        // The data part is empty, with length 0 and no body, carrying only command 27512.
        final byte[] valueBytes = JalrafenBleMessage.newInstance(
                JalrafenBleData.newInstance(0, (short) 27512, null))
                .toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, lis);
    }

    /**
     * This method will send enter low battery mode ble data pkg to device.
     *
     * @param lis The interface methods for sending the result.
     */
    @Override
    public void enterLowBattery(IOnWriteDataListener lis) {
        if (!checkDeviceState(lis))
            return;

        BleLogger.i(TAG, "enter low battery...", device);
        // Like ping, a bare command (27511). When the status report handler sends it, that handler
        // marks the device entity only after this write succeeds.
        final byte[] valueBytes = JalrafenBleMessage.newInstance(
                JalrafenBleData.newInstance(0, (short) 27511, null))
                .toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, lis);
    }

    /**
     * This method will send rename ble data pkg to device.
     *
     * @param name The new device name.
     * @param lis  The interface methods for sending the result.
     */
    @Override
    public void rename(String name, IOnWriteDataListener lis) {
        if (!checkDeviceState(lis))
            return;

        BleLogger.i(TAG, "rename...", device);
        UpdateNameEntry entry = new UpdateNameEntry();
        // A null name throws NullPointerException here. If the charset were refused, the exception
        // is printed and the entry is sent without a name.
        try {
            entry.setmName(name.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The declared data length is fixed at 20 rather than taken from the entry, whatever the
        // UTF-8 byte count of the name.
        final byte[] valueBytes = JalrafenBleMessage.newInstance(JalrafenBleData.newInstance(20,
                (short) 27508, entry.array())).toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, lis);
    }

    /**
     * This method will send the native request and enable the notification characteristic.
     *
     * @return Return false if the target service is not found.
     */
    @Override
    public boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
        BleLogger.i(TAG, "onServicesDiscovered", device);

        BluetoothGattService targetService = gatt
                .getService(UUID.fromString(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID));
        // Returning false tells the caller that the protocol service is absent; nothing is written
        // and indications are not enabled.
        if (targetService == null) {
            BleLogger.e(TAG, "BluetoothGattService service is null", device);
            return false;
        }

        // The native request sets command 26505 on the message itself and wraps an empty data part
        // with command 0, unlike the other packets, which use the overload taking only the data
        // part.
        final byte[] valueBytes = JalrafenBleMessage.newInstance(
                (short) 26505,
                JalrafenBleData.newInstance(0, (short) 0, null)).toBytes();

        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, new IOnWriteDataListener() {
                    @Override
                    public void onSuccess() {
                        BleLogger.i(TAG,
                                "onServicesDiscovered send ECI_NATIVE_REQ successfully.", device);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        BleLogger.e(TAG,
                                "onServicesDiscovered send ECI_NATIVE_REQ unsuccessfully.", device);
                    }
                });
        // Enabling indications starts right after the native request is queued, without waiting
        // for its write result, which is only logged.
        enableCharacteristicNotification(gatt);

        // true only means the service exists; readiness is reported later through
        // notifyDeviceReady.
        return true;
    }

    /**
     * Records which upgrade path the device offers, then turns on indications for the protocol's
     * indication characteristic. The challenge is sent only after the descriptor write succeeds,
     * and a failed descriptor write reports the device as not ready.
     */
    private void enableCharacteristicNotification(BluetoothGatt gatt) {
        BluetoothGattService service1 = gatt
                .getService(UUID.fromString(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID));
        BluetoothGattService service2 = gatt.getService(Statics.SPOTA_SERVICE_UUID);
        // Devices that expose the SPOTA service get upgrade protocol version 1, and all others get
        // version 2.
        if(null == service2) {
            device.setUpgradeProtocolVersion(2);
        } else {
            device.setUpgradeProtocolVersion(1);
        }

        // If the service or the characteristic is missing, the method returns without writing
        // anything and without reporting readiness either way.
        if (service1 != null) {
            BluetoothGattCharacteristic characteristic = service1
                    .getCharacteristic(UUID
                            .fromString(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_INDECATION_UUID));
            if (characteristic != null) {
                // This only enables delivery on the Android side; the device starts sending once
                // the client configuration descriptor is written below.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic
                        .getDescriptor(UUID
                                .fromString(AppConstants.UUID.CLIENT_CHARACTERISTIC_CONFIG));
                // A missing descriptor ends setup with only a log entry: no challenge is sent and
                // notifyDeviceReady is not called.
                if (descriptor == null) {
                    BleLogger.e(TAG, "setCharacteristicNotification descriptor is null", device);
                    return;
                }
                // Indications rather than notifications are requested, so the Bluetooth stack
                // confirms each packet it receives.
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                bleIO.write(descriptor, new IOnWriteDataListener() {

                    @Override
                    public void onSuccess() {
                        BleLogger.i(TAG, "setCharacteristicNotification success!", device);
                        // Sending the challenge only now ensures that any indication the device
                        // sends in response can be received.
                        sendChallenge();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        BleLogger.e(TAG, "setCharacteristicNotification fail...", device);
                        notifyDeviceReady(false);
                    }
                });
            }
        }
    }

    /**
     * Sends the device write key under command 27514 with a fixed data length of 4. Only a failed
     * write is reported, as not ready; otherwise readiness is reported only when a status report
     * (27513) arrives.
     */
    private void sendChallenge() {
        BleLogger.i(TAG, "sendChallenge...", device);
        //send challenge
        ChallengEntry challengEntry = new ChallengEntry();
        challengEntry.setWrite_key(device.getWriteKey());
        final byte[] valueBytes = JalrafenBleMessage.newInstance(
                JalrafenBleData.newInstance(4, (short) 27514, challengEntry.array())).toBytes();
        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID, AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes,
                new IOnWriteDataListener() {

                    @Override
                    public void onSuccess() {
                        BleLogger.i(TAG, "sendChallenge success", device);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        BleLogger.e(TAG, "sendChallenge fail", device);
                        notifyDeviceReady(false);
                    }
                });
    }

    /**
     * This method will parse ble data. It handles the device status report, key long pressed
     * notification, switch record report and upgrade data.
     *
     * @param gatt           The gatt.
     * @param characteristic The changed characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        byte[] val = characteristic.getValue();
        // Empty or missing values are logged and ignored; they never reach the reassembly state.
        if (StringUtils.isEmpty(val)) {
            BleLogger.e(TAG, String.format("onCharacteristicChanged uuid: %s, val is null", characteristic.getUuid().toString()),
                    device);
            return;
        }

        // Only the indication characteristic is handled; changes on any other characteristic are
        // ignored.
        if (AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_INDECATION_UUID.equals(characteristic.getUuid().toString())) {
            // Returns while the message is still incomplete or when a first fragment is too short;
            // any partial state stays in analysisBleMsgEntry for the next fragment.
            if (!analysisiBleMessage(val)) {
                return;
            }
            JalrafenBleMessage bleMessage = analysisBleMsgEntry.getBleMessage();
            // Clearing the entry makes the next fragment be read as a new header.
            analysisBleMsgEntry = null;
            JalrafenBleData bleData = new JalrafenBleData();
            try {
                // If the assembled body does not parse, the message is dropped; the reassembly
                // state was already reset, so the next message starts clean.
                bleData.pareFrom(bleMessage.getBody());
            } catch (IOException e) {
                BleLogger.e(TAG, "onCharacteristicChanged parse ble data error...", device);
                e.printStackTrace();
                return;
            }

            JalrafenBleDataHead bleDataHead = bleData.getBodyHead();
            // Dispatch is on the command id in the data head; unknown ids are ignored.
            switch (bleDataHead.getnCmdId()) {
                // device status report
                case 27513:
                    UploadDevStatusEntry upDevStatusEntry = UploadDevStatusEntry.parseFrom(bleData
                            .getBody());

                    device.setDeviceInfo(upDevStatusEntry);
                    // Error codes 3 and 4 mark the device as not permitted; any other code,
                    // including 2, keeps it permitted.
                    device.setPermitted(4 != bleDataHead.getnErrorCode()
                            && 3 != bleDataHead.getnErrorCode());

                    BleLogger.i(TAG, "Device name = " + device.getName()
                            + ", device error code = "
                            + bleDataHead.getnErrorCode() + ", is permitted ? " + device.isPermitted(), device);
                    // Readiness is reported on every status report, even when the device has just
                    // been marked not permitted.
                    notifyDeviceReady(true);

                    // bind user again when the device reports error code 2
                    if (device.isBind()) {
                        // Error code 2 from a bound device triggers a fresh bind with the stored
                        // write key, and its result is ignored.
                        if (bleDataHead.getnErrorCode() == 2) {
                            bind(new IOnWriteDataListener() {

                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                        }
                        // Requests low battery mode when the reported percentage is at or below
                        // LOW_BATTERY_LEVEL, and the entity is marked only after the write
                        // succeeds. Because enterLowBattery runs checkDeviceState, a refused check
                        // ends in the empty onFailure and nothing else happens.
                        if (!device.isLowBattery() && device.getLowBatteryPercentage() <= MemoBoxCommon.LOW_BATTERY_LEVEL) {
                            enterLowBattery(new IOnWriteDataListener() {
                                @Override
                                public void onSuccess() {
                                    device.enterLowBattery(MemoBoxCommon.LOW_BATTERY_LEVEL);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                        }
                    }
                    break;
                case 27505:
                    // A key long press has no body to parse; it is only forwarded as an event.
                    device.onNotify(new DeviceKeyLongPressedEvent(device));
                    break;
                case 27506:
                    // Switch records from an unbound device are neither parsed nor acknowledged.
                    if (device.isBind()) {
                        BoxSwitchListEntry switchListEntry = new BoxSwitchListEntry();
                        switchListEntry.pareFrom(bleData.getBody(), device.getDeviceId());

                        SwitchRecordNotification switchRecordNotification = new SwitchRecordNotification();
                        switchRecordNotification.setDeviceId(device.getDeviceId());
                        switchRecordNotification.setSwitchRecordList(switchListEntry
                                .getRecord());
                        // The acknowledgement is queued before the event is posted.
                        responseDeviceSwitchRecord();

                        device.onNotify(new DeviceRecordReportEvent(device,
                                switchRecordNotification));
                    }
                    break;
                case 27519:
                    // Upgrade replies are dropped when no UpgradeHelper is registered.
                    if (upgradeHelper != null)
                        upgradeHelper.handleUpgrade(bleData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acknowledges a switch record report by echoing command 27506 with an empty body. The write
     * outcome is ignored, so a lost acknowledgement is not retried here.
     */
    private void responseDeviceSwitchRecord() {
        final byte[] valueBytes = JalrafenBleMessage.newInstance(JalrafenBleData.newInstance(0,
                (short) 27506, null)).toBytes();

        bleIO.write(AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, valueBytes, new IOnWriteDataListener() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Runs its checks in a fixed order (connected, bound, permitted, version) and passes the first
     * failing condition to lis as an exception before returning false. lis must not be null
     * whenever a check can fail.
     */
    private boolean checkDeviceState(IOnWriteDataListener lis) {
        if (!device.isConnected()) {
            BleLogger.e(TAG, "device is not connected.", device);
            lis.onFailure(new DeviceNotConnectedException());
            return false;
        }

        if (!device.isBind()) {
            BleLogger.e(TAG, "device is not bind.", device);
            lis.onFailure(new DeviceNotBindException());
            return false;
        }

        if (!DeviceStateChecker.checkPermitted(device)) {
            BleLogger.e(TAG, "device is not permitted.", device);
            lis.onFailure(new DeviceNotPermittedException());
            return false;
        }

        if (!DeviceStateChecker.checkVersion(device)) {
            BleLogger.e(TAG, "device needs to upgrade.", device);
            lis.onFailure(new DeviceVersionException());
            return false;
        }

        return true;
    }

    /**
     * Feeds one indication fragment into analysisBleMsgEntry and returns true only when that
     * fragment completes a message, whose body is then set on the entry's JalrafenBleMessage. The
     * received count includes the 8 header bytes, so nLength must include them too. For example,
     * with nLength 28, a 20-byte first fragment buffers 12 body bytes and sets the count to 20,
     * and an 8-byte second fragment brings it to 28, giving a 20-byte body.
     */
    private boolean analysisiBleMessage(byte[] data) {

        boolean status = false;

        if (null == analysisBleMsgEntry) {
            // A first fragment shorter than the 8-byte header posts an error event and leaves the
            // state empty, so the next fragment is again read as a header.
            if (data.length < 8) {
                BleLogger.i(TAG, "AnalysisiError = " + StringUtils.byte2hex(data));
                device.onNotify(new ProtocolAnalysisiErrorEvent(device));
                return false;
            }
            analysisBleMsgEntry = new AnalysisBleMessageEntry();
            analysisBleMsgEntry.getBleMessage().getBodyHead()
                    .parseFrom(Arrays.copyOfRange(data, 0, 8));
            int bodyLen = (int) analysisBleMsgEntry.getBleMessage().getBodyHead().getnLength();
            BleLogger.i(TAG, "The BleMsgEntry length : " + bodyLen, device);
            analysisBleMsgEntry.getmBodyPkg().append(data, 8,
                    data.length - 8);
            // The count starts at the whole fragment length, header included.
            analysisBleMsgEntry.setRecvbodyLen(data.length);
            // A magic byte other than -2 only posts an error event; the fragment is still kept and
            // assembly continues.
            if (analysisBleMsgEntry.getBleMessage().getBodyHead().getbMagicNumber() != -2) {
                BleLogger.i(TAG, "AnalysisiError = " + StringUtils.byte2hex(data));

                device.onNotify(new ProtocolAnalysisiErrorEvent(device));
            }
        } else {

            // Fragments are appended only while the count is below nLength.
            if (analysisBleMsgEntry.getRecvbodyLen() < analysisBleMsgEntry.getBleMessage()
                    .getBodyHead().getnLength()) {
                analysisBleMsgEntry.getmBodyPkg().append(data, 0, data.length);
                analysisBleMsgEntry.setRecvbodyLen(analysisBleMsgEntry.getRecvbodyLen()
                        + data.length);
            }
        }

            // Any fragment, including the one that stores the header, can complete a message.
            if (analysisBleMsgEntry.getRecvbodyLen() == analysisBleMsgEntry.getBleMessage()
                    .getBodyHead().getnLength()) {
                // transmission finished, the remaining length is 0

                analysisBleMsgEntry.getBleMessage().setBody(
                        analysisBleMsgEntry.getmBodyPkg().toByteArray());
                // Resetting the count and buffer empties the entry, although the caller also
                // discards it after a completed message.
                analysisBleMsgEntry.setRecvbodyLen(0x00);
                analysisBleMsgEntry.getmBodyPkg().clear();
                status = true;
            } else {
                // A fragment that leaves the message incomplete is expected to be a full 20 bytes.
                // A shorter one posts an error event but keeps the partial state for later
                // fragments.
                if (data.length < 20) {
                    BleLogger.i(TAG, "AnalysisiError = " + StringUtils.byte2hex(data));
                    device.onNotify(new ProtocolAnalysisiErrorEvent(device));
                }
            }

        return status;

    }

    /**
     * Drives one firmware upgrade over commands 27518 (control) and 27519 (data). upgrade sends
     * the start control, each device reply to a data block triggers the next block, and after the
     * last block it sends the end control and reports success. Constructing a helper registers it
     * as the outer upgradeHelper, so onCharacteristicChanged routes replies here, and release
     * unregisters it. Its methods synchronize on the helper, so reply handling and upgrade do not
     * interleave.
     */
    public class UpgradeHelper {
        /**
         * Holds the patch list, the read position, the size of the block awaiting acknowledgement
         * and the accumulated firmware size.
         */
        FirmwareUpgradeInfo upgradeInfo;
        /**
         * Receives progress, success and error calls. It is null after release, which makes every
         * later call return early.
         */
        MemoUpgradeV2Handler handler;

        public UpgradeHelper(FirmwareUpgradeInfo info, MemoUpgradeV2Handler hdl) {
            this.upgradeInfo = info;
            this.handler = hdl;
            // Replaces any helper registered earlier.
            upgradeHelper = this;
        }

        /**
         * Stores the patches and sends the start control (318767104). A null list is stored, but
         * nothing is sent, so no upgrade begins.
         */
        public synchronized void upgrade(ArrayList<SpotarPatchDataEntry> patchDatas) {
            upgradeInfo.setSpotarPatchDataList(patchDatas);
            if (patchDatas != null)
                upgradeCtrl(318767104);
        }

        /**
         * Drops the handler and unregisters this helper from the outer processor; upgradeInfo is
         * kept.
         */
        public synchronized void release() {
            handler = null;
            upgradeHelper = null;
        }

        /**
         * Advances the upgrade using the status in the first body byte, with currentWriteSize
         * telling which request the reply answers. upgradeCtrl sets that size to 0, so status 0 at
         * size 0 accepts the start and sends the first block. Status 2 at a non-zero size
         * acknowledges a block, adds it to the total and sends the next one. Status 2 at size 0
         * reports success. Anything else, including an empty body, reports an error and releases.
         */
        private synchronized void handleUpgrade(JalrafenBleData bleData) {
            if (handler == null || !handler.isUpgrading())
                return;

            BleLogger.i(TAG, "on Received upgrade data ..." + StringUtils.byte2hex(bleData.getBody()), device);
            //onReceived upgrade data
            byte[] body = bleData.getBody();
            if (body == null || body.length < 1) {
                handler.notifyError();
                release();
                return;
            }
            byte status = body[0];
            if (0 == upgradeInfo.getCurrentWriteSize() && status == 0) {
                upgradeInfo.setIsUpgrading(true);
                handler.notifyUpgradeProgress(0);
                upgradeWriteNextValue();
            } else if (0 != upgradeInfo.getCurrentWriteSize() && status == 2) {
                upgradeInfo.addFirmwareSize(upgradeInfo.getCurrentWriteSize());
                upgradeWriteNextValue();

                // Needed because upgradeWriteNextValue may just have sent the end control and
                // released, leaving handler null.
                if (handler != null) {
                    // getProgress() is scaled by 100 before it is reported.
                    handler.notifyUpgradeProgress(upgradeInfo.getProgress() * 100);
                }
            } else if (0 == upgradeInfo.getCurrentWriteSize() && status == 2) {
                handler.notifySuccess();
                release();
            } else {
                handler.notifyError();
                release();
            }
        }

        /**
         * Resets currentWriteSize to 0, so the next reply is read as answering a control rather
         * than a block, then sends mem_dev under command 27518; 318767104 is logged as start and
         * any other value as end. Does nothing once released or when the handler reports no
         * upgrade in progress, and write failures are only logged.
         */
        private synchronized void upgradeCtrl(int mem_dev) {
            if (upgradeInfo == null || handler == null || !handler.isUpgrading())
                return;

            BleLogger.i(TAG, ((mem_dev == 318767104 ? "Start upgrade" : "End upgrade") +
                    "send upgrade ctrl to deviceId = " + device.getDeviceId()), device);

            upgradeInfo.setCurrentWriteSize(0);
            UpgradeCtrlEntry upgradeCtrlEntry = new UpgradeCtrlEntry();
            upgradeCtrlEntry.setMem_dev(mem_dev);
            final JalrafenBleData bleData = JalrafenBleData.newInstance(
                    (short) upgradeCtrlEntry.getLen(),
                    (short) 27518, upgradeCtrlEntry.array());

            bleIO.write(
                    AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                    AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID,
                    JalrafenBleMessage.newInstance(
                            bleData).toBytes(), new IOnWriteDataListener() {
                        @Override
                        public void onSuccess() {
                            BleLogger.i(TAG, "write UpgradeCtrl successfully.", device);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            BleLogger.e(TAG, "write UpgradeCtrl fail...", device);
                        }
                    });

        }

        /**
         * Sends the patch at the current position as one data packet, records its length as the
         * size awaiting acknowledgement, and advances the position. With no patches left, it sends
         * the end control while the handler is still set, since upgradeCtrl returns early after
         * release, and only then reports success and releases.
         */
        private synchronized void upgradeWriteNextValue() {
            if (upgradeInfo == null || handler == null || !handler.isUpgrading())
                return;

            //send spot-pact data
            if (upgradeInfo.getDataPostion() < upgradeInfo.getSpotarPatchDataList().size()) {

                UpgradeDataEntry upgradeDataEntry = new UpgradeDataEntry();
                upgradeDataEntry.addBlock(upgradeInfo.getSpotarPatchDataList()
                        .get(upgradeInfo.getDataPostion()));
                // handleUpgrade adds this length to the firmware total when the device
                // acknowledges the block with status 2.
                upgradeInfo.setCurrentWriteSize(upgradeDataEntry.getBlock().get(0).getLen());
                upgradeInfo.addDataPostion();
                final JalrafenBleData bleData = JalrafenBleData.newInstance(
                        (short) upgradeDataEntry.getLen(),
                        (short) 27519, upgradeDataEntry.array());
                final JalrafenBleMessage bleMessage = JalrafenBleMessage.newInstance(bleData);

                bleIO.write(
                        AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_SERVICE_UUID,
                        AppConstants.UUID.MEMO_BOX_NEW_AGREEMENT_WRITE_UUID, bleMessage.toBytes(), 1, new IOnWriteDataListener() {
                            @Override
                            public void onSuccess() {
                                BleLogger.i(TAG, "write upgrade sub pkg success", device);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                BleLogger.e(TAG, "write upgrade sub pkg fail...", device);
                            }
                        });
            } else {
                upgradeCtrl(-33554432);
                handler.notifySuccess();
                release();
            }
        }
    }
}
