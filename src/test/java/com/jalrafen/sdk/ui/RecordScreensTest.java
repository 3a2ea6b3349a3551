/*
 * Drives the SDK's record screens through clicks, from the main screen to the records list to one
 * record's detail. The two helpers put alarms on the phone's virtual box through the alarm
 * manager, so register must run first. The test checks that marking a skipped dose as taken from
 * its detail reaches the server as a record of type 1 and hides the detail button. It also checks
 * that a second, postponed dose still has exactly one detail entry afterwards.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxRecord;
import com.jalrafen.sdk.ui.feature.record.RecordDetailActivity;
import com.jalrafen.sdk.ui.feature.record.sdk.SDKRecordActivity;
import com.jalrafen.stub.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest extends SdkScreens {

    /** An every-day alarm on the phone's own box whose dose was that many seconds ago */
    private static BoxAlarmEntity dose(String pill, int secondsAgo) {
        // The virtual box needs no paired device, but it does come from the registered core.
        MemoBoxDeviceEntity box = BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox();
        BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
        alarmEntity.initEveryDayAlarm(box.getDeviceId());
        // The base time is in whole epoch seconds: with now at 1,000,000 s and secondsAgo 600 it
        // gets 999,400, ten minutes back.
        alarmEntity.initBaseTimeSame((int) (System.currentTimeMillis() / 1000) - secondsAgo);
        BoxAlarmDescEntity desc = new BoxAlarmDescEntity();
        desc.desc = pill;
        desc.pills_num = 1;
        List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
        pills.add(desc);
        // The alarm and its one-pill list are stored together, so the record screens can show the
        // pill's name.
        BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(box,
                new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills));
        // The entity is returned so callers can read its device and alarm ids.
        return alarmEntity;
    }

    /** An alarm on the phone's own box, skipped from its reminder */
    private static void skippedDose(String pill) {
        // its dose was ten minutes ago
        BoxAlarmEntity alarmEntity = dose(pill, 600);
        // The skip is addressed by device id and alarm id, the same pair the record manager lists
        // it under.
        BaseApplication.mQQCore.mMemoBoxAlarmManager.skipAlarm(alarmEntity.getDeviceId(), alarmEntity.getAlarmId());
    }

    @Test
    public void skippedDoseMarkedTakenFromItsDetail() throws Exception {
        register("record-user-1");
        skippedDose("Metformin");
        // another dose, due a minute ago, is put off by half an hour from its reminder's "+"
        BoxAlarmEntity putOff = dose("Isoniazid", 60);
        Activity main = openMain();
        texts(main);
        click(main, R.id.tip_plus);
        final String boxId = putOff.getDeviceId();
        final int putOffId = putOff.getAlarmId();
        // This is the baseline of one detail entry for the put-off alarm, which is checked again
        // at the end.
        assertEquals(1, BaseApplication.mQQCore.mDBDataController.getBoxRecordDetailEntity(boxId, putOffId).size());
        click(main, R.id.record_button);
        Activity records = next(main);
        assertEquals(SDKRecordActivity.class, records.getClass());
        texts(records);

        // Calling texts(records) above ran a layout pass, so the list already has child rows to
        // search.
        ListView list = (ListView) shown(records.getWindow().getDecorView(), R.id.main_records_container);
        // the record's row (the list may show a header above it)
        View row = null;
        // The loop stops at the first child that holds a visible record_item_content.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            row = shown(list.getChildAt(i), R.id.record_item_content);
        }
        row.performClick();
        Activity detail = next(records);
        assertEquals(RecordDetailActivity.class, detail.getClass());
        assertTrue(texts(detail).contains("Metformin"));
        // The first record's skip flag and the list size only feed the failure message of the next
        // assertion.
        BoxRecord shownRecord = BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList().get(0);
        assertTrue(texts(detail) + " skip=" + shownRecord.isSkip() + " records="
                + BaseApplication.mQQCore.mMemoBoxRecordManager.getMyBoxRecordList().size(),
                shown(detail.getWindow().getDecorView(), R.id.detail_button) != null);
        click(detail, R.id.detail_button);
        final SdkServer.User user = server.user("record-user-1");
        // The server is updated off the main thread, so the check is polled until exactly one
        // record exists and its type number is 1.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the server keeps the record, now taken
                return user.records.size() == 1 && user.records.get(0).getType().getNumber() == 1;
            }
        });
        // Once the record is taken, the detail button is no longer offered.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_button).getVisibility());
        assertTrue(texts(detail).contains(detail.getString(R.string.taken_upppercase)));
        // the put-off dose keeps its postponement
        assertEquals(1, BaseApplication.mQQCore.mDBDataController.getBoxRecordDetailEntity(boxId, putOffId).size());
    }
}
