package net.zalneria.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.zalneria.app.R;
import net.zalneria.app.Screens;
import net.zalneria.app.stub.AppServer;

/** What the screen tests share: the app server stand-in, logging in, following a started screen. */
public abstract class ScreenTest {
	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		server = new AppServer().loadUsers(new File("stubs/app-users.json")).start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the login dialog and opens the main screen. */
	protected Main login(String account, String password) throws Exception {
		final LoginDialog login = Robolectric.buildActivity(LoginDialog.class).setup().get();
		type(login, R.id.login_account, account);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_btn_login).performClick();
		Screens.waitFor(() -> login.isFinishing());
		return (Main) next(login);
	}

	protected Main login() throws Exception {
		return login("13800000001", "health123");
	}

	/** Builds the activity the given one started last (resumed and visible). */
	protected static <T extends Activity> T next(Activity from) throws Exception {
		return ScreenTest.<T>started(from).get();
	}

	/** Like next, with the controller that pauses and restarts the screen while another is in front. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> started(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().visible();
	}

	/** Waits until the given activity starts another screen, then builds it. */
	protected static <T extends Activity> T waitNext(final Activity from) throws Exception {
		final Intent[] got = new Intent[1];
		Screens.waitFor(() -> (got[0] = shadowOf(from).peekNextStartedActivity()) != null);
		return next(from);
	}

	/** Clicks the main screen's entry with this name. */
	protected static void entry(Main main, int nameId) {
		android.view.ViewGroup entries = (android.view.ViewGroup) main.findViewById(R.id.main_entries);
		String name = main.getString(nameId);
		for (int i = 0; i < entries.getChildCount(); i++) {
			android.widget.TextView b = (android.widget.TextView) entries.getChildAt(i);
			if (name.contentEquals(b.getText())) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		Screens.assertTappable(v);
		v.performClick();
	}

	/** A photo as a camera or the gallery leaves it. */
	protected static void writeJpeg(java.io.File file) throws Exception {
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff336699);
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
			photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
		}
	}

	/** Taps the photo grid's add cell (its last), which opens the photo popup. */
	protected static void tapAddCell(GridView grid) {
		int add = grid.getAdapter().getCount() - 1;
		View cell = grid.getChildAt(add - grid.getFirstVisiblePosition());
		Screens.assertTappable(cell);
		grid.performItemClick(cell, add, grid.getItemIdAtPosition(add));
	}

	private static void tapPopup(Activity a, int id) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View button = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
		Screens.assertTappable(button);
		button.performClick();
	}

	/** Taps the photo popup's 拍照 and gives the camera's intent; the camera has not answered yet. */
	protected static Intent openCamera(Activity a) {
		tapPopup(a, R.id.item_popupwindows_camera);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Taps the photo popup's 拍照; the camera writes its photo where the screen asked. */
	protected static void takePhoto(ActivityController<?> screen) throws Exception {
		Activity a = screen.get();
		Intent camera = openCamera(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		screen.pause().stop();
		writeJpeg(new File(out.getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		screen.restart().resume();
	}

	/** Taps the photo popup's 从相册选择; the gallery hands back a picture of this name. */
	protected static void pickPhoto(ActivityController<?> screen, String name) throws Exception {
		tapPopup(screen.get(), R.id.item_popupwindows_Photo);
		PictureSelect select = next(screen.get());
		screen.pause().stop();
		Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		writeJpeg(picture);
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(select.isFinishing());
		screen.restart().resume();
	}

	/** Whether an image under the view shows a photo writeJpeg made (known by its size). */
	protected static boolean showsPhoto(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			if (b.getWidth() == 64 && b.getHeight() == 48)
				return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (showsPhoto(((ViewGroup) v).getChildAt(i)))
				return true;
		return false;
	}

	/** Like Screens.waitFor, for calls that take long (up to a minute). */
	protected static void waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Waits for a toast with this text. */
	protected static void waitToast(String text) throws Exception {
		Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
