package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.ui.feature.supervise.SetSuperviseDataActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.AddGPRSPromptActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.InputSerialNumActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.WatiAcceptGPRSActivity;
import com.jalrafen.sdk.ui.widget.CustomTabWidget;
import com.jalrafen.stub.SdkServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Looking after someone through a pill box with its own SIM card (GPRS), from the "more" tab */
@RunWith(RobolectricTestRunner.class)
public class GprsScreensTest extends SdkScreens {

    /** More tab → add → a box with a SIM card → the serial number screen */
    private static Activity openSerialNumber() {
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((CustomTabWidget) main.findViewById(R.id.main_custom_tabwidget)).getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        texts(main);
        click(main, R.id.more_memoboxadd);
        Activity choose = next(main);
        click(choose, R.id.rl_addtrust_gprs);
        Activity prompt = next(choose);
        assertEquals(AddGPRSPromptActivity.class, prompt.getClass());
        click(prompt, R.id.btn_add_gprsbox);
        Activity input = next(prompt);
        assertEquals(InputSerialNumActivity.class, input.getClass());
        return input;
    }

    private static Activity waitForNext(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    private static String dialogTexts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(dialogTexts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void boxLookedAfterBySerialNumber() throws Exception {
        register("gprs-carer-1");
        SdkServer.GprsBox box = server.addGprsBox("MB100001", new byte[]{1, 2, 3, 4, 5, 6}, "89860000000000000001", true);
        final Activity input = openSerialNumber();
        ((EditText) input.findViewById(R.id.edit_id)).setText("MB100001");
        click(input, R.id.btn_add_gprsbox);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(input).peekNextStartedActivity() != null;
            }
        });
        Intent toMain = shadowOf(input).getNextStartedActivity();
        assertEquals(IntentAction.WATIACCEPT_GPRS_ACTION, toMain.getAction());
        // getMainIntent names MainActivity when the SDK is its own app, which routes the action on
        final Activity wait = next(open(new Intent(toMain).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertEquals(WatiAcceptGPRSActivity.class, wait.getClass());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(wait).toString().contains("Time left to accept: 9:5");
            }
        });
        // the person at the box presses its button
        assertTrue(server.acceptAtBox("MB100001"));
        final Activity data = waitForNext(wait);
        assertEquals(SetSuperviseDataActivity.class, data.getClass());
        ((EditText) data.findViewById(R.id.edit_name)).setText("Grandma");
        click(data, R.id.btn_save);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return data.isFinishing();
            }
        });
        assertEquals("Grandma", server.user("gprs-carer-1").friends.get(box.account.uid).getTagName());
    }

    @Test
    public void unknownSerialNumberShowsTheInputError() throws Exception {
        register("gprs-carer-2");
        Activity input = openSerialNumber();
        ((EditText) input.findViewById(R.id.edit_id)).setText("MB999999");
        click(input, R.id.btn_add_gprsbox);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(dialog.getWindow().getDecorView()).contains(input.getString(R.string.memobox_id_input_erorr)));
    }
}
