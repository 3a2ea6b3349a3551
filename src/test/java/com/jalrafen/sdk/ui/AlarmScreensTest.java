package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.feature.alarm.sdk.SDKAlarmActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.zalneria.app.Screens;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest extends SdkScreens {

    @Test
    public void alarmListOpensFromThePanel() throws Exception {
        register("alarm-user-1");
        Activity main = openMain();
        assertEquals(SDKAlarmActivity.class, main.getClass());
        System.out.println(Screens.texts(main));
    }
}
