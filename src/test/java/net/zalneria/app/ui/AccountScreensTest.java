package net.zalneria.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.Screens;

/** Issue 3: register, reset and change password, profile, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ScreenTest {

	@Test
	public void registerThenLogIn() throws Exception {
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		click(login, R.id.login_reg_link);
		RegisterActivity1 reg1 = next(login);
		type(reg1, R.id.phone_number_input, "13900000002");
		click(reg1, R.id.register_next_btn);
		RegisterActivity2 reg2 = waitNext(reg1);

		type(reg2, R.id.phone_check_msg, server.account.captchas.get("13900000002"));
		type(reg2, R.id.password_input, "newpass1");
		assertTrue(reg2.findViewById(R.id.register_next_btn).isEnabled());
		click(reg2, R.id.register_next_btn);
		LoginDialog again = waitNext(reg2);
		assertEquals("13900000002", ((android.widget.TextView) again.findViewById(R.id.login_account)).getText().toString());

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
		type(reg2, R.id.phone_check_msg, "000000".equals(server.account.captchas.get("13900000003")) ? "111111" : "000000");
		type(reg2, R.id.password_input, "newpass1");
		click(reg2, R.id.register_next_btn);
		waitToast("Wrong verification code");
		assertFalse(server.users.containsKey("13900000003"));
	}

	@Test
	public void resetForgottenPasswordThenLogIn() throws Exception {
		LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		click(login, R.id.forget_passwd_link);
		ResetPasswd reset = next(login);
		type(reset, R.id.reset_mobile, "13800000001");
		click(reset, R.id.reset_get_captcha);
		waitToast("Verification code sent");
		type(reset, R.id.reset_captcha, server.account.captchas.get("13800000001"));
		type(reset, R.id.reset_new_passwd, "fresh2026");
		click(reset, R.id.reset_submit_btn);
		Screens.waitFor(() -> reset.isFinishing());

		Main main = login("13800000001", "fresh2026");
		assertTrue(((AppContext) main.getApplication()).isLogin());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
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
		assertToast("Password changed");
		assertEquals(net.zalneria.app.stub.AppServer.md5("better456"), server.users.get("13800000001").getString("password"));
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
		assertToast("The new passwords differ");
		assertFalse(chg.isFinishing());
	}

	@Test
	public void profileChangeNicknameAndPickNation() throws Exception {
		Main main = login();
		entry(main, R.string.main_user_info);
		final UserInfo info = next(main);
		Screens.waitFor(() -> "Wang Fang".equals(text(info, R.id.nickname_txt)));

		click(info, R.id.my_nickname_lay);
		ChangeUserInfo chg = next(info);
		type(chg, R.id.change_txt, "Fang");
		click(chg, R.id.save_change_txt);
		Screens.waitFor(() -> chg.isFinishing());
		assertEquals("Fang", server.users.get("13800000001").getString("nickName"));

		click(info, R.id.my_nation_lay);
		final ChangeUserInfo nation = next(info);
		final android.widget.ListView codes = (android.widget.ListView) nation.findViewById(R.id.content_list);
		Screens.waitFor(() -> codes.getAdapter().getCount() == 5);
		type(nation, R.id.change_txt, "回");
		assertEquals(1, codes.getAdapter().getCount());
		assertEquals("回族", codes.getAdapter().getItem(0));
	}

	private static String text(android.app.Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
}
