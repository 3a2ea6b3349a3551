/*
 * Keeps the signed-in user's friend list and each friend's box records in memory, mirrors them to
 * the local database, and refreshes both from the server through mBusinessManager. Local loading
 * runs loadLocalFriend before loadLocalRecord, because records whose uid matches no loaded friend
 * are dropped. Server replies come back through the store and do methods, which merge into the
 * cache and save to the database. Each friend's records are held twice, as a flat list per uid and
 * as date-keyed groups with open and not-open counters, and every add, update or delete changes
 * both. A per-uid download status, guarded by mLock, lets only one record download per friend run
 * at a time.
 */
package com.jalrafen.sdk.memobox;

import android.text.TextUtils;

import com.jalrafen.protocol.memobox.Voip;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendBoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecordGroup;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 友人模块管理器
 */
public class MemoBoxFriendManager {

    private static final String LOG_TAG = MemoBoxFriendManager.class.getSimpleName();

    /**
     * Friend cache, filled by loadLocalFriend and storeFriendFromServer and looked up by linear
     * scan; no lock guards it.
     */
    private List<FriendInfoEntity> mFriendEntityList = new ArrayList<>();
    /**
     * Each friend's records keyed by uid; storeRecordFromServer re-sorts a list after merging a
     * batch, and getFriendMilliTime reads its first element as the newest update time.
     */
    private Map<Long, ArrayList<BoxRecord>> mFriendRecordList = new ConcurrentHashMap<>();
    /**
     * Each friend's records grouped by the date string from TimeUtils.getDate of the display time;
     * the TreeMap keeps those keys in string order.
     */
    private Map<Long, SortedMap<String, BoxRecordGroup>> mFriendRecordGroupMap = new ConcurrentHashMap<>(); // 线程安全

    private boolean isInit = false;
    /**
     * Status values held in mDownloadRecordStatus; doLoadRemoteRecord sets in-progress and
     * storeRecordFromServer sets completed.
     */
    private static int DOWNLOAD_RECORD_INPROGRESS = 1;
    private static int DOWNLOAD_RECORD_COMPLETED = 2;
    private static int DOWNLOAD_RECORD_ERR = 3;
    /**
     * Download status per friend uid; every read and write takes mLock, unlike the two record maps
     * above.
     */
    private Map<Long, Integer> mDownloadRecordStatus = new HashMap<Long, Integer>();
    private final Object mLock = new Object();

    public MemoBoxFriendManager() {
    }

    /**
     * Drops the friend cache, both record views and the download statuses, so the next account
     * starts empty.
     */
    public void onLogout() {
        isInit = false;
        clearFriend();
        clearRecord();
    }

    public void clearFriend() {
        mFriendEntityList.clear();
    }

    /**
     * The two concurrent maps are cleared without the lock; only the plain HashMap of statuses
     * needs mLock.
     */
    public void clearRecord() {
        mFriendRecordList.clear();
        mFriendRecordGroupMap.clear();
        synchronized (mLock) {
            mDownloadRecordStatus.clear();
        }
    }

    /**
     * Linear scan that returns the first cached friend with this uid, or null when none matches.
     */
    public FriendInfoEntity getFriendInfo(long uid) {
        if (mFriendEntityList != null) {
            for (FriendInfoEntity item : mFriendEntityList) {
                if ((item.uid == uid)) {
                    return item;
                }
            }
        } else {
            LogUtils.e(LOG_TAG, String.format("[Friend] friend list is null for get uid %d", uid));
        }
        return null;
    }

    /**
     * Does nothing when the uid is not a cached friend. Otherwise it hands the alarm map, version
     * and device list to that friend's alarm manager, marks all alarms synced, then asks the
     * resource manager for download URLs of every thumbnail and image.
     */
    public void storeFriendAlarmFromServer(List<MemoBoxDeviceEntity> deviceEntityList, Map<String, List<BoxAlarm>> boxAlarmMap, int alarmVersion, long uid) {
        if (boxAlarmMap != null) {
            FriendInfoEntity friendInfoEntity = getFriendInfo(uid);
            if (friendInfoEntity == null) {
                return;
            }
            friendInfoEntity.getAlarmManager().setAlarmMap(boxAlarmMap);
            friendInfoEntity.getAlarmManager().setVersion(alarmVersion);
            friendInfoEntity.getAlarmManager().setDeviceList(deviceEntityList);
            friendInfoEntity.getAlarmManager().syncedAllAlarm();
            LogUtils.i(LOG_TAG, "storeAlarmFromServer()mAlarmMap.putAll(boxAlarmMap)");
            for (Map.Entry<String, List<BoxAlarm>> entry : boxAlarmMap.entrySet()) {
                LogUtils.i(LOG_TAG, "[StoreAlarm] device " + entry.getKey() + " alarm num " + entry.getValue().size());
                for (BoxAlarm boxAlarm : entry.getValue()) {
                    List<BoxAlarmDescEntity> alarmDescs = boxAlarm.getAlarmDescList();
                    // Requests download URLs for both images of each alarm description; a null
                    // callback is passed for each request.
                    for (BoxAlarmDescEntity boxAlarmDesc : alarmDescs) {
                        BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(boxAlarmDesc.thumbnail_md5, null);
                        BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(boxAlarmDesc.image_md5, null);
                    }
                }
            }
        } else {
            LogUtils.i(LOG_TAG, "[StoreAlarm] server alarm num 0");
        }
    }

    /**
     * Returns the first cached friend that isSameUser accepts, or null.
     */
    public FriendInfoEntity getFriendInfoByUserInfo(UserInfoEntity user) {
        LogUtils.e(LOG_TAG, "getFriendInfoByUserInfo", user.toString());
        if (mFriendEntityList != null) {
            for (FriendInfoEntity item : mFriendEntityList) {
                if (isSameUser(item, user)) {
                    LogUtils.e(LOG_TAG, "getFriendInfoByUserInfo", "mFriendEntityList," + item);
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A match on any one identifier is enough: a non-empty email, a non-empty phone number, or a
     * non-zero health id. For example, a friend with empty email but tel "123" matches a user
     * whose tel is "123" whatever their emails are. Empty or zero values on the friend side never
     * match, so two blank entries are not treated as the same user. Either side being null yields
     * false.
     */
    public boolean isSameUser(FriendInfoEntity item, UserInfoEntity user) {
        if (item != null && user != null) {
            return (!TextUtils.isEmpty(item.email) && item.email.equals(user.email))
                    || (!TextUtils.isEmpty(item.tel) && item.tel.equals(user.tel))
                    || (item.healthid != 0 && item.healthid == user.healthid);
        } else {
            LogUtils.e(LOG_TAG, "isSameUser", "friend or user null,friend:" + item + ",user:" + user);
        }
        return false;
    }

    /**
     * Builds a new list, so changes to it leave the cache unchanged.
     */
    public List<FriendInfoEntity> getFriendEntityListExcludeWaiting() {
        List<FriendInfoEntity> list = new ArrayList<FriendInfoEntity>();

        for (int i = 0; i < mFriendEntityList.size(); i++) {
            FriendInfoEntity friendInfoEntity = mFriendEntityList.get(i);
            if (!friendInfoEntity.isWaiting()) {
                list.add(friendInfoEntity);
            }
        }
        return list;
    }


    /**
     * Returns a copy of the cache; the FriendInfoEntity objects inside are the cached ones.
     */
    public List<FriendInfoEntity> getFriendEntityList() {
        return new ArrayList<FriendInfoEntity>(mFriendEntityList);
    }

    /**
     * Returns the live cached list when present; otherwise a new empty list is returned but not
     * stored, so adding to it changes nothing.
     */
    public ArrayList<BoxRecord> getFriendRecordList(long uid) {
        ArrayList<BoxRecord> list = mFriendRecordList.get(uid);
        if (list == null) {
            list = new ArrayList<BoxRecord>();
        }
        return list;
    }

    /**
     * Same pattern as getFriendRecordList: the live map if present, otherwise a detached empty
     * TreeMap.
     */
    public SortedMap<String, BoxRecordGroup> getFriendRecordGroup(long uid) {
        SortedMap<String, BoxRecordGroup> map = mFriendRecordGroupMap.get(uid);
        if (map == null) {
            map = new TreeMap<String, BoxRecordGroup>();
        }
        return map;
    }

    /**
     * Returns the uid of the first friend, in cache order, with an unread record, or 0 when no
     * friend has one.
     */
    public long hasUnreadRecord() {
        long uid = 0;
        for (int i = 0; i < mFriendEntityList.size(); i++) {
            if (hasUnreadRecord(mFriendEntityList.get(i).uid)) {
                uid = mFriendEntityList.get(i).uid;
                break;
            }
        }
        return uid;
    }

    /**
     * Records that are not missed, skipped or unsure are passed over, and the first record that is
     * decides the answer: unread gives true, read gives false. For example, in the list [opened,
     * missed-read, missed-unread] the result is false, because the scan stops at missed-read.
     */
    public boolean hasUnreadRecord(long uid) {
        boolean has = false;
        List<BoxRecord> boxRecordList = mFriendRecordList.get(uid);
        if (boxRecordList != null) {
            int num = boxRecordList.size();
            for (int i = 0; i < num; i++) {
                BoxRecord boxRecord = boxRecordList.get(i);

                if (boxRecord.isMissedOrSkipOrUnsure() && boxRecord.isUnread()) {
                    has = true;
                    break;
                } else if (boxRecord.isMissedOrSkipOrUnsure() && !boxRecord.isUnread()) {
                    break;
                }
            }
        }

        return has;
    }

    /**
     * Unlike hasUnreadRecord, read missed records are skipped rather than ending the scan, so
     * every unread missed, skipped or unsure record in list order is collected until 50 are found.
     */
    public List<BoxRecord> getFriendUnreadRecordList(long uid) {
        List<BoxRecord> unreadList = new ArrayList<BoxRecord>();
        List<BoxRecord> boxRecordList = mFriendRecordList.get(uid);
        if (boxRecordList != null) {
            int num = boxRecordList.size();
            for (int i = 0; i < num; i++) {
                BoxRecord boxRecord = boxRecordList.get(i);

                if (boxRecord.isMissedOrSkipOrUnsure() && boxRecord.isUnread()) {
                    unreadList.add(boxRecordList.get(i));
                } else if (boxRecord.isMissedOrSkipOrUnsure() && !boxRecord.isUnread()) {
                    continue;
                }

                // Caps the result at 50 records; the continue above skips this check, which only
                // matters after an add.
                if (unreadList.size() >= 50) {
                    break;
                }
            }
        }
        return unreadList;
    }

    /**
     * Stamps the current time in seconds as the read time on each unread record and saves it, on a
     * background thread. The list is copied first so the caller can change its own list while the
     * task runs; a null or empty list returns without scheduling anything.
     */
    public void setFriendRecordReadTime(long uid, final List<BoxRecord> rlist) {
        if (rlist == null || rlist.size() == 0) {
            return;
        }
        final List<BoxRecord> recordList = new ArrayList<BoxRecord>(rlist);
        ThreadManager.executeOnSubThread(new Runnable() {
            @Override
            public void run() {
                int ctime = (int) (System.currentTimeMillis() / 1000);
                for (int i = 0; i < recordList.size(); i++) {
                    BoxRecord boxRecord = recordList.get(i);
                    if (boxRecord.isUnread()) {
                        boxRecord.setReadTime(ctime);
                        boxRecord.storeFriendRecordToDB();
                    }
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////// load本地及服务器
    public void loadLocalFriend() {
        // Clearing first lets repeated calls replace the cache instead of appending duplicates.
        clearFriend();
        List<FriendInfoEntity> list = BaseApplication.mQQCore.mDBDataController.getFriendList();

        LogUtils.i(LOG_TAG, "loadLocalSupervise: friends " + list.size());
        mFriendEntityList.addAll(list);

        for (FriendInfoEntity friendInfoEntity : list) {
            LogUtils.i(LOG_TAG, String.format("[loadLocalSupervise] %s %d %d %d",
                            friendInfoEntity.accountid, friendInfoEntity.uid, friendInfoEntity.min_record_millis,
                            friendInfoEntity.max_record_millis)
            );
            // Asks the resource manager for each friend's head portrait once the friend is cached.
            BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetFriendHeadPortrait(friendInfoEntity);
        }
    }

    /**
     * Only sends the request; the reply is expected to reach storeFriendFromServer.
     */
    public void loadRemoteFriend() {
        LogUtils.i(LOG_TAG, "loadRemoteFriend");
        BaseApplication.mQQCore.mBusinessManager.getFriendList();
    }

    /**
     * Rebuilds both record views from the database, starting from time 0. It must run after
     * loadLocalFriend, because a record whose uid matches no cached friend is skipped. While
     * loading it widens each friend's max_record_millis and min_record_millis to cover the stored
     * update times.
     */
    public void loadLocalRecord() {
        clearRecord();
        long start_time_millis = 0;
        List<FriendBoxRecordEntity> list = BaseApplication.mQQCore.mDBDataController.getFriendMemoBoxRecord(
                start_time_millis, null);
        for (FriendBoxRecordEntity friendBoxRecordEntity : list) {
            // Records whose device id StringUtils.isErrorRecord rejects are left out of both
            // views.
            if (StringUtils.isErrorRecord(friendBoxRecordEntity.getDeviceId())) {
                continue;
            }

            FriendInfoEntity friendInfoEntity = getFriendInfo(friendBoxRecordEntity.uid);
            if (friendInfoEntity == null) {
                continue;
            }

            ArrayList<BoxRecord> recordList = mFriendRecordList.get(friendBoxRecordEntity.uid);
            if (recordList == null) {
                recordList = new ArrayList<BoxRecord>();
                mFriendRecordList.put(friendBoxRecordEntity.uid, recordList);
                LogUtils.i(LOG_TAG, String.format("[loadLocalRecord] email " + friendInfoEntity.accountid));
            }

            BoxRecord boxRecord = new BoxRecord();
            boxRecord.parseFrom(friendBoxRecordEntity);

            recordList.add(boxRecord);

            addRecordToGroup(friendBoxRecordEntity.uid, boxRecord);

            long updatetime = boxRecord.getUpdateTime();
            if (updatetime > friendInfoEntity.max_record_millis) {
                friendInfoEntity.max_record_millis = boxRecord.getUpdateTime();
            }
            // A zero minimum counts as unset, so the first record always overwrites it; later
            // records lower it only when their time is positive. For update times 0, 500 and 300
            // the minimum goes 0, then 500 (since it was still 0), then 300, and the maximum ends
            // at 500.
            if (friendInfoEntity.min_record_millis == 0 || (updatetime < friendInfoEntity.min_record_millis && updatetime > 0)) {
                friendInfoEntity.min_record_millis = updatetime;
            }
        }
    }

    /**
     * Requests newer records for each cached friend, skipping uid 0 and entries with added == 1,
     * which doAddNewFriend creates locally before the server confirms them.
     */
    public void loadRemoteRecord() {
        if (mFriendEntityList != null) {
            for (FriendInfoEntity friendInfoEntity : mFriendEntityList) {
                if (friendInfoEntity.uid == 0 || friendInfoEntity.added == 1) {
                    continue;
                }
                loadRemoteRecord(friendInfoEntity);
            }
        }
    }

    /**
     * Logs and does nothing when the uid is not a cached friend.
     */
    public void loadRemoteRecord(long uid) {
        FriendInfoEntity friendInfoEntity = getFriendInfo(uid);
        if (friendInfoEntity == null) {
            LogUtils.e(LOG_TAG, "loadRemoteRecord: " + uid + " is not friend");
        } else {
            loadRemoteRecord(friendInfoEntity);
        }
    }

    /**
     * Starts the download just after the later of two times: the first cached record's update time
     * and the stored max_record_millis. When the cached record is later, the friend's maximum is
     * raised and saved first. For example, a first record at 1500 and a maximum of 1200 make the
     * maximum 1500 and the request start at 1501; a first record at 1000 and a maximum of 1200
     * start the request at 1201.
     */
    public void loadRemoteRecord(FriendInfoEntity friendInfoEntity) {
        long start_time_millis = getFriendMilliTime(friendInfoEntity);
        LogUtils.e(LOG_TAG, String.format("[loadRemoteRecord] %s milli %d(%d)",
                friendInfoEntity.accountid, start_time_millis, friendInfoEntity.max_record_millis)
        );
        if (start_time_millis <= friendInfoEntity.max_record_millis) {
            start_time_millis = friendInfoEntity.max_record_millis;
        } else {
            friendInfoEntity.max_record_millis = start_time_millis;
            friendInfoEntity.saveToDB();
        }
        // Adding one millisecond keeps the newest known record out of the next batch.
        start_time_millis++;

        doLoadRemoteRecord(friendInfoEntity, start_time_millis, 0);
    }

    /**
     * Asks for records older than any cached one, from 0 up to min_record_millis - 1; a minimum of
     * 300 requests the range 0 to 299. With no cached records, or a minimum of 0 or 1, it falls
     * back to loading newer records instead.
     */
    public void loadRemoteFriendRecordOlder(FriendInfoEntity friendInfoEntity) {
        List<BoxRecord> list = mFriendRecordList.get(friendInfoEntity.uid);
        if (list != null && list.size() > 0 && friendInfoEntity.min_record_millis > 1) {
            doLoadRemoteRecord(friendInfoEntity, 0, friendInfoEntity.min_record_millis - 1);
        } else {
            loadRemoteRecord(friendInfoEntity);
        }
    }

    /**
     * The check and the set share one lock, so at most one download per uid is in flight. After it
     * is marked in progress, later calls for the same uid return early until storeRecordFromServer
     * marks it completed or clearRecord empties the map. A maxMilli of 0 is what loadRemoteRecord
     * passes for the newer-record direction.
     */
    public void doLoadRemoteRecord(FriendInfoEntity friendInfoEntity, long minMilli, long maxMilli) {
        synchronized (mLock) {
            Integer downloadFlag = mDownloadRecordStatus.get(friendInfoEntity.uid);
            if (downloadFlag != null && downloadFlag == DOWNLOAD_RECORD_INPROGRESS) {
                LogUtils.e(LOG_TAG, "[doLoadRemoteRecord] is inprogress: " + friendInfoEntity);
                return;
            }
            mDownloadRecordStatus.put(friendInfoEntity.uid, DOWNLOAD_RECORD_INPROGRESS);
        }

        LogUtils.i(LOG_TAG, String.format("[doLoadRemoteRecord] %s from %d to %d",
                friendInfoEntity.accountid, minMilli, maxMilli)
        );
        BaseApplication.mQQCore.mBusinessManager.downloadMemoRecordLog(minMilli, maxMilli, friendInfoEntity.uid);
    }

    /**
     * Returns the update time of the first cached record for this friend, or 0 when there are
     * none.
     */
    public long getFriendMilliTime(FriendInfoEntity friendInfoEntity) {
        long start_time_millis = 0;
        List<BoxRecord> list = mFriendRecordList.get(friendInfoEntity.uid);
        if (list != null && list.size() > 0) {
            start_time_millis = list.get(0).getUpdateTime();
        }
        return start_time_millis;
    }


    public long getFriendMilliTime(long uid) {
        return getFriendMilliTime(getFriendInfo(uid));
    }

    ///////////////////////////////////////////////////////////////// Friend存储
    public void deleteAllFriend() {
        clearFriend();
        clearRecord();

        FriendInfoEntity.clearTable();
        FriendBoxRecordEntity.clearTable();
    }


    /**
     * An empty server list wipes every friend and record, both cached and stored. Otherwise the
     * cache is brought in line with the server: local friends the server no longer lists, or that
     * are still waiting, are removed, and each server friend is then added or replaces its cached
     * match. Each server friend is saved and its head portrait requested.
     */
    public void storeFriendFromServer(List<FriendInfoEntity> friendArrayList) {
        if (friendArrayList.size() == 0) {
            // 服务器好友列表为空
            deleteAllFriend();

        } else {
            LogUtils.i(LOG_TAG, String.format("[storeFriendFromServer] get %d friends from server", friendArrayList.size()));

            // Iterating a copy is required because deleteFriend removes from mFriendEntityList,
            // which would break iteration over the live list.
            List<FriendInfoEntity> tmpList = new ArrayList<FriendInfoEntity>(mFriendEntityList);
            // 本地比服务器多，清除
            for (int i = 0; i < tmpList.size(); i++) {
                FriendInfoEntity friendInfoEntity = tmpList.get(i);
                // Membership uses FriendInfoEntity equality through contains; a waiting entry is
                // removed even when the server still lists it.
                if (!friendArrayList.contains(friendInfoEntity) || friendInfoEntity.isWaiting()) {
                    deleteFriend(friendInfoEntity);
                }
            }
            for (FriendInfoEntity friendInfoEntity : friendArrayList) {
                // A friend returned by the server is confirmed, so the local-only marker is
                // cleared and loadRemoteRecord will no longer skip it.
                friendInfoEntity.added = 0;
                LogUtils.i(LOG_TAG, String.format("[storeFriendFromServer] %s %d",
                                friendInfoEntity.accountid, friendInfoEntity.uid)
                );

                if (!mFriendEntityList.contains(friendInfoEntity)) {
                    mFriendEntityList.add(friendInfoEntity);

                } else {
                    // The replacement keeps the old entry's record window and head URL, so the
                    // next record download continues where local data ends instead of starting
                    // from 0.
                    int pos = mFriendEntityList.indexOf(friendInfoEntity);
                    FriendInfoEntity oldEntity = mFriendEntityList.get(pos);
                    if (oldEntity.isWaiting()) {
                        loadRemoteRecord(friendInfoEntity);
                    }
                    friendInfoEntity.max_record_millis = oldEntity.max_record_millis;
                    friendInfoEntity.min_record_millis = oldEntity.min_record_millis;
                    friendInfoEntity.head_portrait_url = oldEntity.head_portrait_url;
                    mFriendEntityList.set(pos, friendInfoEntity);
                }
                friendInfoEntity.saveToDB();
                BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetFriendHeadPortrait(friendInfoEntity);
            }
        }
    }

    ///////////////////////////////////////////////////////////////// Record存储
    // 保存从服务器下载的友人record
    public void storeRecordFromServer(int retCode, final long uid, final List<BoxRecord> recordList) {
        FriendInfoEntity friendInfoEntity = getFriendInfo(uid);
        LogUtils.i(LOG_TAG,
                String.format("[storeRecordFromServer] %s %d records ret %d",
                        friendInfoEntity, recordList.size(), retCode)
        );
        if (friendInfoEntity == null) {
            synchronized (mLock) {
                mDownloadRecordStatus.put(uid, DOWNLOAD_RECORD_COMPLETED);
            }
            return;
        }

        // This return code deletes the friend's records from memory and the database, resets the
        // friend's status and sets record reading to not allowed.
        if (retCode == 25) {
            deleteFriendRecord(friendInfoEntity);
            friendInfoEntity.resetStatus();
            friendInfoEntity.getStatus().setIsAllowedReadRecord(false);
            friendInfoEntity.saveToDB();
            synchronized (mLock) {
                mDownloadRecordStatus.put(uid, DOWNLOAD_RECORD_COMPLETED);
            }

        } else if (retCode != 0) {
            synchronized (mLock) {
                mDownloadRecordStatus.put(uid, DOWNLOAD_RECORD_COMPLETED);
            }

        } else {
            friendInfoEntity.getStatus().setIsAllowedReadRecord(true);

            ThreadManager.getSubThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    // With no cached list yet, the whole batch becomes the list. Otherwise deleted
                    // records are removed, updated records replace their match or are appended
                    // when none is found, and new records are appended.
                    ArrayList<BoxRecord> currentList = mFriendRecordList.get(uid);
                    if (currentList == null) {
                        currentList = new ArrayList<BoxRecord>(recordList);
                        mFriendRecordList.put(uid, currentList);
                        addRecordListToGroup(uid, currentList);

                    } else {
                        List<BoxRecord> newRecordList = new ArrayList<BoxRecord>();
                        List<String> clearUnsureDeviceList = new ArrayList<String>();
                        for (int i = 0; i < recordList.size(); i++) {
                            BoxRecord boxRecord = recordList.get(i);
                            // Collects each device that has at least one record in this batch that
                            // is not unsure; deleteUnsure later clears the old unsure records of
                            // exactly these devices.
                            if (!boxRecord.isUnsure() && !clearUnsureDeviceList.contains(boxRecord.getDeviceId())) {
                                clearUnsureDeviceList.add(boxRecord.getDeviceId());
                            }
                            if (boxRecord.isDelete()) {
                                currentList.remove(boxRecord);
                                removeRecordFromGroup(uid, boxRecord);

                            } else if (boxRecord.isUpdate()) {
                                // The match uses BoxRecord equality through indexOf; findRecord
                                // finds records the same way with a probe that carries only the
                                // milli time.
                                int pos = currentList.indexOf(boxRecord);
                                if (pos >= 0) {
                                    // NOTE: update可能改变收取时间
                                    removeRecordFromGroup(uid, currentList.get(pos));
                                    addRecordToGroup(uid, boxRecord);

                                    currentList.set(pos, boxRecord);
                                } else {
                                    newRecordList.add(boxRecord);
                                }
                            } else if (boxRecord.isNew()) {
                                newRecordList.add(boxRecord);
                            }
                        }
                        // Unsure records are cleared before the new ones are appended, so the scan
                        // in deleteUnsure does not see this batch's new records.
                        deleteUnsure(uid, clearUnsureDeviceList);
                        currentList.addAll(newRecordList);
                        addRecordListToGroup(uid, newRecordList);
                    }

                    synchronized (mLock) {
                        mDownloadRecordStatus.put(uid, DOWNLOAD_RECORD_COMPLETED);
                    }

                    // The list is sorted with BoxRecord's reverse comparator only when the batch
                    // is non-empty; an empty reply leaves the order as it was.
                    if (recordList.size() > 0) {
                        Collections.sort(currentList, BoxRecord.getRecordComparetorReverse());
                    }
                }
            });

            for (BoxRecord boxRecord : recordList) {
                boxRecord.storeFriendRecordToDB();
                LogUtils.d(LOG_TAG,
                        String.format("[storeRecordFromServer] %s %d %d type-%d %s %s",
                                friendInfoEntity.nick_name,
                                boxRecord.getMilliTime(),
                                boxRecord.getUpdateTime(),
                                boxRecord.getAction(),
                                TimeUtils.getDateTime(boxRecord.getDisplayTime()),
                                boxRecord.getBoxName())
                );
            }
        }
    }

    /**
     * Writes every record except deleted ones to the database as FriendBoxRecordEntity rows; a
     * null list writes nothing.
     */
    private void save(List<BoxRecord> recordList) {
        if (recordList != null) {
            for (int i = 0; i < recordList.size(); i++) {
                BoxRecord boxRecord = recordList.get(i);
                if (!boxRecord.isDelete()) {
                    FriendBoxRecordEntity friendBoxRecordEntity = new FriendBoxRecordEntity();
                    boxRecord.toFriendRecordEntity(friendBoxRecordEntity);
                    friendBoxRecordEntity.saveToDB();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////// Friend属性操作
    public void trySetFriendInfoReq(FriendInfoEntity friendInfoEntity, int optionNew) {
        LogUtils.i(LOG_TAG, String.format("[Friend] trySetFriendInfoReq: 0x%x", optionNew));
        FriendInfoEntity friendInfoEntityNew = new FriendInfoEntity();
        friendInfoEntityNew.uid = friendInfoEntity.uid;
        friendInfoEntityNew.tag_name = friendInfoEntity.tag_name;
        friendInfoEntityNew.option = optionNew;
        friendInfoEntityNew.head_portrait_md5 = friendInfoEntity.head_portrait_md5;
        friendInfoEntityNew.head_portrait_format = friendInfoEntity.head_portrait_format;
        friendInfoEntityNew.head_portrait_url = friendInfoEntity.head_portrait_url;
        BaseApplication.mQQCore.mBusinessManager.updateFriendInfo(friendInfoEntityNew);
    }

    /**
     * Same as the option variant, but replaces only the tag name.
     */
    public void trySetFriendInfoReq(FriendInfoEntity friendInfoEntity, String tagNameNew) {
        LogUtils.i(LOG_TAG, String.format("[Friend] trySetFriendInfoReq: %s", tagNameNew));
        FriendInfoEntity friendInfoEntityNew = new FriendInfoEntity();
        friendInfoEntityNew.uid = friendInfoEntity.uid;
        friendInfoEntityNew.tag_name = tagNameNew;
        friendInfoEntityNew.option = friendInfoEntity.option;
        friendInfoEntityNew.head_portrait_md5 = friendInfoEntity.head_portrait_md5;
        friendInfoEntityNew.head_portrait_format = friendInfoEntity.head_portrait_format;
        friendInfoEntityNew.head_portrait_url = friendInfoEntity.head_portrait_url;
        BaseApplication.mQQCore.mBusinessManager.updateFriendInfo(friendInfoEntityNew);
    }

    /**
     * Sends a tag name change. A non-null head md5 turns it into a head update call, and the
     * format is taken only when it is not empty. The head URL is not copied into this request.
     */
    public void trySetFriendInfoReq(FriendInfoEntity friendInfoEntity,
                                    String tagNameNew,
                                    byte[] head_portrait_md5,
                                    String head_portrait_format) {
        FriendInfoEntity friendInfoEntityNew = new FriendInfoEntity();
        friendInfoEntityNew.uid = friendInfoEntity.uid;
        friendInfoEntityNew.tag_name = tagNameNew;
        friendInfoEntityNew.option = friendInfoEntity.option;
        if (!StringUtils.isEmpty(head_portrait_format)) {
            friendInfoEntityNew.head_portrait_format = head_portrait_format;
        }
        if (head_portrait_md5 != null) {
        	friendInfoEntityNew.head_portrait_md5 = head_portrait_md5;
        	BaseApplication.mQQCore.mBusinessManager.updateFriendInfoWithHead(friendInfoEntityNew);
        } else {
        	BaseApplication.mQQCore.mBusinessManager.updateFriendInfo(friendInfoEntityNew);
        }
    }
    
    /**
     * Sends a request only when the head md5 is non-null; otherwise nothing is sent. An empty
     * format leaves the format unset on the request.
     */
    public void trySetFriendHeadReq(FriendInfoEntity friendInfoEntity, byte[] head_portrait_md5, String head_portrait_format) {
        FriendInfoEntity friendInfoEntityNew = new FriendInfoEntity();
        friendInfoEntityNew.uid = friendInfoEntity.uid;
        friendInfoEntityNew.tag_name = friendInfoEntity.tag_name;
        friendInfoEntityNew.option = friendInfoEntity.option;
        if (!StringUtils.isEmpty(head_portrait_format)) {
        	friendInfoEntityNew.head_portrait_format = head_portrait_format;
        }
        if (head_portrait_md5 != null) {
            friendInfoEntityNew.head_portrait_md5 = head_portrait_md5;
            BaseApplication.mQQCore.mBusinessManager.updateFriendInfoWithHead(friendInfoEntityNew);
        }
    }

    /**
     * Applies the server-confirmed tag, option and head md5 and format to the cached friend, then
     * saves it. A null argument or an unknown uid is ignored, and the head URL is left unchanged.
     */
    public void doSetFriendInfo(FriendInfoEntity friendInfoEntityParam) {
        if (friendInfoEntityParam != null) {
            LogUtils.i(LOG_TAG, String.format("[Friend] doSetFriendInfo: tag %s, option 0x%x",
                            friendInfoEntityParam.tag_name, friendInfoEntityParam.option)
            );
            FriendInfoEntity friendInfoEntity = getFriendInfo(friendInfoEntityParam.uid);
            if (friendInfoEntity == null) {
                return;
            }
            friendInfoEntity.tag_name = friendInfoEntityParam.tag_name;
            friendInfoEntity.option = friendInfoEntityParam.option;
            friendInfoEntity.head_portrait_md5 = friendInfoEntityParam.head_portrait_md5;
            friendInfoEntity.head_portrait_format = friendInfoEntityParam.head_portrait_format;
            friendInfoEntity.saveToDB();
        }
    }

    ///////////////////////////////////////////////////////////////// 好友加减
    public void tryAddNewFriendReq(UserInfoEntity user, String tag_name) {
        // Sends a friend request for a looked-up user with the given tag name and a message
        // sequence of 0, the value doAddNewFriend treats as not tied to a message.
        BaseApplication.mQQCore.mBusinessManager.addFriend(user, tag_name, null, 0);
    }

    /**
     * Accepts a request from a message: the sender's account id is used as the email, the tag name
     * is empty, and the message sequence is passed on so doAddNewFriend can finish that message.
     */
    public void tryAddNewFriendReq(MessageEntity msg) {
        LogUtils.i(LOG_TAG, String.format("[Friend] tryAddNewFriendReq: accept %s", msg.from_accountid));
        UserInfoEntity userinfoEntity = new UserInfoEntity();
        userinfoEntity.email = msg.from_accountid;
        userinfoEntity.nick_name = msg.from_nickname;
        BaseApplication.mQQCore.mBusinessManager.addFriend(userinfoEntity, "", msg.expand_text, msg.msg_seq);
    }

    /**
     * A positive msgreq means the friendship came from a message, so the friend list is reloaded
     * from the server and that message is marked finished. Otherwise a local placeholder with
     * added == 1 is cached and saved. It replaces an equal entry if one exists, and
     * loadRemoteRecord and cleanRecord skip it until the server confirms it.
     */
    public void doAddNewFriend(UserInfoEntity user, long msgreq) {
        LogUtils.i(LOG_TAG, String.format("[Friend] doAddNewFriend %s, waiting for msgreq %d", user.email, msgreq));
        if (msgreq > 0) {
            // 重新拉取好友列表，并结束对应消息
            loadRemoteFriend();
            BaseApplication.mQQCore.mMemoBoxMessageManager.finishedMessage(msgreq);
        } else {
            FriendInfoEntity friendInfoEntity = new FriendInfoEntity();
            friendInfoEntity.email = user.email;
            friendInfoEntity.healthid = user.healthid;
            friendInfoEntity.tel = user.tel;
            friendInfoEntity.nick_name = user.nick_name;
            // accountid is derived after email, healthid, tel and nick_name are set.
            friendInfoEntity.accountid = friendInfoEntity.getAccountid();
            friendInfoEntity.added = 1;
            int pos = mFriendEntityList.indexOf(friendInfoEntity);
            if (pos >= 0) {
                mFriendEntityList.set(pos, friendInfoEntity);
            } else {
                mFriendEntityList.add(friendInfoEntity);
            }
            friendInfoEntity.saveToDB();
        }
    }

    ///////////////////////////////////////////////////////////////// 用户信息操作
    public void tryQueryUserInfo(String email) {
        BaseApplication.mQQCore.mBusinessManager.queryUserInfo(email);
    }

    public void tryQueryUserInfo(long uid) {
        BaseApplication.mQQCore.mBusinessManager.queryUserInfo(uid);
    }

    /**
     * Overwrites the cached friend's identity fields, including uid, from the user info, then
     * recomputes accountid from them, saves the entry and requests its head portrait again. An
     * unknown uid is only logged.
     */
    public void doUpdateUserInfo(long uid, UserInfoEntity userInfoEntity) {
        FriendInfoEntity friendInfoEntity = getFriendInfo(uid);
        if (friendInfoEntity == null) {
            LogUtils.i(LOG_TAG, String.format("doUpdateUserInfo: not found friend %d", uid));
        } else {
            LogUtils.i(LOG_TAG, "doUpdateUserInfo", "uid:" + uid + "userInfo:" + userInfoEntity.toString());
            friendInfoEntity.email = userInfoEntity.email;
            friendInfoEntity.tel = userInfoEntity.tel;
            friendInfoEntity.healthid = userInfoEntity.healthid;
            friendInfoEntity.uid = userInfoEntity.uid;
            friendInfoEntity.nick_name = userInfoEntity.nick_name;
            friendInfoEntity.head_portrait_md5 = userInfoEntity.head_portrait_md5;
            friendInfoEntity.head_portrait_format = userInfoEntity.head_portrait_format;
            friendInfoEntity.accountid = friendInfoEntity.getAccountid();
            friendInfoEntity.saveToDB();

            BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetFriendHeadPortrait(friendInfoEntity);
        }
    }

    /////////////////////////////////////////////////////// 删除好友
    // 有uid时请求服务器删除好友，否则本地删除
    public void tryDeleteFriend(FriendInfoEntity friendInfoEntity) {
        // A friend with a uid must be deleted on the server; a uid of 0 marks an entry the server
        // does not know, such as a placeholder, so it is removed locally.
        if (friendInfoEntity.uid != 0) {
            BaseApplication.mQQCore.mBusinessManager.delFriend(friendInfoEntity.uid, true);
        } else {
            deleteFriend(friendInfoEntity);
        }
    }

    // 删除本地好友
    public void deleteFriend(long uid) {
        // Deletes the first cached friend with this uid, in memory and in the database.
        if (mFriendEntityList != null) {
            LogUtils.d(LOG_TAG, "deleteFriend: " + uid);
            for (FriendInfoEntity item : mFriendEntityList) {
                if ((item.uid == uid)) {
                    deleteFriend(item);
                    // Leaving the for-each loop right after deleteFriend removes from the list
                    // avoids iterating over a list changed mid-loop.
                    break;
                }
            }
        } else {
            LogUtils.e(LOG_TAG, "[Friend] friend list is null");
        }
    }

    /**
     * Removes the friend from the cache and the database, then drops its records from both views
     * and the database.
     */
    private void deleteFriend(FriendInfoEntity friendInfoEntity) {
        LogUtils.i(LOG_TAG, "deleteFriend", friendInfoEntity.toString());
        mFriendEntityList.remove(friendInfoEntity);
        BaseApplication.mQQCore.mDBDataController.delFriend(friendInfoEntity.uid);
        deleteFriendRecord(friendInfoEntity);
    }

    /**
     * Drops both in-memory record views for the friend and deletes its stored records.
     */
    private void deleteFriendRecord(FriendInfoEntity friendInfoEntity) {
        mFriendRecordList.remove(friendInfoEntity.uid);
        mFriendRecordGroupMap.remove(friendInfoEntity.uid);
        BaseApplication.mQQCore.mDBDataController.delFriendRecord(friendInfoEntity.uid);
    }

    /**
     * Deletes, in the database, every unsure record of each listed device. In memory it walks the
     * list in order, collecting unsure records from the listed devices, and stops at the first
     * record from a listed device that is not unsure. So in memory only the unsure records ahead
     * of that point are removed. The records are removed after the scan, so the list is not
     * changed while it is being indexed.
     */
    private void deleteUnsure(long uid, List<String> deviceList) {
        if (deviceList.size() == 0) {
            return;
        }
        ArrayList<BoxRecord> currentList = mFriendRecordList.get(uid);
        if (currentList == null) {
            return;
        }

        // 清除历史不确定
        LogUtils.i(LOG_TAG, "deleteUnsure: devcie num " + deviceList.size());
        for (String device : deviceList) {
            LogUtils.d(LOG_TAG, "deleteUnsure: clear db for devcie " + device);
            BaseApplication.mQQCore.mDBDataController.delFriendUnsureRecord(uid, device);
        }
        List<BoxRecord> unsureList = new ArrayList<BoxRecord>();
        for (int i = 0; i < currentList.size(); i++) {
            BoxRecord boxRecord = currentList.get(i);
            if (deviceList.contains(boxRecord.getDeviceId())) {
                if (boxRecord.isUnsure()) {
                    unsureList.add(boxRecord);
                } else {
                    break;
                }
            }
        }
        LogUtils.d(LOG_TAG, "deleteUnsure: unsure record num " + unsureList.size());
        for (BoxRecord boxRecord : unsureList) {
            currentList.remove(boxRecord);
            removeRecordFromGroup(uid, boxRecord);
        }
    }

    /**
     * Deletes stored records whose uid matches no confirmed friend. Entries with uid 0 or added ==
     * 1 never count as a match, and in-memory records are left as they are. With an empty friend
     * cache, only the cache is cleared.
     */
    private void cleanRecord() {
        if (mFriendEntityList == null || mFriendEntityList.size() == 0) {
            clearFriend();

        } else {
            // 本地friend可能已删除
            for (Map.Entry<Long, ArrayList<BoxRecord>> friend : mFriendRecordList.entrySet()) {
                boolean found = false;
                for (FriendInfoEntity friendInfoEntity : mFriendEntityList) {
                    if (friendInfoEntity.uid == 0 || friendInfoEntity.added == 1) {
                        continue;
                    }
                    if (friendInfoEntity.uid == friend.getKey()) {
                        found = true;
                    }
                }
                if (!found) {
                    LogUtils.e(LOG_TAG, String.format("clean friend record: uid %d", friend.getKey()));
                    BaseApplication.mQQCore.mDBDataController.delFriendRecord(friend.getKey());
                }
            }
        }
    }

    /**
     * Adds each record to its date group and then sorts every group that was touched. A date
     * touched several times appears several times in dateList and is sorted again each time.
     */
    private void addRecordListToGroup(long uid, List<BoxRecord> recordList) {
        List<String> dateList = new ArrayList<String>();
        for (int i = 0; i < recordList.size(); i++) {
            String dateKey = addRecordToGroup(uid, recordList.get(i));
            dateList.add(dateKey);
        }
        resortGroup(uid, dateList);
    }

    /**
     * Creates the uid's map and the date group as needed, counts the record as open or not open,
     * adds it, and returns the date key so callers can resort that group.
     */
    private String addRecordToGroup(long uid, BoxRecord boxRecord) {
        SortedMap<String, BoxRecordGroup> groupMap = mFriendRecordGroupMap.get(uid);
        if (groupMap == null) {
            groupMap = new TreeMap<String, BoxRecordGroup>();
            mFriendRecordGroupMap.put(uid, groupMap);
        }
        String recordDate = TimeUtils.getDate(boxRecord.getDisplayTime());
        BoxRecordGroup recordGroup = groupMap.get(recordDate);
        if (recordGroup == null) {
            recordGroup = new BoxRecordGroup(recordDate);
            groupMap.put(recordDate, recordGroup);
        }
        if (boxRecord.isOpenBox()) {
            recordGroup.openItemCount++;
        } else {
            recordGroup.notOpenItemCount++;
        }
        recordGroup.add(boxRecord);
        return recordDate;
    }

    /**
     * Reverses addRecordToGroup: it finds the group by the same date key and decrements the
     * matching counter. A missing group is only logged, leaving counts untouched, and a missing
     * map is created empty for the uid.
     */
    public void removeRecordFromGroup(long uid, BoxRecord boxRecord) {
        if (boxRecord != null) {
            SortedMap<String, BoxRecordGroup> groupMap = mFriendRecordGroupMap.get(uid);
            if (groupMap == null) {
                groupMap = new TreeMap<String, BoxRecordGroup>();
                mFriendRecordGroupMap.put(uid, groupMap);
            }
            String recordDate = TimeUtils.getDate(boxRecord.getDisplayTime());
            BoxRecordGroup recordGroup = groupMap.get(recordDate);
            if (recordGroup == null) {
                LogUtils.e(LOG_TAG, "removeRecordFromGlobal: group is null " + recordDate);
            } else {
                if (boxRecord.isOpenBox()) {
                    recordGroup.openItemCount--;
                } else {
                    recordGroup.notOpenItemCount--;
                }
                recordGroup.remove(boxRecord);
            }
        }
    }

    /**
     * Each date in the list came from addRecordToGroup, which created that group, so the lookups
     * find a group. With an empty list nothing is looked up.
     */
    private void resortGroup(long uid, List<String> dateList) {
        SortedMap<String, BoxRecordGroup> groupMap = mFriendRecordGroupMap.get(uid);
        for (int i = 0; i < dateList.size(); i++) {
            BoxRecordGroup recordGroup = groupMap.get(dateList.get(i));
            recordGroup.sort();
        }
    }

    /**
     * Finds a cached record through indexOf with a probe that carries only the milli time, so the
     * match depends entirely on BoxRecord equality. It returns null when the friend has no records
     * or nothing matches.
     */
    public BoxRecord findRecord(long uid, String device_id, long milliTime) {
        BoxRecord boxRecord = null;
        ArrayList<BoxRecord> currentList = mFriendRecordList.get(uid);
        if (currentList != null) {
            BoxRecord tmp = new BoxRecord();
            tmp.setMilliTime(milliTime);
            int pos = currentList.indexOf(tmp);
            if (pos >= 0) {
                boxRecord = currentList.get(pos);
            }
        }
        return boxRecord;
    }

    /////////////////////////////////////////////////////// 呼叫
    public void sendAlertFriend(long uid) {
        BaseApplication.mQQCore.mBusinessManager.sendAlertFriend(uid);
    }

    public void sendCallFriendCalling(String channel_name, long uid) {
        BaseApplication.mQQCore.mBusinessManager.sendCallFriend(Voip.emCallCmd.ECC_REQUEST, channel_name, uid);
    }

    public void sendCallFriendHangup(String channel_name, long uid) {
        BaseApplication.mQQCore.mBusinessManager.sendCallFriend(Voip.emCallCmd.ECC_HANGUP, channel_name, uid);
    }

    public void sendCallFriendAnswer(String channel_name, long uid) {
        BaseApplication.mQQCore.mBusinessManager.sendCallFriend(Voip.emCallCmd.ECC_ACCEPT, channel_name, uid);
    }

    public void sendCallFriendRefuse(String channel_name, long uid) {
        BaseApplication.mQQCore.mBusinessManager.sendCallFriend(Voip.emCallCmd.ECC_REFUSE, channel_name, uid);
    }

}
