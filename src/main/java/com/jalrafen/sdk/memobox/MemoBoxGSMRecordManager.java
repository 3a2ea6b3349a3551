/*
 * Coordinates box record reports with the server download of records for GSM boxes, through the
 * event bus it joins on construction and leaves in onDestroy. When a connected, bound GSM box
 * appears and no download is running, it sets isloadRecord and starts a remote load. While that
 * flag is set, record reports from GSM boxes are parked on the device entity instead of being
 * added. The two store callbacks clear the flag and replay every parked record, so parking ends
 * only when one of them runs.
 */
package com.jalrafen.sdk.memobox;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRecordReportEvent;
import com.jalrafen.sdk.support.msgobserver.Manager;

import java.util.List;

public class MemoBoxGSMRecordManager implements Manager {


    private static final String LOG_TAG = MemoBoxGSMRecordManager.class.getSimpleName();

    /**
     * Set when a remote load starts and cleared only by the two store callbacks, so this class
     * starts no second load until one of them runs.
     */
    private boolean isloadRecord = false;

    public MemoBoxGSMRecordManager() {
        EventBus.defaultBus().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.defaultBus().unregister(this);
    }

    @Subscribe
    public void on(DeviceConnectionStateChangedEvent event){

        MemoBoxDeviceEntity device = event.getDevice();
        if(device.isConnected()&& device.isBind() && device.isGSMBox()) {
            // Keeps a second download from starting when several GSM boxes connect before the
            // first one finishes.
            if (!isloadRecord) {
                LogUtils.i(LOG_TAG, "GSM box is downloading record from server...");
                isloadRecord = true;
                BaseApplication.mQQCore.mMemoBoxRecordManager.loadRemoteNewer();
            }
        }

    }

    @Subscribe
    public void on(DeviceRecordReportEvent event){

        MemoBoxDeviceEntity device = event.getDevice();
        // Reports for devices the device manager does not know are dropped.
        if(BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(device.getDeviceId())!=null){
            if(!device.isGSMBox() || !isloadRecord ) {
                LogUtils.i(LOG_TAG, "add box record...");
                BaseApplication.mQQCore.mMemoBoxRecordManager.addSwitchRecordFromBox(device,event.getRecordNotification());
            } else {
                // The record is set on both the event's entity and the manager's entity; the
                // replay reads only the manager's list.
                LogUtils.i(LOG_TAG, "GSM box is downloading... save the record to deviceEntity");
                device.setSwitchRecord(event.getRecordNotification());
                BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(device.getDeviceId()).setSwitchRecord(event.getRecordNotification());
            }
        }
    }

    /**
     * Replays only when a download was running, so a stray call does nothing; each record is
     * cleared after it is added so it is added once.
     */
    public void storeRecordFromServerSuccess(){
        LogUtils.i(LOG_TAG, "download record form server success !");
        if(isloadRecord){
            isloadRecord = false;
            List<MemoBoxDeviceEntity> deviceEntities = BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllDevices();
            for(int i=0;i<deviceEntities.size();i++){
                if(deviceEntities.get(i).getSwitchRecord()!=null){
                    LogUtils.i(LOG_TAG, "add box record from deviceEntity ："+deviceEntities.get(i).getName());
                    BaseApplication.mQQCore.mMemoBoxRecordManager.addSwitchRecordFromBox(deviceEntities.get(i),deviceEntities.get(i).getSwitchRecord());
                    deviceEntities.get(i).setSwitchRecord(null);
                }
            }
        }
    }

    public void storeRecordFromServerFailed(){
        LogUtils.i(LOG_TAG, "download record form server failed !");
        // Same replay as on success, so records reported during a failed download are still added.
        if(isloadRecord){
            isloadRecord =false;
            List<MemoBoxDeviceEntity> deviceEntities = BaseApplication.mQQCore.mMemoBoxDeviceManager.getAllDevices();
            for(int i=0;i<deviceEntities.size();i++){
                if(deviceEntities.get(i).getSwitchRecord()!=null){
                    BaseApplication.mQQCore.mMemoBoxRecordManager.addSwitchRecordFromBox(deviceEntities.get(i),deviceEntities.get(i).getSwitchRecord());
                    deviceEntities.get(i).setSwitchRecord(null);
                }
            }
        }
    }
}
