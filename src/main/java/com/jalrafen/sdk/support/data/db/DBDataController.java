/*
 * Gives per-account access to a local entity database. open picks or creates a DBHelper for an
 * account from a map that all instances share, and every query, insert and delete then goes
 * through that helper's factory, with a fresh EntityManager for each call. Each data method first
 * checks that the factory exists and is open. When it is not, most list queries return an empty
 * list, getEntity and queryDrugs return null, queryDrugCount and delDrugHistory return 0, and
 * writes do nothing. open must run before any data method, and addEntity, insertDrugs and
 * queryDrugs serialize on one static lock.
 */
package com.jalrafen.sdk.support.data.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.EntityManager;
import com.jalrafen.sdk.support.data.db.basedata.EntityTransaction;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxGeofenceEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordDetailEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.DrugEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendBoxRecordEntity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxLocalConfig;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.db.struct.Person;
import com.jalrafen.sdk.support.data.db.struct.PersonBookAddressEntity;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBDataController {
    private static final String TAG = DBDataController.class.getSimpleName();

    /**
     * Monitor shared by every instance. Only addEntity, insertDrugs and queryDrugs take it, so the
     * other reads and deletes run without it.
     */
    private static final byte[]       mWLock         = new byte[1];
    /**
     * Account-to-helper cache shared across all instances. Two controllers opened for the same
     * account share one DBHelper, so closing one closes the helper the other still holds.
     */
    private static HashMap<String, DBHelper> dbHelpMap = new HashMap<String, DBHelper>();
    /**
     * Helper for the current account, null until open runs. Every data method dereferences it, so
     * calling one before open throws NullPointerException; close does not clear it.
     */
    DBHelper helper = null;
    /**
     * Only open sets this and only close clears it; the data methods test the factory's own open
     * state instead.
     */
    private boolean isOpen = false;
    public DBDataController() {
        isOpen = false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Reuses the cached helper when it exists and is still open. Otherwise a new DBHelper, whose
     * constructor opens its factory, replaces the stale or missing map entry; for example, after
     * close(a), open(a) finds no entry and builds a fresh helper.
     */
    public void open(String account) {
        DBHelper tmp = dbHelpMap.get(account);
        if (tmp == null || tmp.isOpen() == false) {
            helper = new DBHelper(account);
            dbHelpMap.remove(account);
            dbHelpMap.put(account, helper);
        } else {
            helper = tmp;
        }
        isOpen = true;

    }

    /**
     * Removes the account's helper from the shared map before closing it, so the next open for
     * that account builds a new one; a missing entry is skipped. Acts on the map entry, which need
     * not be this instance's helper field.
     */
    public void close(String account) {
        isOpen = false;
        DBHelper h = dbHelpMap.get(account);
        dbHelpMap.remove(account);
        if(h != null) {
            h.close();
        }
    }

    public void addPerson(long code, String name, int age, long updatetime, byte sex, boolean marry) {
        if (helper.getEntityManagerFactoryBase() == null || helper.getEntityManagerFactoryBase().isOpen() == false) return;

        EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
    }

    public List<Person> queryPerson() {
        return null;
    }

    public List<PersonBookAddressEntity> getPersonBookAddressEntityList() {
        return null;
    }


    /**
     * Persists under the shared lock with a new EntityManager; nothing is written when the factory
     * is missing or closed.
     */
    public void addEntity(Entity entity) {
        if (helper.getEntityManagerFactoryBase() == null || helper.getEntityManagerFactoryBase().isOpen() == false) return;

        synchronized (mWLock) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.persist(entity);
        }
    }

    /**
     * Returns null rather than an empty list when the factory is unavailable; otherwise returns
     * whatever query yields for the class.
     */
    public List<? extends Entity> getEntity(Class<? extends Entity> entityClz) {
        List<? extends Entity> list = null;
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            list = em.query(entityClz);
        }
        return list;
    }

    /**
     * Looks up by primary key using uid formatted as a decimal string, so 42 becomes "42". Returns
     * null when the factory is unavailable.
     */
    public MemoBoxLocalConfig getMemoBoxInfo(long uid) {
        MemoBoxLocalConfig boxLocalConfig = null;
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            boxLocalConfig = (MemoBoxLocalConfig) em.find(MemoBoxLocalConfig.class, String.format("%d", uid));
        }
        return boxLocalConfig;
    }

    public List<BoxRecordEntity> getMemoBoxRecord(long startTimeMillis, String limit) {
        List<BoxRecordEntity> records = new ArrayList<BoxRecordEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();

            // Upper bound in epoch seconds, one hour ahead. At 1,700,000,000,000 ms this is
            // 1,700,000,000 + 3600 = 1,700,003,600, so records whose display_time falls up to that
            // moment are included.
            int ctime = (int)(System.currentTimeMillis()/1000l) + 3600;
            String conditonSql = "milli_time >= ? and " + "op=0 and " + "display_time <= ?";
            // Keeps rows with milli_time at or after startTimeMillis and op equal to 0, oldest
            // update_time first, and passes limit through as the row cap. A null result becomes an
            // empty list, so callers can always iterate.
            records = (List<BoxRecordEntity>) em.query(BoxRecordEntity.class, false, conditonSql ,new String[]{String.format("%d", startTimeMillis), ctime + ""},null,null,"update_time ASC",limit);
            if (records == null) records = new ArrayList<BoxRecordEntity>();
        }

        return records;
    }

    /**
     * Deletes every row of the table named by cls.
     */
    public void clearData(String cls) {
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.deleteAllData(cls);
        }
    }


    /**
     * Passes string as the where clause and strings as its bind arguments, unchanged, for the
     * table named cls.
     */
    public void deleteData(String cls, String string, String[] strings) {
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.deleteData(cls, string, strings);
        }
    }



    /**
     * Returns only devices whose is_bind column equals "1". The list is empty when the factory is
     * unavailable or nothing matches.
     */
    public List<MemoBoxDeviceEntity> getDevice() {

        List<MemoBoxDeviceEntity> memoBoxDeviceEntities = new ArrayList<MemoBoxDeviceEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            memoBoxDeviceEntities = (List<MemoBoxDeviceEntity>) em.query(MemoBoxDeviceEntity.class, false, "is_bind=?",new String[]{1+""},null,null,null,null);
            if (memoBoxDeviceEntities == null) memoBoxDeviceEntities = new ArrayList<MemoBoxDeviceEntity>();
        }
        return memoBoxDeviceEntities;
    }


    /**
     * Matches on ble_address, with deviceAddress bound as an argument rather than spliced into the
     * SQL.
     */
    public List<BoxAlarmEntity> getBoxAlarmEntity(String deviceAddress){
        List<BoxAlarmEntity> alarmEntities = new ArrayList<BoxAlarmEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            alarmEntities = (List<BoxAlarmEntity>) em.query(BoxAlarmEntity.class, false, "ble_address = ?", new String[]{deviceAddress}, null, null, null, null);
            if (alarmEntities == null) alarmEntities = new ArrayList<BoxAlarmEntity>();
        }
        return alarmEntities;
    }


    /**
     * Selects rows whose alarm_id equals alarmId, bound as a decimal string.
     */
    public List<BoxAlarmDescEntity> getBoxAlarmDescEntity(String deviceAddress,int alarmId){
        List<BoxAlarmDescEntity> alarmDescEntities = new ArrayList<BoxAlarmDescEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            alarmDescEntities = (List<BoxAlarmDescEntity>) em.query(BoxAlarmDescEntity.class, false, "alarm_id=?", new String[]{alarmId + ""}, null, null, null, null);
            if (alarmDescEntities == null) alarmDescEntities = new ArrayList<BoxAlarmDescEntity>();
        }
        return alarmDescEntities;
    }


    /**
     * Applies the same alarm_id filter as getBoxAlarmDescEntity to the record detail table.
     */
    public List<BoxRecordDetailEntity> getBoxRecordDetailEntity(String deviceAddress,int alarmId){
        List<BoxRecordDetailEntity> recordDetailEntities = new ArrayList<BoxRecordDetailEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            recordDetailEntities = (List<BoxRecordDetailEntity>) em.query(BoxRecordDetailEntity.class, false, "alarm_id=?", new String[]{alarmId + ""}, null, null, null, null);
            if (recordDetailEntities == null) recordDetailEntities = new ArrayList<BoxRecordDetailEntity>();
        }
        return recordDetailEntities;
    }

    /**
     * A null selection returns every row of the friend table.
     */
    public List<FriendInfoEntity> getFriendList() {
        List<FriendInfoEntity> friendInfoEntities = new ArrayList<FriendInfoEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            friendInfoEntities = (List<FriendInfoEntity>) em.query(FriendInfoEntity.class, false, null, null, null, null, null, null);
            if (friendInfoEntities == null) friendInfoEntities = new ArrayList<FriendInfoEntity>();
        }
        return friendInfoEntities;
    }

    /**
     * Never returns null. A blank FriendInfoEntity comes back when the factory is unavailable or
     * no row has this uid, so callers cannot tell those cases apart by null. The key is passed as
     * a boxed Long, unlike the string key in getMemoBoxInfo.
     */
    public FriendInfoEntity getFriend(long uid) {
        FriendInfoEntity friendInfoEntity = null;
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            friendInfoEntity = (FriendInfoEntity) em.find(FriendInfoEntity.class, uid);
            if (friendInfoEntity == null) {
                friendInfoEntity = new FriendInfoEntity();
            }
        } else {
            friendInfoEntity = new FriendInfoEntity();
        }

        return friendInfoEntity;
    }

    public List<SuperviseMemoBoxEntity> getSuperviseList() {
        List<SuperviseMemoBoxEntity> superviseMemoBoxEntities = new ArrayList<SuperviseMemoBoxEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            superviseMemoBoxEntities = (List<SuperviseMemoBoxEntity>) em.query(SuperviseMemoBoxEntity.class, false, null, null, null, null, null, null);
            if (superviseMemoBoxEntities == null) superviseMemoBoxEntities = new ArrayList<SuperviseMemoBoxEntity>();
        }
        return superviseMemoBoxEntities;
    }

    /**
     * The table argument is the entity class's simple name, so renaming SuperviseMemoBoxEntity
     * changes which table is targeted. Rows are matched on ID.
     */
    public void delSupervise(String id) {
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.deleteData(SuperviseMemoBoxEntity.class.getSimpleName(), "ID = ?", new String[]{id});
        }
    }

    public List<FriendBoxRecordEntity> getFriendMemoBoxRecord(long startTimeMillis, String limit) {
        List<FriendBoxRecordEntity> records = new ArrayList<FriendBoxRecordEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();

            // Uses the same one-hour-ahead bound as getMemoBoxRecord, but here display_time must
            // be strictly below it and op is not filtered.
            int ctime = (int)(System.currentTimeMillis()/1000l) + 3600;
            String conditonSql = "milli_time >= ? and " + "display_time < ?" ;
            // Sorts by uid and then by newest display_time, so each friend's records sit together.
            records = (List<FriendBoxRecordEntity>) em.query(FriendBoxRecordEntity.class,false,conditonSql,new String[]{String.format("%d",startTimeMillis), ctime+""},null,null,"uid, display_time DESC",limit);
            if (records == null) records = new ArrayList<FriendBoxRecordEntity>();
        }
        return records;
    }

    /**
     * Removes only the friend's info row; their records stay until delFriendRecord runs.
     */
    public void delFriend(long uid) {
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.deleteData(FriendInfoEntity.class.getSimpleName(), "uid = ?", new String[] {String.format("%d", uid)});
        }
    }

    public void delFriendRecord(long uid) {
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.deleteData(FriendBoxRecordEntity.class.getSimpleName(), "uid = ?", new String[] {String.format("%d", uid)});
        }
    }

    /**
     * Deletes only rows for this uid and device whose action equals 255; rows with other actions
     * are kept.
     */
    public void delFriendUnsureRecord(long uid,String bleAddress) {
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            em.deleteData(FriendBoxRecordEntity.class.getSimpleName(), "uid = ? and ble_address = ? and action=?", new String[] {uid+"",bleAddress,"255"});
        }
    }

    public List<MessageEntity> getMessageList() {
        List<MessageEntity> messageEntities = new ArrayList<MessageEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            // Highest msg_seq comes first.
            messageEntities = (List<MessageEntity>) em.query(MessageEntity.class, false, null, null, null, null, "msg_seq DESC", null);
            if (messageEntities == null) messageEntities = new ArrayList<MessageEntity>();
        }
        return messageEntities;
    }

    public List<UserInfoEntity> getUserInfo(){
        List<UserInfoEntity> userInfoEntities = new ArrayList<UserInfoEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            userInfoEntities = (List<UserInfoEntity>) em.query(UserInfoEntity.class, false, null, null, null, null, null, null);
            if (userInfoEntities == null) userInfoEntities = new ArrayList<UserInfoEntity>();
        }
        return userInfoEntities;
    }

    public List<BoxAlarmDescHistoryEntity> getAlarmDescHistoryEntity(){
        List<BoxAlarmDescHistoryEntity> alarmHistoryDescEntities = new ArrayList<BoxAlarmDescHistoryEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            alarmHistoryDescEntities = (List<BoxAlarmDescHistoryEntity>) em.query(BoxAlarmDescHistoryEntity.class, false, null, null, null, null, null, null);
            if (alarmHistoryDescEntities == null) alarmHistoryDescEntities = new ArrayList<BoxAlarmDescHistoryEntity>();
        }
        return alarmHistoryDescEntities;
    }

    public List<BoxGeofenceEntity> getAllBoxGeofence() {
        List<BoxGeofenceEntity> boxGeofenceEntities = new ArrayList<BoxGeofenceEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            boxGeofenceEntities = (List<BoxGeofenceEntity>) em.query(BoxGeofenceEntity.class, false, null, null, null, null, null, null);
            if (boxGeofenceEntities == null) boxGeofenceEntities = new ArrayList<BoxGeofenceEntity>();
        }
        return boxGeofenceEntities;
    }

    public List<RefillReminderEntity> getAllRefillReminder() {
        List<RefillReminderEntity> refillReminderEntities = new ArrayList<RefillReminderEntity>();
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            refillReminderEntities = (List<RefillReminderEntity>) em.query(RefillReminderEntity.class, false, null, null, null, null, null, null);
            if (refillReminderEntities == null) refillReminderEntities = new ArrayList<RefillReminderEntity>();
        }
        return refillReminderEntities;
    }

    /**
     * Returns null rather than an empty list for a null or empty query or an unavailable factory.
     */
    public List<DrugEntity> queryDrugs(String queryString) {
        List<DrugEntity> entityList = null;
        if (!TextUtils.isEmpty(queryString)
                && helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase()
                .isOpen()) {
            synchronized (mWLock) {
                EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
                String sql = "name like ?";
                // Substring match on name, so "asp" becomes "%asp%", and any % or _ inside
                // queryString also act as LIKE wildcards. Returns at most 10 rows, ordered by
                // name.
                entityList = (List<DrugEntity>) em.query(DrugEntity.class, "DrugEntity", true, sql,
                                                         new String[]{"%" + queryString + "%"}, null, null, "name", "10");
            }
        }
        return entityList;
    }

    public int queryDrugCount() {
        int count = 0;
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            // COUNT(*) always yields one row, so moveToFirst lands on it and column 0 holds the
            // total. The cursor is closed once the value is read.
            Cursor cursor = em.rawQuery("SELECT COUNT(*) FROM DrugEntity", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    public void insertDrugs(List<DrugEntity> entityList) {
        // Does nothing for a null or empty list or an unavailable factory.
        if (entityList == null || entityList.size() == 0 || helper.getEntityManagerFactoryBase() == null || !helper.getEntityManagerFactoryBase().isOpen()) {
            return;
        }

        synchronized (mWLock) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            // All persists share one transaction under the shared lock, so the batch is committed
            // once rather than row by row; commit runs before end.
            EntityTransaction transaction = em.getTransaction();
            transaction.begin();
            for (DrugEntity drugEntity : entityList) {
                // insert entity
                em.persist(drugEntity);
            }
            transaction.commit();
            transaction.end();
        }

    }

    public int delDrugHistory(int id) {
        int limit = 0;
        if (helper.getEntityManagerFactoryBase() != null && helper.getEntityManagerFactoryBase().isOpen()) {
            EntityManager em = helper.getEntityManagerFactoryBase().createEntityManager();
            // Deletes history rows whose pillId equals id and returns what deleteData reports, or
            // 0 when the factory is unavailable.
            limit = em.deleteData(BoxAlarmDescHistoryEntity.class.getSimpleName(), "pillId = ?", new String[] {String.format("%d", id)});
        }
        return limit;
    }
}
