/*
 * Stores the signed-in user's account profile and converts it to and from the protocol UserInfo
 * message. parseFrom fills fields from a received message, update merges a newer entity into this
 * one, clone makes a shallow copy, and toMemoBoxUserInfo builds an outgoing message. saveToDB
 * keeps just one user: once the open and isValid checks pass, it clears the entity's table and
 * then adds this row, with uid as the unique key.
 */
package com.jalrafen.sdk.support.data.db.struct;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.Arrays;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "uid")
public class UserInfoEntity extends Entity {

    public static ParcelableObject.CreatorImpl<UserInfoEntity> CREATOR = new ParcelableObject.CreatorImpl<>(UserInfoEntity.class);



    public @unique long uid;
    public String email;
    public String tel;
    /**
     * Defaults to the text NULL, not a null reference, so an unset nick name is non-empty and
     * toMemoBoxUserInfo sends it.
     */
    public String nick_name = new String("NULL");
    public int gender;
    public int register_time;
    public String head_portrait_format;
    public byte[] head_portrait_md5;
    public byte[] public_data;
    public byte[] private_data;
    public long healthid;
    public int login_type;

    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }
    /**
     * Returns false and changes nothing when info is null. uid comes from the argument, not the
     * message. Portrait digest, portrait format and public and private data are copied only when
     * present, and the digest only when non-empty, so an absent field keeps the value already
     * held. Enums are stored by their numbers.
     */
    public boolean parseFrom(long uid, Account.UserInfo info) {

        if (info == null) {

            return false;

        }

        //基本信息

        this.email = info.getEmail();
        this.tel = info.getTel();
        this.nick_name = info.getNickName();
        this.gender = info.getGender().getNumber();
        if (info.hasHeadPortraitMd5() && !info.getHeadPortraitMd5().isEmpty()) {
            this.head_portrait_md5 = info.getHeadPortraitMd5().toByteArray();

        }

        if (info.hasHeadPortraitFormat()) {
            this.head_portrait_format = info.getHeadPortraitFormat();
        }

        this.register_time = info.getRegisterTime();
        //可以为空
        if (info.hasPublicData()) {

            this.public_data = info.getPublicData().toByteArray();

        }

        //可以为空
        if (info.hasPrivateData()) {
            this.private_data = info.getPrivateData().toByteArray();

        }

        this.healthid = info.getHealthid();
        this.login_type = info.getLoginType().getNumber();
        this.uid = uid;
        return true;

    }

    /**
     * Sets text and byte fields only when non-empty and copies byte arrays into new ByteStrings.
     * gender and login_type are always set and must be numbers the protocol enums know, since
     * valueOf returns null for others and the builder setter rejects null.
     */
    public Account.UserInfo.Builder toMemoBoxUserInfo() {

        Account.UserInfo.Builder user_info = Account.UserInfo.newBuilder();
        if (!TextUtils.isEmpty(this.email)) {
            user_info.setEmail(this.email);
        }
        if (!TextUtils.isEmpty(this.tel)) {
            user_info.setTel(this.tel);
        }
        if (!TextUtils.isEmpty(this.nick_name)) {
            user_info.setNickName(this.nick_name);
        }
        if (!StringUtils.isEmpty(this.head_portrait_md5)) {
            user_info.setHeadPortraitMd5(ByteString.copyFrom(this.head_portrait_md5));
        }
        if (!StringUtils.isEmpty(this.head_portrait_format)) {
            user_info.setHeadPortraitFormat(this.head_portrait_format);
        }
        if (!StringUtils.isEmpty(this.public_data)) {
            user_info.setPublicData(ByteString.copyFrom(this.public_data));
        }

        if (!StringUtils.isEmpty(this.private_data)) {
            user_info.setPrivateData(ByteString.copyFrom(this.private_data));
        }
        user_info.setGender(Account.emGender.valueOf(this.gender));
        user_info.setRegisterTime(this.register_time);
        user_info.setLoginType(Account.emLoginType.valueOf(this.login_type));
        user_info.setHealthid(this.healthid);
        return user_info;
    }


    /**
     * update user info when exists the same account id ,update it
     *
     * @param new_user_info newer data
     */
    public void update(UserInfoEntity new_user_info) {
        // Empty or null text and byte fields in the newer entity leave the current values in
        // place, while gender, register_time, login_type, healthid and uid are always overwritten,
        // even with 0. Byte arrays are taken by reference.
        if (!TextUtils.isEmpty(new_user_info.email)) {
            this.email = new_user_info.email;
        }
        if (!TextUtils.isEmpty(new_user_info.tel)) {
            this.tel = new_user_info.tel;
        }

        if (!(TextUtils.isEmpty(new_user_info.nick_name) || new_user_info.nick_name.equals(""))) {
            this.nick_name = new_user_info.nick_name;
        }

        if (!StringUtils.isEmpty(new_user_info.head_portrait_md5)) {
            this.head_portrait_md5 = new_user_info.head_portrait_md5;
        }
        if (!StringUtils.isEmpty(new_user_info.head_portrait_format)) {
            this.head_portrait_format = new_user_info.head_portrait_format;

        }
        if (!StringUtils.isEmpty(new_user_info.public_data)) {
            this.public_data = new_user_info.public_data;

        }
        if (!StringUtils.isEmpty(new_user_info.private_data)) {
            this.private_data = new_user_info.private_data;

        }
        this.gender = new_user_info.gender;
        this.register_time = new_user_info.register_time;
        this.login_type = new_user_info.login_type;
        this.healthid = new_user_info.healthid;
        this.uid = new_user_info.uid;
    }

    @Override
    public UserInfoEntity clone() {
        // Copies each field by assignment, so both objects share the same byte arrays, and
        // changing bytes in one shows in the other.
        UserInfoEntity new_user_info = new UserInfoEntity();
        new_user_info.email = this.email;
        new_user_info.tel = this.tel;
        new_user_info.nick_name = this.nick_name;
        new_user_info.gender = this.gender;
        new_user_info.head_portrait_md5 = this.head_portrait_md5;
        new_user_info.head_portrait_format = this.head_portrait_format;
        new_user_info.register_time = this.register_time;
        new_user_info.public_data = this.public_data;
        new_user_info.private_data = this.private_data;
        new_user_info.login_type = this.login_type;
        new_user_info.healthid = this.healthid;
        new_user_info.uid = this.uid;

        return new_user_info;

    }

    public void saveToDB() {

        // Nothing is written when the controller is closed or the entity fails isValid, and the
        // caller gets no result saying which.
        if (BaseApplication.mQQCore.mDBDataController.isOpen() && isValid()) {

            // Clearing first means the table holds only this user after the add.
            BaseApplication.mQQCore.mDBDataController.clearData(getTableName());

            BaseApplication.mQQCore.mDBDataController.addEntity(this);

        }

    }

    public boolean isValid() {

        // A user counts as valid with a nonzero healthid, a non-empty email or a non-empty tel;
        // uid is not checked. Example: healthid 0, an empty email and a null tel give false and an
        // error log.
        if (this.healthid != 0 || !TextUtils.isEmpty(this.email) || !TextUtils.isEmpty(this.tel)) {
            return true;
        } else {

            LogUtils.e(UserInfoEntity.class.getSimpleName(), "isValid", "验证失败！" + toString());
            return false;
        }

    }

    @Override
    public String toString() {
        return "UserInfoEntity{" +
                "uid=" + uid +
                ", email='" + email + '\'' +
                ", tel='" + tel + '\'' +
                ", nick_name='" + nick_name + '\'' +
                ", gender=" + gender +
                ", register_time=" + register_time +
                ", head_portrait_format='" + head_portrait_format + '\'' +
                ", head_portrait_md5=" + Arrays.toString(head_portrait_md5) +
                ", public_data=" + Arrays.toString(public_data) +
                ", private_data=" + Arrays.toString(private_data) +
                ", healthid=" + healthid +
                ", login_type=" + login_type +
                '}';
    }
}
