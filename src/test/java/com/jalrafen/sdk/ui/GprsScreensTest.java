/*
 * Walks the flows for a box with its own SIM card against the test server. The tests add the box
 * by serial number and wait for the person at the box to accept, check the errors for unknown
 * serial numbers and ICCIDs, take over a box another carer looks after, ask again once taken over,
 * renew the SIM plan through the host app's pay proxy, and show a looked-after box's unopened SIM.
 * The private helpers open the screens step by step from MainActivity's more tab, find list rows
 * by their text, and wait for the next activity or the latest dialog, because most answers arrive
 * asynchronously from the server.
 */
package com.jalrafen.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.constants.IntentAction;
import com.jalrafen.sdk.ui.feature.main.MainActivity;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.ui.common.DialogActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilySettingActivity;
import com.jalrafen.sdk.ui.feature.friends.FriendBoxDetailActivity;
import com.jalrafen.sdk.ui.feature.supervise.SetSuperviseDataActivity;
import com.jalrafen.sdk.ui.feature.supervise.SuperviseUnavailableActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.InputICCIDActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.OpenSimActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.AddGPRSPromptActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.InputSerialNumActivity;
import com.jalrafen.sdk.ui.feature.supervise.add.WatiAcceptGPRSActivity;
import com.jalrafen.sdk.ui.widget.CustomTabWidget;
import com.jalrafen.sdk.ui.widget.MemoBoxListView;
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

    /** MainActivity on its "more" tab, which lists the people looked after */
    private static Activity openMore() {
        // Tab index 2 is the more tab. The main looper is idled so the tab switch and its content
        // are processed before texts reads the views.
        Activity main = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((CustomTabWidget) main.findViewById(R.id.main_custom_tabwidget)).getChildTabViewAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        texts(main);
        return main;
    }

    /** More tab → add → a box with a SIM card */
    private static Activity openGprsPrompt() {
        Activity main = openMore();
        // more_memoboxadd opens a chooser whose GPRS row leads to the prompt. The class check
        // makes a wrong route fail here rather than later.
        click(main, R.id.more_memoboxadd);
        Activity choose = next(main);
        click(choose, R.id.rl_addtrust_gprs);
        Activity prompt = next(choose);
        assertEquals(AddGPRSPromptActivity.class, prompt.getClass());
        return prompt;
    }

    private static Activity openSerialNumber() {
        Activity prompt = openGprsPrompt();
        // The prompt's add button leads to the serial-number input screen, where the tests type
        // the box's serial number.
        click(prompt, R.id.btn_add_gprsbox);
        Activity input = next(prompt);
        assertEquals(InputSerialNumActivity.class, input.getClass());
        return input;
    }

    /** The signed-in user asks through the SDK to look after the box, and the person at the box accepts */
    private static void superviseBySdk(final String serialNum, boolean force) throws Exception {
        // Sends the supervise request straight through the business manager, without the screens.
        // force is passed through unchanged, and the takeover test passes true for a box another
        // carer already holds.
        BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBox(serialNum, force);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // acceptAtBox is polled until it returns true, so the press at the box happens
                // once the server can take it.
                return server.acceptAtBox(serialNum);
            }
        });
    }

    /** Clicks the list row that shows this text */
    private static void clickRow(final Activity activity, final String text) throws Exception {
        // A one-element array lets the anonymous Callable hand the found view back out, because a
        // local it captures must be final.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                texts(activity);
                found[0] = find(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        View row = found[0];
        // The matched TextView need not be clickable itself, so the loop climbs parents until it
        // reaches the first view with a click listener, which is taken as the row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idling runs the work the click posted, so the started activity is recorded before the
        // caller calls next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for a visible TextView whose text equals the given text exactly. A view
     * that isn't visible hides its whole subtree, and the first match in child order wins. For
     * example, a row whose matching TextView is gone is skipped even though the text is there.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Used where the start only follows a server answer: waits until Robolectric records a started
     * activity on from, then hands it to next.
     */
    private static Activity waitForNext(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    /**
     * Joins the text of every TextView in the tree depth-first, each followed by a newline. Unlike
     * find, it doesn't skip invisible views, so callers only test containment. A group holding
     * TextViews "A" then "B" gives "A\nB\n".
     */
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
        // The input screen only moves on after the server checks the serial number, so the test
        // waits until something has been started.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(input).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity takes the recorded intent, and its action is what routes to the
        // waiting screen.
        Intent toMain = shadowOf(input).getNextStartedActivity();
        assertEquals(IntentAction.WATIACCEPT_GPRS_ACTION, toMain.getAction());
        // getMainIntent names MainActivity when the SDK is its own app, which routes the action on
        final Activity wait = next(open(new Intent(toMain).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertEquals(WatiAcceptGPRSActivity.class, wait.getClass());
        // The waiting screen renders its remaining time through the wati_request_time format, and
        // seeing this text means the screen is showing its wait.
        final String timeLeft = String.format(wait.getString(R.string.wati_request_time), "9:5");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(wait).toString().contains(timeLeft);
            }
        });
        // the person at the box presses its button
        assertTrue(server.acceptAtBox("MB100001"));
        // The acceptance reaches the waiting screen asynchronously, and it then starts the data
        // screen where the person is named.
        final Activity data = waitForNext(wait);
        assertEquals(SetSuperviseDataActivity.class, data.getClass());
        ((EditText) data.findViewById(R.id.edit_name)).setText("Grandma");
        click(data, R.id.btn_save);
        // The data screen finishes once the save is done, and the name is then read from the
        // server's friend entry for the box's account.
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
        // the waiting dialog shows first, while the server's answer is on its way
        final String error = input.getString(R.string.memobox_id_input_erorr);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest dialog counts, and it must still be showing with the error text,
                // so the earlier waiting dialog can't end the wait.
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.isShowing() && dialogTexts(latest.getWindow().getDecorView()).contains(error);
            }
        });
    }

    @Test
    public void boxOfAnotherCarerTakenOverAfterTheWarning() throws Exception {
        register("gprs-carer-3a");
        SdkServer.GprsBox box = server.addGprsBox("MB100003", new byte[]{1, 2, 3, 4, 5, 7}, "89860000000000000003", true);
        // Carer 3a takes the box first through the SDK. Then 3b is registered and tries the same
        // serial number through the screens.
        superviseBySdk("MB100003", false);
        register("gprs-carer-3b");
        final Activity input = openSerialNumber();
        ((EditText) input.findViewById(R.id.edit_id)).setText("MB100003");
        click(input, R.id.btn_add_gprsbox);
        // A box that is already looked after brings up a confirmation dialog activity instead of
        // the waiting screen.
        Activity warning = waitForNext(input);
        assertEquals(DialogActivity.class, warning.getClass());
        assertTrue(texts(warning).contains(input.getString(R.string.gprs_dialog_content)));
        click(warning, R.id.commit);
        assertTrue(warning.isFinishing());
        // The dialog's result code and intent are handed back to the input screen by hand, which
        // then starts the intent that is routed through MainActivity as in the first test.
        shadowOf(input).receiveResult(warning.getIntent(), shadowOf(warning).getResultCode(), shadowOf(warning).getResultIntent());
        Intent toMain = shadowOf(input).getNextStartedActivity();
        final Activity wait = next(open(new Intent(toMain).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)));
        assertEquals(WatiAcceptGPRSActivity.class, wait.getClass());
        // the waiting screen asks again, forced, and the box rings
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return server.acceptAtBox("MB100003");
            }
        });
        assertEquals(SetSuperviseDataActivity.class, waitForNext(wait).getClass());
        // After the takeover, the new carer's entry is supervised and the first carer's entry is
        // marked supervised but unavailable.
        assertEquals(SdkServer.SS_SUPERVISED, server.user("gprs-carer-3b").friends.get(box.account.uid).getSupervisedStatus());
        assertEquals(SdkServer.SS_SUPERVISED_BUT_UNAVAILABLE, server.user("gprs-carer-3a").friends.get(box.account.uid).getSupervisedStatus());
    }

    @Test
    public void boxTakenOverAskedForAgain() throws Exception {
        register("gprs-carer-4a");
        final SdkServer.GprsBox box = server.addGprsBox("MB100004", new byte[]{1, 2, 3, 4, 5, 8}, "89860000000000000004", true);
        // 4a takes the box, 4b takes it over with force, and registering 4a again leaves 4a
        // looking at an entry that is now unavailable.
        superviseBySdk("MB100004", false);
        register("gprs-carer-4b");
        superviseBySdk("MB100004", true);
        register("gprs-carer-4a");
        Activity main = openMore();
        // 4a never named the box, so its row is found by the serial number.
        clickRow(main, "MB100004");
        final Activity unavailable = next(main);
        assertEquals(SuperviseUnavailableActivity.class, unavailable.getClass());
        // The prompt format is filled with an empty name and the serial number, matching a box
        // that was never named.
        assertTrue(texts(unavailable).contains(String.format(unavailable.getString(R.string.box_unavailable_prompt1), "", "MB100004")));
        // Asking again leads to the waiting screen, and once the box accepts, 4a's entry on the
        // server goes back to supervised.
        click(unavailable, R.id.btn_restart_accept);
        Activity wait = waitForNext(unavailable);
        assertEquals(WatiAcceptGPRSActivity.class, wait.getClass());
        assertTrue(server.acceptAtBox("MB100004"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.user("gprs-carer-4a").friends.get(box.account.uid).getSupervisedStatus() == SdkServer.SS_SUPERVISED;
            }
        });
    }

    @Test
    public void simPlanRenewedByItsIccid() throws Exception {
        register("gprs-carer-5");
        server.addGprsBox("MB100005", new byte[]{1, 2, 3, 4, 5, 9}, "89860000000000000005", true);
        final GSMInfoEntity[] paying = new GSMInfoEntity[1];
        // the host app's payment
        BaseApplication.app.getInnerProxy().setPayProxy(new InnerProxy.IPayProxy() {
            @Override
            public void startPaySim(Context context, GSMInfoEntity entity) {
                paying[0] = entity;
            }

            @Override
            public void startPayError(Context context, String errorMessage) {
            }

            @Override
            public void startPaySubmit(Context context) {
            }
        });
        try {
            Activity prompt = openGprsPrompt();
            click(prompt, R.id.txt_sim_overdue);
            Activity iccid = next(prompt);
            assertEquals(InputICCIDActivity.class, iccid.getClass());
            ((EditText) iccid.findViewById(R.id.edit_iccid)).setText("89860000000000000005");
            click(iccid, R.id.btn_input_iccid);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return paying[0] != null;
                }
            });
            // The entity carries the typed ICCID, and gsm_service is expected to be 1.
            assertEquals("89860000000000000005", paying[0].iccid);
            assertEquals(1, paying[0].gsm_service);
        } finally {
            BaseApplication.app.getInnerProxy().setPayProxy(null);
        }
    }

    @Test
    public void unknownIccidShowsTheInputError() throws Exception {
        register("gprs-carer-7");
        Activity prompt = openGprsPrompt();
        click(prompt, R.id.txt_sim_overdue);
        Activity iccid = next(prompt);
        ((EditText) iccid.findViewById(R.id.edit_iccid)).setText("89860000000000009999");
        click(iccid, R.id.btn_input_iccid);
        // Same check as for an unknown serial number: an ICCID the server doesn't know ends in the
        // input-error dialog.
        final String error = iccid.getString(R.string.memobox_id_input_erorr);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != null && latest.isShowing() && dialogTexts(latest.getWindow().getDecorView()).contains(error);
            }
        });
    }

    @Test
    public void unopenedSimOfTheLookedAfterBoxShown() throws Exception {
        register("gprs-carer-6");
        // Only this test passes false as the last argument, and only this test expects the
        // SIM-opening screen at the end.
        final SdkServer.GprsBox box = server.addGprsBox("MB100006", new byte[]{1, 2, 3, 4, 5, 10}, "89860000000000000006", false);
        superviseBySdk("MB100006", false);
        // Waits for the box's account to arrive in the local friend info, because
        // trySetFriendInfoReq is given that local entry.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(box.account.uid) != null;
            }
        });
        BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(
                BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(box.account.uid), "Grandpa", null, "");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Grandpa".equals(BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(box.account.uid).tag_name);
            }
        });
        // The rename gives the box's row a text, "Grandpa", for clickRow to find on the more tab.
        Activity main = openMore();
        clickRow(main, "Grandpa");
        final Activity settings = next(main);
        assertEquals(FamilySettingActivity.class, settings.getClass());
        final MemoBoxListView boxes = (MemoBoxListView) settings.findViewById(R.id.memobox_listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The box list is expected to settle at two children, and the child at index 1
                // opens the box detail.
                return boxes.getChildCount() == 2;
            }
        });
        boxes.getChildAt(1).performClick();
        Activity detail = next(settings);
        assertEquals(FriendBoxDetailActivity.class, detail.getClass());
        click(detail, R.id.sim);
        // The SIM entry only leads on after a server answer, so waitForNext is used, and the SIM
        // screen must show the box's ICCID.
        Activity sim = waitForNext(detail);
        assertEquals(OpenSimActivity.class, sim.getClass());
        assertTrue(texts(sim).contains("89860000000000000006"));
    }
}
