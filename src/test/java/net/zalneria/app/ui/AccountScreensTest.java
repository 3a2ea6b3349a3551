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
}
