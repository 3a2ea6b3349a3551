/*
 * Keeps an in-memory index of misplace-reminder geofences per device, mirrors it in the database,
 * and passes each change to a GeofenceOperater that registers or unregisters the alert. load fills
 * the index once per login from stored rows, and onLogout unregisters every alert and clears the
 * index. The mIsInit flag links those two and also decides whether removeSavedGeofences deletes
 * rows or only resets them. Add, update and remove each call the operator first, then update the
 * database and index, and report to the caller's listener. setGeofenceOperater must be called
 * before any method that registers or unregisters alerts.
 */
package com.jalrafen.sdk.memobox;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.BoxGeofenceEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.maps.geofence.GeofenceContents;
import com.jalrafen.sdk.support.maps.geofence.GeofenceControllerListener;
import com.jalrafen.sdk.support.maps.geofence.GeofenceInfo;
import com.jalrafen.sdk.support.maps.geofence.GeofenceOperater;
import com.jalrafen.sdk.support.service.GeofenceTransitionsIntentService;
import com.jalrafen.sdk.support.service.LocationService;
import com.jalrafen.sdk.utils.tools.Assertion;
import com.jalrafen.sdk.utils.tools.BootReceiver;
import com.jalrafen.sdk.utils.tools.NotificationUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoBoxMapsLocationManager {
    private static final String LOG_TAG = "[Maps]" + MemoBoxMapsLocationManager.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. It maps a device id to a map of request id to
     * triggered geofence, and a second entry with the same request id replaces the first.
     */
    private static HashMap<String, HashMap<String, GeofenceInfo>> mdeviceIdMapMap = new HashMap<>();
    private static final String LOG_ADD = "[Add GeofenceAlert]";
    private static final String LOG_RM = "[Remove GeofenceAlert]";
    /**
     * Set true only by updateGeofences and back to false by addGeofences and removeGeofences.
     */
    private boolean mIsUpdateInProgress = false;

    /**
     * Device id, the same value as a row's bleAddress, mapped to the geofences of that device. A
     * device with no geofences may have no entry at all.
     */
    private Map<String,
            List<GeofenceInfo>> mGeofencesMap = new
            HashMap<String, List<GeofenceInfo>>();
    /**
     * True between load and onLogout. load uses it to run only once, and removeSavedGeofences uses
     * it to choose between deleting and resetting.
     */
    private boolean mIsInit = false;

    private Context mContext;

    /**
     * Hold the geofence being added or removed by the current operation. saveGeofences and
     * removeSavedGeofences set them back to null once the database and index are updated.
     */
    private GeofenceInfo mGeofenceAdd;
    private GeofenceInfo mGeofenceRemove;
    private GeofenceControllerListener mListener;
    private GeofenceOperater mGeofenceOperater;

    public MemoBoxMapsLocationManager(Context context) {
        mContext = context;
    }

    public void setGeofenceOperater(GeofenceOperater geofenceOperater){
        mGeofenceOperater = geofenceOperater;
    }

    public void load(){

       // Repeated calls after the first return at once, so the database is read only once per
       // login.
       if(mIsInit){
            return;
        }
        mIsInit = true;

        // Clears whatever an earlier session left, so the index holds only the rows read below.
        mGeofencesMap.clear();
        mGeofenceAdd = null;
        mGeofenceRemove = null;

        List<BoxGeofenceEntity> lstBoxGeofence = BaseApplication.mQQCore.mDBDataController.getAllBoxGeofence();
        if (lstBoxGeofence == null || lstBoxGeofence.isEmpty()) {

        } else {
            LogUtils.i(LOG_TAG, "load", "loadGeofence: num " + lstBoxGeofence.size());
            BoxGeofenceEntity boxGeofenceEntity = null;
            GeofenceInfo namedGeofence = null;
            for (int i = 0; i < lstBoxGeofence.size(); i++) {
                boxGeofenceEntity = lstBoxGeofence.get(i);
                namedGeofence = new GeofenceInfo();
                namedGeofence.fromBoxGeofenceEntity(boxGeofenceEntity);
                List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(boxGeofenceEntity.bleAddress);
                if (null == lstGeofenceInfo) {
                    lstGeofenceInfo = new ArrayList<GeofenceInfo>();
                    mGeofencesMap.put(boxGeofenceEntity.bleAddress, lstGeofenceInfo);
                }
                lstGeofenceInfo.add(namedGeofence);
                // Rows are kept in the index, but their status is reset when the device has just
                // booted, when auto-login is off, or when the row was never marked as added. In
                // those cases a stored registration is not taken as live.
                if (BootReceiver.isBoot
                        || BaseApplication.mQQCore.mAccountManager.isNotAutoLogin()
                        || !namedGeofence.isAdded()){
                    namedGeofence.resetStatus();
                }
                LogUtils.i(LOG_TAG, "load", "namedGeofence:" + namedGeofence);

            }
        }
        // Runs even when no rows exist, so the location service can be checked against the current
        // state.
        LocationService.checkLocationService(mContext);
    }

    public boolean hasMisplaceReminder(MemoBoxDeviceEntity deviceEntity){
        boolean bHasMisplaceReminder = false;
        // deviceEntity must not be null here. A missing list and an empty list both give false.
        List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(deviceEntity.getDeviceId());
        if(null != lstGeofenceInfo && lstGeofenceInfo.size()>0){
            bHasMisplaceReminder = true;
        }
        return bHasMisplaceReminder;
    }

    public int getMisplaceReminderNum(MemoBoxDeviceEntity deviceEntity){
        int iMisplaceReminderNum = 0;
        // Unlike hasMisplaceReminder, this accepts null and returns 0 for it.
        if(deviceEntity != null){
            List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(deviceEntity.getDeviceId());
            if(null != lstGeofenceInfo && lstGeofenceInfo.size()>0){
                iMisplaceReminderNum = lstGeofenceInfo.size();
            }
        }
        return iMisplaceReminderNum;
    }

    public void onLogout(){
        // Cleared first, so any removeSavedGeofences call made after logout resets rows instead of
        // deleting them, and the next load reads the database again.
        mIsInit = false;
        Map<String, List<GeofenceInfo>> map = mGeofencesMap;
        // Unregisters every indexed geofence through the operator, then drops the whole index.
        // Database rows are left in place for the next load.
        for(Map.Entry<String, List<GeofenceInfo>> entry:map.entrySet()){
            List<GeofenceInfo> lstGeofenceInfo = entry.getValue();
            for(GeofenceInfo info : lstGeofenceInfo){
                mGeofenceOperater.removeGeoFenceAlert(info);
            }
        }

        mGeofencesMap.clear();
        LocationService.closeLocationService(mContext);
    }

    public List<GeofenceInfo> getGeofences(String devicId) {
        return mGeofencesMap.get(devicId);
    }

    public GeofenceInfo findGeofence(GeofenceInfo namedGeofence) {
        GeofenceInfo geofenceFound = null;
        if (null == namedGeofence) {
            return geofenceFound;
        }
        // Searches only the list of the probe's deviceId and returns the first element that
        // equals() the probe. The stored instance is returned, not the probe.
        List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(namedGeofence.deviceId);
        if (lstGeofenceInfo == null) {
            LogUtils.i(LOG_TAG, String.format("findGeofence: %s list size 0", namedGeofence.deviceId));
            return geofenceFound;
        }
        GeofenceInfo geofence;
        for (int i = 0; i < lstGeofenceInfo.size(); i++) {
            geofence = lstGeofenceInfo.get(i);
            if (geofence.equals(namedGeofence)) {
                geofenceFound = geofence;
                break;
            }
        }
        return geofenceFound;
    }
    public GeofenceInfo findGeofence(String requestId) {
        GeofenceInfo retGeofence = null;
        if (StringUtils.isEmpty(requestId)) {
            return retGeofence;
       }
        // Builds one probe that carries only the requestId, sets its deviceId to each indexed
        // device in turn, and returns the first match. HashMap gives no fixed order, so if a
        // requestId appeared under two devices either could be returned. Null or empty input
        // returns null without searching.
        GeofenceInfo namedGeofence = new GeofenceInfo();
        namedGeofence.requestId = requestId;
        LogUtils.i(LOG_TAG, String.format("findGeofence %s", requestId));
        for (Map.Entry<String, List<GeofenceInfo>> entry : mGeofencesMap.entrySet()) {
            namedGeofence.deviceId = entry.getKey();
            retGeofence = findGeofence(namedGeofence);
            if (retGeofence != null) {
                return retGeofence;
            }
        }
        LogUtils.e(LOG_TAG, String.format("GeofencesMap cnt %d, not found %s", mGeofencesMap.size(), requestId));
        return retGeofence;
    }

    public void deleteGeofence(MemoBoxDeviceEntity deviceEntity){
        // Unregisters the device's alerts, drops its index entry, and deletes its rows from the
        // database. The database delete runs even when the device had no indexed list.
        List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(deviceEntity.getDeviceId());
        if(null != lstGeofenceInfo){
            if(!lstGeofenceInfo.isEmpty()){
                for(GeofenceInfo info : lstGeofenceInfo){
                    mGeofenceOperater.removeGeoFenceAlert(info);
                }
            }
        }
        mGeofencesMap.remove(deviceEntity.getDeviceId());
        GeofenceInfo.deleteFromDB(deviceEntity.getDeviceId());
        LocationService.checkLocationService(mContext);
    }

    public boolean addGeofences(GeofenceInfo namedGeofence, GeofenceControllerListener listener) {
        // Alert registration comes before the save. If addGeoFenceAlert throws, nothing is
        // written, and only onError reaches the listener. The return value is true in every case,
        // so callers learn of failure only through the listener.
        mListener = listener;
        mGeofenceAdd = namedGeofence;
        mIsUpdateInProgress = false;
        LogUtils.i(LOG_TAG, "addGeofences: start");
        try {
            mGeofenceOperater.addGeoFenceAlert(namedGeofence);
            saveGeofences(namedGeofence);
            if (mListener != null) mListener.onGeofencesUpdated();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(LOG_ADD, e);
            if (mListener != null) mListener.onError();
        }

        return true;
    }


    public boolean updateGeofences(GeofenceInfo oldGeofence, GeofenceInfo newGeofence, GeofenceControllerListener listener) {
        boolean bRet = true;
        // The old geofence must already be in the index. If it is not, the method logs, asserts,
        // returns false and changes nothing.
        GeofenceInfo oldSavedGeofence = findGeofence(oldGeofence);
        if (oldSavedGeofence == null) {
            bRet = false;
            String errMsg = "updateGeofences not found old geofence " + oldGeofence.deviceId + " name " + oldGeofence.name;
            LogUtils.e(LOG_TAG, errMsg);
            Assertion.Assert(true, errMsg);
        } else {
            // The new geofence takes the stored device id and radius, so an update cannot move a
            // reminder to another device or change its radius.
            newGeofence.deviceId = oldSavedGeofence.deviceId;
            mGeofenceRemove = oldSavedGeofence;
            mGeofenceAdd = newGeofence;
            mListener = listener;
            mIsUpdateInProgress = true;

            //update radius
            mGeofenceAdd.radius = mGeofenceRemove.radius;

            try {
                // Unregisters the old alert before registering the new one, then applies the same
                // order to the database and index. An exception partway through leaves the earlier
                // steps done and calls onError.
                mGeofenceOperater.removeGeoFenceAlert(oldSavedGeofence);
                mGeofenceOperater.addGeoFenceAlert(newGeofence);
                removeSavedGeofences(oldSavedGeofence);
                saveGeofences(newGeofence);
                if (mListener != null) mListener.onGeofencesUpdated();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(LOG_ADD, e);
                if (mListener != null) mListener.onError();
            }
        }
        return bRet;
    }

    public boolean removeGeofences(GeofenceInfo namedGeofence, GeofenceControllerListener listener) {
        // Mirrors addGeofences: unregister first, then drop the stored copy, then notify. It also
        // returns true whether or not the steps succeed.
        mListener = listener;
        mGeofenceRemove = namedGeofence;
        mIsUpdateInProgress = false;
        LogUtils.i(LOG_TAG, "removeGeofences: start");
        try {
            mGeofenceOperater.removeGeoFenceAlert(namedGeofence);
            removeSavedGeofences(namedGeofence);
            if (mListener != null) mListener.onGeofencesUpdated();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(LOG_ADD, e);
            if (mListener != null) mListener.onError();
        }

        return true;
    }

    public List<BoxGeofenceEntity> getAllBoxGeofence() {
        return BaseApplication.mQQCore.mDBDataController.getAllBoxGeofence();
    }

    public void addToList(GeofenceInfo geofenceInfo) {
        // Creates the device's list on first use. contains() relies on GeofenceInfo.equals, so
        // adding an equal geofence again does not duplicate it.
        List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(geofenceInfo.deviceId);
        if (null == lstGeofenceInfo) {
            lstGeofenceInfo = new ArrayList<GeofenceInfo>();
            mGeofencesMap.put(geofenceInfo.deviceId, lstGeofenceInfo);
        }
        if(!lstGeofenceInfo.contains(geofenceInfo)){
            lstGeofenceInfo.add(geofenceInfo);
        }
    }

    public void removeFromList(GeofenceInfo geofenceInfo) {
        // A device with no list is only logged. Otherwise the first element equal to the argument
        // is removed.
        List<GeofenceInfo> lstGeofenceInfo = mGeofencesMap.get(geofenceInfo.deviceId);
        if (null == lstGeofenceInfo) {
            String errMsg = LOG_RM + "removeSavedGeofences not found geofenceList of " + geofenceInfo.deviceId;
            LogUtils.e(LOG_TAG, errMsg);

        } else {
            lstGeofenceInfo.remove(geofenceInfo);
        }
    }

    public void saveGeofences(GeofenceInfo geofenceInfo) {
        String text = String.format("%sAddGeofences successfully, %s %s %s(%f, %f)",
                LOG_ADD,
                geofenceInfo.requestId, geofenceInfo.deviceId,
                geofenceInfo.name,
                geofenceInfo.latitude, geofenceInfo.longitude);
        LogUtils.i(LOG_TAG, text);
        // Records the save time in whole seconds since the epoch, narrowed to int. For example,
        // 1,700,000,000,123 ms becomes 1700000000.
        geofenceInfo.ctime = (int) (System.currentTimeMillis() / 1000);
        geofenceInfo.saveToDB();
        addToList(geofenceInfo);
        mGeofenceAdd = null;
    }

    public void removeSavedGeofences(GeofenceInfo geofenceInfo) {
        String text = String.format("%sRemoveGeofences successfully, %s %s %s(%f, %f)",
                LOG_RM,
                geofenceInfo.requestId, geofenceInfo.deviceId,
                geofenceInfo.name,
                geofenceInfo.latitude, geofenceInfo.longitude);
        LogUtils.i(LOG_TAG, text);
        // While logged in, the row and the index entry are removed. Before load or after logout,
        // the row is kept with its status reset, so the geofence survives to be loaded and
        // registered again later.
        if(mIsInit) {
            geofenceInfo.removeFromDB();
            removeFromList(geofenceInfo);
        }else{
            geofenceInfo.resetStatus();
            geofenceInfo.saveToDB();
        }
        mGeofenceRemove = null;
    }

    public static void addToGeofenceAlertQueue(GeofenceInfo geofenceInfo) {
        LogUtils.i(LOG_TAG, "addToGeofenceAlertQueue", "fence:" + geofenceInfo);
        HashMap<String, GeofenceInfo> requestIdGeofenceMap;
        // Gets or creates the inner map for the device, then stores the geofence under its
        // requestId.
        if (mdeviceIdMapMap.containsKey(geofenceInfo.deviceId)) {
            requestIdGeofenceMap = mdeviceIdMapMap.get(geofenceInfo.deviceId);
        } else {
            requestIdGeofenceMap = new HashMap<String, GeofenceInfo>();
            mdeviceIdMapMap.put(geofenceInfo.deviceId, requestIdGeofenceMap);
        }
        requestIdGeofenceMap.put(geofenceInfo.requestId, geofenceInfo);
    }

    public static HashMap<String, GeofenceInfo> getGeofenceAlertQueue(String bleAddress) {
        LogUtils.i(LOG_TAG, "addToGeofenceAlertQueue", "bleAddress:" + bleAddress);
        // Returns null for a device that has never queued a geofence. The log label reads
        // addToGeofenceAlertQueue even though this method only reads the queue.
        return mdeviceIdMapMap.get(bleAddress);
    }

    public PendingIntent getPendingIntent(GeofenceInfo namedGeofence, int mapId, String handlerClassName) {
        Intent intent;
        // The same four extras are sent either way. SDKSetting.IS_CHINA_VERSION decides whether
        // the alert goes to a broadcast receiver or to GeofenceTransitionsIntentService.
        if(SDKSetting.IS_CHINA_VERSION){
            intent = new Intent(IntentAction.BROADCAST.GEOFENCE_BROADCAST_ACTION);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__HANDLER_CLASS_NAME, handlerClassName);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__MAP_ID, mapId);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__REQUEST_ID, namedGeofence.requestId);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__DEVICE_ID, namedGeofence.deviceId);
            LogUtils.i(LOG_TAG, "getPendingIntent", "intent:" + intent.toURI());
            // Using the geofence's hashCode as the request code gives each geofence its own
            // PendingIntent. That matters because extras play no part in matching PendingIntents.
            int requestCode = namedGeofence.hashCode();
            return PendingIntent.getBroadcast(BaseApplication.getContext(), requestCode, intent, 0);
        }else{
            intent = new Intent(mContext, GeofenceTransitionsIntentService.class);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__HANDLER_CLASS_NAME, handlerClassName);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__MAP_ID, mapId);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__REQUEST_ID, namedGeofence.requestId);
            intent.putExtra(BundleKeys.Geofence.GEOFENCE__DEVICE_ID, namedGeofence.deviceId);
            intent.putExtra("event", 2);
            // The request code is fixed at 0 and the intent targets one component. Each call
            // therefore returns the same PendingIntent, and FLAG_UPDATE_CURRENT replaces its
            // extras with this geofence's values.
            return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
    //触发后发出警告
    public void sendNotification(Context context, GeofenceInfo namedGeofence, String locationName) {
        // Shows nothing when there is no map proxy or the proxy gives no activity intent.
        LogUtils.e(LOG_TAG, "sendNotification", "locationName:"+locationName+","+namedGeofence);
        InnerProxy.IMapProxy mapProxy = BaseApplication.app.getInnerProxy().getMapProxy();
        if(null != mapProxy){
            Intent niftyIntent = mapProxy.getMapActivity(context);
            if (null != niftyIntent){
                int requestCode = GeofenceContents.NOTIFICATION__REQUEST_CODE;
                // SINGLE_TOP with CLEAR_TOP brings an existing map screen to the front with the
                // new extras, instead of stacking another copy.
                niftyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                niftyIntent.putExtra("bleAddress", namedGeofence.deviceId);
                niftyIntent.putExtra(BundleKeys.Geofence.GEOFENCE_ID, namedGeofence.requestId);

                String title = context.getString(R.string.misplace_reminder);
                // Looks up the device by the geofence's deviceId to get its display name. The
                // message is built from the geofence name and the device name.
                MemoBoxDeviceEntity deviceEntity = BaseApplication.mQQCore.mMemoBoxDeviceManager.getDevice(namedGeofence.deviceId);
                String fromText = context.getString(R.string.leave_geofence, namedGeofence.name, deviceEntity.getName());
                NotificationUtils.doShowAlertNotification(NotificationUtils.SELF_NOTIFICATION, niftyIntent, requestCode, title, fromText);
            }
        }
    }


}
