/*
 * Keeps refill reminders in memory and in the database, schedules an AlarmService alarm for each
 * one whose next_alarm_time has not passed, and uploads the whole list to the server. load reads
 * the database; loadRemote asks the server, and its reply is expected to reach
 * storeRefillReminderListFromServer, which replaces everything. Each add, update and delete
 * reschedules alarms and re-uploads the full list, and uploadRefillReminderCompleted then flags
 * every reminder as uploaded on the file thread.
 */
package com.jalrafen.sdk.memobox;

import android.content.Context;
import android.content.Intent;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.support.service.AlarmService;
import com.jalrafen.sdk.utils.tools.AppInfoUtils;
import com.jalrafen.sdk.utils.tools.BootReceiver;
import com.jalrafen.sdk.utils.tools.ThreadManager;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class RefillReminderManager {
    private static final String LOG_TAG = RefillReminderManager.class.getSimpleName();
    /**
     * Read and written both on the caller's thread and by tasks posted to the file thread.
     */
    private List<RefillReminderEntity> mRefillReminderList = new ArrayList<>();
    private Context mContext;

    public RefillReminderManager(Context context) {
        this.mContext = context;
    }

    public void load() {
        mRefillReminderList.clear();
        List<RefillReminderEntity> entities = BaseApplication.mQQCore.mDBDataController.getAllRefillReminder();
        LogUtils.d(LOG_TAG, "loadRefillReminder: num " + entities.size());
        mRefillReminderList.addAll(entities);

        boolean needUpload = false;

        for (int i = 0; i < entities.size(); i++) {
            final RefillReminderEntity entity = entities.get(i);
            // Alarms are only scheduled when the app is in the foreground or BootReceiver.isBoot
            // is set; otherwise reminders are just loaded into memory.
            if (AppInfoUtils.isAppRunningForeground(mContext) || BootReceiver.isBoot) {
                doStartReminder(entity);
            }

            // A single unuploaded reminder is enough to re-send the whole list once, after the
            // loop.
            if (!entity.isUploadCompleted()) {
                needUpload = true;
            }
        }

        if (needUpload) {
            sendRefillReminder();
        }
    }

    public void loadRemote() {
        LogUtils.d(LOG_TAG, "loadRemote");
        BaseApplication.mQQCore.mBusinessManager.sendDownloadRefillReminderReq();
    }

    public void storeRefillReminderListFromServer(List<RefillReminderEntity> refillReminders) {
        // Cancels current alarms and wipes the table first, so the server list fully replaces
        // local data; a null list leaves both the list and the table empty.
        clear();

        LogUtils.i(LOG_TAG, "storeRefillReminderListFromServer: num " + (refillReminders == null ? 0 : refillReminders.size()));
        if (refillReminders != null) {
            mRefillReminderList.addAll(refillReminders);

            for (int i = 0; i < refillReminders.size(); i++) {
                RefillReminderEntity entity = refillReminders.get(i);

                entity.clearStatus();
                entity.saveToDB();
                doStartReminder(entity);
            }
        }
    }

    /**
     * Cancels alarms and empties memory only; database rows stay.
     */
    public void onLogout() {
        for (int i = 0; i < mRefillReminderList.size(); i++) {
            RefillReminderEntity entity = mRefillReminderList.get(i);
            cancelReminder(entity);
        }
        mRefillReminderList.clear();
    }

    private void clear() {
        onLogout();
        RefillReminderEntity.clearTable();
    }

    /**
     * Returns the live list, so changes made by callers affect this manager.
     */
    public List<RefillReminderEntity> getAll() {
        return mRefillReminderList;
    }

    public int getMissedRefillReminderCount() {
        RefillReminderEntity entity;
        int count = 0;
        for (int i = 0; i < mRefillReminderList.size(); i++) {
            entity = mRefillReminderList.get(i);
            if (entity.isExpired() && entity.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public void setMissedRefillReminderRead() {
        // The copy lets the background task iterate a fixed snapshot while the live list changes,
        // but the entities themselves are shared. now is in epoch seconds.
        final List<RefillReminderEntity> reminders = new ArrayList<>(mRefillReminderList);
        ThreadManager.getFileThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                RefillReminderEntity entity;
                int now = (int) (System.currentTimeMillis() / 1000);
                for (int i = 0; i < reminders.size(); i++) {
                    entity = reminders.get(i);
                    if (entity.isExpired() && entity.isUnread()) {
                        entity.setRead(now);
                        entity.saveToDB();
                    }
                }
            }
        });
    }

    /**
     * Returns the first reminder whose alarm_id matches, or null when none does.
     */
    public RefillReminderEntity get(int alarmId) {
        RefillReminderEntity entity = null;
        for (int i = 0; i < mRefillReminderList.size(); i++) {
            entity = mRefillReminderList.get(i);
            if (entity.alarm_id == alarmId) {
                break;
            } else {
                entity = null;
            }
        }
        return entity;
    }

    public boolean add(RefillReminderEntity entity) {
        // alarm_id is epoch seconds, moved past any alarm_id already handed out.
        entity.alarm_id = RefillReminderEntity.nextAlarmId();
        // The ID is assigned before scheduling because doStartReminder uses alarm_id as the
        // alarm's request code.
        mRefillReminderList.add(entity);
        entity.clearStatus();
        entity.saveToDB();
        doStartReminder(entity);
        sendRefillReminder();
        return true;
    }

    public boolean update(RefillReminderEntity entity) {
        // Found with indexOf, which uses equals. The old alarm and row are removed, and add then
        // gives the entity a fresh alarm_id, schedules it and uploads.
        int pos = mRefillReminderList.indexOf(entity);
        RefillReminderEntity oldEntity = mRefillReminderList.get(pos);

        cancelReminder(oldEntity);

        oldEntity.deleteFromDB();
        mRefillReminderList.remove(pos);
        add(entity);
        return true;
    }

    public boolean delete(RefillReminderEntity entity) {
        // Like update without the re-add; the remaining list is uploaded afterwards.
        int pos = mRefillReminderList.indexOf(entity);
        RefillReminderEntity oldEntity = mRefillReminderList.get(pos);

        cancelReminder(oldEntity);

        oldEntity.deleteFromDB();
        mRefillReminderList.remove(pos);
        sendRefillReminder();
        return true;
    }

    private void doStartReminder(RefillReminderEntity entity) {
        // next_alarm_time is in epoch seconds; reminders whose time has already passed get no
        // alarm.
        if (entity.next_alarm_time >= (int) (System.currentTimeMillis() / 1000)) {
            long triggerAt = entity.next_alarm_time;
            int requestCode = entity.alarm_id;
            // Converted on a long, so the seconds-to-milliseconds product does not overflow an
            // int; for example, 90 becomes 90000.
            triggerAt *= 1000;
            LogUtils.i(LOG_TAG, String.format("[doStartReminder] alarmid %d triggerAt %s requestCode %x", entity.alarm_id, TimeUtils.getDateTime(triggerAt), requestCode));
            final Intent intent = new Intent(mContext, AlarmService.class);
            intent.setAction(IntentAction.ALARMSERVICE.REFILL_ACTION);
            intent.putExtra(BundleKeys.Alarm.ALARMID, entity.alarm_id);
            AlarmService.startAlarmService(mContext, requestCode, intent, triggerAt, 0);
        }
    }

    private void cancelReminder(RefillReminderEntity entity) {
        long triggerAt = entity.next_alarm_time;
        // alarm_id is the request code here, as in doStartReminder, so the matching scheduled
        // alarm is targeted.
        int requestCode = entity.alarm_id;
        triggerAt *= 1000;
        LogUtils.i(LOG_TAG, String.format("[cancelReminder] alarmid %d triggerAt %s requestCode %x", entity.alarm_id, TimeUtils.getDateTime(triggerAt), requestCode));
        AlarmService.stopAlarmService(mContext, requestCode, triggerAt * 1000);
    }

    public void sendRefillReminder() {
        LogUtils.i(LOG_TAG, "sendRefillReminder " + mRefillReminderList.size());
        // Always sends the complete in-memory list, not only changed entries.
        BaseApplication.mQQCore.mBusinessManager.sendUploadRefillReminderReq(mRefillReminderList);
    }

    public void uploadRefillReminderCompleted() {
        ThreadManager.getFileThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                LogUtils.i(LOG_TAG, "uploadRefillReminderCompleted");
                // Walks the live list on the file thread and marks every reminder in it as
                // uploaded, including any added since the upload was sent.
                for (int i = 0; i < mRefillReminderList.size(); i++) {
                    RefillReminderEntity entity = mRefillReminderList.get(i);
                    entity.setUploadCompleted();
                    entity.saveToDB();
                }
            }
        });
    }
}
