/*
 * Takes a pill photo for a new alarm from the add screen, with the camera shadowed by PhoneCamera,
 * and follows it through the system. The saved alarm's image MD5, as hex, is three things: the
 * local photo file's name, the extra passed to the picture screen, and the key under which
 * SdkServer stores the upload. After the account's database and the photo are deleted, a fresh
 * registration must download the same bytes to the same path. Each asynchronous step is polled
 * with waitFor before it is checked.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.ui.feature.alarm.AlarmAddActivity;
import com.jalrafen.sdk.ui.feature.alarm.camera.CameraCaptureActivity;
import com.jalrafen.sdk.ui.feature.alarm.camera.PictureActivity;
import com.jalrafen.sdk.ui.widget.PillImageView;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.stub.PhoneCamera;
import com.jalrafen.stub.SdkServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A pill's photo taken for an alarm from the add screen, shown again from the alarm list, uploaded
 * to the server and downloaded by the same account on a phone without it
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCamera.class)
public class AlarmPhotoTest extends SdkScreens {

    /**
     * Depth-first search of the view tree for the first visible PillImageView; it returns null
     * when none is found.
     */
    private static PillImageView pillImage(View v) {
        if (v instanceof PillImageView && v.getVisibility() == View.VISIBLE) {
            return (PillImageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PillImageView found = pillImage(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pillPhotoTakenAndShownFromTheList() throws Exception {
        register("photo-user-1");
        Activity list = openMain();
        click(list, R.id.title_tv_right);
        Activity add = next(list);
        assertEquals(AlarmAddActivity.class, add.getClass());
        add.findViewById(R.id.set_pills_item_image).performClick();
        Activity capture = next(add);
        assertEquals(CameraCaptureActivity.class, capture.getClass());
        click(capture, R.id.take_capture);
        assertTrue(capture.isFinishing());
        // Robolectric does not hand a finished activity's result back to its caller, so the
        // capture screen's result code and intent are passed to the add screen by hand.
        shadowOf(add).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        // the screen's onDestroy clears it; Robolectric does not run it on finish
        CameraCaptureActivity.isCaptureActivity = false;
        add.findViewById(R.id.set_pills_item_name_fore).performClick();
        ((AutoCompleteTextView) add.findViewById(R.id.set_pills_item_name)).setText("Aspirin");
        click(add, R.id.title_tv_right);
        final SdkServer.User user = server.user("photo-user-1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.boxes.size() == 1 && user.boxes.get(0).getAlarmListCount() == 1;
            }
        });
        // The server keeps the image MD5 as bytes; turned to hex, it is the name of the photo file
        // the phone saved.
        String image = MD5Generator.byteToHexString(user.boxes.get(0).getAlarmList(0).getAlarmDesc(0).getImageMd5().toByteArray());
        assertTrue(new File(FileUtils.getOutImageFilePath(image)).exists());
        // the alarm's pill in the list shows the photo
        texts(list);
        // The first visible PillImageView in the list's window is the saved alarm's pill, and
        // clicking its image opens the picture screen.
        pillImage(list.getWindow().getDecorView()).getImageView().performClick();
        Activity picture = next(list);
        assertEquals(PictureActivity.class, picture.getClass());
        assertEquals(image, picture.getIntent().getStringExtra("image"));

        // the server named the photo missing in its reply to the settings: the phone uploaded it
        final File photo = new File(FileUtils.getOutImageFilePath(image));
        final byte[] taken = Files.readAllBytes(photo.toPath());
        final SdkServer stand = server;
        // Waits until the server holds a resource under that name with the file's full length, so
        // a partial upload does not end the poll; the bytes are compared after.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stand.resource(image) != null && stand.resource(image).length == taken.length;
            }
        });
        assertArrayEquals(taken, server.resource(image));

        // the same account on a phone without its data: the alarm comes from the server, its photo downloaded
        long uid = BaseApplication.mQQCore.mAccountManager.getUid();
        net.zalneria.app.Screens.unregisterSdk();
        RuntimeEnvironment.getApplication().deleteDatabase(Long.toHexString(uid) + ".db");
        // The delete must succeed, which proves the photo existed, so the file awaited below can
        // only come from a download.
        assertTrue(photo.delete());
        register("photo-user-1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A missing file has length 0, so this poll also covers the file not yet being
                // created.
                return photo.length() == taken.length;
            }
        });
        assertArrayEquals(taken, Files.readAllBytes(photo.toPath()));
    }
}
