/*
 * Checks that the devices screen's about entry opens the in-app browser: a newly registered user
 * opens the devices screen and clicks the entry, and the very next started activity must be the
 * browser, with the expected page loaded and its title set.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.feature.device.sdk.SDKDevicesActivity;
import com.jalrafen.sdk.ui.web.MemoBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesScreenTest extends SdkScreens {

    @Test
    public void aboutTheBoxOpensInTheBrowser() throws Exception {
        register("devices-user-1");
        // as SDKAlarmActivity's devices button opens it
        Activity devices = open(SDKDevicesActivity.newIntent(RuntimeEnvironment.getApplication()));
        click(devices, R.id.about_memobox);
        Activity browser = next(devices);
        assertEquals(MemoBrowserActivity.class, browser.getClass());
        WebView web = (WebView) browser.findViewById(R.id.web_view);
        // getLastLoadedUrl reads the URL recorded by Robolectric's WebView shadow, so the check
        // covers what the browser was told to load.
        assertEquals("http://www.vendor.example/smart-pill-box/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Memo Box", ((android.widget.TextView) browser.findViewById(R.id.title_text)).getText().toString());
    }
}
