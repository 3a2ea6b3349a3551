/*
 * Tests the app's first launch and its login dialog against an app server. Before each test, the
 * server is loaded with users from a JSON file, and it is stopped after each test. The guide test
 * pages to the last of four pages and follows its button to the login dialog. The login tests fill
 * both fields, click login, then wait for a finished dialog or a failure toast. The empty-account
 * test shows that the check happens inside the click itself.
 */
package net.zalneria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.zalneria.app.stub.AppServer;
import net.zalneria.app.ui.LoginDialog;
import net.zalneria.app.ui.Main;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh server with the same user file, so logins in one test cannot
		// affect another.
		server = new AppServer().loadUsers(new File("stubs/app-users.json")).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The first launch shows the guide; its last page's button leads to the login dialog. */
	@Test
	public void firstLaunchGuideLeadsToLogin() {
		AppStart start = Screens.open(AppStart.class, null);
		ViewPager pages = (ViewPager) start.findViewById(R.id.guidePages);
		View begin = start.findViewById(R.id.begin_start_btn);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(4, pages.getAdapter().getCount());
		// The begin button only appears on the last page, which has index 3 since there are four
		// pages.
		assertEquals(View.INVISIBLE, begin.getVisibility());

		pages.setCurrentItem(3);
		assertEquals(View.VISIBLE, begin.getVisibility());
		begin.performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginDialog.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	/**
	 * The helper clicks and returns at once; each caller waits for the outcome it expects.
	 */
	private LoginDialog loginWith(String account, String password) throws Exception {
		LoginDialog login = Screens.open(LoginDialog.class, null);
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn_login).performClick();
		return login;
	}

	@Test
	public void loginWithKnownUserReachesMain() throws Exception {
		final LoginDialog login = loginWith("13800000001", "health123");
		// The login runs off the main thread, and waitFor idles the main looper until the dialog
		// finishes.
		Screens.waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// Main is started with LOGIN set to true, and that intent is then used to open Main
		// itself.
		assertTrue(next.getBooleanExtra("LOGIN", false));
		AppContext ac = (AppContext) login.getApplication();
		assertTrue(ac.isLogin());
		assertEquals("Wang Fang", ac.getLoginInfo().getNickName());

		Main main = Screens.open(Main.class, next);
		assertTrue(Screens.texts(main).contains("Wang Fang"));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() throws Exception {
		final LoginDialog login = loginWith("13800000001", "wrong");
		Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
		// The toast joins the msg_login_fail string with the message text the server returned.
		assertEquals(login.getString(R.string.msg_login_fail) + "账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(((AppContext) login.getApplication()).isLogin());
	}

	@Test
	public void emptyAccountIsCheckedBeforeAnyCall() throws Exception {
		LoginDialog login = loginWith("", "health123");
		// There is no wait here: the empty-account toast is already shown when the click returns.
		assertEquals(login.getString(R.string.msg_login_user_null), ShadowToast.getTextOfLatestToast());
	}
}
