package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.memobox.MemoBoxPushManager;
import com.jalrafen.sdk.ui.common.PushDialogActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogScreensTest extends SdkScreens {

    @Test
    public void serviceNoticeShownOnTheNextScreen() throws Exception {
        register("notice-user-1");
        // made here first: its lazy getInstance is not safe against the net thread's first call
        MemoBoxPushManager.getInstance();
        // the push may also come back in the reply to a message pull already on its way: queued twice then
        server.pushDialog("notice-user-1", "{\"subtype\":1,\"title\":\"New firmware\",\"content\":\"Your box can be updated.\",\"button_title\":\"Later\"}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MemoBoxPushManager.getInstance().getPushDialogQueueSize() > 0;
            }
        });
        Activity main = openMain();
        Activity notice = next(main);
        assertEquals(PushDialogActivity.class, notice.getClass());
        assertTrue(texts(notice).contains("New firmware"));
        assertTrue(texts(notice).contains("Your box can be updated."));
        notice.findViewById(R.id.img_close).performClick();
        assertTrue(notice.isFinishing());
    }
}
