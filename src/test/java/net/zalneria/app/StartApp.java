package net.zalneria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.zalneria.app.stub.AppServer;

/**
 * The start command (README): runs the launcher AppStart under Robolectric with the app's server
 * stand-in up, goes through the guide, logs in with the stand-in's first user, and prints each
 * screen with its texts, saving a PNG of it under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServer server = new AppServer().loadUsers(new File("stubs/app-users.json")).start();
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
			show(main, "4-main");
		} finally {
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
