/*
 * Caches memo box records in memory and keeps that cache in step with the local database, with
 * server downloads and with switch events reported by a box. Three views hold the records:
 * mOldRecordListMap per device, mAllRecordGroups per display date, and mAllRecordGlobalList as one
 * list sorted by the reverse comparator. Adds, updates and removals go through the helper methods
 * so that all three views change together. loadLocal fills the views from the database.
 * loadRemoteNewer and loadRemoteOlder request downloads, whose results are merged in
 * storeRecordFromServer. addSwitchRecordFromBox turns open and close events into records and
 * matches them against pending action-255 records, which then become action 1 or action 2. Changed
 * records are written on the file thread and pending ones are uploaded on a sub thread, with
 * mHasNewRecord counting upload batches until handleUploadBoxRecordRsp answers them.
 */
package com.jalrafen.sdk.memobox;

import android.content.Context;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxSevenSetDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.RecordChangeEvent;
import com.jalrafen.sdk.support.msgobserver.Manager;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecordGroup;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.SwitchRecordNotification;
import com.jalrafen.sdk.support.service.AlarmService;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.HandlerUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As a Manager it reacts to logout by dropping its cached state; destroy needs no cleanup here.
 */
public class MemoBoxRecordManager implements Manager {
    private static final String LOG_TAG = MemoBoxRecordManager.class.getSimpleName();

    /**
     * Description given to every record built from a box switch event in addSwitchRecordFromBox.
     */
    public static final String OPEN_DESC    = "Open Memo";
    public static final String MISSED_DESC  = "Missed Pills";

    /**
     * Values for mDownloadRecordStatus; 0 is the state after clear, before any download has been
     * requested.
     */
    private static int DOWNLOAD_RECORD_INPROGRESS = 1;
    private static int DOWNLOAD_RECORD_COMPLETED  = 2;
    private static int DOWNLOAD_RECORD_ERR        = 3;

    /**
     * Static and shared by all instances: the last stamp handed out by getRecordMillisTime,
     * guarded by the class lock there.
     */
    private static Long mRecordTimeMillis = System.currentTimeMillis();

    /**
     * Per-device record lists, the source that matching, lookup and upload selection work from.
     * The map is concurrent but each list is a plain ArrayList that is mutated in place. It can
     * also hold deleted records that are not yet uploaded, which the other two views leave out.
     */
    private Map<String, List<BoxRecord>> mOldRecordListMap = new ConcurrentHashMap<String, List<BoxRecord>>();

    /**
     * Non-deleted records of all devices, kept sorted with getRecordComparetorReverse after each
     * batch add; getMyBoxRecordList hands out this live list.
     */
    private ArrayList<BoxRecord> mAllRecordGlobalList = new ArrayList<BoxRecord>();

    /**
     * Groups keyed by the TimeUtils.getDate string of each record's display time, ordered by key
     * string. Each group's openItemCount and notOpenItemCount must move together with its contents
     * in addRecordToGroup and removeRecordFromGroup.
     */
    private SortedMap<String, BoxRecordGroup> mAllRecordGroups = new TreeMap<String, BoxRecordGroup>();

    /**
     * Highest update_time read from the database in loadLocal; loadRemoteNewer asks the server for
     * records after it.
     */
    private long mRecordMaxMillis = 0;
    private long mRecordMinMillis = 0;

    /**
     * Guards loadRemote against overlapping downloads; storeRecordFromServer is the only place
     * that moves it out of in-progress.
     */
    private int mDownloadRecordStatus = 0;

    /**
     * Count of record batches waiting for upload: it goes up once per new or missed batch and once
     * in loadLocal when anything is pending, and down once per upload response.
     * resendRecordToServer and isHashNewRecord act only while it is positive.
     */
    private int mHasNewRecord = 0;

    /**
     * Set when the local database has no records; the first non-empty server merge consumes it and
     * marks every downloaded record as read.
     */
    private boolean isFirstLoginAccount = false;

    /**
     * Notification gates, changed only through their setters; clear does not reset them.
     */
    private boolean needToNotifyRealUnreadRecord = true;
    private boolean needToNotifyUnreadMissedOrSkipRecord = true;

    public void onLogout() {
        clear();
    }

    @Override
    public void onDestroy() {}

    //-------------------------------------Main interface-------------------------------
    public void clear() {
        // Resets only the in-memory views and counters; the database, the notification flags and
        // the shared stamp counter are left as they are.
        mOldRecordListMap.clear();
        mAllRecordGlobalList.clear();

        mAllRecordGroups.clear();

        mDownloadRecordStatus = 0;

        mRecordMinMillis = mRecordMaxMillis = 0;

        mHasNewRecord = 0;
        isFirstLoginAccount = false;
    }

    /**
     * Stamps the current time in seconds as the read time of every cached record, and drops the
     * error records from the global list along the way. Read times are changed only in memory
     * here; nothing is written to the database.
     */
    public void setAllRecordIsRead() {
        int ctime = (int) (System.currentTimeMillis() / 1000);
        // Walks backwards so that removing index i does not shift the records still to be visited.
        for (int i = mAllRecordGlobalList.size() - 1; i >= 0; i--) {
            mAllRecordGlobalList.get(i).setReadTime(ctime);
            if(StringUtils.isErrorRecord(mAllRecordGlobalList.get(i).getDeviceId())){
                mAllRecordGlobalList.remove(i);
            }
        }
    }

    public void loadLocal(){
        // Starts from empty views, so calling this twice does not duplicate records.
        clear();

        //find max time of all records
        mRecordMaxMillis = 0;
        // Restarts the stamp sequence from the current time before new records can be stamped.
        mRecordTimeMillis = System.currentTimeMillis();
        long start_time_millis = 0;
        // A start time of 0 asks for every stored record.
        List<BoxRecordEntity> recordEntityList = BaseApplication.mQQCore.mDBDataController.getMemoBoxRecord(start_time_millis, null);
        if (recordEntityList == null || recordEntityList.size() == 0) {
            isFirstLoginAccount = true;
        }
        LogUtils.d(LOG_TAG, String.format("[loadLocal] records %d", recordEntityList.size()));

        final List<BoxRecord> needUpdateRecordList = new ArrayList<BoxRecord>();
        for (BoxRecordEntity recordEntity : recordEntityList) {
            BoxRecord record = new BoxRecord();
            record.parseFrom(recordEntity);

            // Error records and, when not auto-logged-in, unsure records never reach the cache;
            // the latter are also removed from the database by the task posted below.
            if(StringUtils.isErrorRecord(record.getDeviceId())){
                continue;
            }

            if (record.isUnsure() && BaseApplication.mQQCore.mAccountManager.isNotAutoLogin()) {
                continue;
            }

            if (recordEntity.update_time > mRecordMaxMillis) {
                mRecordMaxMillis = recordEntity.update_time;
            }

            if (recordEntity.update_time < mRecordMinMillis) {
                mRecordMinMillis = recordEntity.update_time;
            }

            // Checked before the deleted-record skip, so a deleted record that the server has not
            // yet seen is still uploaded. mHasNewRecord rises only for the first such record,
            // which makes the whole startup upload count as one batch.
            if (!record.isUploadCompleted() && !record.isUnsure()) {
                if (needUpdateRecordList.isEmpty()) {
                    mHasNewRecord++;
                }
                needUpdateRecordList.add(record);
            }

            // Deleted records already known to the server are dropped from the cache; deleted ones
            // still pending stay in the device list but are kept out of groups and the global list
            // by addRecordListToGlobal.
            if (record.isDelete() && record.isUploadCompleted()) {
                continue;
            }

            List<BoxRecord> recordList = mOldRecordListMap.get(record.getDeviceId());
            if (recordList == null) {
                recordList = new ArrayList<BoxRecord>();
                mOldRecordListMap.put(record.getDeviceId(), recordList);
            }
            recordList.add(record);
        }

        LogUtils.d(LOG_TAG, "[loadLocal] need upload: " + needUpdateRecordList.size() + " update start_time_millis to " + mRecordMaxMillis);

        // Each device list is added as a batch, so every date group is sorted once per device
        // rather than once per record.
        for (Map.Entry<String, List<BoxRecord>> entry : mOldRecordListMap.entrySet()) {
            addRecordListToGlobal(entry.getValue());
        }

        // Database cleanup runs on a background thread. The upload itself is posted again to the
        // sub-thread handler by sendRecordToServer, so it may run after the two clear calls.
        ThreadManager.executeOnSubThread(new Runnable() {
            @Override
            public void run() {
                sendRecordToServer(needUpdateRecordList);
                if (BaseApplication.mQQCore.mAccountManager.isNotAutoLogin()) {
                    BoxRecordEntity.clearUnsureRecord();
                }
                BoxRecordEntity.clearDeleteRecordCompleted();
            }
        });
    }


    public void loadRemoteNewer(){
        // Example: with mRecordMaxMillis at 5000 the request starts at 5001, so the newest record
        // already held is not fetched again.
        long start_time_millis = mRecordMaxMillis + 1;
        LogUtils.d(LOG_TAG, String.format("[loadRemoteNewer] from %d", start_time_millis));
        loadRemote(start_time_millis, 0);
    }

    /**
     * Requests records older than the last entry of the reverse-sorted global list. Example: if
     * that entry has update time 5000, the request is loadRemote(0, 4999). When the list is empty
     * or that update time is 1 or less, it falls back to fetching newer records.
     */
    public void loadRemoteOlder(){
        LogUtils.d(LOG_TAG, "loadRemoteOlder");
        if(mAllRecordGlobalList.size() > 0){
            BoxRecord boxRecord = mAllRecordGlobalList.get(mAllRecordGlobalList.size() - 1);
            long utime = boxRecord.getUpdateTime();
            if(utime > 1){
                loadRemote(0, utime - 1);
                return;
            }
        }

        loadRemoteNewer();
    }

    private void loadRemote(long minMilli, long maxMilli){
        // A second request while one is pending is dropped, not queued. The status is set before
        // the request goes out, so a reply arriving quickly still finds it in progress.
        if (mDownloadRecordStatus == DOWNLOAD_RECORD_INPROGRESS) {
            LogUtils.i(LOG_TAG, "loadRemote is inprogress ");
            return;
        }
        mDownloadRecordStatus = DOWNLOAD_RECORD_INPROGRESS;
        LogUtils.d(LOG_TAG, String.format("[loadRemote] from %d to %d", minMilli, maxMilli));
        BaseApplication.mQQCore.mBusinessManager.downloadMemoRecordLog(minMilli, maxMilli,
                BaseApplication.mQQCore.mAccountManager.getUid());
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and must not modify it.
     */
    public List<BoxRecord> getMyBoxRecordList() {
        return mAllRecordGlobalList;
    }


    public SortedMap<String, BoxRecordGroup> getAllRecordGroups(){
        return mAllRecordGroups;
    }

    /**
     * Looks at today's date group and at the group for 12 hours ago. Example: at 03:00 the second
     * date is the previous day, so yesterday evening's records also count; at 15:00 both dates are
     * the same and the group is counted once. Counting also schedules a database save of the
     * counted records.
     */
    public int getUnreadMissedOrSkipRecordCount() {
        int unread = 0;
        int ctime = (int) (System.currentTimeMillis() / 1000);
        String cdate1 = TimeUtils.getDate(ctime);
        String cdate2 = TimeUtils.getDate(ctime - 12 * 3600);

        BoxRecordGroup recordGroup = mAllRecordGroups.get(cdate1);
        if (recordGroup != null) {
            unread += checkUnreadMissedOrSkipRecord(ctime, recordGroup.getList());
        }

        if (!cdate1.equals(cdate2)) {
            recordGroup = mAllRecordGroups.get(cdate2);
            if (recordGroup != null) {
                unread += checkUnreadMissedOrSkipRecord(ctime, recordGroup.getList());
            }
        }

        return unread;
    }

    /**
     * Same two-date window as getUnreadMissedOrSkipRecordCount, but it counts records whose
     * isUnread holds.
     */
    public int getRealUnreadRecordCount() {
        int unread = 0;
        int ctime = (int) (System.currentTimeMillis() / 1000);
        String cdate1 = TimeUtils.getDate(ctime);
        String cdate2 = TimeUtils.getDate(ctime - 12 * 3600);

        BoxRecordGroup recordGroup = mAllRecordGroups.get(cdate1);
        if (recordGroup != null) {
            unread += checkUnreadRecord(ctime, recordGroup.getList());
        }

        if (!cdate1.equals(cdate2)) {
            recordGroup = mAllRecordGroups.get(cdate2);
            if (recordGroup != null) {
                unread += checkUnreadRecord(ctime, recordGroup.getList());
            }
        }

        return unread;
    }

    public boolean needToNotifyRealUnreadRecord() {
        // Needs both the flag and a live count; working out the count also triggers the save
        // inside checkUnreadRecord.
        return needToNotifyRealUnreadRecord&&(getRealUnreadRecordCount() > 0);
    }

    public void setNeedToNotifyRealUnreadRecord(boolean needToNotifyRealUnreadRecord) {
        this.needToNotifyRealUnreadRecord = needToNotifyRealUnreadRecord;
    }

    public boolean needToNotifyUnreadMissedOrSkipRecord() {
        return needToNotifyUnreadMissedOrSkipRecord&&(getUnreadMissedOrSkipRecordCount() > 0);
    }

    public void setNeedToNotifyUnreadMissedOrSkipRecord(boolean needToNotifyUnreadMissedOrSkipRecord) {
        this.needToNotifyUnreadMissedOrSkipRecord = needToNotifyUnreadMissedOrSkipRecord;
    }

    /**
     * Counts only the leading run of unread records: a read record stops the scan even if unread
     * ones follow it. Example: unread, unread, read, unread gives 2. The count is capped at 50,
     * and the counted records are queued for a database save.
     */
    public int checkUnreadRecord(int ctime, List<BoxRecord> recordList) {
        int unread = 0;
        List<BoxRecord> unreadList = new ArrayList<BoxRecord>();
        for (int i = 0; i < recordList.size(); i++) {
            BoxRecord record = recordList.get(i);
            if (!record.isUnread()) {
                break;
            }

            unread++;
            unreadList.add(record);

            //avoid too many unread record set
            if (unread >= 50) {
                break;
            }
        }

        if (unread != 0) {
            save(unreadList);
        }

        return unread;
    }

    /**
     * Same leading-run rule and cap of 50 as checkUnreadRecord, using isUnreadMissedOrSkip
     * instead.
     */
    public int checkUnreadMissedOrSkipRecord(int ctime, List<BoxRecord> recordList) {
        int unread = 0;
        List<BoxRecord> unreadList = new ArrayList<BoxRecord>();
        for (int i = 0; i < recordList.size(); i++) {
            BoxRecord record = recordList.get(i);
            if (!record.isUnreadMissedOrSkip()) {
                break;
            }

            unread++;
            unreadList.add(record);

            //avoid too many unread record set
            if (unread >= 50) {
                break;
            }
        }

        if (unread != 0) {
            save(unreadList);
        }

        return unread;
    }

    /**
     * Walks the device's records from last to first, skipping any that are not open-box. It
     * collects open-box records while canAsTakenForMissed accepts the target's display time and
     * stops at the first one that does not. The result runs from the end of the device list
     * backwards, and an unknown device gives an empty list.
     */
    public List<BoxRecord> getRecordListRange(BoxRecord targetRecord) {
        List<BoxRecord> recordList = getRecordList(targetRecord.getDeviceId());
        ArrayList<BoxRecord> recordListRange = new ArrayList<BoxRecord>();
        int ctime = (int) (System.currentTimeMillis() / 1000);
        for (int i = recordList.size() - 1; i >= 0; i--) {
            BoxRecord record = recordList.get(i);
            if (!record.isOpenBox()) {
                continue;
            }

            if (record.canAsTakenForMissed(targetRecord.getDisplayTime())) {
                recordListRange.add(record);
            } else {
                return recordListRange;
            }
        }

        return recordListRange;
    }

    public BoxRecord changeMissedToTaken(BoxRecord missedRecord, BoxRecord openRecord) {
        // The date is captured before the change because merging details can move the display
        // time, and the group must then be found under its old date key.
        String oldDisplayDate = TimeUtils.getDate(missedRecord.getDisplayTime());
        // Equality is decided by BoxRecord.equals through indexOf; when a cached record matches,
        // the cached instance is the one changed, so the views and the database hold the same
        // object.
        BoxRecord oldMissedRecord = findRecord(missedRecord);  // make sure the param object will not be used!
        if (oldMissedRecord != null) {
            missedRecord = oldMissedRecord;
        }

        // Fresh, strictly increasing update stamps so that the changed records sort and upload as
        // newer than before.
        missedRecord.setUpdateTime(getRecordMillisTime());
        if (openRecord != null) {
            openRecord.setUpdateTime(getRecordMillisTime());
        }

        doChangeMissedToTaken(missedRecord, openRecord);

        String newDisplayDate = TimeUtils.getDate(missedRecord.getDisplayTime());
        // The open record's details now live in the missed record, so it leaves the groups and the
        // global list; it stays in the device list so that its upload can be sent.
        removeRecordFromGlobal(openRecord);
        // A record whose date changed has to be removed under the old key and added under the new
        // one; otherwise re-sorting in place is enough.
        if (!newDisplayDate.equals(oldDisplayDate)) {
            removeRecordFromGlobal(oldDisplayDate, missedRecord);
            addNewRecordToGlobal(missedRecord);
        } else {
            resortRecordGlobal(missedRecord);
        }

        if (missedRecord.getBoxAlarm().getAlarm().isAlarmModeApp()) {
            BaseApplication.mQQCore.mMemoBoxAlarmManager.resetAlarm(missedRecord.getBoxAlarm().getAlarm().getAlarmId());
        }

        // Both records had their upload flags cleared, so the next gather picks them up.
        sendRemainNewRecordToServer();

        return missedRecord;
    }

    private void doChangeMissedToTaken(BoxRecord missedRecord, BoxRecord openRecord) {
        // Clearing the upload flag makes getNeedUploadRecords include the record again. Both
        // records are written to the database on the calling thread, not through save.
        missedRecord.setAction(1);
        missedRecord.clearUploadCompletedFlag();

        // Without an open record to merge, a detail entry of type 5 is appended with the current
        // time in seconds.
        if (openRecord == null) {
            missedRecord.appendRecordDetail(5,
                    (int) (System.currentTimeMillis() / 1000), 0);
        } else {
            missedRecord.mergeDetailList(openRecord.getDetailList());

            // The open record gets op 1 and is stored again, so its new state is sent to the
            // server on the next upload.
            openRecord.setOp(1);
            openRecord.clearUploadCompletedFlag();
            openRecord.storeRecordToDB();
            LogUtils.d(LOG_TAG, String.format("doChangeMissedToTaken: DeleteRecord milli %d update to %d dtime %s",
                    openRecord.getMilliTime(), openRecord.getUpdateTime(), TimeUtils.getDateTime(openRecord.getDisplayTime())));
        }

        LogUtils.d(LOG_TAG, String.format("doChangeMissedToTaken: milli %d update to %d dtime %s %s",
                missedRecord.getMilliTime(), missedRecord.getUpdateTime(),
                TimeUtils.getDateTime(missedRecord.getDisplayTime()), missedRecord.getBoxName()));
        missedRecord.storeRecordToDB();
    }

    public BoxRecord getLastRecord(String deviceId, boolean isIncludeUnsure) {
        // Returns the last element of the device list, or null when the device has no records or
        // none are cached.
        List<BoxRecord> recordList = mOldRecordListMap.get(deviceId);
        if (recordList != null && recordList.size() > 0) {
            return recordList.get(recordList.size() - 1);
        }

        return null;
    }

    private List<BoxRecord> getRecordList(String deviceId) {
        // Returns a copy, so the caller can iterate safely while the cached list changes.
        List<BoxRecord> recordList = new ArrayList<BoxRecord>();
        if (mOldRecordListMap.get(deviceId) != null) {
            recordList.addAll(mOldRecordListMap.get(deviceId));
        }

        return recordList;
    }


    public void storeRecordFromServer(final int retCode, final Map<String, List<BoxRecord>> recordListMap) {
        // A nonzero retCode only marks the download as failed; the views are left unchanged.
        if (retCode != 0) {
            LogUtils.i(LOG_TAG, "storeRecordFromServer: ret " + retCode);
            mDownloadRecordStatus = DOWNLOAD_RECORD_ERR;
        } else {
            if (recordListMap != null && recordListMap.size() > 0) {
                // The merge runs as a UI task, so the status stays in progress until that task
                // finishes.
                HandlerUtils.runUITask(new Runnable() {
                    @Override
                    public void run() {
                        List<String> deviceIdList = new ArrayList<String>();
                        for (Map.Entry<String, List<BoxRecord>> entry : recordListMap.entrySet()) {
                            deviceIdList.add(entry.getKey());
                            List<BoxRecord> recordList = mOldRecordListMap.get(entry.getKey());
                            if (recordList == null) {
                                recordList = new ArrayList<BoxRecord>();
                                mOldRecordListMap.put(entry.getKey(), recordList);
                            }

                            List<BoxRecord> newRecordList = new ArrayList<BoxRecord>();
                            // Matching uses indexOf, that is BoxRecord.equals. A deleted server
                            // record removes its cached match from every view; any other record
                            // replaces its match in place, or is appended and collected as new.
                            for (BoxRecord record : entry.getValue()) {
                                if (record.isDelete()) {
                                    int location = recordList.indexOf(record);
                                    if (location >= 0) {
                                        removeRecordFromGlobal(recordList.remove(location));
                                    }
                                } else {
                                    int location = recordList.indexOf(record);
                                    if (location >= 0) {
                                        BoxRecord oldRecord = recordList.get(location);
                                        recordList.set(location, record);
                                        updateRecordGlobal(oldRecord, record);
                                    } else {
                                        recordList.add(record);
                                        newRecordList.add(record);
                                    }
                                }
                            }

                            // The whole server batch is saved, but save skips deleted records, and
                            // the new records are added to groups and the global list in one
                            // batch.
                            save(entry.getValue());
                            addRecordListToGlobal(newRecordList);
                        }

                        // This runs after every device has merged, so the first download after an
                        // empty local database marks all of it read.
                        if (isFirstLoginAccount) {
                            isFirstLoginAccount = false;
                            setAllRecordIsRead();
                        }

                        // Sorting waits until after the merge, so the indexOf matching above works
                        // on positions that do not shift.
                        for (String deviceId : deviceIdList) {
                            List<BoxRecord> recordList = mOldRecordListMap.get(deviceId);
                            if (recordList != null) {
                                Collections.sort(recordList);
                            }
                        }

                        mDownloadRecordStatus = DOWNLOAD_RECORD_COMPLETED;
                    }
                });
            } else {
                LogUtils.i(LOG_TAG, String.format("[StoreRecord] num 0"));
                mDownloadRecordStatus = DOWNLOAD_RECORD_COMPLETED;
            }

            // Runs right after the merge is handed to runUITask, whether or not the batch was
            // empty.
            BaseApplication.mQQCore.mMemoBoxGSMRecordManager.storeRecordFromServerSuccess();
        }
    }

    public boolean isDownloadCompleted() {
        // Treats every state except in-progress as completed, including a failed download and the
        // initial 0.
        return mDownloadRecordStatus != DOWNLOAD_RECORD_INPROGRESS;
    }

    private void appendRecordLogList(String deviceId, List<BoxRecord> recordList) {
        if (recordList == null || recordList.size() == 0) {
            return;
        }

        // The save is queued on the file thread first, then the records join the views.
        save(recordList);

        List<BoxRecord> currentRecordList = mOldRecordListMap.get(deviceId);
        // When the device has no list yet, the caller's list itself becomes the cached list and is
        // sorted in place, so the caller gives up that list.
        if (currentRecordList == null) {
            currentRecordList = recordList;
        } else {
            currentRecordList.addAll(recordList);
        }

        Collections.sort(currentRecordList);
        mOldRecordListMap.put(deviceId, currentRecordList);

        addRecordListToGlobal(recordList);
    }

    private void appendNewRecordLogList(String deviceId, List<BoxRecord> recordList) {
        if (recordList == null || recordList.size() == 0) {
            return;
        }

        // Counts this batch as waiting for upload, so resendRecordToServer will send it.
        mHasNewRecord++;

        appendRecordLogList(deviceId, recordList);
    }


    public void appendMissedRecordLogList(String deviceId, List<BoxRecord> recordList) {
        if (recordList == null || recordList.size() == 0) {
            return;
        }

        // Empty lists return before this point, so the counter rises only for real missed batches.
        mHasNewRecord++;

        // A notification is shown only while the app is not in the foreground, and it names the
        // alarm of the last record in the batch.
        if (!AppInfoUtils.isAppRunningForeground(BaseApplication.getContext())) {
            Context context = BaseApplication.getContext();
            BoxAlarm alarm = recordList.get(recordList.size() - 1).getBoxAlarm();
            String name = alarm.getAlarmPillName();
            String notifyString = context.getResources().getString(R.string.alarm_notification, name);
            AlarmService.showNotification(context, notifyString, alarm);
        }
        appendRecordLogList(deviceId, recordList);
    }

    //Make the unsure record is matched and can be changed to Taken or Missed
    public void appendUnsureRecordLogList(String deviceId, List<BoxRecord> recordList) {
        appendRecordLogList(deviceId, recordList);
    }

    /*
    This api handles the switch records reported by the box.
    Please make sure the device is updated before calling this api. (MemoBoxDeviceEntity)
     */
    public void addSwitchRecordFromBox(MemoBoxDeviceEntity device, SwitchRecordNotification recordNotification) {
        // Events from a missing or unpermitted device are ignored entirely, without checking
        // missed pills.
        if (device == null || recordNotification == null || !device.isPermitted()) {
            return;
        }

        List<SwitchRecord> rawRecordList = recordNotification.getSwitchRecordList();
        // A report with no events is handled like elapsed time: pending records are checked at the
        // current time.
        if (rawRecordList == null || rawRecordList.size() <= 0) {
            handleEmptyRecord(device, recordNotification.getWeekDay());
            return;
        }

        LogUtils.e(LOG_TAG, "new record from box number :" + rawRecordList.size());

        // Becomes true only once an event passes the time filter; a report whose events are all
        // filtered falls back to handleEmptyRecord.
        boolean found = false;
        int ctime = (int) (System.currentTimeMillis() / 1000);

        // Holds the record opened by a state-1 event in this report until a later event closes it
        // or the report ends.
        BoxRecord recordWaitClose = null;
        List<BoxRecord> newRecordList = new ArrayList<BoxRecord>();
        // The name is looked up by the notification's device id, not the device argument.
        String boxName = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(recordNotification.getDeviceId()).getName();

        // Events are handled in report order: state 1 opens a record, any other state closes the
        // pending one or, failing that, the device's last cached record.
        for (SwitchRecord rawRecord : rawRecordList) {
            // ignore records with an implausible happened time
            if (rawRecord.getHappenedTime() < 1364102880 ||
                    rawRecord.getHappenedTime() > ctime + 600) {
                continue;
            }

            found = true;
            // Each event takes its own stamp from getRecordMillisTime, used as both the record's
            // milli time and its update time.
            long milli_time = getRecordMillisTime();
            LogUtils.d(LOG_TAG, String.format("onEventReport: [NewRecord] %s milli %d switch state %d %s",
                    boxName, milli_time, rawRecord.getState(),
                    TimeUtils.getDateTime(rawRecord.getHappenedTime()))+",blessid="+rawRecord.getDeviceId());
            BoxRecord record = new BoxRecord();
            record.setMilliTime(milli_time).setUpdateTime(milli_time)
                    .setDisplayTime(rawRecord.getHappenedTime()).setDeviceId(device.getDeviceId())
                    .setBoxName(boxName).setDesc(OPEN_DESC).setAction(0);

            if (rawRecord.getState() == 1) {
                record.appendRecordDetail(0, rawRecord.getHappenedTime(), 0);
                // A second open before a close finalises the previous one unclosed. If
                // handleNewRecord merged it into a pending record, it is removed from the new
                // list.
                if (recordWaitClose != null) {
                    boolean isDrop = handleNewRecord(device, recordWaitClose, recordNotification.getWeekDay());
                    if (isDrop){
                        newRecordList.remove(recordWaitClose);
                    }
                }
                recordWaitClose = record;
                newRecordList.add(record);
            } else {
                if (recordWaitClose == null) {
                    // Operator precedence makes the test: no last record, or it already has a
                    // close time, or it is neither taken nor open. In those cases the close
                    // becomes a standalone record that goes through handleNewRecord.
                    BoxRecord lastMillis = getLastRecord(record.getDeviceId(), false);
                    if (lastMillis == null || lastMillis.getCloseBoxTime() > 0 ||
                            !lastMillis.isTaken() && !lastMillis.isOpenBox()) {
                        LogUtils.d(LOG_TAG, String.format("onEventReport: receive switch disconnect %d as a new record",
                                record.getMilliTime()));
                        record.appendRecordDetail(1, rawRecord.getHappenedTime(), 0);
                        boolean isDrop = handleNewRecord(device, record, recordNotification.getWeekDay());
                        if (!isDrop){
                            newRecordList.add(record);
                        }
                    } else if (lastMillis.isTaken() &&
                            lastMillis.getBoxAlarm().getAlarm().getLatencyTime() < rawRecord.getHappenedTime()) {
                        // you have ringed, and the time span is long, can't match
                    } else {
                        // handle if need, need check the result of integrating data
                        lastMillis.appendRecordDetail(1,
                                rawRecord.getHappenedTime(), 0);
                        lastMillis.setUpdateTime(milli_time);
                        lastMillis.clearStatus();
                        lastMillis.storeRecordToDB();
                        LogUtils.d(LOG_TAG, String.format("onEventReport: matched old disconnect event, update milli %d to %d",
                                lastMillis.getMilliTime(), lastMillis.getUpdateTime()));
                    }
                } else {
                    LogUtils.d(LOG_TAG, String.format("onEventReport: matched disconnect event, update milli %d to %d",
                            recordWaitClose.getMilliTime(), milli_time));
                    // The pending open gets its close detail and is stored before handleNewRecord
                    // runs, so any merge works from the completed record.
                    recordWaitClose.appendRecordDetail(1, rawRecord.getHappenedTime(), 0);
                    recordWaitClose.setUpdateTime(milli_time);
                    recordWaitClose.clearStatus();
                    recordWaitClose.storeRecordToDB();
                    if (newRecordList.contains(recordWaitClose)){
                        boolean isDrop = handleNewRecord(device, recordWaitClose, recordNotification.getWeekDay());
                        if (isDrop) {
                            newRecordList.remove(recordWaitClose);
                        }
                        recordWaitClose = null;
                    }else {
                        Assertion.Assert(false, "Never reach here!");
                    }
                }
                // Any close ends the pairing, so the next close without an open falls back to the
                // device's last record.
                recordWaitClose = null;
            }
        }

        // An open with no close by the end of the report is still processed, with only its open
        // detail.
        if (recordWaitClose != null){
            boolean isDrop = handleNewRecord(device, recordWaitClose, recordNotification.getWeekDay());
            if (isDrop){
                newRecordList.remove(recordWaitClose);
            }
        }

        if(!found){
            handleEmptyRecord(device, recordNotification.getWeekDay());
        }else{
            // always check open slot, whether the link is missed or not
            checkUnsureRecord(device.getDeviceId(), (int) (System.currentTimeMillis() / 1000), null);
        }
        // Stored under the notification's device id; empty lists are ignored and do not raise
        // mHasNewRecord.
        appendNewRecordLogList(recordNotification.getDeviceId(), newRecordList);

        if (newRecordList.size() > 0) {
            EventBus.defaultBus().post(new RecordChangeEvent());
        }
        // Clears the switch record held on the device once this report has been processed.
        device.setSwitchRecord(null);

        sendRemainNewRecordToServer();
    }

    /*
    This api is called by addSwitchRecordFromBox and handle the new record, merge the close record and so on.
     */
    private boolean handleNewRecord(MemoBoxDeviceEntity device, BoxRecord record, int weekday) {
        // Returns true when the record was merged into a pending action-255 record, telling the
        // caller to drop it. For seven-set devices only cached records on the report's weekday are
        // candidates; for other devices the whole device list is. When nothing is merged, missed
        // pills up to the action time are collected, the matching alarm is attached and marked
        // taken, and the missed batch is appended.
        int actionTime = record.getDisplayTime();
        LogUtils.d(LOG_TAG, "handleNewRecord: record " + TimeUtils.getDateTime(actionTime));
        boolean isTaken;
        if (device instanceof MemoBoxSevenSetDeviceEntity) {
            isTaken = checkUnsureRecord(record.getDeviceId(),
                    getWeekDayOldRecordList(weekday, record.getDeviceId()), actionTime, record);
        } else {
            isTaken = checkUnsureRecord(record.getDeviceId(), actionTime, record);
        }

        if (!isTaken) {
            List<BoxRecord> missedRecordList = BaseApplication.mQQCore.mMemoBoxAlarmManager
                    .checkMissedPills(2, actionTime, device);
            record.setBoxAlarm(BaseApplication.mQQCore.mMemoBoxAlarmManager.getAlarmByRecord(record));
            if (record.getBoxAlarm().getAlarm() != null) {
                BaseApplication.mQQCore.mMemoBoxAlarmManager.setAlarmTaken(record.getBoxAlarm(),
                        record, record.getDisplayTime());
            }
            appendMissedRecordLogList(record.getDeviceId(), missedRecordList);
        }else{
            return true;
        }

        return false;
    }

    private void handleEmptyRecord(MemoBoxDeviceEntity device, int weekday) {
        // Uses the current time in place of an event time, so pending records whose window has
        // closed are converted and no record can be merged.
        int curTime = (int) (System.currentTimeMillis() / 1000);
        LogUtils.d(LOG_TAG, "handleEmptyRecord: receive 0 records of " + device);
        if (device instanceof MemoBoxSevenSetDeviceEntity) {
            checkUnsureRecord(device.getDeviceId(),
                    getWeekDayOldRecordList(weekday, device.getDeviceId()), curTime, null);
        } else {
            checkUnsureRecord(device.getDeviceId(), curTime, null);
        }
        List<BoxRecord> missedRecordList = BaseApplication.mQQCore.mMemoBoxAlarmManager
                .checkMissedPills(2, curTime, device);
        appendMissedRecordLogList(device.getDeviceId(), missedRecordList);

        sendRemainNewRecordToServer();
    }

    /**
     * The given list is read later on the sub thread, so its contents at that moment are what get
     * uploaded.
     */
    public void sendRecordToServer(final List<BoxRecord> recordList) {
        LogUtils.d(LOG_TAG, "sendRecordToServer "+recordList.size());
        ThreadManager.getSubThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseApplication.mQQCore.mBusinessManager.uploadRecordLog(recordList);
            }
        });
    }

    public void sendRemainNewRecordToServer() {
        LogUtils.d(LOG_TAG, "sendRemainNewRecordToServer");
        // Gathered on the UI thread, where the server merge changes the device lists.
        HandlerUtils.runUITask(new Runnable() {
            @Override
            public void run() {
                final List<BoxRecord> recordList = getNeedUploadRecords();
                LogUtils.i(LOG_TAG, "sendRemainNewRecordToServer: num " + recordList.size());
                ThreadManager.getSubThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.mQQCore.mBusinessManager.uploadRecordLog(recordList);
                    }
                });
            }
        }, 1 * 1000);
    }

    /**
     * True while at least one batch counted in mHasNewRecord has had no upload response.
     */
    public boolean isHashNewRecord() {
        return mHasNewRecord > 0;
    }

    public void resendRecordToServer() {
        if (mHasNewRecord > 0) {
            LogUtils.d(LOG_TAG, "resendRecordToServer: mHasNewRecord:" + mHasNewRecord);
            sendRemainNewRecordToServer();
        }
    }

    /**
     * This public entry point holds the instance lock and uses the device's full list.
     * handleNewRecord and handleEmptyRecord call the private overload directly, without the lock.
     */
    public synchronized boolean checkUnsureRecord(String deviceId, int actionTime, BoxRecord record) {
        return checkUnsureRecord(deviceId, mOldRecordListMap.get(deviceId), actionTime, record);
    }

    /*
    Returns the old records of the device whose display time falls on the given weekday.
     */
    private List<BoxRecord> getWeekDayOldRecordList(int weekDay, String deviceId) {
        // Returns null for a device with no cached list; otherwise a new list, in cached order, of
        // the records whose TimeUtils.getToday of the display time equals weekDay.
        List<BoxRecord> deviceOldRecord = mOldRecordListMap.get(deviceId);

        if (deviceOldRecord == null) {
            return null;
        }

        List<BoxRecord> weekDayOldRecord = new ArrayList<BoxRecord>();
        for (int i = 0; i < deviceOldRecord.size(); i++) {
            BoxRecord record = deviceOldRecord.get(i);
            if (TimeUtils.getToday(record.getDisplayTime()) == weekDay) {
                weekDayOldRecord.add(record);
            }
        }

        return weekDayOldRecord;
    }

    /**
     * Only the trailing run of action-255 records is examined. Each one, in list order, is checked
     * against actionTime: if actionTime lies in [postponeBaseTime, latencyTime) the new record is
     * merged into it and true is returned. If actionTime is before its window, or equals
     * latencyTime, the scan stops and returns false. If the window has already passed, the record
     * becomes action 2 and is stored, and the scan continues.
     */
    private boolean checkUnsureRecord(String deviceId, List<BoxRecord> recordList, int actionTime, BoxRecord newRecord) {
        int latencyTime = 0;
        int postponeBaseTime = 0;

        List<BoxRecord> missedList = new ArrayList<BoxRecord>();
        if (recordList != null) {
            BoxRecord record;
            int i;
            int unsurePosition = 0;

            MemoBoxDeviceEntity device = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(deviceId);
            // Finds where the trailing run starts. Example: actions 1, 2, 255, 255 give
            // unsurePosition 2, so two records are pending; a list with no non-255 record gives 0.
            for (i = recordList.size() - 1; i >= 0; i--) {
                record = recordList.get(i);
                if (record.getAction() != 255) {
                    unsurePosition = i + 1;
                    break;
                }
            }

            LogUtils.d(LOG_TAG, String.format("checkUnsureRecord: %s total %d, there were %d unsure records",
                    device.getName(), recordList.size(), recordList.size() - unsurePosition));

            // No trailing action-255 records, including an empty list, means nothing can match.
            if (unsurePosition == recordList.size()) {
                return false;
            }
            // Only logs: any action-255 record before the trailing run is reported and left as it
            // is.
            for (i = unsurePosition - 1; i >= 0; i--) {
                record = recordList.get(i);
                if (record.getAction() == 255) {
                    LogUtils.d(LOG_TAG, String.format("Shouldn't find unsure record! pos %d milli %d dtime %s alarm %s",
                            i, record.getMilliTime(), TimeUtils.getDateTime(record.getDisplayTime()),
                            TimeUtils.getDateTime(record.getBoxAlarm().getAlarm().getPostponeBaseTime())));
                }
            }
            for (i = unsurePosition; i < recordList.size(); i++) {
                record = recordList.get(i);
                if (record.getAction() == 255) {
                    postponeBaseTime = record.getBoxAlarm().getAlarm().getPostponeBaseTime();
                    latencyTime = record.getBoxAlarm().getAlarm().getLatencyTime();
                    // Example with postponeBaseTime 1000 and latencyTime 1600: action time 1200
                    // merges; 900 or 1600 stops with false; 2000 turns this record into action 2
                    // and moves on to the next.
                    if (latencyTime >= actionTime) {
                        if (postponeBaseTime <= actionTime && latencyTime > actionTime) {
                            Assertion.Assert(newRecord != null,
                                    String.format("checkUnsureRecord: wrong action time: record milli %d type-%d dtime %s action time %s",
                                            record.getMilliTime(), record.getAction(),
                                            TimeUtils.getDateTime(record.getDisplayTime()), TimeUtils.getDateTime(actionTime)));

                            LogUtils.d(LOG_TAG, String.format("checkUnsureRecord: change to taken: milli %d alarm %s action time %s",
                                    record.getMilliTime(),
                                    TimeUtils.getDateTime(postponeBaseTime),
                                    TimeUtils.getDateTime(actionTime)));
                            doChangeMissedToTaken(record, newRecord);
                            return true;
                        } else {
                            //event matched failed wait event time out to update the open event
                            LogUtils.d(LOG_TAG, String.format("checkUnsureRecord: open action time %s > unsure record milli %d %s!",
                                    TimeUtils.getDateTime(actionTime), record.getMilliTime(),
                                    TimeUtils.getDateTime(postponeBaseTime)));
                            return false;
                        }
                    } else {
                        LogUtils.d(LOG_TAG, String.format("checkUnsureRecord: change to missed, milli %d alarm %s action time %s",
                                record.getMilliTime(),
                                TimeUtils.getDateTime(postponeBaseTime),
                                TimeUtils.getDateTime(actionTime)));
                        record.setAction(2);
                        record.clearUploadCompletedFlag();
                        record.storeRecordToDB();
                        missedList.add(record);
                    }
                } else {
                    Assertion.Assert(false,
                            String.format("checkUnsureRecord: wrong type record: milli %d type-%d dtime %s",
                                    record.getMilliTime(), record.getAction(), TimeUtils.getDateTime(record.getDisplayTime())));
                }
            }
        }
        return false;
    }

    /**
     * Appends without sorting the device list and stores at once on the calling thread. It does
     * not change mHasNewRecord, but it does schedule an upload gather.
     */
    public void addNewRecord(MemoBoxDeviceEntity device, final BoxRecord record) {
        List<BoxRecord> recordList = mOldRecordListMap.get(device.getDeviceId());
        if (recordList == null) {
            recordList = new ArrayList<BoxRecord>();
        }
        recordList.add(record);
        mOldRecordListMap.put(device.getDeviceId(), recordList);

        record.storeRecordToDB();

        addNewRecordToGlobal(record);

        sendRemainNewRecordToServer();
    }

    /**
     * Deleted records are kept out of groups and the global list; the global list is fully
     * re-sorted after each single add.
     */
    public void addNewRecordToGlobal(BoxRecord record) {
        if (record.isDelete()) {
            LogUtils.d(LOG_TAG, "addNewRecordToGlobal: isDelete ignore");
            return;
        }

        addRecordToGroup(record, true);

        mAllRecordGlobalList.add(record);
        Collections.sort(mAllRecordGlobalList, BoxRecord.getRecordComparetorReverse());
    }

    /**
     * If no group exists for the record's date, the global list is not re-sorted either.
     */
    public void resortRecordGlobal(BoxRecord record) {
        String recordDate = TimeUtils.getDate(record.getDisplayTime());
        BoxRecordGroup recordGroup = mAllRecordGroups.get(recordDate);
        if (recordGroup == null) {
            LogUtils.e(LOG_TAG, "resortRecordGlobal: group is null " + recordDate);
            return;
        }
        recordGroup.sort();
        Collections.sort(mAllRecordGlobalList, BoxRecord.getRecordComparetorReverse());
    }

    /**
     * Batch form: records join their groups unsorted, each touched date group is sorted once, and
     * the global list is sorted once at the end. Deleted records give a null date and are skipped
     * in every step.
     */
    public void addRecordListToGlobal(List<BoxRecord> recordList) {
        if (recordList == null) {
            return;
        }

        List<String> dateList = new ArrayList<String>();
        int i;
        for (i = 0; i < recordList.size(); i++) {
            BoxRecord record = recordList.get(i);
            String recordDate = addRecordToGroup(record, false);
            if (recordDate != null && !dateList.contains(recordDate)) {
                dateList.add(recordDate);
            }
        }

        for (i = 0; i < dateList.size(); i++) {
            // Every date in dateList was just created or found in addRecordToGroup, so the lookup
            // cannot return null.
            BoxRecordGroup recordGroup = mAllRecordGroups.get(dateList.get(i));
            recordGroup.sort();
        }

        for (BoxRecord record : recordList) {
            if (!record.isDelete()) {
                mAllRecordGlobalList.add(record);
            }
        }
        Collections.sort(mAllRecordGlobalList, BoxRecord.getRecordComparetorReverse());
    }

    /**
     * Returns the group date, or null for a deleted record. Creates the date's group when it is
     * first needed, and counts the record as open or not open according to isOpenBox at this
     * moment.
     */
    private String addRecordToGroup(BoxRecord record, boolean isResort) {
        String recordDate = null;
        if (record.isDelete()) {
            return recordDate;
        }

        recordDate = TimeUtils.getDate(record.getDisplayTime());
        BoxRecordGroup recordGroup = mAllRecordGroups.get(recordDate);
        if (recordGroup == null) {
            recordGroup = new BoxRecordGroup(recordDate);
            mAllRecordGroups.put(recordDate, recordGroup);
        }

        recordGroup.add(record);
        if (record.isOpenBox()) {
            recordGroup.openItemCount++;
        } else {
            recordGroup.notOpenItemCount++;
        }

        if (isResort) {
            recordGroup.sort();
        }

        return recordDate;
    }

    /**
     * The old and new records may fall on different dates, so each is handled under its own key.
     * The global slot is replaced in place without re-sorting, and nothing is added when the old
     * record is not in the global list.
     */
    public void updateRecordGlobal(BoxRecord oldRecord, BoxRecord newRecord) {
        removeRecordFromGroup(oldRecord);
        addRecordToGroup(newRecord, true);

        int pos = mAllRecordGlobalList.indexOf(oldRecord);
        if (pos >= 0) {
            mAllRecordGlobalList.set(pos, newRecord);
        }
    }

    /**
     * The key is worked out from the record's current display time; if that time has changed since
     * the record was added, use the overload that takes the old date.
     */
    public void removeRecordFromGroup(BoxRecord record) {
        if (record != null) {
            String recordDate = TimeUtils.getDate(record.getDisplayTime());
            removeRecordFromGroup(recordDate, record);
        }
    }

    public void removeRecordFromGroup(String recordDate, BoxRecord record) {
        if (record != null) {
            LogUtils.d(LOG_TAG, "removeRecordFromGlobal: " + recordDate + " milli " + record.getMilliTime());
            BoxRecordGroup recordGroup = mAllRecordGroups.get(recordDate);
            if (recordGroup == null) {
                LogUtils.e(LOG_TAG, "removeRecordFromGlobal: group is null " + recordDate);
                return;
            }
            // The counter that is reduced follows isOpenBox now, so it must match the counter that
            // was raised when the record was added.
            if (record.isOpenBox()) {
                recordGroup.openItemCount--;
            } else {
                recordGroup.notOpenItemCount--;
            }
            recordGroup.remove(record);
        }
    }

    public void removeRecordFromGlobal(BoxRecord record) {
        if (record != null) {
            removeRecordFromGroup(record);
            mAllRecordGlobalList.remove(record);
        }
    }

    /**
     * For records whose display time has changed since they were grouped; the caller passes the
     * date they were filed under.
     */
    public void removeRecordFromGlobal(String recordDate, BoxRecord record) {
        if (record != null) {
            removeRecordFromGroup(recordDate, record);
            mAllRecordGlobalList.remove(record);
        }
    }

    /**
     * Returns a strictly increasing stamp: the current time, or the last stamp plus one when the
     * clock has not moved past it. Example: last stamp 1000 and clock 1000 give 1001, the next
     * call at clock 1000 gives 1002, and a call at clock 1500 gives 1500.
     */
    public static long getRecordMillisTime() {
        synchronized (MemoBoxRecordManager.class) {
            long currentTimeMillis = System.currentTimeMillis();
            if (mRecordTimeMillis >= currentTimeMillis) {
                mRecordTimeMillis++;
            } else {
                mRecordTimeMillis = currentTimeMillis;
            }
            return mRecordTimeMillis;
        }
    }

    /**
     * Queued on the file thread. The list is read when the task runs and deleted records are
     * skipped, so changes made before then are stored too.
     */
    private void save(final List<BoxRecord> recordList) {
        if (recordList != null && recordList.size() > 0) {
            ThreadManager.getFileThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < recordList.size(); i++) {
                        BoxRecord record = recordList.get(i);
                        if (record.isDelete()) {
                            continue;
                        }
                        record.storeRecordToDB();
                    }
                }
            });
        }
    }

    /**
     * Removes the record from its device list and from the groups and global list, then deletes it
     * from the database.
     */
    public void deleteRecord(BoxRecord record) {
        LogUtils.d(LOG_TAG, String.format("delete record dtime %d", record.getDisplayTime()));
        List<BoxRecord> recordList = mOldRecordListMap.get(record.getDeviceId());
        if (recordList != null) {
            recordList.remove(record);
        }
        removeRecordFromGlobal(record);
        record.deleteFromDB();
    }

    public void handleUploadBoxRecordRsp(int retcode, List<BoxRecord> recordList) {
        // Reduced before the null check, so every response answers one counted batch, even a
        // response without a list.
        mHasNewRecord--;
        if (recordList == null) {
            return;
        }

        LogUtils.d(LOG_TAG, String.format("Upload %d records, retcode %d", recordList.size(), retcode));

        for (BoxRecord record : recordList) {
            // Records that were sent as deleted, and every record when the retcode is 13, leave
            // the cache and the database. With any other retcode each record is marked uploaded
            // and stored.
            if (record.isDelete() || retcode == 13) {
                deleteRecord(record);
            } else {
                record.setUploadCompletedFlag();
                record.storeRecordToDB();
            }
        }
    }

    /**
     * Collects from every device list each record that is neither uploaded nor unsure, including
     * deleted ones still to be reported. It always returns true.
     */
    private boolean getNeedUploadRecords(Map<String, List<BoxRecord>> recordListMap, List<BoxRecord> needUpdateRecordList) {
        for (Map.Entry<String, List<BoxRecord>> ble : recordListMap.entrySet()) {
            List<BoxRecord> recordList = ble.getValue();
            for (int i = 0; i < recordList.size(); i++) {
                BoxRecord record = recordList.get(i);
                if (!record.isUploadCompleted() && !record.isUnsure()) {
                    needUpdateRecordList.add(record);
                }
            }
        }

        return true;
    }

    private List<BoxRecord> getNeedUploadRecords() {
        List<BoxRecord> needUpdateRecordList = new ArrayList<BoxRecord>();
        getNeedUploadRecords(mOldRecordListMap, needUpdateRecordList);
        return needUpdateRecordList;
    }

    private BoxRecord findRecord(BoxRecord record) {
        return findRecord(mOldRecordListMap, record);
    }

    /**
     * Matching is by BoxRecord.equals within the record's own device list; the result is the
     * cached instance, or null when the device or the record is not cached.
     */
    private BoxRecord findRecord(Map<String, List<BoxRecord>> recordListMap, BoxRecord record) {
        BoxRecord record1 = null;
        LogUtils.d(LOG_TAG, "updateRecordList: milli " + record.getMilliTime() +
                " dtime " + TimeUtils.getDateTime(record.getDisplayTime()));
        List<BoxRecord> recordList = recordListMap.get(record.getDeviceId());
        if (recordList != null) {
            int location = recordList.indexOf(record);
            if (location >= 0) {
                record1 = recordList.get(location);
            } else {
                LogUtils.d(LOG_TAG, "updateRecordList: not found " + record.getMilliTime());
            }
        }
        return record1;
    }

    /**
     * Builds a probe carrying only the device id and milli time; a cached record is found only if
     * BoxRecord.equals matches on those fields.
     */
    public BoxRecord findRecord(String deviceId, long milliTime) {
        BoxRecord record = new BoxRecord();
        record.setDeviceId(deviceId);
        record.setMilliTime(milliTime);
        return findRecord(record);
    }
}
