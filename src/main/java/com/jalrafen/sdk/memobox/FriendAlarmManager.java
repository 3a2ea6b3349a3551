/*
 * Keeps an in-memory model of devices and their alarms, keyed by device id, and answers queries
 * over it: a merged sorted alarm list, lookups by id, each device's next alarm and the alarm that
 * counts as current. Before an alarm is stored, checkAlarmTimeValid and getFirstValidAlarmTime
 * test it against the device's other alarms and can shift it forward minute by minute. Add, update
 * and delete change alarmMap at once on the calling thread, then post to the file thread to bump
 * the version, upload the devices with a map copy and uid, and raise a UI event. It also tracks
 * the selected device and toggles a device option bit for smart mode.
 */
package com.jalrafen.sdk.memobox;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants.TimeSecondsInterval;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.utils.common.lang.GMTime;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendAlarmManager {
    public static final int BOX_IS_SELECTED = 1;
    public static final int BOX_IS_UNSELECTED = 0;

    /**
     * Cached selection written by getSelectedBox and setSelectedBox; it can hold an entity whose
     * own selected flag is not set.
     */
    private MemoBoxDeviceEntity mSelectedBox;

    /**
     * Builds a new list from every device's list, skipping null lists, and sorts it by BoxAlarm's
     * natural order. The list is fresh, but it holds the same BoxAlarm objects as alarmMap, so
     * changing one changes the stored alarm.
     */
    public List<BoxAlarm> getBoxAlarmList() {
        List<BoxAlarm> allAlarmList = new ArrayList<BoxAlarm>();
        Iterator<Map.Entry<String, List<BoxAlarm>>> iter = alarmMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<BoxAlarm>> entry = iter.next();
            if (null != entry.getValue()) {
                allAlarmList.addAll(entry.getValue());
            }
        }
        Collections.sort(allAlarmList);
        return allAlarmList;
    }

    public List<MemoBoxDeviceEntity> getDeviceList() {
        return deviceList;
    }

    /**
     * Rebuilds and sorts the whole merged list on each call, then returns the first alarm with
     * that id in sorted order, or null; if two devices hold the same id, the sort order decides
     * which is returned.
     */
    public BoxAlarm getBoxAlarm(int alarmId) {
        List<BoxAlarm> alarmList = getBoxAlarmList();
        BoxAlarm targetAlarm = null;
        for (BoxAlarm alarm : alarmList) {
            if (alarm.getAlarm().getAlarmId() == alarmId) {
                targetAlarm = alarm;
                break;
            }
        }
        return targetAlarm;
    }

    /**
     * First pass takes each device's next alarm from getNextAlarm; an app virtual box whose next
     * alarm is running wins at once. Otherwise the first candidate in map iteration order is the
     * start, and a later candidate replaces it only if customize is enabled on it and its latency
     * time is smaller. Example: A(900), B(600, enabled), C(300, not enabled) in that order gives
     * B.
     */
    public BoxAlarm getCurrAlarm() {
        List<BoxAlarm> currentAlarmList = new ArrayList<BoxAlarm>();
        BoxAlarm alarm = null;
        Iterator<Map.Entry<String, List<BoxAlarm>>> iter = alarmMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<BoxAlarm>> entry = iter.next();
            alarm = getNextAlarm(entry.getValue());
            if (alarm == null) {
                continue;
            }

            currentAlarmList.add(alarm);
            if (MemoBoxCommon.isAppVirtualBox(entry.getKey())) {
                if (alarm.isRunningAlarm()) {
                    return alarm;
                }
            }
        }

        BoxAlarm currAlarm = null;
        for (BoxAlarm tempAlarm : currentAlarmList) {
            if (currAlarm == null) {
                currAlarm = tempAlarm;
            } else {
                if (tempAlarm.getAlarm().isTimeAlarmCustomizeEnabled()) {
                    if (currAlarm.getAlarm().getLatencyTime() > tempAlarm.getAlarm().getLatencyTime()) {
                        currAlarm = tempAlarm;
                    }
                }
            }
        }

        return currAlarm;
    }

    /**
     * Null or empty input gives null; otherwise the first element is the fallback result. The
     * cutoff starts at now plus one DAY, and each alarm whose repeat is not off, with customize
     * enabled, latency below the cutoff and not passed at now, becomes the pick and lowers the
     * cutoff to its latency. Example: latencies now+500 then now+200, both eligible, give the
     * second. If none qualify, the first element comes back even when it is off or passed.
     */
    public BoxAlarm getNextAlarm(List<BoxAlarm> alarmList) {
        BoxAlarm nextAlarm = null;
        if (null != alarmList && 0 != alarmList.size()) {
            nextAlarm = alarmList.get(0);
            // Whole seconds since the epoch, narrowed to int; the same value is used for the
            // passed check.
            int timeSeconds = (int) (System.currentTimeMillis() / 1000L) ;
            long currTime = timeSeconds + TimeSecondsInterval.DAY;
            for (BoxAlarm alarm : alarmList) {
                if (alarm.getAlarm().isRepeatOff()) {
                    continue;
                }
                if (alarm.getAlarm().isTimeAlarmCustomizeEnabled() &&
                        currTime > alarm.getAlarm().getLatencyTime() && !alarm.isPassAlarm(timeSeconds)) {
                    currTime = alarm.getAlarm().getLatencyTime();
                    nextAlarm = alarm;
                }

            }
        }
        return nextAlarm;
    }

    /**
     * Linear scan comparing ids with equals; returns the stored entity, or null when no device
     * matches.
     */
    public MemoBoxDeviceEntity getDevice(String deviceID) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getDeviceId().equals(deviceID)) {
                return deviceList.get(i);
            }
        }
        return null;
    }

    /**
     * Changes the alarm in place. The loop runs while checkAlarmTimeValid reports a clash, each
     * time rebasing the alarm at its original next time plus offsetMinute*60 seconds. Example:
     * clashes at +0 and +1 minute but not at +2 leave the base at intDate+120 and return true.
     * Offsets 1 to 1439 are tested; on reaching 1440 the original time is restored and false is
     * returned.
     */
    public boolean getFirstValidAlarmTime(MemoBoxDeviceEntity device, BoxAlarm alarm) {
        int intDate = alarm.getAlarm().getAlarmTimeNext();
        int oneDayMinuteCnt = 1440;
        int offsetMinute = 0;
        int validAlarmTime = 0;
        boolean isValidTime = false;

        // shift the alarm minute by minute until it no longer collides, for at most one day
        while (validAlarmTime != checkAlarmTimeValid(device.getDeviceId(), alarm)) {
            offsetMinute += 1;
            alarm.getAlarm().initBaseTimeWithOffset(intDate + offsetMinute * 60);
            if (offsetMinute >= oneDayMinuteCnt) {
                alarm.getAlarm().initBaseTimeWithOffset(intDate);
                isValidTime = false;
                return isValidTime;
            }
        }

        isValidTime = true;
        return isValidTime;
    }

    /**
     * Returns 1 for a clash and 0 otherwise, including when the device has no list. The app
     * virtual box compares start times only; any other device compares time ranges across its
     * whole list.
     */
    public int checkAlarmTimeValid(String deviceId, BoxAlarm alarm) {
        List<BoxAlarm> lstAlarm = alarmMap.get(deviceId);
        int validAlarmTime = 0;
        if (null != lstAlarm) {
            if (MemoBoxCommon.isAppVirtualBox(deviceId)) {
                validAlarmTime = checkAppAlarmTimeValid(lstAlarm, alarm);
            } else {
                validAlarmTime = checkBoxAlarmTimeValid(lstAlarm, 0, lstAlarm.size(), alarm);
            }
        }
        return validAlarmTime;
    }

    /**
     * For each enabled weekday slot of the new alarm and of every other alarm, reduces the
     * anticipation time modulo DAY and returns 1 on the first exact match. Because the weekday is
     * dropped by the modulo, two slots on different days whose times differ by whole DAY intervals
     * still count as a clash.
     */
    private int checkAppAlarmTimeValid(List<BoxAlarm> alarmList, BoxAlarm newAlarm) {
        int validAlarmTime = 0;
        if (null != alarmList && !alarmList.isEmpty()) {
            int iWeekNew = 0;
            int iList = 0;
            int iWeekTmp = 0;

            int newRepeatDays = newAlarm.getAlarm().getRepeatDays();
            for (iWeekNew = 0; iWeekNew < newRepeatDays; iWeekNew++) {
                if (newAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekNew)) {

                    int newAlarmBeg = newAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekNew) % TimeSecondsInterval.DAY;

                    int tmpAlarmBeg = 0;
                    int listSize = alarmList.size();
                    for (iList = 0; iList < listSize; iList++) {
                        BoxAlarm tmpAlarm = alarmList.get(iList);
                        //jump picked alarm
                        if (false == tmpAlarm.getAlarm().equals(newAlarm.getAlarm())) {
                            int tmpRepeatDays = tmpAlarm.getAlarm().getRepeatDays();
                            for (iWeekTmp = 0; iWeekTmp < tmpRepeatDays; iWeekTmp++) {
                                if (tmpAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekTmp)) {
                                    tmpAlarmBeg = tmpAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekTmp) % TimeSecondsInterval.DAY;
                                    if (newAlarmBeg == tmpAlarmBeg) {
                                        validAlarmTime = 1;
                                        return validAlarmTime;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        return validAlarmTime;
    }

    /**
     * Only list positions from startPos up to, not including, endPos are compared, and an empty
     * range gives 0. Begin and end times are reduced to seconds within a 24-hour day, 0 to 86399.
     */
    private int checkBoxAlarmTimeValid(List<BoxAlarm> alarmList, int startPos, int endPos, BoxAlarm newAlarm) {

        int validAlarmTime = 0;
        if (null != alarmList && 0 != alarmList.size() && startPos < endPos) {
            int oneDaySecond = 0;
            oneDaySecond = 3600 * 24;

            int i = 0;
            int iWeekNew = 0;
            int iWeekTmp = 0;

            int newDays = newAlarm.getAlarm().getRepeatDays();
            for (iWeekNew = 0; iWeekNew < newDays; iWeekNew++) {
                if (newAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekNew)) {

                    int newAlarmBegTime = newAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekNew) % oneDaySecond;
                    int newAlarmEndTime = newAlarm.getAlarm().getWeekDayAlarmEndTime(iWeekNew) % oneDaySecond;

                    int tmpAlarmBegTime = 0;
                    int tmpAlarmEndTime = 0;
                    for (i = startPos; i < endPos; i++) {
                        BoxAlarm tmpAlarm = alarmList.get(i);
                        //jump picked alarm
                        if (false == tmpAlarm.getAlarm().equals(newAlarm.getAlarm())) {
                            int tmpDays = tmpAlarm.getAlarm().getRepeatDays();
                            for (iWeekTmp = 0; iWeekTmp < tmpDays; iWeekTmp++) {
                                if (tmpAlarm.getAlarm().isTimeAlarmCustomizeEnabled(iWeekTmp)) {
                                    tmpAlarmBegTime = tmpAlarm.getAlarm().getWeekDayAnticipatonTime(iWeekTmp) % oneDaySecond;
                                    tmpAlarmEndTime = tmpAlarm.getAlarm().getWeekDayAlarmEndTime(iWeekTmp) % oneDaySecond;
                                    //begTime < end time, define as normal time
                                    if (newAlarmEndTime > newAlarmBegTime) {
                                        //tmpAlarm overlaps the new alarm's time range
                                        if (tmpAlarmBegTime < newAlarmEndTime || (tmpAlarmEndTime <= newAlarmEndTime && tmpAlarmEndTime > newAlarmBegTime)) {
                                            if (tmpAlarmBegTime >= newAlarmBegTime && tmpAlarmBegTime < newAlarmEndTime ||
                                                    tmpAlarmEndTime > newAlarmBegTime) {
                                                validAlarmTime = 1;
                                                return validAlarmTime;
                                            }
                                        }
                                    } else {
                                        //begTime >= end time, define as night, such as 23:00 - 04:00
                                        if (tmpAlarmEndTime > tmpAlarmBegTime && tmpAlarmBegTime >= newAlarmEndTime && tmpAlarmEndTime <= newAlarmBegTime) {
                                            //tmpAlarm lies entirely outside the night range
                                        } else {
                                            validAlarmTime = 1;
                                            return validAlarmTime;
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

            }
        }

        return validAlarmTime;
    }


    /**
     * Returns 1 if the list already contains the alarm by BoxAlarm.equals, else 0. The device id
     * is written onto the alarm before that check, so it is set even on decline. A null or empty
     * list is replaced by a new one that enters the map only when the alarm is added; the sort
     * happens now, the save, upload and event later on the file thread.
     */
    public int appendBoxAlarm(MemoBoxDeviceEntity deviceEntity, BoxAlarm alarm) {
        int declineCode = 0;
        List<BoxAlarm> alarmList = alarmMap.get(deviceEntity.getDeviceId());

        if (null == alarmList || 0 >= alarmList.size()) {
            alarmList = new ArrayList<BoxAlarm>();
        }
        alarm.getAlarm().setDeviceId(deviceEntity.getDeviceId());

        if (alarmList.contains(alarm)) {
            declineCode = 1;
        } else {
            alarmList.add(alarm);
            Collections.sort(alarmList);
            alarmMap.put(deviceEntity.getDeviceId(), alarmList);
            ThreadManager.getFileThreadHandler().post(new Runnable() {
                @Override
                public void run() {

                    BaseApplication.mQQCore.mMemoBoxAlarmManager.saveAlarmDescHistory(alarm.getAlarmDescList());

                    syncAlarmToServer();
                    sendEvent(32100);
                }
            });
        }

        return declineCode;

    }

    /**
     * Finds the old alarm by the device id still stored on newAlarm plus its id, and returns 4 if
     * it is absent. Otherwise newAlarm gets an id from the current time, the target device id and
     * a refreshed next time. With no list for the target device, the old alarm is removed and
     * appendBoxAlarm stores it and posts its own sync; otherwise it replaces or joins the target
     * list and this method posts the sync.
     */
    public int updateBoxAlarm(MemoBoxDeviceEntity deviceEntity, BoxAlarm newAlarm) {
        int declineCode = 0;
        String newDeviceId = deviceEntity.getDeviceId();
        String oldDeviceId = newAlarm.getAlarm().getDeviceId();

        BoxAlarm preAlarm = getBoxAlarm(oldDeviceId, newAlarm.getAlarm().getAlarmId());
        if (preAlarm == null) {
            declineCode = 4;
            Assertion.Assert(true, "updateAlarmList(): Not found old alarm");
        } else {
            newAlarm.getAlarm().setAlarmId(GMTime.now().toTimeSecondsForAlarmID());
            newAlarm.getAlarm().setDeviceId(deviceEntity.getDeviceId());
            newAlarm.getAlarm().refreshNextAlarmTime();
            List<BoxAlarm> newAlarmList = alarmMap.get(newDeviceId);
            if (newAlarmList == null) {
                removeFromAlarmList(preAlarm);
                appendBoxAlarm(deviceEntity, newAlarm);
            } else {
                int alarmId = newAlarm.getAlarm().getAlarmId();
                if (newDeviceId.equals(oldDeviceId)) {
                    newAlarm.getAlarm().setAlarmId(preAlarm.getAlarm().getAlarmId());
                }
                removeFromAlarmList(preAlarm);
                // The alarm stored in the list ends up with the id generated from the current
                // time, whether or not the device changed.
                newAlarm.getAlarm().setAlarmId(alarmId);
                updateAlarmList(newAlarmList, newAlarm);

                ThreadManager.getFileThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        BaseApplication.mQQCore.mMemoBoxAlarmManager.saveAlarmDescHistory(newAlarm.getAlarmDescList());

                        syncAlarmToServer();
                        sendEvent(32100);
                    }
                });
            }
        }

        return declineCode;
    }

    /**
     * Each call raises the version by one before uploading; the map is copied into a new HashMap,
     * but the alarm lists inside are the same objects.
     */
    public void syncAlarmToServer() {
        addVersion(1);
        BaseApplication.mQQCore.mBusinessManager.uploadBoxAlarm(deviceList, new HashMap<String, List<BoxAlarm>>(alarmMap), uid);
    }

    /**
     * An empty name does nothing; an unknown id still uploads. Unlike syncAlarmToServer, the
     * version is not raised here.
     */
    public void renameDevice(String newName, String deviceID) {
        if (StringUtils.isEmpty(newName)) {
            return;
        } else {
            for (int i = 0; i < deviceList.size(); i++) {
                if (deviceList.get(i).getDeviceId().equals(deviceID)) {
                    deviceList.get(i).setName(newName);
                    break;
                }
            }
            BaseApplication.mQQCore.mBusinessManager.uploadBoxAlarm(deviceList, new HashMap<String, List<BoxAlarm>>(alarmMap), uid);
        }
    }

    public void syncedAllAlarm() {
        for (int i = 0; i < deviceList.size(); i++) {
            syncedAlarm(deviceList.get(i).getDeviceId());
        }
    }

    public void syncedAlarm(List<String> deviceIDList) {
        for (int i = 0; i < deviceIDList.size(); i++) {
            syncedAlarm(deviceIDList.get(i));
        }
    }

    /**
     * Marks every alarm of the device as synced at the current second with 0; a device with no
     * list is skipped.
     */
    public void syncedAlarm(String deviceId) {
        List<BoxAlarm> alarmList = alarmMap.get(deviceId);
        if (null == alarmList) {
            return;
        }
        int ctime = (int) (System.currentTimeMillis() / 1000L);
        for (int i = 0; i < alarmList.size(); i++) {
            alarmList.get(i).setSynced(ctime, 0);
        }
    }

    /**
     * The alarm leaves the list at once; upload and UI event follow on the file thread.
     */
    public void doDeleteBoxAlarm(BoxAlarm alarm) {
        removeFromAlarmList(alarm);
        ThreadManager.getFileThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                syncAlarmToServer();
                sendEvent(32100);
            }
        });
    }

    /**
     * Uses the device id stored on the alarm and removes only the first element equal to it.
     */
    public void removeFromAlarmList(BoxAlarm alarm) {
        List<BoxAlarm> alarmList = alarmMap.get(alarm.getAlarm().getDeviceId());
        if (alarmList != null) {
            alarmList.remove(alarm);
        }
    }

    /**
     * Match is by equality of the inner alarm objects. A match is replaced at the same position
     * without re-sorting; with no match the alarm is appended and the list sorted.
     */
    public void updateAlarmList(List<BoxAlarm> alarmList, BoxAlarm newAlarm) {
        int i = 0;
        for (i = 0; i < alarmList.size(); i++) {
            BoxAlarm tmp = alarmList.get(i);
            if (true == tmp.getAlarm().equals(newAlarm.getAlarm())) {
                break;
            }
        }

        if (i < alarmList.size()) {
            alarmList.set(i, newAlarm);
        } else {
            alarmList.add(newAlarm);
            Collections.sort(alarmList);
        }
    }

    /**
     * Device-scoped lookup; null when the device has no list or no alarm has that id.
     */
    public BoxAlarm getBoxAlarm(String deviceId, int alarmId) {
        List<BoxAlarm> alarmList = alarmMap.get(deviceId);
        if (alarmList != null) {
            for (BoxAlarm alarm : alarmList) {
                if (alarm.getAlarm().getAlarmId() == alarmId) {
                    return alarm;
                }
            }
        }

        return null;
    }

    /**
     * Builds a message carrying the given command and code 0, and hands it to notifyUI on the UI
     * thread.
     */
    public void sendEvent(final int cmd) {
        final UIMessage message = new UIMessage();
        message.mCmdCode = cmd;
        message.code = 0;

        HandlerUtils.runUITask(new Runnable() {

            @Override
            public void run() {
                BaseApplication.mQQCore.mBusinessManager.getBaseBusiness(1).notifyUI(10, message);
            }
        });
    }

    /**
     * The check uses the passed entity, but the change goes to the stored entity with the same id,
     * setting option bit 0; it uploads without raising the version and returns true in every case.
     */
    public boolean tryEnableDeviceSmartMode(MemoBoxDeviceEntity device) {
        if (!device.isSmartMode()) {
            getDevice(device.getDeviceId()).setOption(getDevice(device.getDeviceId()).getOption() | 1);
            BaseApplication.mQQCore.mBusinessManager.uploadBoxAlarm(deviceList, new HashMap<String, List<BoxAlarm>>(alarmMap), uid);
        }
        return true;
    }

    /**
     * Mirror of the enable path: clears option bit 0 on the stored entity, uploads, and returns
     * true in every case.
     */
    public boolean tryDisableDeviceSmartMode(MemoBoxDeviceEntity device) {
        if (device.isSmartMode()) {
            getDevice(device.getDeviceId()).setOption(getDevice(device.getDeviceId()).getOption() & ~1);
            BaseApplication.mQQCore.mBusinessManager.uploadBoxAlarm(deviceList, new HashMap<String, List<BoxAlarm>>(alarmMap), uid);
        }
        return true;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void addVersion(int i) {
        this.version += i;
    }

    /**
     * Replaces the list reference; later changes by the caller to that list show up here.
     */
    public void setDeviceList(List<MemoBoxDeviceEntity> deviceList) {
        this.deviceList = deviceList;
    }

    public Map<String, List<BoxAlarm>> getAlarmMap() {
        return alarmMap;
    }

    /**
     * Replaces the map, so iteration order in getCurrAlarm then follows whatever map type is
     * passed.
     */
    public void setAlarmMap(Map<String, List<BoxAlarm>> alarmMap) {
        this.alarmMap = alarmMap;
    }

    /**
     * Empty list gives null. Each non-virtual device that is selected, or any non-virtual device
     * while nothing is cached, becomes the cache, so the last such device wins; other selected
     * devices are cleared. Example: [V virtual, A, B selected] with no cache: A is cached, then B
     * replaces it, giving B. If nothing is cached, the last device is returned.
     */
    public MemoBoxDeviceEntity getSelectedBox() {
        if (deviceList.size() == 0) {
            return null;
        }

        for (MemoBoxDeviceEntity deviceEntity : deviceList) {
            if ((deviceEntity.isSelected() || mSelectedBox == null) && !deviceEntity.isAppVirtualBox()) {
                mSelectedBox = deviceEntity;
                continue;
            }

            if (deviceEntity.equals(mSelectedBox)) {
                continue;
            }

            if (!deviceEntity.isSelected()) {
                continue;
            }

            deviceEntity.setSelected(false);
        }

        if (mSelectedBox == null) {
            mSelectedBox = deviceList.get(deviceList.size() - 1);
        }

        return mSelectedBox;
    }

    /**
     * Only the device with a matching id is flagged; the cache takes the passed entity, not the
     * list's own. If no id matches, every flag is cleared and the cache stays as it was.
     */
    public void setSelectedBox(MemoBoxDeviceEntity deviceEntity) {

        for (MemoBoxDeviceEntity device : deviceList) {
            if (!device.getDeviceId().equals(deviceEntity.getDeviceId())) {
                device.setSelected(false);
            } else {
                mSelectedBox = deviceEntity;
                device.setSelected(true);
            }
        }
    }

    /**
     * Marked transient, so Java serialization skips these fields.
     */
    private transient List<MemoBoxDeviceEntity> deviceList = new ArrayList<>();
    private transient Map<String, List<BoxAlarm>> alarmMap = new ConcurrentHashMap<>();
    private transient int version;

    /**
     * Account id sent with every upload.
     */
    public long uid;

}
