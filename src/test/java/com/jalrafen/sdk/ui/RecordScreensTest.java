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

    /** An alarm on the phone's own box, skipped from its reminder */
    private static void skippedDose(String pill) {
        MemoBoxDeviceEntity box = BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox();
        BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
        alarmEntity.initEveryDayAlarm(box.getDeviceId());
        BoxAlarmDescEntity desc = new BoxAlarmDescEntity();
        desc.desc = pill;
        desc.pills_num = 1;
        List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
        pills.add(desc);
        BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(box,
                new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills));
        BaseApplication.mQQCore.mMemoBoxAlarmManager.skipAlarm(box.getDeviceId(), alarmEntity.getAlarmId());
    }

    @Test
    public void skippedDoseMarkedTakenFromItsDetail() throws Exception {
        register("record-user-1");
        skippedDose("Metformin");
        Activity main = openMain();
        click(main, R.id.record_button);
        Activity records = next(main);
        assertEquals(SDKRecordActivity.class, records.getClass());
        texts(records);

        ListView list = (ListView) shown(records.getWindow().getDecorView(), R.id.main_records_container);
        View row = list.getChildAt(list.getHeaderViewsCount());
        row.findViewById(R.id.record_item_content).performClick();
        Activity detail = next(records);
        assertEquals(RecordDetailActivity.class, detail.getClass());
        assertTrue(texts(detail).contains("Metformin"));
        click(detail, R.id.detail_button);
        final SdkServer.User user = server.user("record-user-1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the server keeps the record, now taken
                return user.records.size() == 1 && user.records.get(0).getType().getNumber() == 1;
            }
        });
        assertEquals(View.GONE, detail.findViewById(R.id.detail_button).getVisibility());
        assertTrue(texts(detail).contains(detail.getString(R.string.taken_upppercase)));
    }
}
