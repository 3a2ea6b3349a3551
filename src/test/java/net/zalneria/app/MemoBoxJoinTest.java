/*
 * Tests the app's link to the pill-box SDK. Before each test, an app server and an SDK server are
 * started on the host and port read from the SDK's string resources. The helper mainWithPanel logs
 * in a known user and waits until Main's pill-box panel shows. The first test checks registration,
 * the panel's route to SDKAlarmActivity, and that adding, taking and deleting an alarm post events
 * of types 1, 3 and 2 to the user's JSON on the app server; it then checks that exiting clears the
 * SDK-side sig. The second test pairs a BLE box and checks that opening its lid at the alarm time
 * posts a taken event.
 */
package net.zalneria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;
import com.jalrafen.sdk.ui.feature.alarm.sdk.SDKAlarmActivity;
import com.jalrafen.sdk.MemoBoxBleTest;
import com.jalrafen.stub.MemoBoxDevice;
import com.jalrafen.stub.SdkServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.zalneria.app.common.UIHelper;
import net.zalneria.app.stub.AppServer;
import net.zalneria.app.ui.LoginDialog;
import net.zalneria.app.ui.Main;

/** The pill-box SDK as the app joins it: Main's panel, the alarm feedback, logging out. */
@RunWith(RobolectricTestRunner.class)
public class MemoBoxJoinTest {
	private AppServer app;
	private SdkServer sdk;

	@Before
	public void startServers() throws Exception {
		app = new AppServer().loadUsers(new File("stubs/app-users.json")).start();
		android.app.Application ctx = RuntimeEnvironment.getApplication();
		// This uses the same string resources that SdkScreens builds its server from.
		sdk = new SdkServer(ctx.getString(R.string.app_cfg_svr__tcp_server_sdk),
				Integer.parseInt(ctx.getString(R.string.ssl_tcp_port)));
	}

	@After
	public void stopServers() throws Exception {
		// The SDK server closes before the app server stops.
		sdk.close();
		app.stop();
	}

	/** The user logged in, on Main once its pill-box panel shows. */
	private static Main mainWithPanel() throws Exception {
		final LoginDialog login = Screens.open(LoginDialog.class, null);
		((EditText) login.findViewById(net.zalneria.app.R.id.login_account)).setText("13800000001");
		((EditText) login.findViewById(net.zalneria.app.R.id.login_password)).setText("health123");
		login.findViewById(net.zalneria.app.R.id.login_btn_login).performClick();
		Screens.waitFor(() -> login.isFinishing());
		// The login dialog's last started intent is the one for Main, which is opened with it.
		final Main main = Screens.open(Main.class, shadowOf(login).getNextStartedActivity());
		final View panel = main.findViewById(net.zalneria.app.R.id.main_memobox_lay);
		// The panel becomes visible asynchronously, so the helper polls and returns a Main whose
		// panel is shown.
		Screens.waitFor(() -> panel.getVisibility() == View.VISIBLE);
		return main;
	}

	@Test
	public void mainRegistersPanelOpensSdkAlarmsFeedbackReachesServerAndExitUnregisters() throws Exception {
		// the key from the app's server registers the user with the pill-box service
		final Main main = mainWithPanel();
		final View panel = main.findViewById(net.zalneria.app.R.id.main_memobox_lay);
		final String uid = ((AppContext) main.getApplication()).getLoginUid();
		// The SDK server has an account under the app's login uid, which shows registration used
		// that uid.
		assertNotNull(sdk.user(uid));
		panel.performClick();
		// Only the class name of the started intent is checked; the SDK screen itself is not
		// opened.
		Intent sdkMain = shadowOf(main).getNextStartedActivity();
		assertEquals(SDKAlarmActivity.class.getName(), sdkMain.getComponent().getClassName());

		// an alarm for 07:40 tomorrow, added, taken and deleted in the SDK, reaches the app's server
		// as events 1, 3 and 2 with the alarm's time
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, 1);
		at.set(Calendar.HOUR_OF_DAY, 7);
		at.set(Calendar.MINUTE, 40);
		// Seconds are zeroed but milliseconds are not; dividing getTimeInMillis by 1000 below
		// drops those leftover milliseconds.
		at.set(Calendar.SECOND, 0);
		// Only the date part is formatted, and it is used as the prefix of the expected alarmTime
		// strings.
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(at.getTime());
		MemoBoxDeviceEntity box = BaseApplication.mQQCore.mMemoBoxDeviceManager.getVirtualBox();
		BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
		alarmEntity.initEveryDayAlarm(box.getDeviceId());
		alarmEntity.initBaseTimeWithOffset((int) (at.getTimeInMillis() / 1000));
		BoxAlarmDescEntity pill = new BoxAlarmDescEntity();
		pill.desc = "Isoniazid";
		pill.pills_num = 1;
		List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
		pills.add(pill);
		BoxAlarm alarm = new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills);
		BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(box, alarm);
		final JSONObject user = app.users.get("13800000001");
		// The memoBoxEvents array only exists after the first event is posted, so the test waits
		// for the key itself.
		Screens.waitFor(() -> user.has("memoBoxEvents"));
		JSONObject event = user.getJSONArray("memoBoxEvents").getJSONObject(0);
		assertEquals("1", event.getString("type"));
		assertEquals("Isoniazid", event.getJSONArray("medList").getJSONObject(0).getString("name"));
		assertEquals(tomorrow + " 07:40:00", event.getString("alarmTime"));

		// Taking the alarm posts a second event of type 3 that carries the same alarm time.
		BaseApplication.mQQCore.mMemoBoxAlarmManager.takenAlarm(box.getDeviceId(), alarmEntity.getAlarmId());
		Screens.waitFor(() -> user.getJSONArray("memoBoxEvents").length() == 2);
		event = user.getJSONArray("memoBoxEvents").getJSONObject(1);
		assertEquals("3", event.getString("type"));
		assertEquals(tomorrow + " 07:40:00", event.getString("alarmTime"));

		// taken, the alarm waits for its next day
		BaseApplication.mQQCore.mMemoBoxAlarmManager.deleteBoxAlarm(alarm);
		// Deleting the alarm posts a third event of type 2; its time is checked only for its
		// 07:40:00 suffix and for ordering after the date string.
		Screens.waitFor(() -> user.getJSONArray("memoBoxEvents").length() == 3);
		event = user.getJSONArray("memoBoxEvents").getJSONObject(2);
		assertEquals("2", event.getString("type"));
		assertTrue(event.getString("alarmTime"), event.getString("alarmTime").endsWith(" 07:40:00")
				&& event.getString("alarmTime").compareTo(tomorrow) > 0);

		// logging out of the app leaves the pill-box service too
		UIHelper.Exit(main);
		// Exit asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> !((AppContext) main.getApplication()).isLogin());
		// A null sig on the SDK server's user record is how the logout shows on the SDK side.
		Screens.waitFor(() -> sdk.user(uid).sig == null);
	}

	/** A dose taken at a paired box, its lid opened at the alarm's time, reaches the app's server as a taken event. */
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	@Test
	public void doseTakenAtTheBoxReachesServer() throws Exception {
		android.app.Application ctx = RuntimeEnvironment.getApplication();
		// These permissions and the BLE feature flag let the SDK's Bluetooth path run under
		// Robolectric.
		shadowOf(ctx).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
				android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		mainWithPanel();
		MemoBoxDevice box = new MemoBoxDevice(ctx, "00:11:22:33:44:55", "C0:FF:EE:00:00:01", "MemoBox", 0);
		box.powerOn();
		// Pairing and opening the device detail go through MemoBoxBleTest's helpers, and settle
		// runs after them.
		MemoBoxDeviceEntity device = MemoBoxBleTest.pair(box);
		android.app.Activity detail = MemoBoxBleTest.detail(device);
		MemoBoxBleTest.settle();

		// Now is rounded down to its minute and 180 s is added: 1,000,030 s becomes 1,000,020 and
		// then 1,000,200, a whole minute in the future.
		int at = (int) (System.currentTimeMillis() / 1000) / 60 * 60 + 180;
		BoxAlarmEntity alarmEntity = new BoxAlarmEntity();
		alarmEntity.initEveryDayAlarm(device.getDeviceId());
		alarmEntity.initBaseTimeWithOffset(at);
		BoxAlarmDescEntity pill = new BoxAlarmDescEntity();
		pill.desc = "Rifampicin";
		pill.pills_num = 1;
		List<BoxAlarmDescEntity> pills = new ArrayList<BoxAlarmDescEntity>();
		pills.add(pill);
		BaseApplication.mQQCore.mMemoBoxAlarmManager.appendBoxAlarm(device,
				new BoxAlarm().setAlarm(alarmEntity).setAlarmDescList(pills));
		final JSONObject user = app.users.get("13800000001");
		// The alarm's own add event comes first, so the taken event is expected at index 1.
		Screens.waitFor(() -> user.has("memoBoxEvents"));

		// The lid is switched with the alarm's own time, which is the moment the event should
		// report.
		box.switchLid(1, at);
		Screens.waitFor(() -> user.getJSONArray("memoBoxEvents").length() == 2);
		JSONObject event = user.getJSONArray("memoBoxEvents").getJSONObject(1);
		assertEquals("3", event.getString("type"));
		assertEquals("Rifampicin", event.getJSONArray("medList").getJSONObject(0).getString("name"));
		// The expected string formats the same seconds in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(at * 1000L)),
				event.getString("alarmTime"));
		// The detail screen is drawn at 480x800 into target/screens/box-detail-dose-taken.png.
		Screens.savePng(detail, "box-detail-dose-taken");
	}
}
