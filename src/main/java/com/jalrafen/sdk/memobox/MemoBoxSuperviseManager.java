/*
 * Keeps one in-memory list that mixes supervision records loaded from the local database with
 * friend entries whose supervision status qualifies. loadLocalSupervise replaces the list with
 * database rows. getSuperviseListData then merges qualifying friends from the friend manager, and
 * on the way it deletes stored records that a friend entry now covers. The lookup methods scan the
 * same list by record ID, by virtual account ID or uid text, or by contact fields. Load before
 * merging, or there are no stored records to reconcile.
 */
package com.jalrafen.sdk.memobox;

import android.text.TextUtils;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;

import java.util.ArrayList;
import java.util.List;

public class MemoBoxSuperviseManager {
    private static final String LOG_TAG = MemoBoxSuperviseManager.class.getSimpleName();
    //联系人被监护
    public static final int SS_SUPERVISED = 1;
    //监护联系人
    public static final int SS_SUPERVISING = 2;
    //联系人主动绑定做为监护人
    public static final int SS_SUPERVISED_MUTUAL = 3;
    //监护异常
    public static final int SS_SUPERVISED_BUT_UNAVAILABLE = 5;
    /**
     * The methods here only ever put SuperviseMemoBoxEntity and FriendInfoEntity objects in this
     * list, and addWithFriendEntity's cast relies on that.
     */
    private ArrayList<Entity> superviseEntities = new ArrayList<>();


    public MemoBoxSuperviseManager() {

    }

    /**
     * Any other Entity subtype is ignored, so nothing is added.
     */
    public void addSuperviseEntity(Entity entity) {
        if (entity instanceof SuperviseMemoBoxEntity) {
            addWithSuperviseEntity((SuperviseMemoBoxEntity) entity);
        } else if (entity instanceof FriendInfoEntity) {
            addWithFriendEntity((FriendInfoEntity) entity);
        }
    }

    /**
     * Removes the first record with the same ID, then appends, so an updated record moves to the
     * end of the list instead of keeping its slot.
     */
    private void addWithSuperviseEntity(SuperviseMemoBoxEntity entity) {
        for (int i = 0; i < superviseEntities.size(); i++) {
            Entity indexEntity = superviseEntities.get(i);
            if (indexEntity instanceof SuperviseMemoBoxEntity) {
                SuperviseMemoBoxEntity superviseMemoBoxEntity = (SuperviseMemoBoxEntity) indexEntity;
                if (superviseMemoBoxEntity.getID().equals(entity.getID())) {
                    superviseEntities.remove(i);
                    break;
                }
            }
        }
        superviseEntities.add(entity);
    }

    private void addWithFriendEntity(FriendInfoEntity entity) {
        boolean isAddToList = true;
        // Walks backwards so that removing index i does not shift entries that are still
        // unvisited; every earlier friend entry with the same virtual account ID or uid is
        // dropped.
        for (int i = superviseEntities.size() - 1; i >= 0; i--) {
            Entity indexEntity = superviseEntities.get(i);
            if (indexEntity instanceof FriendInfoEntity) {
                if (entity.isVirtualAccount()) {
                    if (((FriendInfoEntity) indexEntity).getVirtualAccountid().equals(entity.getVirtualAccountid())) {
                        superviseEntities.remove(i);
                    }
                } else {
                    if (((FriendInfoEntity) indexEntity).uid == entity.uid) {
                        superviseEntities.remove(i);
                    }
                }
            } else {
                // For a virtual friend with status 5 whose stored record has the same ID: a type 0
                // record wins and the friend is not added; any other type is deleted from the
                // database and the list, and the friend is added.
                if (entity.isVirtualAccount() && ((SuperviseMemoBoxEntity) indexEntity).getID().equals(entity.getVirtualAccountid()) && entity.supervised_status == SS_SUPERVISED_BUT_UNAVAILABLE) {
                    if (((SuperviseMemoBoxEntity) indexEntity).getType() == 0) {
                        isAddToList = false;
                    } else {
                        BaseApplication.mQQCore.mDBDataController.delSupervise(entity.getVirtualAccountid());
                        superviseEntities.remove(i);
                    }
                }
            }
        }
        if (isAddToList) {
            superviseEntities.add(entity);
        }
    }

    /**
     * Passes true, so unavailable friends are merged too; getSuprviseFriendList may already have
     * deleted matching stored records. Returns the live list, not a copy.
     */
    public ArrayList<Entity> getSuperviseListData() {
        ArrayList<FriendInfoEntity> list = getSuprviseFriendList(true);
        for (int i = 0; i < list.size(); i++) {
            addSuperviseEntity(list.get(i));
        }
        return superviseEntities;
    }

    public SuperviseMemoBoxEntity findSuperviseWithID(String id) {
        for (int i = 0; i < superviseEntities.size(); i++) {
            Entity entity = superviseEntities.get(i);
            if (entity instanceof SuperviseMemoBoxEntity) {
                SuperviseMemoBoxEntity superviseMemoBoxEntity = (SuperviseMemoBoxEntity) entity;
                if (superviseMemoBoxEntity.getID().equals(id)) {
                    return superviseMemoBoxEntity;
                }
            }
        }
        return null;
    }

    /**
     * Virtual friends match on their virtual account ID, all others on the decimal text of uid;
     * for example, uid 42 matches "42".
     */
    public FriendInfoEntity findFriendWithID(String id) {
        for (int i = 0; i < superviseEntities.size(); i++) {
            Entity entity = superviseEntities.get(i);
            if (entity instanceof FriendInfoEntity) {
                FriendInfoEntity friendInfoEntity = (FriendInfoEntity) entity;
                boolean flag = false;
                if (friendInfoEntity.isVirtualAccount()) {
                    if (friendInfoEntity.getVirtualAccountid().equals(id)) {
                        flag = true;
                    }
                } else {
                    if (("" + friendInfoEntity.uid).equals(id)) {
                        flag = true;
                    }
                }
                if (flag) {
                    return friendInfoEntity;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first friend entry that isSameUser matches, in list order, or null when none
     * does.
     */
    public FriendInfoEntity getFriendInfoByUserInfo(UserInfoEntity mUserInfo) {
        FriendInfoEntity friendInfoEntity = null;
        if (superviseEntities == null) {
            return friendInfoEntity;
        }
        for (int i = 0; i < superviseEntities.size(); i++) {
            Entity entity = superviseEntities.get(i);
            if (entity instanceof FriendInfoEntity) {
                friendInfoEntity = (FriendInfoEntity) entity;
                if (isSameUser(friendInfoEntity, mUserInfo)) {
                    return friendInfoEntity;
                }
            }
        }
        return null;
    }

    private boolean isSameUser(FriendInfoEntity friend, UserInfoEntity user) {
        if (friend == null || user == null) {
            LogUtils.e(LOG_TAG, "isSameUser", "friend or user null,friend:" + friend + ",user:" + user);
            return false;
        }
        // One equal field is enough. An empty email or tel and a healthid of 0 never count, so two
        // entries that both leave a field blank are not taken as the same user.
        if ((!TextUtils.isEmpty(friend.email) && friend.email.equals(user.email)) || (!TextUtils.isEmpty(friend.tel) && friend.tel.equals(user.tel)) || (friend.healthid != 0 && friend.healthid == user.healthid)) {
            return true;
        }
        return false;
    }

    private boolean checkIsSuperviseFriend(FriendInfoEntity friendInfoEntity, boolean isShowUnavailable) {
        // Statuses 1 and 3 always qualify, status 5 only when isShowUnavailable is set, and status
        // 2 never does.
        if ((isShowUnavailable && friendInfoEntity.supervised_status == SS_SUPERVISED_BUT_UNAVAILABLE) || friendInfoEntity.supervised_status == SS_SUPERVISED || friendInfoEntity.supervised_status == SS_SUPERVISED_MUTUAL) {
            return true;

        }
        return false;
    }

    /**
     * Besides filtering, each qualifying friend triggers deleteSuperviseDB with its virtual
     * account ID or uid text, so stored records shrink as friends take their place.
     */
    public ArrayList<FriendInfoEntity> getSuprviseFriendList(boolean isShowUnavailable) {
        ArrayList<FriendInfoEntity> superviseFriendList = new ArrayList<>();
        FriendInfoEntity friend;
        List<FriendInfoEntity> friendList = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendEntityList();
        int nfollow = friendList.size();

        for (int i = 0; i < nfollow; i++) {
            friend = friendList.get(i);
            LogUtils.i(LOG_TAG, "getSuprviseFriendList==" + friend.toString());
            if (checkIsSuperviseFriend(friend, isShowUnavailable)) {
                if (friend.isVirtualAccount()) {
                    deleteSuperviseDB(friend.getVirtualAccountid(), friend.supervised_status);
                } else {
                    deleteSuperviseDB(friend.uid + "", friend.supervised_status);
                }
                superviseFriendList.add(friend);
            }
        }
        return superviseFriendList;
    }

    //判断是否有监护联系人
    public boolean isHasSuperviseFriend() {
        // Counts unavailable friends as well and stops at the first qualifying friend; an empty
        // friend list gives false.
        FriendInfoEntity friend;
        boolean hasSupervisedUnavailable = false;
        List<FriendInfoEntity> friendList = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendEntityList();
        int nfollow = friendList.size();

        for (int i = 0; i < nfollow; i++) {
            friend = friendList.get(i);
            hasSupervisedUnavailable = checkIsSuperviseFriend(friend, true);
            if (hasSupervisedUnavailable) {
                return hasSupervisedUnavailable;
            }
        }
        return hasSupervisedUnavailable;
    }

    /**
     * Handles only the first record with this ID. Status 5 keeps the record so that
     * addWithFriendEntity can still decide between it and the friend; any other status deletes it
     * from both the database and the list.
     */
    private void deleteSuperviseDB(String id, int supervised_status) {
        for (int i = 0; i < superviseEntities.size(); i++) {
            Entity entity = superviseEntities.get(i);
            if (entity instanceof SuperviseMemoBoxEntity) {
                SuperviseMemoBoxEntity superviseMemoBoxEntity = (SuperviseMemoBoxEntity) entity;
                if (superviseMemoBoxEntity.getID().equals(id)) {
                    if (supervised_status == SS_SUPERVISED_BUT_UNAVAILABLE) {
                        return;
                    }
                    BaseApplication.mQQCore.mDBDataController.delSupervise(id);
                    superviseEntities.remove(i);
                    return;
                }
            }
        }
    }

    public void loadLocalSupervise() {
        List<SuperviseMemoBoxEntity> superviseList = BaseApplication.mQQCore.mDBDataController.getSuperviseList();
        LogUtils.i(LOG_TAG, "loadLocalSupervise: superviseList " + superviseList.size());
        // Clearing first discards friend entries merged earlier, so getSuperviseListData must run
        // again afterwards.
        superviseEntities.clear();
        superviseEntities.addAll(superviseList);
        for (Entity entity : superviseEntities) {
            LogUtils.e(LOG_TAG, "[loadLocalSupervise]" + entity.toString());
        }
    }

    public void tryAddNewSuperviseReq(MessageEntity entity) {
        LogUtils.i(LOG_TAG, String.format("[Supervise] tryAddNewSuperviseReq: accept %s", entity.from_accountid));
        UserInfoEntity user = new UserInfoEntity();
        user.email = entity.from_accountid;
        user.nick_name = entity.from_nickname;
        // The sender's account ID is sent as the email of a minimal user, with an empty string,
        // the message's expand text and its sequence number.
        BaseApplication.mQQCore.mBusinessManager.addSuperviseFriend(user, "", entity.expand_text, entity.msg_seq);
    }
}
