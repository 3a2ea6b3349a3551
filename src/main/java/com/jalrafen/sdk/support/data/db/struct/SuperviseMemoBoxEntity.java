/*
 * Holds one supervision request for a memo box, keyed by the unique string ID, with rows of the
 * same ID replaced. Its wait state is derived on demand: getAcceptTimeLeft compares the current
 * time in seconds with creatTime plus waitingTime, and getState turns that into 2 or 1. Equality
 * and hashing follow ID alone, and saving and clearing go through the application's shared DB
 * controller.
 */
package com.jalrafen.sdk.support.data.db.struct;

import android.text.TextUtils;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.unique;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;
import com.jalrafen.sdk.utils.common.lang.GMTime;

@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = "ID")
public class SuperviseMemoBoxEntity extends Entity {

    public static ParcelableObject.CreatorImpl<SuperviseMemoBoxEntity> CREATOR = new ParcelableObject.CreatorImpl<>(SuperviseMemoBoxEntity.class);

    public byte[] boxID;


    public int state;
    public @unique
    String ID;


    public String nickName;
    public int waitingTime;
    public int supervisedStatus;
    public int creatTime;
    public boolean isForce;



    public int type;
    public long uid;


    public SuperviseMemoBoxEntity() {

    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getBoxID() {
        return boxID;
    }

    public void setBoxID(byte[] boxID) {
        this.boxID = boxID;
    }

    // 2: 等待超时, 1: 等待验证
    public int getState(){
        // The stored state is overwritten on each call, so a value set through setState lasts only
        // until the next getState.
        if(getAcceptTimeLeft() == 0){
            state = 2;
        }else {
            state = 1;
        }
        return state;
    }

    public void setState(int state){
        this.state = state;
    }

    public int getWaitingTime(){
        return waitingTime;
    }




    /**
     * Seconds left before waitingTime runs out since creatTime, floored at 0. Example: with
     * creatTime 1000 and waitingTime 300, it returns 100 at 1200; at 1300 the elapsed 300 is not
     * greater, so 300-300 gives 0; at 1400 it returns 0. A clock earlier than creatTime gives more
     * than waitingTime.
     */
    public int getAcceptTimeLeft() {
        int now = GMTime.now().toTimeSeconds();
        int delta_time = now -creatTime;
        return delta_time > waitingTime ? 0 : waitingTime - delta_time;
    }




    public int getSupervisedStatus(){

        return supervisedStatus;

    }



    public void setSupervisedStatus(int supervisedStatus){
        this.supervisedStatus = supervisedStatus;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }


    public int getCreatTime() {
        return creatTime;
    }


    public void setCreatTime(int creatTime) {
        this.creatTime = creatTime;
    }

    public boolean isForce() {
        return isForce;
    }

    public void setForce(boolean force) {
        isForce = force;
    }



    @Override
    public ParcelableObject.CreatorImpl getCreator() {
        return CREATOR;
    }


    public void saveToDB() {

        BaseApplication.mQQCore.mDBDataController.addEntity(this);

    }

    public static void clearTable() {

        // Clears the whole table named after this class.
        BaseApplication.mQQCore.mDBDataController.clearData(SuperviseMemoBoxEntity.class.getSimpleName());

    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SuperviseMemoBoxEntity that = (SuperviseMemoBoxEntity) o;

        // Two objects with a null or empty ID are never equal unless they are the same object.
        return !TextUtils.isEmpty(ID) && ID.equals(that.ID);

    }


    @Override
    public int hashCode() {
        // A null ID hashes to 0, which matches equals since it compares only ID.
        return ID != null ? ID.hashCode() : 0;
    }



    @Override
    public String toString() {
        return "SuperviseMemoBoxEntity{" +
                "boxID=" + boxID +
                ", state='" + state + '\'' +
                ", ID='" + ID + '\'' +
                ", waitingTime=" + waitingTime +
                ", supervisedStatus=" + supervisedStatus +
                ", isForce=" + isForce +
                ", type=" + type +
                ", uid=" + uid +
                '}';
    }
}
