package net.zalneria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.jalrafen.stub.SdkServer;

import net.zalneria.app.stub.AppServer;

/**
 * The start command (README): runs the launcher AppStart under Robolectric with the app's server
 * and pill-box SDK stand-ins up, goes through the guide, logs in with the stand-in's first user, and prints each
 * screen with its texts, saving a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer server = new AppServer().loadUsers(new File("stubs/app-users.json")).start();
		android.app.Application ctx = RuntimeEnvironment.getApplication();
		SdkServer sdk = new SdkServer(ctx.getString(com.jalrafen.sdk.R.string.app_cfg_svr__tcp_server_sdk),
				Integer.parseInt(ctx.getString(com.jalrafen.sdk.R.string.ssl_tcp_port)));
		try {
			Activity start = Screens.open(AppStart.class, null);
			show(start, "1-guide");
			ViewPager pages = (ViewPager) start.findViewById(R.id.guidePages);
			pages.setCurrentItem(pages.getAdapter().getCount() - 1);
			show(start, "2-guide-last-page");
			start.findViewById(R.id.begin_start_btn).performClick();

			final Activity login = next(start);
			show(login, "3-login");
			String account = server.users.keySet().iterator().next();
			((EditText) login.findViewById(R.id.login_account)).setText(account);
			((EditText) login.findViewById(R.id.login_password)).setText("health123");
			login.findViewById(R.id.login_btn_login).performClick();
			Screens.waitFor(() -> login.isFinishing());

			Activity main = next(login);
			// the pill-box panel shows once the user is registered with the pill-box service
			final View panel = main.findViewById(R.id.main_memobox_lay);
			Screens.waitFor(() -> panel.getVisibility() == View.VISIBLE);
			show(main, "4-main");
		} finally {
			sdk.close();
			server.stop();
		}
	}

	private static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Screens.open(cls, intent);
	}

	private static void show(Activity activity, String name) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		File png = Screens.savePng(activity, name);
		System.out.println("== Screen " + activity.getClass().getSimpleName() + " (" + png + ")");
		for (String text : Screens.texts(activity))
			System.out.println("   " + text);
	}
}
