/*
 * Holds one friend's profile and settings as a database row, unique by accountid with REPLACE as
 * the conflict clause; parseFrom fills it from the MemoBox.FriendInfo message. The account id
 * comes from the first non-empty of email, tel, healthid and nick_name, and equality matches on
 * that id or on uid. Setting flags live as bits of option. A FriendStatus and a transient
 * FriendAlarmManager travel with the object, and parsing keeps the alarm manager's uid in step
 * with the friend's uid.
 */
package com.jalrafen.sdk.support.data.db.struct;

import android.text.TextUtils;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.memobox.FriendAlarmManager;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.support.msgobserver.business.helper.FriendStatus;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.Arrays;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "accountid")
public class FriendInfoEntity extends Entity {

    public static ParcelableObject.CreatorImpl<FriendInfoEntity> CREATOR =
            new ParcelableObject.CreatorImpl<>(FriendInfoEntity.class);

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }

    /**
     * parseFrom and getAlarmManager recreate this whenever it is null, so read it through
     * getAlarmManager rather than through the field.
     */
    public transient FriendAlarmManager alarmManager;

    @unique
    public String accountid;
    public String email;
    public String tel;
    public long uid;
    public int option;

    /**
     * Cleared to 0 by resetStatus; parseFrom does not set it.
     */
    public long max_record_millis;
    public long min_record_millis;

    public String tag_name;

    public String head_portrait_format;
    public byte head_portrait_md5[];

    public int added;
    public int ctime;
    public String head_portrait_url;

    public int supervised_status;
    public long healthid;
    public String nick_name;

    /**
     * Starts out allowed to read records, as the constructor sets it.
     */
    public FriendStatus mStatus = new FriendStatus();

    public FriendInfoEntity() {
        mStatus.setIsAllowedReadRecord(true);
        alarmManager = new FriendAlarmManager();
    }

    /**
     * Returns false only for a null message; otherwise it copies the fields and returns true.
     * Fields the message does not supply here, such as ctime, added and head_portrait_url, keep
     * their current values.
     */
    public boolean parseFrom(MemoBox.FriendInfo friendInfo) {
        if (friendInfo == null) {
            return false;
        }
        uid = friendInfo.getUid();
        if (alarmManager == null) alarmManager = new FriendAlarmManager();
        // Keeps the alarm manager bound to this friend's uid.
        alarmManager.uid = uid;


        email = friendInfo.getEmail();
        tel = friendInfo.getTel();
        healthid = friendInfo.getHealthid();
        nick_name = friendInfo.getNickName();
        // Must follow the email, tel, healthid and nick_name assignments, because the id is built from them.
        accountid = getAccountid();


        supervised_status = friendInfo.getSupervisedStatus();
        tag_name = friendInfo.getTagName();
        if (friendInfo.hasHeadPortraitFormat()) {
            head_portrait_format = friendInfo.getHeadPortraitFormat();
        }
        // An empty md5 is skipped, which leaves any earlier value in place.
        if (friendInfo.hasHeadPortraitMd5() && !friendInfo.getHeadPortraitMd5().isEmpty()) {
            head_portrait_md5 = friendInfo.getHeadPortraitMd5().toByteArray();
        }
        option = friendInfo.getOption();
        return true;
    }


    // Friends match by a non-empty account id or by a non-zero uid
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FriendInfoEntity that = (FriendInfoEntity) o;

        if (!TextUtils.isEmpty(accountid) && accountid.equals(that.accountid)) {
            return true;
        }

        if (uid != 0 && uid == that.uid) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equality may rest on either accountid or uid alone, so neither field can feed the hash.
        return 0;
    }


    public void saveToDB() {
        BaseApplication.mQQCore.mDBDataController.addEntity(this);

    }

    // A cleared option bit means the setting is enabled
    public boolean isMissedNotifyMe() {
        // Example: option 2 reads false, while option 0 or 4 reads true.
        return ((option & 2) == 0);
    }

    public boolean isAllowedSeeMyRecord() {
        return (option & 4) == 0;
    }

    /**
     * Unlike bits 2 and 4, bit 8 means enabled when it is set, and no method here changes it.
     */
    public boolean isUnsureNotifyMe() {
        return (option & 8) > 0;
    }

    public void setMissedNotifyMe() {
        // Example: option 6 becomes 4, leaving the see-my-record bit alone.
        option &= ~2;
    }

    public void setAllowedSeeMyRecord() {
        option &= ~4;
    }

    public void unsetMissedNotifyMe() {
        // Example: option 4 becomes 6.
        option |= 2;
    }

    public void unsetAllowedSeeMyRecord() {
        option |= 4;
    }

    @Override
    public String toString() {
        return "FriendInfoEntity{" +
                "accountid='" + accountid + '\'' +
                ", email='" + email + '\'' +
                ", tel='" + tel + '\'' +
                ", uid=" + uid +
                ", option=" + option +
                ", nick_name='" + nick_name + '\'' +
                ", tag_name='" + tag_name + '\'' +
                ", head_portrait_format='" + head_portrait_format + '\'' +
                ", head_portrait_md5=" + Arrays.toString(head_portrait_md5) +
                ", max_record_millis=" + max_record_millis +
                ", min_record_millis=" + min_record_millis +
                ", added=" + added +
                ", ctime=" + ctime +
                ", head_portrait_url='" + head_portrait_url + '\'' +
                ", mStatus=" + mStatus +
                ", supervised_status=" + supervised_status +
                ", healthid=" + healthid +
                '}';
    }

    public static void clearTable() {
        BaseApplication.mQQCore.mDBDataController.clearData(FriendInfoEntity.class.getSimpleName());
    }

    public FriendStatus getStatus() {

        return mStatus;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public FriendInfoEntity setStatus(FriendStatus status) {
        mStatus = status;
        return this;

    }

    public boolean isWaiting() {
        // Only added equal to 1 counts as waiting.
        return added == 1;
    }

    public void resetStatus() {
        max_record_millis = 0;
        min_record_millis = 0;
    }


    /**
     * Example: with email and tel empty and healthid 42, the result is "42". If healthid is also
     * 0, nick_name is used, and when all four are empty the result is an empty string.
     */
    public String getAccountid() {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        if (!TextUtils.isEmpty(tel)) {
            return tel;
        }
        if (healthid != 0) {
            return healthid + "";
        }
        if (!TextUtils.isEmpty(nick_name)) {
            return nick_name;
        }
        return "";
    }

    /**
     * True when email, tel and healthid are all empty or zero, even if a nick_name exists.
     */
    public boolean isVirtualAccount() {

        return StringUtils.isEmpty(getRealAccountid());
    }

    public String getVirtualAccountid() {
        if (!TextUtils.isEmpty(nick_name)) {
            return nick_name;
        }
        return "";
    }

    /**
     * Same order as getAccountid but without the nick_name fallback, so only email, tel or
     * healthid count as a real id.
     */
    public String getRealAccountid() {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        if (!TextUtils.isEmpty(tel)) {
            return tel;
        }
        if (healthid != 0) {
            return healthid + "";
        }
        return "";
    }

    public FriendAlarmManager getAlarmManager() {
        if (alarmManager == null) {
            alarmManager = new FriendAlarmManager();
        }
        return alarmManager;
    }

    public void setAlarmManager(FriendAlarmManager alarmManager) {
        this.alarmManager = alarmManager;
    }

    /**
     * Prefers tag_name and falls back to nick_name when tag_name is null or empty.
     */
    public String getName() {
        return StringUtils.isEmpty(tag_name) ? nick_name : tag_name;
    }
}
