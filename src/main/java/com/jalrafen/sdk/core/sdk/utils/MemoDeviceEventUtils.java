/*
 * Bridges the internal event bus to one SDK device listener. A single static dispatcher is
 * registered on the default bus the first time a non-null listener is given; its subscriber
 * methods turn device entities into MemoDeviceInfo snapshots for the listener, and turn record
 * reports into taken or skipped feedback through UserFeedbackUtils. Passing null unregisters and
 * drops the dispatcher.
 */
package com.jalrafen.sdk.core.sdk.utils;

import com.squareup.otto.Subscribe;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.MemoAlarm;
import com.jalrafen.sdk.core.sdk.listener.IMemoDeviceEventListener;
import com.jalrafen.sdk.core.sdk.listener.MemoDeviceInfo;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceAddedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceConnectionStateChangedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceDeletedEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceInfoUpdateEvent;
import com.jalrafen.sdk.support.eventbus.event.device.DeviceRecordReportEvent;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;

import java.util.List;

public class MemoDeviceEventUtils {

    /**
     * Null while no listener is installed; at most one instance is registered on the bus at a
     * time.
     */
    private static SDKMemoDeviceEventDispatcher dispatcher;

    public static void init(IMemoDeviceEventListener listener) {
        if (listener != null) {
            if (dispatcher == null) {
                dispatcher = new SDKMemoDeviceEventDispatcher(listener);
                EventBus.defaultBus().register(dispatcher);
            } else if (!listener.equals(dispatcher.getListener())) {
                dispatcher.setListener(listener);
            }
        } else if (dispatcher != null) {
            EventBus.defaultBus().unregister(dispatcher);
            dispatcher = null;
        }
    }

    private static class SDKMemoDeviceEventDispatcher {
        private IMemoDeviceEventListener listener;

        SDKMemoDeviceEventDispatcher(IMemoDeviceEventListener listener) {
            this.listener = listener;
        }

        /**
         * The bus picks a method by event type; each one calls the listener without a null check,
         * which holds because init never stores a null listener.
         */
        @Subscribe
        public void on(DeviceAddedEvent deviceAddedEvent) {
            listener.onDeviceAdded(new MemoDeviceInfo(deviceAddedEvent.getDevice()));
        }

        @Subscribe
        public void on(DeviceDeletedEvent deviceDeletedEvent) {
            listener.onDeviceDelete(new MemoDeviceInfo(deviceDeletedEvent.getDevice()));
        }

        @Subscribe
        public void on(DeviceInfoUpdateEvent deviceInfoUpdateEvent) {
            listener.onDeviceInfoUpdate(new MemoDeviceInfo(deviceInfoUpdateEvent.getDevice()));
        }

        @Subscribe
        public void on(DeviceConnectionStateChangedEvent deviceConnectionStateChangedEvent) {
            // Devices that are not bound are ignored, so the listener hears about connection
            // changes only for bound devices.
            if (!deviceConnectionStateChangedEvent.getDevice().isBind()) {
                return;
            }
            // A state that is neither connected nor disconnected produces no callback;
            // onDeviceConnectFailed is never called from here.
            if (deviceConnectionStateChangedEvent.getDevice().isConnected()) {
                listener.onDeviceConnected(new MemoDeviceInfo(deviceConnectionStateChangedEvent.getDevice()));
            } else if (deviceConnectionStateChangedEvent.getDevice().isDisconnected()) {
                listener.onDeviceDisconnected(new MemoDeviceInfo(deviceConnectionStateChangedEvent.getDevice()));
            }
        }

        @Subscribe
        public void on(DeviceRecordReportEvent deviceRecordReportEvent) {
            // Ignores the event's contents and reads the record list from the app core instead; a
            // null or empty list means there is nothing to report.
            List<BoxRecord> records = BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList();
            if (records == null || records.size() <= 0) {
                return;
            }
            // Only the first record is examined, and only when it is flagged new.
            BoxRecord record = records.get(0);
            if (!record.isNew()) {
                return;
            }
            BoxAlarm boxAlarm = record.getBoxAlarm();
            // A record that is neither taken nor skipped produces no feedback.
            if (record.isTaken()) {
                UserFeedbackUtils.onTaken(new MemoAlarm(boxAlarm.getDevice(), boxAlarm.getAlarm(), boxAlarm.getAlarmDescList()));
            } else if (record.isSkip()) {
                UserFeedbackUtils.onSkipped(new MemoAlarm(boxAlarm.getDevice(), boxAlarm.getAlarm(), boxAlarm.getAlarmDescList()));
            }
        }

        public void setListener(IMemoDeviceEventListener listener) {
            this.listener = listener;
        }

        public IMemoDeviceEventListener getListener() {
            return listener;
        }
    }
}
