/*
 * Keeps an in-memory map from each device id to that device's sorted list of box alarms, and
 * mirrors it to the local database. It schedules and cancels the platform alarms through
 * AlarmService, and pushes the lists to the Bluetooth box and to the server. The map is filled
 * either by loadLocal from the database or by storeAlarmFromServer, which first cancels and wipes
 * everything. Append, update and delete change the map on the calling thread, then post
 * persistence, a version bump, device sync, server upload and a UI notice to the file thread.
 * Skip, postpone, taken and missed-pill handling build records and roll alarms forward through
 * adjustAlarm, normally wrapped by doCancelAlarm and doStartAlarm so scheduled intents match the
 * new time. mRunningAlarm caches the alarm getCurrAlarm picked, and most changes reset it to null.
 */
package com.jalrafen.sdk.memobox;

import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.sdk.MemoAlarm;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.core.sdk.utils.UserFeedbackUtils;
import com.jalrafen.sdk.memobox.bledevice.DeviceSyncedHelper;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordDetailEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceAddedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRepairSuccessEvent;
import com.jalrafen.sdk.support.msgobserver.Manager;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecordDetail;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.support.service.AlarmService;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.LogFormat;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state here is touched from the calling thread, from runnables posted to the file-thread
 * handler, and from the sub-thread started in checkMissedPills.
 */
public class MemoBoxAlarmManager implements Manager {
    private static final String LOG_TAG = MemoBoxAlarmManager.class.getSimpleName();
    private Context mContext;
    /**
     * Device id to that device's alarms, kept sorted with Collections.sort. The concurrent map
     * lets entrySet iteration run while other threads put or remove entries. The per-device values
     * are ordinary lists, either built here or taken as given from storeAlarmFromServer.
     */
    private Map<String, List<BoxAlarm>> mAlarmMap = new ConcurrentHashMap<String, List<BoxAlarm>>();
    /**
     * Raised by loadLocal when an alarm is dropped as invalid or is not yet marked
     * upload-completed; _onVerifySuccess reads it to decide whether to upload.
     */
    private boolean mIsNeedUpload;
    /**
     * Raised when a loaded or downloaded alarm carries a timezone offset different from the
     * current one; isChangeTzOffset exposes it and updateAlarmTz or clearRunningInfo lowers it.
     */
    private boolean mIsChangeTimezone;
    /**
     * Alarm last chosen by getCurrAlarm; set to null by every path that reschedules or removes
     * alarms, so the next getCurrAlarm call recomputes it.
     */
    private BoxAlarm mRunningAlarm;
    /**
     * Wall-clock milliseconds of the last accepted checkMissedPills run; 0 lets the first call
     * through the 31 second throttle.
     */
    private long mLastTimeCheckMissed; // 防止过频率检测

    @Override
    public void onDestroy() {
        // Pairs with the register call in the constructor; after this the three @Subscribe
        // handlers stop receiving device events.
        EventBus.defaultBus().unregister(this);
    }

    public MemoBoxAlarmManager(Context context) {
        mLastTimeCheckMissed = 0;
        mContext = context;
        // From here on, connection, add and repair events for connected devices trigger
        // syncAlarmToDevice on this instance.
        EventBus.defaultBus().register(this);
    }

    /**
     * Requests the server's alarm settings, passing the locally stored alarm version, which
     * incrementAlarmVersion bumps on each local change. Nothing here handles the reply;
     * storeAlarmFromServer is the method that takes a downloaded map and version.
     */
    public void loadRemote() {
        LogUtils.i(LOG_TAG, String.format("loadRemote: version %d",
                MemoBoxCommon.getLocalAlarmVersion()));
        BaseApplication.mQQCore.mBusinessManager
                .downloadMemoSetting(
                        BaseApplication.mQQCore.mAccountManager.getSign(),
                        BaseApplication.mQQCore.mAccountManager.getUid(),
                        MemoBoxCommon.getLocalAlarmVersion());
    }

    /**
     * Rebuilds the map from the database, device by device, so any earlier in-memory state is
     * discarded rather than merged. Each alarm is validated only against those already accepted
     * for the same device, in database order. So when two alarms clash, the one read first
     * survives and the later one is deleted from the database and flags an upload. With no devices
     * the map stays empty.
     */
    public void loadLocal() {
        // Empties the map and resets all flags first, so a reload does not keep alarms of devices
        // that are gone.
        clearRunningInfo();
        List<MemoBoxDeviceEntity> devices = BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllDevices();
        if (devices == null) {
            LogUtils.e(LOG_TAG, "loadLocal: not found any device!");
            return;
        }
        for (MemoBoxDeviceEntity device : devices) {
            // The per-device loadLocal also deletes repeat-off rows from the database, so itemList
            // holds only active alarms.
            List<BoxAlarm> itemList = loadLocal(device);
            LogUtils.i(LOG_TAG, "[loadLocal]: " + device + " alarm num " + itemList.size());
            List<BoxAlarm> boxAlarmList = new ArrayList<BoxAlarm>();
            for (int i = 0; i < itemList.size(); i++) {
                BoxAlarm boxAlarm = itemList.get(i);
                boolean isValidAlarm;
                // The virtual app box only rejects alarms with exactly the same time of day; a
                // physical box rejects any overlapping alarm window (see the two check methods).
                if (device.isAppVirtualBox()) {
                    if (checkAppAlarmTimeValid(boxAlarmList, boxAlarm) == 0) {
                        isValidAlarm = true;
                    } else {
                        isValidAlarm = false;
                    }
                } else {
                    if (checkBoxAlarmTimeValid(boxAlarmList, boxAlarm) == 0) {
                        isValidAlarm = true;
                    } else {
                        isValidAlarm = false;
                    }
                }
                // An invalid alarm is removed from storage, not just skipped, and the server copy
                // is then stale, hence the upload flag.
                if (!isValidAlarm) {
                    boxAlarm.removeFromDB();
                    mIsNeedUpload = true;
                    continue;
                }
                boxAlarmList.add(boxAlarm);
                if (!boxAlarm.isUploadCompleted()) {
                    mIsNeedUpload = true;
                }
                // 时区变化了
                if (boxAlarm.getTzOffset() != TimeUtils.getCurrentTzOffset()) {
                    mIsChangeTimezone = true;
                }
            }
            // Database order need not match BoxAlarm's natural order, and later lookups rely on
            // sorted lists.
            Collections.sort(boxAlarmList);
            mAlarmMap.put(device.getDeviceId(), boxAlarmList);
            LogUtils.d(LOG_TAG, "loadLocal()" + "mAlarmMap.put device:" + device.getDeviceId() + ",alarm num:"
                    + boxAlarmList.size());
        }
    }

    private void cleanInvailAlarm(List<BoxAlarm> boxAlarmList) {
    }

    /**
     * Returns a fresh sorted copy, so callers may add or remove entries without touching the map;
     * the BoxAlarm objects inside are still the shared ones. An unknown device id yields an empty
     * list, never null.
     */
    public List<BoxAlarm> getBoxAlarmList(String deviceId) {
        List<BoxAlarm> alarmItemList = new ArrayList<BoxAlarm>();
        if (mAlarmMap == null || mAlarmMap.get(deviceId) == null) {
            return alarmItemList;
        }
        alarmItemList.addAll(mAlarmMap.get(deviceId));
        Collections.sort(alarmItemList);
        return alarmItemList;
    }

    // Verify success: fetch description images, upload pending alarms
    public void _onVerifySuccess() {
        // Description images are only prefetched while the app is in the foreground.
        if (AppInfoUtils.isAppRunningForeground(mContext)) {
            tryGetAlarmDescImageUrl();
        }
        // Upload only happens when loadLocal found a dropped or not-yet-uploaded alarm.
        if (mIsNeedUpload) {
            syncAlarmToServer();
        }
    }

    /**
     * cancelAll walks the map to unschedule every alarm, so it must run before clearRunningInfo
     * empties that map; in the other order the scheduled intents would stay alive. Database rows
     * are left in place.
     */
    public void onLogout() {
        cancelAll();
        clearRunningInfo();
    }

    /**
     * Resets memory state only; nothing is cancelled or deleted from the database here.
     */
    private void clearRunningInfo() {
        mAlarmMap.clear();
        mIsNeedUpload = false;
        mRunningAlarm = null;
        mLastTimeCheckMissed = 0;
        mIsChangeTimezone = false;
    }

    // 时区变更时, 设置该标志
    public boolean isChangeTzOffset() {
        return mIsChangeTimezone;
    }

    // 时区变更时, 将闹钟记录的时区更新为当前时区
    public void updateAlarmTz() {
        // The flag is lowered before the loop, and each alarm takes the current offset and is
        // persisted; scheduled intents are not touched here, that is restartAllAlarm's job.
        mIsChangeTimezone = false;
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            for (BoxAlarm boxAlarm : entry.getValue()) {
                boxAlarm.setTzOffset();
                boxAlarm.saveToDB();
            }
        }
    }

    /**
     * Re-issues the start request for every alarm of every device, looking up each device entity
     * by its map key; devices with empty lists are skipped inside doStartAlarmList.
     */
    public void restartAllAlarm() {
        LogUtils.i(LOG_TAG, "now restart all alarm service...");
        if (mAlarmMap == null) {
            LogUtils.e(LOG_TAG, "alarm map is null !");
            return;
        }
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            MemoBoxDeviceEntity deviceEntity = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(entry
                    .getKey());
            doStartAlarmList(deviceEntity, entry.getValue());
        }
    }

    /**
     * Merges the alarms of all devices into one new sorted list; the elements are the shared
     * BoxAlarm objects.
     */
    public List<BoxAlarm> getBoxAlarmList() {
        List<BoxAlarm> alarmItemList = new ArrayList<BoxAlarm>();
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            if (entry.getValue() != null)
                alarmItemList.addAll(entry.getValue());
        }
        Collections.sort(alarmItemList);
        return alarmItemList;
    }

    /**
     * Searches every device's alarms and returns the first whose id matches in the merged sorted
     * order, or null when none does. The skip, postpone, taken and reset paths all find their
     * alarm this way, ignoring the device address they receive.
     */
    public BoxAlarm getBoxAlarm(int alarmId) {
        List<BoxAlarm> alarmItemList = getBoxAlarmList();
        BoxAlarm retBoxAlarm = null;
        for (BoxAlarm boxAlarm : alarmItemList) {
            if (boxAlarm.getAlarm().getAlarmId() == alarmId) {
                retBoxAlarm = boxAlarm;
                break;
            }
        }
        return retBoxAlarm;
    }

    /**
     * Device-scoped lookup; returns null both for an unknown device and for an unknown id on a
     * known device.
     */
    public BoxAlarm getBoxAlarm(String deviceId, int alarmId) {
        List<BoxAlarm> alarmItemList = mAlarmMap.get(deviceId);
        if (alarmItemList != null) {
            for (BoxAlarm boxAlarm : alarmItemList) {
                if (boxAlarm.getAlarm().getAlarmId() == alarmId) {
                    return boxAlarm;
                }
            }

        }
        return null;
    }

    // 更新(修改/新增)一个闹钟列表
    private void updateAlarmList(List<BoxAlarm> alarmList, BoxAlarm boxAlarm) {
        // Matching uses BoxAlarmEntity.equals on the wrapped alarms. A match is replaced at the
        // same index without re-sorting the list; only an appended alarm triggers a sort.
        int i = 0;
        for (i = 0; i < alarmList.size(); ++i) {
            BoxAlarm tempAlarm = alarmList.get(i);
            if (tempAlarm.getAlarm().equals(boxAlarm.getAlarm())) {
                break;
            }
        }
        if (i < alarmList.size()) {
            alarmList.set(i, boxAlarm);
        } else {
            alarmList.add(boxAlarm);
            Collections.sort(alarmList);
        }
    }

    /**
     * Memory-only removal by BoxAlarm equality, in the list chosen by the alarm's own device id;
     * no cancellation or database work.
     */
    private void removeFromAlarmList(BoxAlarm boxAlarm) {
        List<BoxAlarm> alarmList = mAlarmMap.get(boxAlarm.getAlarm().getDeviceId());
        if (alarmList != null) {
            alarmList.remove(boxAlarm);
        }
    }

    public List<BoxAlarmDescHistoryEntity> getAlarmDescHistroyEntity() {
        // Reads the saved description history straight from the database; the map is not involved.
        return BaseApplication.mQQCore.mDBDataController.getAlarmDescHistoryEntity();
    }

    /**
     * For every description of every loaded alarm, asks the resource manager for download URLs of
     * both the thumbnail and the full image by their md5, with no callback.
     */
    private void tryGetAlarmDescImageUrl() {
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            List<BoxAlarm> boxAlarmList = entry.getValue();
            for (BoxAlarm boxAlarm : boxAlarmList) {
                List<BoxAlarmDescEntity> descList = boxAlarm.getAlarmDescList();
                if (descList == null) {
                    continue;
                }
                for (BoxAlarmDescEntity descEntity : descList) {
                    BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(
                            descEntity.thumbnail_md5, null);
                    BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(descEntity.image_md5,
                            null);
                }
            }
        }
    }

    /**
     * For each device, getNextAlarm picks a candidate. If the virtual app box's candidate is
     * running right now, it is returned at once. Otherwise the first candidate is replaced only by
     * a later one that has customize enabled and an earlier latency time. Example: candidates with
     * latency 1000 then 900 (enabled) give 900. Candidate order follows ConcurrentHashMap
     * iteration, which is unspecified.
     */
    public BoxAlarm getCurrAlarm() {
        List<BoxAlarm> targetAlarmList = new ArrayList<BoxAlarm>();
        BoxAlarm retBoxAlarm = null;
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            BoxAlarm boxAlarm = getNextAlarm(entry.getValue());
            if (boxAlarm == null) {
                continue;
            }
            targetAlarmList.add(boxAlarm);
            if (MemoBoxCommon.isAppVirtualBox(entry.getKey())) {
                if (boxAlarm.isRunningAlarm()) {
                    mRunningAlarm = boxAlarm;
                    return mRunningAlarm;
                }
            }
        }
        for (BoxAlarm boxAlarm : targetAlarmList) {
            if (retBoxAlarm == null) {
                retBoxAlarm = boxAlarm;
            } else {
                if (boxAlarm.getAlarm().isTimeAlarmCustomizeEnabled()) {
                    if (retBoxAlarm.getAlarm().getLatencyTime() > boxAlarm.getAlarm().getLatencyTime()) {
                        retBoxAlarm = boxAlarm;
                    }
                }
            }
        }
        mRunningAlarm = retBoxAlarm;
        return mRunningAlarm;
    }

    /**
     * Starts from the list head and a ceiling of now plus 24 hours, in epoch seconds. It takes any
     * repeating, enabled alarm with a lower latency time that has not passed at ctime. Example:
     * now T, alarms at T+3600 and T+600, both pending, gives T+600. If nothing qualifies, the head
     * is returned even if it is off or passed.
     */
    private BoxAlarm getNextAlarm(List<BoxAlarm> boxAlarmList) {
        if (boxAlarmList == null || boxAlarmList.size() == 0) {
            return null;
        }
        BoxAlarm boxAlarm = boxAlarmList.get(0);
        int ctime = (int) (System.currentTimeMillis() / 1000);
        // An alarm due more than a day ahead can never replace the default head.
        long timeTmp = ctime + 24 * 3600;
        for (BoxAlarm tmpBoxAlarm : boxAlarmList) {
            if (!tmpBoxAlarm.getAlarm().isRepeatOff()) {
                if (tmpBoxAlarm.getAlarm().isTimeAlarmCustomizeEnabled()) {
                    if (timeTmp > tmpBoxAlarm.getAlarm().getLatencyTime()
                            && !tmpBoxAlarm.isPassAlarm(ctime)) {
                        timeTmp = tmpBoxAlarm.getAlarm().getLatencyTime();
                        boxAlarm = tmpBoxAlarm;
                    }
                }
            }
        }
        return boxAlarm;

    }

    /**
     * Returns 0 on success, 1 when an equal alarm is already in the device's list, and 5 when the
     * device is not bound. The map change and scheduling happen on the caller's thread. Saving,
     * description history, version bump, device sync, server upload and the UI notice happen later
     * on the file thread.
     */
    public int appendBoxAlarm(final MemoBoxDeviceEntity deviceEntity, final BoxAlarm boxAlarm) {
        int ret = 0;
        if (deviceEntity.isBind()) {
            List<BoxAlarm> alarmList = mAlarmMap.get(deviceEntity.getDeviceId());
            // An empty existing list is replaced by a new one, and the put below installs
            // whichever list is used.
            if (alarmList == null || alarmList.size() <= 0) {
                alarmList = new ArrayList<BoxAlarm>();
            }
            // Stamps the target device id so later lookups through getAlarm().getDeviceId() land
            // in this list.
            boxAlarm.getAlarm().setDeviceId(deviceEntity.getDeviceId());
            LogUtils.i(LOG_TAG, "append a alarm : " + boxAlarm.getAlarm().toString());
            LogUtils.d(LOG_TAG, String.format("appendBoxAlarm(): %d %s %s repeat %d",
                    boxAlarm.getAlarm().getAlarmId(),
                    TimeUtils.getDateTime(boxAlarm.getAlarm().getPostponeBaseTime()),
                    boxAlarm.getDevice(), boxAlarm.getAlarm().getRepeatType()));
            // Duplicate detection uses BoxAlarm.equals against the device's current list.
            if (alarmList.contains(boxAlarm)) {
                ret = 1;
                LogUtils.e(LOG_TAG,
                        "append box alarm failed, because alread exists alarm "
                                + boxAlarm.getAlarm().getAlarmId());
            } else {
                // Re-adding the alarm getCurrAlarm last chose clears its status so it starts
                // fresh; the cache is then reset either way.
                if (boxAlarm.equals(mRunningAlarm)) {
                    boxAlarm.clearStatus();
                }
                mRunningAlarm = null;
                doStartAlarm(boxAlarm);
                alarmList.add(boxAlarm);
                Collections.sort(alarmList);
                mAlarmMap.put(deviceEntity.getDeviceId(), alarmList);
                // Runs on the file thread after the map already holds the alarm, so the device
                // sync and the server upload inside read the new list. Saving comes before the
                // version bump.
                ThreadManager.getFileThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        boxAlarm.saveToDB();
                        saveAlarmDescHistory(boxAlarm.getAlarmDescList());
                        incrementAlarmVersion();
                        syncAlarmToDeviceWrap(deviceEntity);
                        syncAlarmToServer();
                        // Same command code as the update and delete paths, so the UI refreshes
                        // the same way for all three.
                        sendEvent(32100);
                    }
                });
                // Reports the add with a MemoAlarm built from the alarm's device, entity and
                // descriptions.
                UserFeedbackUtils.onAddAlarm(new MemoAlarm(boxAlarm.getDevice(), boxAlarm.getAlarm(), boxAlarm
                        .getAlarmDescList()));
            }
        } else {
            ret = 5;
            LogUtils.e(LOG_TAG,
                    "append box alarm failed, because " + deviceEntity + " box unbind !");
        }
        return ret;
    }

    /**
     * Returns 0 on success, 4 when the old alarm cannot be found, and 5 for an unbound device. The
     * old alarm is looked up by the incoming alarm's own device id and alarm id. Callers must
     * therefore pass an alarm that still carries the old ids; the new id and device are only
     * stamped after the lookup.
     */
    public int updateBoxAlarm(final MemoBoxDeviceEntity device, final BoxAlarm boxAlarm) {
        int ret = 4;
        if (device.isBind()) {
            final String newDeviceAddr = device.getDeviceId();
            final String oldDeviceAddr = boxAlarm.getAlarm().getDeviceId();
            final BoxAlarm oldAlarm = getBoxAlarm(oldDeviceAddr, boxAlarm.getAlarm().getAlarmId());
            if (oldAlarm == null) {
                Assertion.Assert(true, "updateAlarmList(): Not found old alarm");
                LogUtils.e(LOG_TAG, "update box alarm failed, because Not found old alarm");
            } else {
                // The edited alarm always gets a fresh id derived from the current time, and its
                // next alarm time is recomputed before any scheduling.
                boxAlarm.getAlarm().setAlarmId(GMTime.now().toTimeSecondsForAlarmID());
                boxAlarm.getAlarm().setDeviceId(device.getDeviceId());
                boxAlarm.getAlarm().refreshNextAlarmTime();
                final List<BoxAlarm> alarmList = mAlarmMap.get(newDeviceAddr);
                // The target device has no list yet, so the old alarm is deleted right away and
                // appendBoxAlarm handles the new one, with its own persistence, sync and return
                // value ignored.
                if (alarmList == null) {
                    doDeleteBoxAlarm(oldAlarm);
                    appendBoxAlarm(device, boxAlarm);
                    ret = 0;
                } else {
                    LogUtils.i(LOG_TAG, "update a alarm : " + boxAlarm.getAlarm().toString());
                    LogUtils.d(LOG_TAG, String.format("updateAlarmList(),alarmId: %d %s %s repeat %d",
                            boxAlarm.getAlarm().getAlarmId(),
                            TimeUtils.getDateTime(boxAlarm.getAlarm().getPostponeBaseTime()),
                            boxAlarm.getDevice(), boxAlarm.getAlarm().getRepeatType()));
                    // The fresh id is saved here and written back after the removal below, so
                    // whichever branch runs, the stored alarm ends up with the new id.
                    int newAlarmId = boxAlarm.getAlarm().getAlarmId();
                    if (newDeviceAddr.equals(oldDeviceAddr)) {
                        boxAlarm.getAlarm().setAlarmId(oldAlarm.getAlarm().getAlarmId());
                    }
                    removeFromAlarmList(oldAlarm);
                    boxAlarm.getAlarm().setAlarmId(newAlarmId);
                    // As in appendBoxAlarm, a reused running alarm has its status cleared and the
                    // cache is dropped before the alarm is scheduled.
                    if (boxAlarm.equals(mRunningAlarm)) {
                        boxAlarm.clearStatus();
                    }
                    mRunningAlarm = null;
                    doStartAlarm(boxAlarm);
                    updateAlarmList(alarmList, boxAlarm);
                    // On the file thread the old alarm is unscheduled and deleted from list and
                    // database before the new one is saved. Both the old and the new device are
                    // synced, which covers moving an alarm from one box to another.
                    ThreadManager.getFileThreadHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            doDeleteBoxAlarm(oldAlarm);
                            boxAlarm.saveToDB();
                            saveAlarmDescHistory(boxAlarm.getAlarmDescList());
                            incrementAlarmVersion();
                            syncAlarmToDevice(oldDeviceAddr);
                            syncAlarmToDeviceWrap(device);
                            syncAlarmToServer();
                            sendEvent(32100);
                        }
                    });
                    ret = 0;
                }
            }

        } else {
            ret = 5;
            LogUtils.e(LOG_TAG,
                    "update box alarm failed, because " + device + " box unbind !");
        }
        return ret;
    }

    /**
     * Removes the alarm from the map at once and always returns 0. Unscheduling, database removal,
     * version bump, device sync, upload and the UI notice follow on the file thread.
     */
    public int deleteBoxAlarm(final BoxAlarm boxAlarm) {
        LogUtils.i(LOG_TAG, "delete alarm :" + boxAlarm.getAlarm().toString());
        LogUtils.d(LOG_TAG, String.format("deleteBoxAlarm: %d %s %s",
                boxAlarm.getAlarm().getAlarmId(),
                TimeUtils.getDateTime(boxAlarm.getAlarm().getPostponeBaseTime()),
                boxAlarm.getAlarm().getDeviceId()));
        // The later doDeleteBoxAlarm call removes again from the same list; the alarm is already
        // gone from it, so that second remove does nothing.
        removeFromAlarmList(boxAlarm);
        ThreadManager.getFileThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                // The device is read in the runnable before doDeleteBoxAlarm, so the sync targets
                // the box that owned the alarm.
                MemoBoxDeviceEntity deviceEntity = boxAlarm.getDevice();
                doDeleteBoxAlarm(boxAlarm);
                incrementAlarmVersion();
                syncAlarmToDeviceWrap(deviceEntity);
                syncAlarmToServer();
                sendEvent(32100);
            }
        });
        UserFeedbackUtils.onDeleteAlarm(new MemoAlarm(boxAlarm.getDevice(), boxAlarm.getAlarm(), boxAlarm
                .getAlarmDescList()));
        return 0;
    }

    /**
     * Returns 4 and does nothing when the alarm's device has no list, so no cancellation or
     * database removal happens then. Otherwise it cancels the alarm, takes it out of the list and
     * deletes its row, returning 0.
     */
    private int doDeleteBoxAlarm(BoxAlarm boxAlarm) {
        List<BoxAlarm> alarmList = mAlarmMap.get(boxAlarm.getAlarm().getDeviceId());
        if (alarmList == null) {
            return 4;
        }
        mRunningAlarm = null;
        doCancelAlarm(boxAlarm);
        alarmList.remove(boxAlarm);
        boxAlarm.removeFromDB();
        return 0;
    }

    /**
     * Works synchronously. It cancels and deletes every alarm of the device and drops the map
     * entry; a running alarm also loses its detail entries. The version is bumped and the server
     * upload sent even when the device had no alarms. The box itself is not synced here.
     */
    public void deleteAllBoxAlarm(MemoBoxDeviceEntity deviceEntity) {
        if (deviceEntity == null) {
            LogUtils.e(LOG_TAG, "delete the box all alarm failed, because deviceEntity is null !");
        } else {
            LogUtils.i(LOG_TAG, "now delete the " + deviceEntity.getDeviceId()
                    + " box all alarm...");
            List<BoxAlarm> alarmList = mAlarmMap.get(deviceEntity.getDeviceId());
            if (alarmList != null) {
                for (int i = 0; i < alarmList.size(); i++) {
                    BoxAlarm boxAlarm = alarmList.get(i);
                    if (boxAlarm.equals(mRunningAlarm)) {
                        boxAlarm.clearDetail();
                        mRunningAlarm = null;
                    }
                    doCancelAlarm(boxAlarm);
                    boxAlarm.removeFromDB();
                }
                mAlarmMap.remove(deviceEntity.getDeviceId());
            }
            incrementAlarmVersion();
            syncAlarmToServer();
        }
    }

    /**
     * Copies each description into a new history entity and saves it; a null list does nothing.
     * Runs from the file thread in append and update, and inline in storeAlarmFromServer.
     */
    void saveAlarmDescHistory(List<BoxAlarmDescEntity> list) {
        if (list != null) {
            for (BoxAlarmDescEntity descEntity : list) {
                BoxAlarmDescHistoryEntity descHistoryEntity = new BoxAlarmDescHistoryEntity();
                descHistoryEntity.clone(descEntity);
                descHistoryEntity.saveToDB();
            }
        }
    }

    /**
     * @return
     *         true if next valid alarm time found in 24h; else false
     */
    public boolean getFirstValidAlarmTime(MemoBoxDeviceEntity deviceEntity, BoxAlarm boxAlarm) {
        // ret is never set to true; success leaves through the early return in the loop.
        boolean ret = false;
        final int MINUTE_IN_A_DAY = 24 * 60;

        // A null device returns false without touching the alarm.
        if (deviceEntity != null) {
            // Seconds value the search offsets from. Iteration 0 tests the alarm unchanged; each
            // later iteration moves it loop minutes later, up to 1439 minutes. Example: a next
            // time of 08:00 that clashes with a box window ending at 08:03 would be tried at
            // 08:01, 08:02, 08:03 and kept at the first accepted minute.
            int alarmTimeOld = boxAlarm.getAlarm().getAlarmTimeNext();
            int loop = 0;
            do {
                if (checkAlarmTimeValid(deviceEntity.getDeviceId(), boxAlarm) == 0) {
                    return true;
                }
                loop++;
                boxAlarm.getAlarm().initBaseTimeWithOffset(alarmTimeOld + loop * 60);
            } while (loop < MINUTE_IN_A_DAY);
            // No free slot within a day, so the original time is restored before returning false.
            boxAlarm.getAlarm().initBaseTimeWithOffset(alarmTimeOld);

        }
        return ret;
    }

    /**
     * Returns 0 when the alarm fits; an empty address or a device with no list also counts as 0.
     * Otherwise it uses exact-time matching for the virtual app box and window overlap for
     * physical boxes; 1 means a clash.
     */
    public int checkAlarmTimeValid(String bleAddr, BoxAlarm boxAlarm) {
        int errorCode = 0;

        if (!StringUtils.isEmpty(bleAddr)) {
            List<BoxAlarm> lstAlarm = mAlarmMap.get(bleAddr);
            if (lstAlarm != null) {
                if (MemoBoxCommon.isAppVirtualBox(bleAddr)) {
                    errorCode = checkAppAlarmTimeValid(lstAlarm, boxAlarm);
                } else {
                    errorCode = checkBoxAlarmTimeValid(lstAlarm, boxAlarm);
                }
            }
        }
        return errorCode;
    }

    /**
     * For each enabled day index of the new alarm, it takes the start time modulo 86400 seconds.
     * It compares that with every enabled day of every other alarm in the list. Only equal values
     * clash, and day indexes are never compared with each other. So an 08:00 slot on one day
     * clashes with an 08:00 slot on any other day. An empty or null list is valid.
     */
    private int checkAppAlarmTimeValid(List<BoxAlarm> lstAlarm, BoxAlarm boxAlarm) {
        int errorCode = 0;

        if (lstAlarm != null) {
            if (!lstAlarm.isEmpty()) {
                final int daySeconds = 24 * 60 * 60;
                int newDays = boxAlarm.getAlarm().getRepeatDays();
                for (int iWeekNew = 0; iWeekNew < newDays; iWeekNew++) {
                    if (boxAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekNew)) {
                        int newAlarmBegTime = boxAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekNew)
                                % daySeconds;

                        // inner loop
                        int tmpSize = lstAlarm.size();
                        for (int iList = 0; iList < tmpSize; ++iList) {
                            BoxAlarm tmpAlarm = lstAlarm.get(iList);
                            // Skipping the entry equal to the alarm being checked lets an edited
                            // alarm be validated against a list that still holds it.
                            if (tmpAlarm.getAlarm().equals(boxAlarm.getAlarm())) {
                                continue;
                            }
                            int tmpDays = tmpAlarm.getAlarm().getRepeatDays();
                            for (int iWeekTmp = 0; iWeekTmp < tmpDays; iWeekTmp++) {
                                if (tmpAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekTmp)) {
                                    int tmpAlarmBegTime = tmpAlarm.getAlarm().getWeekDayAnticipatonTime(
                                            iWeekTmp)
                                            % daySeconds;

                                    if (newAlarmBegTime == tmpAlarmBegTime) {
                                        errorCode = 1;
                                        return errorCode;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return errorCode;
    }

    /**
     * Compares time-of-day windows, from anticipation time to end time (both modulo 86400), for
     * each enabled day of the new alarm. They are matched against each enabled day of every other
     * alarm; every-two-day alarms count on every day index. Any overlap returns 1. A null or empty
     * list is valid.
     */
    private int checkBoxAlarmTimeValid(List<BoxAlarm> lstAlarm, BoxAlarm newAlarm) {
        int errorCode = 0;
        final int daySeconds = 24 * 60 * 60;

        if (lstAlarm == null || lstAlarm.size() == 0) {
            return errorCode;
        }

        int newDays = newAlarm.getAlarm().getRepeatDays();
        for (int iWeekNew = 0; iWeekNew < newDays; iWeekNew++) {
            if (newAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekNew)) {
                int newAlarmBegTime = newAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekNew) % daySeconds;
                int newAlarmEndTime = newAlarm.getAlarm().getWeekDayAlarmEndTime(iWeekNew) % daySeconds;

                // inner loop
                for (int i = 0; i < lstAlarm.size(); ++i) {
                    BoxAlarm tmpAlarm = lstAlarm.get(i);

                    if (tmpAlarm.getAlarm().equals(newAlarm.getAlarm())) {
                        continue;
                    }

                    int tmpDays = tmpAlarm.getAlarm().getRepeatDays();
                    for (int iWeekTmp = 0; iWeekTmp < tmpDays; iWeekTmp++) {
                        if ((tmpAlarm.getAlarm().isRepeatEveryTwoday() ||
                                tmpAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekTmp))) {
                            int tmpAlarmBegTime = tmpAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekTmp)
                                    % daySeconds;
                            int tmpAlarmEndTime = tmpAlarm.getAlarm().getWeekDayAlarmEndTime(iWeekTmp)
                                    % daySeconds;
                            // Window not crossing midnight. Example: new 08:00-08:30 (28800-30600)
                            // against 08:20-08:50 (30000-31800) clashes, since 30000 < 30600 and
                            // 30000 lies inside the new window. Against 09:00-09:30 (32400-34200)
                            // both parts of the first clause fail, so there is no clash.
                            if (newAlarmEndTime > newAlarmBegTime) {
                                if ((tmpAlarmBegTime < newAlarmEndTime ||
                                        (tmpAlarmEndTime <= newAlarmEndTime &&
                                                tmpAlarmEndTime > newAlarmBegTime)) &&
                                        ((tmpAlarmBegTime >= newAlarmBegTime &&
                                                tmpAlarmBegTime < newAlarmEndTime) ||
                                                tmpAlarmEndTime > newAlarmBegTime)) {
                                    return 1;
                                }
                            } else {
                                // New window wraps midnight, e.g. 23:50-00:10 gives begin 85800
                                // and end 600. Any other window that also wraps, starts before
                                // 600, or ends after 85800 is treated as a clash.
                                if (tmpAlarmEndTime <= tmpAlarmBegTime ||
                                        tmpAlarmBegTime < newAlarmEndTime ||
                                        tmpAlarmEndTime > newAlarmBegTime) {
                                    return 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return errorCode;
    }

    /**
     * Finds the alarm by id alone and appends a detail entry. It builds a record holding a clone
     * of the alarm and its detail list; the clone is taken before adjustAlarm clears the details
     * and moves the time. The alarm is then cancelled, rolled on from its next time, and
     * rescheduled, and the record is handed to the record manager.
     */
    public BoxAlarm skipAlarm(String deviceAddress, int alarmId) {
        BoxAlarm oldBoxAlarm = getBoxAlarm(alarmId);
        UserFeedbackUtils.onSkipped(new MemoAlarm(oldBoxAlarm.getDevice(), oldBoxAlarm.getAlarm(),
                oldBoxAlarm
                        .getAlarmDescList()));
        MemoBoxDeviceEntity deviceEntity = oldBoxAlarm.getDevice();
        LogUtils.i(LOG_TAG, String.format("skipAlarm: %d %s %s", oldBoxAlarm.getAlarm().getAlarmId(),
                TimeUtils.getDateTime(oldBoxAlarm.getAlarm().getPostponeBaseTime()),
                oldBoxAlarm.getAlarm().getDeviceId()));
        BoxRecordDetail boxRecordDetailEntity = new BoxRecordDetail();
        boxRecordDetailEntity.setActionTime((int) (System.currentTimeMillis() / 1000));
        boxRecordDetailEntity.setDetailType(2);
        oldBoxAlarm.appendDetail(boxRecordDetailEntity);

        BoxRecord record = new BoxRecord();
        record.setAction(3);
        record.setDeviceId(oldBoxAlarm.getAlarm().getDeviceId());
        record.setBoxAlarm(oldBoxAlarm.clone());
        record.setDetailList(oldBoxAlarm.getDetailList());
        record.setBoxName(deviceEntity.getName());
        record.setDesc(oldBoxAlarm.getAlarmDesc());
        record.setMilliTime(MemoBoxRecordManager.getRecordMillisTime());
        record.setOp(0);
        record.setUpdateTime(record.getMilliTime());
        record.clearUploadCompletedFlag();
        // Cancel, adjust and start must stay in this order so the intents of the old time are
        // removed before the new ones are set.
        mRunningAlarm = null;
        doCancelAlarm(oldBoxAlarm);
        adjustAlarm(oldBoxAlarm);
        doStartAlarm(oldBoxAlarm);
        BaseApplication.mQQCore.mMemoBoxRecordManager.addNewRecord(deviceEntity, record);
        return oldBoxAlarm;
    }

    /**
     * Acts only when isEnablePostponed() is false; otherwise it returns the alarm untouched.
     * newTime is getTimeAlarmTemp() plus the minutes argument as given. The regular schedule is
     * moved on to the following occurrence through a rolled clone, while the original keeps its
     * slot and gets a one-shot postpone trigger.
     */
    public BoxAlarm postponeAlarm(final String deviceAddress, final int alarmId, final int minutes) {
        BoxAlarm oldBoxAlarm = getBoxAlarm(alarmId);
        if (!oldBoxAlarm.isEnablePostponed()) {
            int newTime = oldBoxAlarm.getAlarm().getTimeAlarmTemp() + minutes;
            LogUtils.i(LOG_TAG, String.format("postponeAlarm: %s alarmid %d time %s to %s", deviceAddress,
                    oldBoxAlarm.getAlarm().getAlarmId(),
                    TimeUtils.getDateTime(oldBoxAlarm.getAlarm().getAlarmTimeNext()),
                    TimeUtils.getDateTime(newTime)));

            BoxRecordDetail boxRecordDetailEntity = new BoxRecordDetail();
            boxRecordDetailEntity.setActionTime((int) (System.currentTimeMillis() / 1000));
            boxRecordDetailEntity.setDetailType(3);
            boxRecordDetailEntity.setExtraData(newTime);
            doCancelAlarm(oldBoxAlarm);
            // The clone is rolled and scheduled so the repeating intents continue from the next
            // occurrence, while oldBoxAlarm itself keeps its current time.
            BoxAlarm tmpAlarm = oldBoxAlarm.clone();
            tmpAlarm.getAlarm().rollToNextAlarm(tmpAlarm.getAlarm().getAlarmTimeNext());
            doStartAlarm(tmpAlarm);

            oldBoxAlarm.appendDetail(boxRecordDetailEntity);
            // The postpone time must be stored and saved before doStartPostponeAlarm, which
            // schedules from the alarm's postpone data with the postpone flag set.
            oldBoxAlarm.getAlarm().setTempPostponeTime(newTime);
            oldBoxAlarm.saveToDB();
            doStartPostponeAlarm(oldBoxAlarm);
            UserFeedbackUtils.onDelayed(new MemoAlarm(oldBoxAlarm.getDevice(), oldBoxAlarm.getAlarm(),
                    oldBoxAlarm.getAlarmDescList()), minutes);
            mRunningAlarm = null;
        }
        return oldBoxAlarm;

    }

    /**
     * Same flow as skipAlarm, with its own detail type and record action code: the detail is
     * appended, a record is snapshotted with a clone of the alarm, and then the alarm is
     * cancelled, rolled on from its next time, and rescheduled before the record goes to the
     * record manager.
     */
    public BoxAlarm takenAlarm(String deviceAddress, int alarmId) {
        BoxAlarm oldBoxAlarm = getBoxAlarm(alarmId);
        UserFeedbackUtils.onTaken(new MemoAlarm(oldBoxAlarm.getDevice(), oldBoxAlarm.getAlarm(),
                oldBoxAlarm
                        .getAlarmDescList()));
        MemoBoxDeviceEntity deviceEntity = oldBoxAlarm.getDevice();
        LogUtils.i(LOG_TAG, String.format("takenAlarm: %d %s %s", oldBoxAlarm.getAlarm().getAlarmId(),
                TimeUtils.getDateTime(oldBoxAlarm.getAlarm().getPostponeBaseTime()),
                oldBoxAlarm.getAlarm().getDeviceId()));
        BoxRecordDetail boxRecordDetailEntity = new BoxRecordDetail();
        boxRecordDetailEntity.setActionTime((int) (System.currentTimeMillis() / 1000));
        boxRecordDetailEntity.setDetailType(5);
        oldBoxAlarm.appendDetail(boxRecordDetailEntity);

        BoxRecord record = new BoxRecord();
        record.setAction(1);
        record.setDeviceId(oldBoxAlarm.getAlarm().getDeviceId());
        record.setBoxAlarm(oldBoxAlarm.clone());
        record.setDetailList(oldBoxAlarm.getDetailList());
        record.setBoxName(deviceEntity.getName());
        record.setDesc(oldBoxAlarm.getAlarmDesc());
        record.setMilliTime(MemoBoxRecordManager.getRecordMillisTime());
        record.setOp(0);
        record.setUpdateTime(record.getMilliTime());
        record.clearUploadCompletedFlag();
        mRunningAlarm = null;
        doCancelAlarm(oldBoxAlarm);
        adjustAlarm(oldBoxAlarm);
        doStartAlarm(oldBoxAlarm);
        BaseApplication.mQQCore.mMemoBoxRecordManager.addNewRecord(deviceEntity, record);
        return oldBoxAlarm;
    }

    // 重置闹钟, 由于客户端时间变更，比如切换时区/关机校对时间等, 闹钟可能时间可能会误差较大
    void resetAlarm(int alarmId) {
        // An unknown id is ignored; otherwise the alarm is unscheduled, rolled on from its next
        // time and rescheduled.
        BoxAlarm boxAlarm = getBoxAlarm(alarmId);
        if (boxAlarm != null) {
            doCancelAlarm(boxAlarm);
            adjustAlarm(boxAlarm);
            doStartAlarm(boxAlarm);
        }
    }

    /**
     * Same ordering rule as onLogout: cancelAll needs the map contents, so it runs before
     * clearRunningInfo, with the alarm table wiped in between.
     */
    private void prepareStoreAlarm() {
        cancelAll();
        clearDBData();
        clearRunningInfo();
    }

    // 获取服务器端的闹钟
    public void storeAlarmFromServer(Map<String, List<BoxAlarm>> alarmMap, int alarmVersion) {
        // 清理原有的闹钟数据
        prepareStoreAlarm();

        // The server's version is stored first, even when the map is null, leaving local alarms
        // empty but the version current.
        MemoBoxCommon.setLocalAlarmVersion(alarmVersion);
        if (alarmMap != null) {
            // The server's list objects themselves become the map values, so later edits change
            // those same lists.
            mAlarmMap.putAll(alarmMap);
            LogUtils.e(LOG_TAG, "storeAlarmFromServer()" + "mAlarmMap.putAll(boxAlarmMap)");
            int ctime = (int) (System.currentTimeMillis() / 1000);

            // 需要保存到历史的闹钟描述
            List<BoxAlarmDescEntity> alarmDescEntityList = new ArrayList<BoxAlarmDescEntity>();
            // 依次处理sync下来的alarm list
            for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
                LogUtils.i(LOG_TAG, "[StoreAlarm] device " + entry.getKey() + " alarm num "
                        + entry.getValue().size());
                for (BoxAlarm boxAlarm : entry.getValue()) {
                    // 重新跳转到下个闹钟时间
                    if (!boxAlarm.getAlarm().isRepeatOff()) {
                        if (boxAlarm.getTzOffset() != TimeUtils.getCurrentTzOffset()) {
                            mIsChangeTimezone = true;
                        }
                        // Not forced: only alarms whose base time is at or before now are rolled
                        // to their next occurrence, and one-shot alarms in that state are
                        // cancelled and deleted.
                        adjustAlarm(boxAlarm, ctime, false);
                        LogUtils.i(LOG_TAG, String.format("[StoreAlarm] alarmid %d option %s type %d time %s",
                                boxAlarm.getAlarm().getAlarmId(),
                                MemoBoxCommon.getAlarmModeString(boxAlarm.getAlarm().isAlarmModeApp(),
                                        boxAlarm.getAlarm().getAlarmModeBox()),
                                boxAlarm.getAlarm().getRepeatType(),
                                TimeUtils.getDateTime(boxAlarm.getAlarm().getAlarmTimeNext())));
                        List<BoxAlarmDescEntity> tmpDescEntityList = boxAlarm.getAlarmDescList();
                        // 尝试获取下载连接
                        for (BoxAlarmDescEntity boxAlarmDescEntity : tmpDescEntityList) {
                            BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(
                                    boxAlarmDescEntity.thumbnail_md5, null);
                            BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(
                                    boxAlarmDescEntity.image_md5, null);
                        }
                        alarmDescEntityList.addAll(tmpDescEntityList);
                    }
                }
                // Each device is saved, scheduled, then sent its full list, all in the order of
                // map iteration.
                save(entry.getKey(), entry.getValue());
                final MemoBoxDeviceEntity device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(entry.getKey());
                doStartAlarmList(device, entry.getValue());
                syncAlarmToDevice(device, entry.getValue());
            }
            // 保存历史闹钟
            saveAlarmDescHistory(alarmDescEntityList);
        } else {
            LogUtils.i(LOG_TAG, "[StoreAlarm] server alarm num 0");
        }
    }

    private void clearDBData() {
        // Wipes the whole alarm table, for all devices.
        BoxAlarm.clearTable();
    }

    /**
     * Writes the whole list to the box asynchronously. On success the list is marked synced and
     * analytics gets 0; on failure analytics gets the device's count of unsynced alarms.
     */
    private void syncAlarmToDevice(final MemoBoxDeviceEntity deviceEntity,
            final List<BoxAlarm> boxAlarmList) {
        deviceEntity.sendAlarm(boxAlarmList, new IOnWriteDataListener() {

            @Override
            public void onSuccess() {
                LogUtils.i(LOG_TAG, "onEventReport: sync alarm finish " + deviceEntity);
                DeviceSyncedHelper.setAlarmSynced(deviceEntity, boxAlarmList);
                AnaliticsEvents.sendBleConnectEvent(AnaliticsEvents.BLESync,
                        deviceEntity, 0);
            }

            @Override
            public void onFailure(Exception e) {
                LogUtils.e(LOG_TAG, "onEventReport: sync alarm failed" + " | e : " + e);
                AnaliticsEvents.sendBleConnectEvent(AnaliticsEvents.BLESync,
                        deviceEntity, getUnsyncedAlarmNum(deviceEntity));
            }
        });
    }

    /**
     * Resolves the device entity from its address and syncs that device's current list.
     */
    private void syncAlarmToDevice(String bleAddress) {
        MemoBoxDeviceEntity deviceEntity = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(bleAddress);
        syncAlarmToDevice(deviceEntity);
    }

    /**
     * The list is read from the map under the managed entity's id, so a device with no alarms
     * sends a null list.
     */
    private void syncAlarmToDevice(MemoBoxDeviceEntity deviceEntity) {
        MemoBoxDeviceEntity entity = BaseApplication.mQQCore.mMemoBoxDeviceManager
                .getDevice(deviceEntity.getDeviceId());
        final List<BoxAlarm> boxAlarmList = mAlarmMap.get(entity.getDeviceId());
        syncAlarmToDevice(deviceEntity, boxAlarmList);
    }

    /**
     * Resets the connection's sync retry counter before writing; a null device is skipped. The
     * append, update and delete paths sync through this wrapper.
     */
    private void syncAlarmToDeviceWrap(MemoBoxDeviceEntity deviceEntity) {
        if (deviceEntity != null) {
            deviceEntity.getConnection().setSyncRetryZero();
            syncAlarmToDevice(deviceEntity);
        }
    }

    // 把闹钟同步到后台
    public void syncAlarmToServer() {
        // Sends all devices plus a shallow copy of the map, so later puts and removes on mAlarmMap
        // do not change what is uploaded; the lists inside are still shared.
        BaseApplication.mQQCore.mBusinessManager
                .uploadBoxAlarm(
                        BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllDevices(),
                        new HashMap<String, List<BoxAlarm>>(mAlarmMap), 0);
    }

    /**
     * Stamps every alarm as upload-completed at the current epoch second and saves it, which keeps
     * loadLocal from flagging a new upload.
     */
    public void handleUploadMemoboxSettingRsp() {
        int ctime = (int) (System.currentTimeMillis() / 1000);
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); ++i) {
                BoxAlarm alarm = entry.getValue().get(i);
                alarm.setUploadCompleted(ctime);
                alarm.saveToDB();
            }
        }
    }

    // 根据记录获取该记录时间正在运行的闹钟
    BoxAlarm getAlarmByRecord(BoxRecord record) {
        // An empty BoxAlarm, whose getAlarm() is null, is the not-found result instead of null. It
        // is returned for a zero display time, a device with no alarms, or an unknown device.
        BoxAlarm boxAlarm = new BoxAlarm();
        int shouldTakenTime = record.getDisplayTime();

        if (shouldTakenTime == 0) {
            return boxAlarm;

        }
        List<BoxAlarm> alarmList = mAlarmMap.get(record.getDeviceId());
        if (alarmList == null || alarmList.size() == 0) {
            LogUtils.e(LOG_TAG, "[getAlarmByRecord] not found alarm list " + record.getDeviceId());
            return boxAlarm;

        }
        MemoBoxDeviceEntity deviceEntity = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(record
                .getDeviceId());
        if (deviceEntity == null) {
            LogUtils.e(LOG_TAG, "[getAlarmByRecord]: not found device " + record.getDeviceId());
            return boxAlarm;
        }
        // The first alarm in sorted order that counts as running at the record's display time
        // wins.
        for (BoxAlarm bext : alarmList) {
            if (bext.isRunningAlarm(shouldTakenTime)) {
                boxAlarm = bext;
                break;
            }
        }
        if (boxAlarm.getAlarm() == null) {
            LogUtils.i(LOG_TAG, String.format("[getAlarmByRecord]: not found alarm for record %d %s",
                    record.getMilliTime(), TimeUtils.getDateTime(shouldTakenTime)));
        } else {
            LogUtils.i(LOG_TAG, String.format(
                    "[getAlarmByRecord]: record %d %s matched alarm %d %s", record.getMilliTime(),
                    TimeUtils.getDateTime(shouldTakenTime),
                    boxAlarm.getAlarm().getAlarmId(),
                    TimeUtils.getDateTime(boxAlarm.getAlarm().getPostponeBaseTime())));
        }
        return boxAlarm;
    }

    /**
     * The record gets a clone of the alarm and the alarm's detail entries merged in before
     * adjustAlarm clears them. The alarm stores the taken time, then is cancelled, rolled to its
     * next occurrence and rescheduled.
     */
    public void setAlarmTaken(BoxAlarm boxAlarm, BoxRecord record, int takenTime) {
        LogUtils.i(LOG_TAG,
                String.format("[setAlarmTaken]: record %d %s, alarm %d %s", record.getMilliTime(),
                        TimeUtils.getDateTime(record.getDisplayTime()),
                        boxAlarm.getAlarm().getAlarmId(),
                        TimeUtils.getDateTime(boxAlarm.getAlarm().getPostponeBaseTime())));

        record.setBoxAlarm(boxAlarm.clone());
        record.setAction(1);
        record.mergeDetailList(boxAlarm.getDetailList());
        boxAlarm.getAlarm().setLastTakenTime(takenTime);

        // ok, go to next alarm
        doCancelAlarm(boxAlarm);
        adjustAlarm(boxAlarm);
        doStartAlarm(boxAlarm);
        mRunningAlarm = null;
    }

    // 将缺失的药补充到记录中，并UI进行提示
    public void checkMissedPills() {
        // Milliseconds here, unlike the epoch seconds used by the alarm code.
        long ctime = System.currentTimeMillis();
        // Skipped when the account does not auto-login and the record download has not finished.
        if (BaseApplication.mQQCore.mAccountManager.isNotAutoLogin() &&
                !BaseApplication.mQQCore.mMemoBoxRecordManager.isDownloadCompleted()) {
            LogUtils.e(LOG_TAG, "checkMissedPills: isDownloadCompleted false");
        } else if (mLastTimeCheckMissed + 31 * 1000 > ctime) {
            LogUtils.e(LOG_TAG, "checkMissedPills: too frequently, ctime " + ctime);
        } else {
            // 31秒内只能检测一次
            LogUtils.i(LOG_TAG, "checkMissedPills: LastTimeCheckMissed " + mLastTimeCheckMissed
                    + " ctime " + ctime);
            // The timestamp is set before the work starts, so a second call within 31 seconds is
            // refused even while the first run is still going.
            mLastTimeCheckMissed = ctime;
            ThreadManager.executeOnSubThread(new Runnable() {

                @Override
                public void run() {
                    List<MemoBoxDeviceEntity> deviceList = BaseApplication.mQQCore.mMemoBoxDeviceManager
                            .getAllDevices();
                    if (deviceList != null) {
                        int curTime = (int) (System.currentTimeMillis() / 1000);
                        for (MemoBoxDeviceEntity deviceEntity : deviceList) {
                            // Reachable devices first get their unsure records confirmed, then
                            // their missed alarms are stored with action code 2 and uploaded.
                            // Unreachable boxes get the same scan stored as unsure records with
                            // action code 255.
                            if (deviceEntity.isAppVirtualBox() || deviceEntity.isConnected()) {
                                // APP盒子或已连接的盒子自动确认所有确认中的记录
                                BaseApplication.mQQCore.mMemoBoxRecordManager.checkUnsureRecord(
                                        deviceEntity.getDeviceId(), curTime, null);
                                List<BoxRecord> recordList = checkMissedPills(
                                        2,
                                        curTime, deviceEntity);
                                if (recordList.size() > 0) {
                                    // 保存缺失记录
                                    BaseApplication.mQQCore.mMemoBoxRecordManager
                                            .appendMissedRecordLogList(
                                                    deviceEntity.getDeviceId(),
                                                    recordList);
                                    // 发送到服务器
                                    BaseApplication.mQQCore.mMemoBoxRecordManager
                                            .sendRemainNewRecordToServer();
                                }
                            } else {
                                List<BoxRecord> unsureRecordList = checkMissedPills(
                                        255,
                                        curTime, deviceEntity);
                                BaseApplication.mQQCore.mMemoBoxRecordManager
                                        .appendUnsureRecordLogList(
                                                deviceEntity.getDeviceId(),
                                                unsureRecordList);
                            }
                        }

                    }
                }
            });
        }
    }

    public void checkAppMissedPills() {
        // Check time is 120 seconds ahead of now, so virtual-box alarms due in the next two
        // minutes fall inside the scanned range. It runs on the caller's thread and only for the
        // virtual box.
        int ctime = (int) (System.currentTimeMillis() / 1000 + 120);
        MemoBoxDeviceEntity deviceEntity = BaseApplication.mQQCore.mMemoBoxDeviceManager
                .getVirtualBox();
        List<BoxRecord> recordList = checkMissedPills(
                2, ctime, deviceEntity);
        if (recordList.size() > 0) {
            BaseApplication.mQQCore.mMemoBoxRecordManager.appendMissedRecordLogList(
                    deviceEntity.getDeviceId(), recordList);
            BaseApplication.mQQCore.mMemoBoxRecordManager.sendRemainNewRecordToServer();
        }
    }

    // 补充缺失的药
    public synchronized List<BoxRecord> checkMissedPills(int action, int ctime,
            MemoBoxDeviceEntity deviceEntity) {
        if (deviceEntity == null) {
            LogUtils.e(LOG_TAG, String.format(
                    "checkMissedPills: device is null, action %d, checkTime %d", action, ctime));
            return new ArrayList<BoxRecord>();
        }
        List<BoxAlarm> alarmList = mAlarmMap.get(deviceEntity.getDeviceId());
        BoxRecord lastRecord = BaseApplication.mQQCore.mMemoBoxRecordManager.getLastRecord(
                deviceEntity.getDeviceId(), true);
        return checkMissedPills(action, ctime, lastRecord, deviceEntity, alarmList);
    }

    /**
     * Scans from just after the last handled alarm up to ctime. It cuts the range into day-aligned
     * windows, and for each window builds a record for every enabled alarm that fell due. Each
     * alarm seen in a window is rolled forward, and the missed ones are rescheduled once at the
     * end. The result is sorted. A null or empty alarm list gives an empty result.
     */
    private List<BoxRecord> checkMissedPills(int action, int ctime, BoxRecord lastRecord,
            MemoBoxDeviceEntity deviceEntity, List<BoxAlarm> alarmList) {
        final int daySeconds = 24 * 60 * 60;

        if (alarmList == null || alarmList.size() == 0) {
            return new ArrayList<BoxRecord>();
        }

        // 要处理的时间检查区间[alarmTime, checkTime)
        int alarmTime = ctime;
        List<BoxRecord> recordMissedList = new ArrayList<BoxRecord>();
        // Without a record, the scan starts at the earliest postpone base time among the alarms,
        // never later than ctime.
        if (lastRecord == null) {
            // 取最早的alarm时间作为alarmTime
            for (BoxAlarm b : alarmList) {
                if (b.getAlarm().getPostponeBaseTime() < alarmTime) {
                    alarmTime = b.getAlarm().getPostponeBaseTime();
                }
            }
            LogUtils.i(LOG_TAG,
                    String.format("checkMissedPills: %s from %s to %s; alarm num %d; no record",
                            deviceEntity.getName(), TimeUtils.getDateTime(alarmTime),
                            TimeUtils.getDateTime(ctime), alarmList.size()));
        } else {
            // 以最近的一次记录为check起始时间
            alarmTime = lastRecord.getDisplayTime();
            // A record that carries an alarm starts the scan from that alarm's latency time
            // instead of the record's display time.
            if (lastRecord.getBoxAlarm().getAlarm() != null) {
                // 根据latencyTime 获取正确的起始时间
                alarmTime = lastRecord.getBoxAlarm().getAlarm().getLatencyTime();
            }
            LogUtils.i(LOG_TAG,
                    String.format("checkMissedPills: %s from %s to %s; alarm num %d",
                            deviceEntity.getName(), TimeUtils.getDateTime(alarmTime),
                            TimeUtils.getDateTime(ctime), alarmList.size()));
        }
        // Moves one second past the starting point so the alarm that produced the last record is
        // not reported again.
        ++alarmTime;

        List<BoxAlarm> missedAlarmList = new ArrayList<BoxAlarm>();
        int bTime = alarmTime, eTime;
        while (bTime < ctime) {
            // eTime is the next multiple of 86400 after bTime, capped at ctime. Example: bTime
            // 100000 and ctime 300000 give the windows [100000, 172800), [172800, 259200) and
            // [259200, 300000).
            eTime = (bTime / daySeconds + 1) * daySeconds;
            if (eTime > ctime) {
                eTime = ctime;
            }
            LogUtils.i(LOG_TAG, String.format("checkMissedPills: %s between %s and %s", deviceEntity,
                    TimeUtils.getDateTime(bTime),
                    TimeUtils.getDateTime(eTime)));
            for (BoxAlarm boxAlarm : alarmList) {
                if (boxAlarm.getAlarm().isRepeatOff()) {
                    continue;
                }
                if (boxAlarm.isFutureAlarm(eTime)) {
                    // future alarm?
                    continue;
                }
                if (boxAlarm.getAlarm().getLatencyTime() >= eTime) {
                    // alarm not in the period
                    continue;
                }
                // A daily or weekly alarm still lagging before the window start is first rolled
                // forward from bTime without being forced, so only occurrences inside the window
                // are reported.
                if (boxAlarm.getAlarm().getLatencyTime() < bTime &&
                        (boxAlarm.getAlarm().isRepeatEveryday() || boxAlarm.getAlarm().isRepeatWeekday())) {// 1
                                                                                                            // ,
                                                                                                            // 暂不修复每2天重复的闹钟
                                                                                                            // 2
                                                                                                            // 单次闹钟不修复
                    int oldAlarmX2 = boxAlarm.getAlarm().getPostponeBaseTime();
                    adjustAlarm(boxAlarm, bTime, false);
                    LogUtils.i(
                            LOG_TAG,
                            String.format(
                                    "checkMissedPills: alarm < stime, update %s to %s",
                                    TimeUtils.getDateTime(oldAlarmX2),
                                    TimeUtils.getDateTime(boxAlarm.getAlarm().getPostponeBaseTime())));
                }

                // The roll above may have pushed the alarm past this window, so it is tested
                // again.
                if (boxAlarm.getAlarm().getLatencyTime() >= eTime) {
                    // 上面修复闹钟后，需要再次检测是否存在[stime, etime)区间内的alarm
                    continue;
                }

                if (boxAlarm.getAlarm().isTimeAlarmCustomizeEnabled()) {
                    BoxRecord newRecord = new BoxRecord();
                    newRecord.setMilliTime(MemoBoxRecordManager.getRecordMillisTime());
                    newRecord.setUpdateTime(newRecord.getMilliTime());
                    // The record's display time is the alarm's scheduled next time, not the moment
                    // of the scan.
                    newRecord.setDisplayTime(boxAlarm.getAlarm().getAlarmTimeNext());
                    newRecord.setAction(action);
                    newRecord.setDeviceId(deviceEntity.getDeviceId());
                    newRecord.setBoxName(deviceEntity.getName());
                    newRecord.setBoxAlarm(boxAlarm.clone());
                    newRecord.setDesc(MemoBoxRecordManager.MISSED_DESC);
                    newRecord.setDetailList(boxAlarm.getDetailList());
                    recordMissedList.add(newRecord);
                    LogUtils.i(LOG_TAG, String.format(
                            "checkMissedPills: [NewRecord] type-%d milli %d dtime %s %s",
                            newRecord.getAction(), newRecord.getMilliTime(),
                            TimeUtils.getDateTime(newRecord.getDisplayTime()),
                            deviceEntity));
                    missedAlarmList.add(boxAlarm);
                }
                // Forced roll to the following occurrence, so the next window sees the alarm's
                // later time. It happens for every alarm reaching this point, whether or not a
                // record was built.
                adjustAlarm(boxAlarm);
            }
            bTime = eTime;
        }
        // 缺失的闹钟重新设置
        for (BoxAlarm bligne : missedAlarmList) {
            // Each missed alarm is rescheduled once, after all windows, so its intents match the
            // time it ended on.
            doCancelAlarm(bligne);
            doStartAlarm(bligne);
        }
        // 按照时间排序
        Collections.sort(recordMissedList);
        LogUtils.i(LOG_TAG, String.format("checkMissedPills: %s found num %d of type-%d records",
                deviceEntity.getName(), recordMissedList.size(), action));
        return recordMissedList;

    }

    private void adjustAlarm(BoxAlarm boxAlarm) {
        // Always forces the roll, using the alarm's own next time as the reference.
        adjustAlarm(boxAlarm, boxAlarm.getAlarm().getAlarmTimeNext(), true);
    }

    // 手工确认/稍后服用/缺药确认
    private void adjustAlarm(BoxAlarm boxAlarm, int ctime, boolean isRollToNextAlarm) {
        // Rolls only when forced or when the base time is at or before ctime. Example: a daily
        // alarm based at 08:00 checked at 09:00 moves to its next occurrence after 09:00; checked
        // at 07:00 and not forced, it stays. Every roll clears the details, saves, and drops the
        // running-alarm cache.
        int oldAlarmTime = boxAlarm.getAlarm().getPostponeBaseTime();
        if (isRollToNextAlarm || oldAlarmTime <= ctime) {
            // ok, go to next alarm
            if (boxAlarm.getAlarm().isRepeatEveryday() ||
                    boxAlarm.getAlarm().isRepeatWeekday() ||
                    boxAlarm.getAlarm().isRepeatEveryTwoday()) {
                // 重复闹钟跳到下一次, 一次性闹钟删除
                boxAlarm.getAlarm().rollToNextAlarm(ctime);
            } else {
                // For a one-shot alarm, doCancelAlarm also shuts it down and deletes its row.
                doCancelAlarm(boxAlarm);
            }
            boxAlarm.getAlarm().getAlarmTimeNext();
            boxAlarm.clearDetail();
            boxAlarm.saveToDB();
            mRunningAlarm = null;
        }
    }

    public void incrementAlarmVersion() {
        // Adds 1 to the locally stored version that loadRemote sends to the server.
        MemoBoxCommon.incrementLocalAlarmVersion(1);
    }

    /**
     * Builds BoxAlarm objects from the device's database rows, attaching descriptions and detail
     * entries converted from their entities. Repeat-off rows are deleted on the spot and left out.
     */
    private List<BoxAlarm> loadLocal(MemoBoxDeviceEntity deviceEntity) {
        List<BoxAlarmEntity> alarmEntityList = BaseApplication.mQQCore.mDBDataController
                .getBoxAlarmEntity(deviceEntity.getDeviceId());
        List<BoxAlarm> boxAlarmList = new ArrayList<BoxAlarm>();
        for (BoxAlarmEntity boxAlarmEntity : alarmEntityList) {
            BoxAlarm boxAlarm = new BoxAlarm();
            boxAlarm.setAlarm(boxAlarmEntity);
            if (boxAlarmEntity.isRepeatOff()) {
                boxAlarm.removeFromDB();
                continue;
            }
            List<BoxAlarmDescEntity> alarmDescEntityList = BaseApplication.mQQCore.mDBDataController
                    .getBoxAlarmDescEntity(deviceEntity.getDeviceId(),
                            boxAlarmEntity.getAlarmId());
            boxAlarm.setAlarmDescList(alarmDescEntityList);
            List<BoxRecordDetailEntity> boxRecordDetailEntityList = BaseApplication.mQQCore.mDBDataController
                    .getBoxRecordDetailEntity(deviceEntity.getDeviceId(),
                            boxAlarmEntity.getAlarmId());
            List<BoxRecordDetail> detailList = new ArrayList<BoxRecordDetail>();
            for (BoxRecordDetailEntity boxRecordDetailEntity : boxRecordDetailEntityList) {
                BoxRecordDetail detail = new BoxRecordDetail();
                detail.fromEntity(boxRecordDetailEntity);
                detailList.add(detail);
            }
            boxAlarm.setDetailList(detailList);
            boxAlarmList.add(boxAlarm);
        }
        return boxAlarmList;

    }

    private void cancelAll() {
        // Unschedules every alarm in the map; the database is left as is.
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            doCancelAlarmList(entry.getKey(), entry.getValue());
        }
    }

    private void saveAll() {
        // An empty map wipes the whole alarm table rather than saving nothing.
        if (mAlarmMap.size() <= 0) {
            clearDBData();
            return;
        }
        for (Entry<String, List<BoxAlarm>> entry : mAlarmMap.entrySet()) {
            save(entry.getKey(), entry.getValue());
        }
    }

    private void save(String bleAddress, List<BoxAlarm> alarmList) {
        // A null list deletes every stored alarm of that address.
        if (alarmList == null) {
            BoxAlarm.removeFromDB(bleAddress);
            return;
        }
        for (BoxAlarm boxAlarm : alarmList) {
            boxAlarm.saveToDB();
        }
    }

    /**
     * Null or empty lists are logged and skipped; otherwise each alarm is scheduled in list order.
     */
    private void doStartAlarmList(MemoBoxDeviceEntity deviceEntity, List<BoxAlarm> alarmList) {
        if (alarmList == null || alarmList.size() <= 0) {
            LogUtils.e(LOG_TAG, "start Alarm list faild, because alarmlist.size == 0");
            return;
        }
        LogUtils.i(LOG_TAG,
                "doStartAlarmList(String bleAddress:" + deviceEntity.getDeviceId()
                        + ", List<BoxAlarm> alarmList:" + alarmList.size() + ",deviceName:"
                        + deviceEntity.getName());
        for (BoxAlarm boxAlarm : alarmList) {
            doStartAlarm(boxAlarm);
        }
    }

    private void doCancelAlarmList(String bleAddress, List<BoxAlarm> alarmList) {
        if (alarmList == null || alarmList.size() <= 0) {
            return;
        }
        LogUtils.i(LOG_TAG,
                "doCancelAlarmList(String bleAddress:" + bleAddress
                        + ", List<BoxAlarm> alarmList:" + alarmList.size());
        for (BoxAlarm boxAlarm : alarmList) {
            // Entries without an alarm entity are skipped, since doCancelAlarm reads it.
            if (boxAlarm.getAlarm() == null) {
                continue;
            }
            doCancelAlarm(boxAlarm);
        }
    }

    private void doStartAlarm(BoxAlarm boxAlarm) {
        BoxAlarmEntity alarmEntity = boxAlarm.getAlarm();
        // Repeat-off alarms are never scheduled.
        if (alarmEntity.isRepeatOff()) {
            LogUtils.e(LOG_TAG, "doStartAlarm failed, because alarm is RepeatOff !");
            return;
        }
        // The callback runs for each trigger point MemoBoxCommon yields for this alarm, turning
        // each into one service start without the postpone flag.
        MemoBoxCommon.workAlarmPoint(boxAlarm, new MemoBoxCommon.AlarmPointRunnable() {
            @Override
            public boolean run(BoxAlarm boxAlarm, int triggerTimeSeconds, int dayOfWeekIndex) {
                doStartService(boxAlarm, triggerTimeSeconds, dayOfWeekIndex, false);
                return true;
            }
        });
    }

    private void doStartPostponeAlarm(BoxAlarm boxAlarm) {
        // Same as doStartAlarm but driven by the alarm's postpone data, with the postpone flag set
        // on every start.
        MemoBoxCommon.workAlarmPostpone(boxAlarm, new MemoBoxCommon.AlarmPointRunnable() {
            @Override
            public boolean run(BoxAlarm boxAlarm, int triggerTimeSeconds, int dayOfWeekIndex) {
                doStartService(boxAlarm, triggerTimeSeconds, dayOfWeekIndex, true);
                return true;
            }
        });
    }

    private void doCancelAlarm(BoxAlarm boxAlarm) {
        // Not only unscheduling: an alarm that is not daily, weekly or every-two-day is shut down
        // and deleted from the database. Calling this on a one-shot alarm removes it for good.
        if (!boxAlarm.getAlarm().isRepeatEveryday()
                && !boxAlarm.getAlarm().isRepeatWeekday()
                && !boxAlarm.getAlarm().isRepeatEveryTwoday()) {
            boxAlarm.getAlarm().shutdown();
            boxAlarm.removeFromDB();
        }

        // Walks the same trigger points as doStartAlarm, so every intent it scheduled gets a
        // matching cancel.
        MemoBoxCommon.workAlarmPoint(boxAlarm, new MemoBoxCommon.AlarmPointRunnable() {
            @Override
            public boolean run(BoxAlarm boxAlarm, int triggerTimeSeconds, int dayOfWeekIndex) {
                doCancelService(boxAlarm, triggerTimeSeconds, dayOfWeekIndex);
                return true;
            }
        });
    }

    private void doStartService(BoxAlarm boxAlarm, int triggerAtSeconds, int dayOfWeekIndex,
            boolean postponeAlarm) {
        boolean isAlarmDeadline;
        // The trigger is marked as the deadline when it equals the alarm's latency time.
        if (boxAlarm.getAlarm().getLatencyTime() == triggerAtSeconds) {
            isAlarmDeadline = true;
        } else {
            isAlarmDeadline = false;
        }

        Intent intent = new Intent(mContext, AlarmService.class);
        intent.setAction(IntentAction.ALARMSERVICE.ALARM_ACTION);
        intent.putExtra(BundleKeys.Alarm.ALARMID, boxAlarm.getAlarm().getAlarmId());
        intent.putExtra(BundleKeys.Alarm.Service.IS_ALARM_DEADLINE, isAlarmDeadline);
        intent.putExtra(BundleKeys.Alarm.Service.TRIGGER_AT_SECONDS, triggerAtSeconds);
        intent.putExtra(BundleKeys.Alarm.Service.POSTPONEALARM, postponeAlarm);

        // Regular alarms repeat every 86,400,000 ms (one day) for daily and every-two-day types,
        // and every 604,800,000 ms (one week) for weekly ones. Weekly codes include the day index,
        // so each weekday gets its own pending intent. Postponed alarms fire once with interval 0.
        if (!boxAlarm.isTempPostpone()) {
            if (boxAlarm.getAlarm().isRepeatEveryday()) {
                int pendingIntentId = boxAlarm.getAlarm().getRequestCode(-1, triggerAtSeconds);
                LogFormat.logAlarm(LOG_TAG, "doStartService", boxAlarm, pendingIntentId,
                        triggerAtSeconds, "Day");
                AlarmService.startAlarmService(mContext, pendingIntentId, intent,
                        triggerAtSeconds * 1000L, 86400000L);
            } else if (boxAlarm.getAlarm().isRepeatWeekday()) {
                int pendingIntentId = boxAlarm.getAlarm().getRequestCode(dayOfWeekIndex,
                        triggerAtSeconds);
                LogFormat.logAlarm(LOG_TAG, "doStartService", boxAlarm, pendingIntentId,
                        triggerAtSeconds, "Week");
                AlarmService.startAlarmService(mContext, pendingIntentId, intent,
                        triggerAtSeconds * 1000L, 604800000L);
            } else if (boxAlarm.getAlarm().isRepeatEveryTwoday()) {
                int pendingIntentId = boxAlarm.getAlarm().getRequestCode(-1, triggerAtSeconds);
                AlarmService.startAlarmService(mContext, pendingIntentId, intent,
                        triggerAtSeconds * 1000L, 86400000L);
            } else {
                LogUtils.e(LOG_TAG, "doStartService",
                        "Invalid repeat_type:" + boxAlarm.getAlarm().getRepeatType());
            }
        } else {
            // An unknown repeat type leaves the request code at 0, and the one-shot start is still
            // issued.
            int pendingIntentId = 0;
            if (boxAlarm.getAlarm().isRepeatEveryday()) {
                pendingIntentId = boxAlarm.getAlarm()
                        .getRequestCode(-1, triggerAtSeconds);
            } else if (boxAlarm.getAlarm().isRepeatWeekday()) {
                pendingIntentId = boxAlarm.getAlarm().getRequestCode(dayOfWeekIndex,
                        triggerAtSeconds);
            } else if (boxAlarm.getAlarm().isRepeatEveryTwoday()) {
                pendingIntentId = boxAlarm.getAlarm()
                        .getRequestCode(-1, triggerAtSeconds);
            } else {
                LogUtils.e(LOG_TAG, "doStartService",
                        "Invalid repeat_type:" + boxAlarm.getAlarm().getRepeatType());
            }

            LogFormat.logAlarm(LOG_TAG, "doStartService", boxAlarm, pendingIntentId, triggerAtSeconds);
            AlarmService.startAlarmService(mContext, pendingIntentId, intent,
                    triggerAtSeconds * 1000L, 0L);
        }
    }

    /**
     * Builds request codes with the same formula as doStartService, so the stop matches the intent
     * that was started; unknown repeat types are only logged.
     */
    private void doCancelService(BoxAlarm boxAlarm, int triggerAtSeconds, int dayOfWeekIndex) {
        if (boxAlarm.getAlarm().isRepeatEveryday()) {
            int pendingIntentId = boxAlarm.getAlarm().getRequestCode(-1, triggerAtSeconds);
            LogFormat.logAlarm(LOG_TAG, "doCancelService", boxAlarm, pendingIntentId,
                    triggerAtSeconds);
            AlarmService.stopAlarmService(mContext, pendingIntentId, triggerAtSeconds * 1000L);
        } else if (boxAlarm.getAlarm().isRepeatWeekday()) {
            int pendingIntentId = boxAlarm.getAlarm().getRequestCode(dayOfWeekIndex,
                    triggerAtSeconds);
            LogFormat
                    .logAlarm(LOG_TAG, "doCancelService", boxAlarm, pendingIntentId,
                            triggerAtSeconds);
            AlarmService.stopAlarmService(mContext, pendingIntentId, triggerAtSeconds * 1000L);
        } else if (boxAlarm.getAlarm().isRepeatEveryTwoday()) {
            int pendingIntentId = boxAlarm.getAlarm().getRequestCode(-1, triggerAtSeconds);
            LogFormat
                    .logAlarm(LOG_TAG, "doCancelService", boxAlarm, pendingIntentId,
                            triggerAtSeconds);
            AlarmService.stopAlarmService(mContext, pendingIntentId, triggerAtSeconds * 1000L);
        } else {
            LogUtils.e(LOG_TAG, "doCancelService",
                    "Invalid repeat_type:" + boxAlarm.getAlarm().getRepeatType());
        }
    }

    public void sendEvent(int cmdcode) {
        // The message is built on the caller's thread and delivered on the UI thread through the
        // base business fetched with 1 and notify code 10.
        final UIMessage uiMessage = new UIMessage();
        uiMessage.mCmdCode = cmdcode;
        uiMessage.code = 0;
        HandlerUtils.runUITask(new Runnable() {

            @Override
            public void run() {
                BaseApplication.mQQCore.mBusinessManager
                        .getBaseBusiness(1).notifyUI(
                                10, uiMessage);

            }
        });
    }

    public int getUnsyncedAlarmNum(MemoBoxDeviceEntity deviceEntity) {
        // Counts the device's alarms reporting isUnsynced; a device with no list counts 0. The
        // failure path of syncAlarmToDevice sends this count to analytics.
        List<BoxAlarm> bexList = mAlarmMap.get(deviceEntity.getDeviceId());
        int unsyncedNum = 0;
        if (bexList == null) {
            return 0;
        }
        for (int i = 0; i < bexList.size(); i++) {
            BoxAlarm boxAlarm = bexList.get(i);
            if (boxAlarm.isUnsynced()) {
                unsyncedNum++;
            }
        }
        return unsyncedNum;
    }

    public boolean hasUnsyncedAlarm(MemoBoxDeviceEntity deviceEntity) {
        // Stops at the first unsynced alarm; a device with no list has none.
        List<BoxAlarm> bexList = mAlarmMap.get(deviceEntity.getDeviceId());
        if (bexList == null) {
            return false;
        }
        for (int i = 0; i < bexList.size(); i++) {
            BoxAlarm boxAlarm = bexList.get(i);
            if (boxAlarm.isUnsynced()) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event) {
        // Only connected devices are synced; unlike syncAlarmToDeviceWrap, the sync retry counter
        // is not reset on this path.
        if (event.getDevice().isConnected()) {
            syncAlarmToDevice(event.getDevice());
        }
    }

    @Subscribe
    public void on(DeviceAddedEvent event) {
        // A newly added device that is already connected receives its current alarm list at once.
        if (event.getDevice().isConnected()) {
            syncAlarmToDevice(event.getDevice());
        }
    }

    @Subscribe
    public void on(DeviceRepairSuccessEvent event) {
        // After a successful repair, a connected device is resent its alarms.
        if (event.getDevice().isConnected()) {
            syncAlarmToDevice(event.getDevice());
        }
    }
}
