/*
 * Drives the account screens end to end under Robolectric against the stub server that ScreenTest
 * holds in server. Each test opens a screen, types and clicks through it, and follows the activity
 * it started on to the next screen. Results are checked twice: on the screens, and in the stub's
 * own state (server.users, server.account.captchas and server.account.files), so a step only
 * passes when its request really reached the stub. Dialogs are driven through ShadowAlertDialog
 * and ShadowDialog. Work pending on the main looper is run by idling it, or is awaited with
 * Screens.waitFor, before a check reads its result.
 */
package net.zalneria.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.Screens;
import net.zalneria.app.stub.AccountCalls;

/** Register, reset and change password, profile, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ScreenTest {

	@Test
	public void registerThenLogIn() throws Exception {
		// The login screen is built and set up directly rather than reached through the start
		// guide, so each registration case begins at its register link.
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		click(login, R.id.login_reg_link);
		RegisterActivity1 reg1 = next(login);
		type(reg1, R.id.phone_number_input, "13900000002");
		click(reg1, R.id.register_next_btn);
		// waitNext rather than next follows the phone step, since the second register screen comes
		// only after that step's server exchange and not on the click itself.
		RegisterActivity2 reg2 = waitNext(reg1);

		// The captcha is read back from the stub, keyed by phone number, so the test types exactly
		// what was issued for this number.
		type(reg2, R.id.phone_check_msg, server.account.captchas.get("13900000002"));
		type(reg2, R.id.password_input, "newpass1");
		// With both the captcha and the password filled, the next button is checked to be enabled
		// before it is clicked.
		assertTrue(reg2.findViewById(R.id.register_next_btn).isEnabled());
		click(reg2, R.id.register_next_btn);
		LoginDialog again = waitNext(reg2);
		// Registration ends on a fresh login screen with the new phone number already in the
		// account field.
		assertEquals("13900000002", ((android.widget.TextView) again.findViewById(R.id.login_account)).getText().toString());

		// Logging in with the new number and password shows that the stub stored the new user with
		// that password.
		Main main = login("13900000002", "newpass1");
		assertTrue(((AppContext) main.getApplication()).isLogin());
	}

	@Test
	public void wrongCaptchaIsRefusedByTheServer() throws Exception {
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		click(login, R.id.login_reg_link);
		RegisterActivity1 reg1 = next(login);
		type(reg1, R.id.phone_number_input, "13900000003");
		click(reg1, R.id.register_next_btn);
		RegisterActivity2 reg2 = waitNext(reg1);
		// Chooses a captcha that always differs from the issued one: if the stub issued 000000 the
		// test types 111111, otherwise it types 000000.
		type(reg2, R.id.phone_check_msg, "000000".equals(server.account.captchas.get("13900000003")) ? "111111" : "000000");
		type(reg2, R.id.password_input, "newpass1");
		click(reg2, R.id.register_next_btn);
		waitToast("验证码错误");
		// After the server's refusal toast, the stub's user map must hold no entry for the number,
		// so no account was created.
		assertFalse(server.users.containsKey("13900000003"));
	}

	@Test
	public void resetForgottenPasswordThenLogIn() throws Exception {
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		click(login, R.id.forget_passwd_link);
		ResetPasswd reset = next(login);
		type(reset, R.id.reset_mobile, "13800000001");
		// Asking for a captcha makes the stub record one for this number; the sent-message toast
		// shows the request has finished, so the captcha can be read on the next line.
		click(reset, R.id.reset_get_captcha);
		waitToast(reset.getString(R.string.msg_send));
		type(reset, R.id.reset_captcha, server.account.captchas.get("13800000001"));
		type(reset, R.id.reset_new_passwd, "fresh2026");
		click(reset, R.id.reset_submit_btn);
		// The reset screen finishing is the sign of success; the test waits for it before trying
		// the new password.
		Screens.waitFor(() -> reset.isFinishing());

		// Logging in with the new password proves the stub replaced the password of the seeded
		// account 13800000001.
		Main main = login("13800000001", "fresh2026");
		assertTrue(((AppContext) main.getApplication()).isLogin());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		// login() with no arguments logs in as the seeded account 13800000001, whose current
		// password the next lines type as the original one.
		Main main = login();
		entry(main, R.string.main_setting);
		Setting setting = next(main);
		click(setting, R.id.change_password_lay);
		ChangePasswd chg = next(setting);
		type(chg, R.id.ori_passwd, "health123");
		type(chg, R.id.new_passwd, "better456");
		type(chg, R.id.renew_passwd, "better456");
		click(chg, R.id.save_change_btn);
		Screens.waitFor(() -> chg.isFinishing());
		assertToast(chg.getString(R.string.change_pass_word_suc));
		// The stub keeps passwords as their AppServer.md5 digest, so the new password is compared
		// in that form.
		assertEquals(net.zalneria.app.stub.AppServer.md5("better456"), server.users.get("13800000001").getString("password"));
	}

	@Test
	public void shortPasswordIsRefusedWithTheRule() throws Exception {
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		click(login, R.id.forget_passwd_link);
		ResetPasswd reset = next(login);
		type(reset, R.id.reset_mobile, "13800000001");
		// No captcha is ever requested here, so 123456 only fills the field and the check depends
		// on the password alone.
		type(reset, R.id.reset_captcha, "123456");
		type(reset, R.id.reset_new_passwd, "abc");
		click(reset, R.id.reset_submit_btn);
		// The three-character password is refused with the rule's toast, and the screen stays open
		// for another try.
		assertToast("密码须为6到16位字母、数字或符号，不含空格");
		assertFalse(reset.isFinishing());
	}

	@Test
	public void differingNewPasswordsAreCaughtBeforeSending() throws Exception {
		Main main = login();
		entry(main, R.string.main_setting);
		Setting setting = next(main);
		click(setting, R.id.change_password_lay);
		ChangePasswd chg = next(setting);
		type(chg, R.id.ori_passwd, "health123");
		type(chg, R.id.new_passwd, "better456");
		type(chg, R.id.renew_passwd, "better457");
		click(chg, R.id.save_change_btn);
		// The two new passwords differ only in their last character; the mismatch toast appears
		// and the screen stays open, so the mismatch is caught on the screen.
		assertToast(chg.getString(R.string.pass_word_not_same));
		assertFalse(chg.isFinishing());
	}

	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	@Test
	public void profileChangeNicknameAndPickNation() throws Exception {
		Main main = login();
		entry(main, R.string.main_user_info);
		// Keeps the ActivityController instead of calling next, so the profile can be paused,
		// stopped, restarted and resumed around the nickname edit, as happens when another screen
		// covers it.
		org.robolectric.android.controller.ActivityController<UserInfo> ctl = Robolectric
				.buildActivity(UserInfo.class, shadowOf(main).getNextStartedActivity()).setup();
		final UserInfo info = ctl.get();
		// The profile is filled from a server reply; waiting for the seeded nickname makes sure it
		// has loaded before anything is clicked.
		Screens.waitFor(() -> "Wang Fang".equals(text(info, R.id.nickname_txt)));

		click(info, R.id.my_nickname_lay);
		ChangeUserInfo chg = next(info);
		ctl.pause().stop();
		type(chg, R.id.change_txt, "Fang");
		click(chg, R.id.save_change_txt);
		Screens.waitFor(() -> chg.isFinishing());
		assertEquals("Fang", server.users.get("13800000001").getString("nickName"));
		// The main screen shows the new nickname without being reopened.
		assertEquals("Fang", text(main, R.id.main_user_name));
		Screens.savePng(main, "main-new-nickname");
		// back on the profile, it and its card show the new nickname
		ctl.restart().resume();
		// After the restart, the profile and the QR card opened from it must both show the edited
		// name.
		assertEquals("Fang", text(info, R.id.nickname_txt));
		click(info, R.id.my_dimencode_lay);
		assertEquals("Fang", text(next(info), R.id.user_name));

		click(info, R.id.my_nation_lay);
		final ChangeUserInfo nation = next(info);
		final android.widget.ListView codes = (android.widget.ListView) nation.findViewById(R.id.content_list);
		// The nation list is filled from a server reply, so the test waits for all five entries
		// before filtering them.
		Screens.waitFor(() -> codes.getAdapter().getCount() == 5);
		// Typing one character into the field narrows the adapter to the one matching entry; both
		// the count and the item text are checked.
		type(nation, R.id.change_txt, "回");
		assertEquals(1, codes.getAdapter().getCount());
		assertEquals("回族", codes.getAdapter().getItem(0));
	}

	@Test
	public void profileAreaPickedFromProvinceToCounty() throws Exception {
		Main main = login();
		entry(main, R.string.main_user_info);
		final UserInfo info = next(main);
		Screens.waitFor(() -> "Wang Fang".equals(text(info, R.id.nickname_txt)));
		click(info, R.id.my_area_lay);
		final ChangeUserInfo area = next(info);
		click(area, R.id.change_txt);
		// Each pick waits for the next level's dialog, so the three calls walk down from the
		// province to the county in order.
		pick("北京市");
		pick("市辖区");
		pick("海淀区");
		// The field shows the three picked names joined with no separator between them.
		assertEquals("北京市市辖区海淀区", text(area, R.id.change_txt));
		click(area, R.id.save_change_txt);
		Screens.waitFor(() -> area.isFinishing());
		// What the server stores is the area code of the picked county, not the names.
		assertEquals("110108", server.users.get("13800000001").getString("areaCode"));

		// the profile, loaded again from the server, names the area
		entry(main, R.string.main_user_info);
		final UserInfo again = next(main);
		Screens.waitFor(() -> "北京市市辖区海淀区".equals(text(again, R.id.area_txt)));

		// back pressed while the provinces are asked for: their reply shows no picker on the closed screen
		click(again, R.id.my_area_lay);
		final ChangeUserInfo left = next(again);
		// The latest alert dialog is kept before the click, so the end of the test can show that
		// no new picker appeared.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(left, R.id.change_txt);
		left.findViewById(R.id.change_btn_back).performClick(); // no idling between: the reply waits
		// Back is pressed while the province request is still unanswered, so the screen is already
		// finishing when the reply comes in.
		assertTrue(left.isFinishing());
		final View busy = left.findViewById(R.id.prgressBar1);
		// The progress bar turning invisible marks that the late reply has been handled; only
		// after that can the next line show that no dialog came with it.
		Screens.waitFor(() -> busy.getVisibility() == View.INVISIBLE);
		// A new picker would have become the latest alert dialog, so assertSame against the kept
		// one proves that none was shown.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Waits for a picker dialog offering this item and picks it. */
	private static void pick(String item) throws Exception {
		// Polls for a showing alert dialog whose items include the wanted one; a dialog from an
		// earlier level, or one already closed, does not match.
		Screens.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && java.util.Arrays.asList(shadowOf(d).getItems()).contains(item);
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks by position, which is the item's index in the dialog's item array.
		shadowOf(d).clickOnItem(java.util.Arrays.asList(shadowOf(d).getItems()).indexOf(item));
	}

	@Test
	public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Main main = login();
		entry(main, R.string.main_user_info);
		final UserInfo info = next(main);
		Screens.waitFor(() -> "Wang Fang".equals(text(info, R.id.nickname_txt)));
		click(info, R.id.my_portrait_lay);
		// Item 1 of the portrait dialog leads to the camera, as the intent checked below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // camera

		Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera runs: the test writes a JPEG to the EXTRA_OUTPUT path itself and then delivers
		// RESULT_OK for the capture intent.
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		// the photo goes to the crop screen, which writes the square portrait where asked
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names its output file in the "output" extra; the test writes the
		// portrait there and delivers the crop's result.
		File portrait = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		writeJpeg(portrait);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);

		waitToast(info.getString(R.string.modify_user_info_success));
		String avatar = server.users.get("13800000001").getString("avatar");
		// The stub's file store, keyed by the avatar value now saved on the user, must hold
		// exactly the bytes of the portrait file.
		assertArrayEquals(Files.readAllBytes(portrait.toPath()), server.account.files.get(avatar));
	}

	@Test
	public void avatarFromTheGalleryGoesToTheCrop() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Main main = login();
		entry(main, R.string.main_user_info);
		final UserInfo info = next(main);
		Screens.waitFor(() -> info.findViewById(R.id.my_portrait_lay).isShown());
		click(info, R.id.my_portrait_lay);
		// Item 0 of the same dialog picks from the album.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // album

		Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real request in EXTRA_INTENT: a GET_CONTENT intent for any image
		// type.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// A content URI comes back as the pick; nothing is read from it, because the test only
		// follows it into the crop intent.
		shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		// The crop asks for an output 200 pixels wide.
		assertEquals(200, crop.getIntExtra("outputX", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myQrCodeSaysMyPage() throws Exception {
		Main main = login();
		entry(main, R.string.main_user_info);
		final UserInfo info = next(main);
		Screens.waitFor(() -> "Wang Fang".equals(text(info, R.id.nickname_txt)));
		click(info, R.id.my_dimencode_lay);
		MyDimencodeView qr = next(info);
		assertEquals("Wang Fang", text(qr, R.id.user_name));
		final ImageView code = (ImageView) qr.findViewById(R.id.app_dimen_view);
		// The card's name is checked at once, but the code image appears later, so the test waits
		// for a BitmapDrawable.
		Screens.waitFor(() -> code.getDrawable() instanceof BitmapDrawable);

		// The bitmap's pixels are copied into an ARGB array for ZXing.
		Bitmap bmp = ((BitmapDrawable) code.getDrawable()).getBitmap();
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		// Decoding with ZXing's QR reader checks what a scanner would read, not how the image is
		// drawn.
		String said = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
				new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, px)))).getText();
		// The expected text comes from AccountCalls.userQrText for uid 10001, the seeded user.
		assertEquals(AccountCalls.userQrText("10001"), said);
	}

	@Test
	public void improveProfile() throws Exception {
		Main main = login();
		entry(main, R.string.main_user_improve);
		final UserInfoImprove improve = next(main);
		((RadioButton) improve.findViewById(R.id.sex_female)).setChecked(true);
		((RadioButton) improve.findViewById(R.id.role_relative)).setChecked(true);
		click(improve, R.id.birth_txt);
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 3 is April and the field must read
		// 1986-04-12.
		d.updateDate(1986, 3, 12);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's work finish before the field is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("1986-04-12", text(improve, R.id.birth_txt));
		click(improve, R.id.commit_btn);
		Screens.waitFor(() -> improve.isFinishing());
		assertToast("已完成");
		org.json.JSONObject u = server.users.get("13800000001");
		// The stub receives the checked sex and role choices as the texts the app sends for them,
		// together with the chosen date.
		assertEquals("女", u.getString("gender"));
		assertEquals("1986-04-12", u.getString("birthDate"));
		assertEquals("亲友", u.getString("role"));
	}

	@Test
	public void scoresAndTheCreditMall() throws Exception {
		// One score record is put on the user before login, so the score list has exactly one row
		// to load.
		server.users.get("13800000001").put("scores", new org.json.JSONArray().put(new org.json.JSONObject()
				.put("creId", 3).put("title", "Took medicine on time").put("time", "2026-12-01 08:05").put("credits", "2")));
		Main main = login();
		entry(main, R.string.main_user_info);
		final UserInfo info = next(main);
		Screens.waitFor(() -> info.findViewById(R.id.my_score_lay).isShown());
		click(info, R.id.my_score_lay);
		final ScoreDetail scores = next(info);
		final ListView lv = (ListView) scores.findViewById(R.id.frame_records_listview);
		// Header and footer views are left out of the count, so only data rows are compared.
		Screens.waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == 1);
		// The row is built from the adapter at the first data position, past any headers, so its
		// hint text can be read.
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("Took medicine on time", ((TextView) row.findViewById(R.id.score_award_hint)).getText().toString());

		click(scores, R.id.exchange_txt);
		CreditActivity mall = next(scores);
		String token = ((AppContext) mall.getApplication()).getLoginInfo().getTokenId();
		// The mall page is loaded with uid 10001 and the current login token in its query.
		assertEquals("https://ws.health-app.example/pub/mall/m.jsp?u=10001&t=" + token,
				shadowOf((WebView) mall.findViewById(R.id.credit_webview)).getLastLoadedUrl());
	}

	@Test
	public void aboutMailsBrowsesCallsAndShowsTheGuide() throws Exception {
		Main main = login();
		entry(main, R.string.main_setting);
		Setting setting = next(main);
		click(setting, R.id.about_lay);
		About about = next(setting);
		// a mail app is installed
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "com.example.mail";
		mailApp.activityInfo.name = "com.example.mail.Compose";
		Uri mailto = Uri.parse("mailto:" + about.getString(R.string.service_email));
		// Without this entry the shadow package manager would resolve nothing for the SENDTO
		// mailto intent.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, mailto), mailApp);

		// Intents are compared through toUri(0), because Intent has no value equality.
		assertEquals(new Intent(Intent.ACTION_SENDTO, mailto).toUri(0), confirm(about, R.id.mail_lay).toUri(0));
		assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ws.health-app.example/")).toUri(0),
				confirm(about, R.id.web_lay).toUri(0));
		assertEquals(new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55550100")).toUri(0), confirm(about, R.id.phone_lay).toUri(0));

		// the guide shows again at the next start
		AppContext ac = (AppContext) about.getApplication();
		ac.setProperty("ever_flag", "true");
		click(about, R.id.guidepage_lay);
		Intent start = shadowOf(about).getNextStartedActivity();
		// The guide row starts AppStart; the test opens that screen from the captured intent to
		// check that the guide shows.
		assertEquals(net.zalneria.app.AppStart.class.getName(), start.getComponent().getClassName());
		net.zalneria.app.AppStart guide = Screens.open(net.zalneria.app.AppStart.class, start);
		// The reopened guide shows four pages.
		assertEquals(4, ((android.support.v4.view.ViewPager) guide.findViewById(R.id.guidePages)).getAdapter().getCount());
	}

	/** Clicks an About row, confirms its dialog, and returns what it started. */
	private static Intent confirm(About about, int row) {
		click(about, row);
		// The row's dialog is confirmed and the looper idled; the assertion fails the test if the
		// confirmation started nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(about).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	@Test
	public void threeFingersUpOnLoginSwitchTheEnvironment() throws Exception {
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		// The first finger goes down at height 1200.
		login.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 1200, 1));
		// Each POINTER_DOWN carries the new finger's index in its pointer-index bits, 1 here and 2
		// on the next line.
		login.dispatchTouchEvent(fingers(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1200, 2));
		login.dispatchTouchEvent(fingers(20, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1200, 3));
		// All three fingers move up together from 1200 to 600 before the third one lifts, making
		// an upward three-finger swipe.
		login.dispatchTouchEvent(fingers(120, MotionEvent.ACTION_MOVE, 600, 3));
		login.dispatchTouchEvent(fingers(130, MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600, 3));
		// That swipe is what opens the environment switch screen.
		SwitchEnvironmentActivity sw = next(login);
		RadioGroup group = (RadioGroup) sw.findViewById(R.id.radiogroup);
		// Checking radiobtn1 below turns debug on, so radiobtn2 is the other environment, and it
		// is the one checked at the start.
		assertEquals(R.id.radiobtn2, group.getCheckedRadioButtonId());
		try {
			group.check(R.id.radiobtn1);
			assertTrue(sw.isFinishing());
			assertTrue(net.zalneria.app.bean.URLs.DEBUG);
			assertTrue(sw.getSharedPreferences("home_preferences", 0).getBoolean("environment_debug", false));
		} finally {
			net.zalneria.app.bean.URLs.DEBUG = false;
			net.zalneria.app.common.HomePreferencesUtil.getInstance().putEnvironment(false);
		}
	}

	/** A touch of n fingers side by side at height y. */
	private static MotionEvent fingers(long time, int action, float y, int n) {
		// Pointer i gets id i and sits at x = 100 + 100·i, so three fingers lie at x 100, 200 and
		// 300, all at the same height.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 + 100 * i;
			coords[i].y = y;
		}
		// Arguments after the coordinates: metaState and buttonState 0, x and y precision 1, then
		// deviceId, edgeFlags, source and flags all 0; downTime is 0 for every event of the
		// gesture.
		return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void exitLogsOut() throws Exception {
		Main main = login();
		entry(main, R.string.main_setting);
		Setting setting = next(main);
		click(setting, R.id.exit_lay);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The exit dialog is identified by its title before it is confirmed.
		assertEquals(setting.getString(R.string.app_exit_confirm), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(setting.isFinishing());
		AppContext ac = (AppContext) setting.getApplication();
		assertFalse(ac.isLogin());
		// the next start asks to log in again, with the account filled in
		ac.initLoginInfo();
		assertFalse(ac.isLogin());
		LoginDialog again = Robolectric.buildActivity(LoginDialog.class).setup().get();
		assertEquals("13800000001", text(again, R.id.login_account));
	}

	@Test
	public void systemBroadcastsReachSysBroadCastReceiver() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// The manifest must register SysBroadCastReceiver for both boot completed and connectivity
		// change; the query is limited to the app's own package.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, android.net.ConnectivityManager.CONNECTIVITY_ACTION }) {
			boolean found = false;
			for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0))
				found |= SysBroadCastReceiver.class.getName().equals(r.activityInfo.name);
			assertTrue(action, found);
		}
		// Sending boot completed and idling lets the receiver run; a log line under its tag naming
		// this action shows that it received the broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		boolean logged = false;
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("SysBroadCastReceiver"))
			logged |= item.msg.equals("SysBroadCastReceiver:" + Intent.ACTION_BOOT_COMPLETED);
		assertTrue(logged);
	}

	/**
	 * Reads a view's text as a String; a view that is not a TextView throws ClassCastException.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
}
