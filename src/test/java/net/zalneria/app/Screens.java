package net.zalneria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/** What the tests and the start command do with a screen: wait for it, read it, save it. */
public class Screens {

	/**
	 * Runs the main looper until the condition holds; the app's calls run on their own threads, and
	 * delayed work runs as the emulated clock follows the real one.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/**
	 * Screens the manifest lacks fail to start, as on a phone; the phone's other apps (camera,
	 * gallery, chooser, browser, dialer, messages) take the implicit intents.
	 */
	public static void checkActivities(Application app) {
		shadowOf(app).checkActivities(true);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName apps = new ComponentName("com.android.phone.apps", "com.android.phone.apps.App");
		pm.addActivityIfNotPresent(apps);
		IntentFilter plain = new IntentFilter();
		IntentFilter typed = IntentFilter.create(Intent.ACTION_PICK, "*/*");
		IntentFilter links = new IntentFilter();
		for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_CHOOSER })
			plain.addAction(action);
		for (String action : new String[] { Intent.ACTION_GET_CONTENT, Intent.ACTION_SEND, "com.android.camera.action.CROP" })
			typed.addAction(action);
		typed.addCategory(Intent.CATEGORY_OPENABLE);
		for (String action : new String[] { Intent.ACTION_VIEW, Intent.ACTION_CALL, Intent.ACTION_DIAL, Intent.ACTION_SENDTO })
			links.addAction(action);
		for (String scheme : new String[] { "http", "https", "tel", "mailto", "smsto" })
			links.addDataScheme(scheme);
		for (IntentFilter filter : new IntentFilter[] { plain, typed, links }) {
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(apps, filter);
		}
	}

	/** Logs the pill-box SDK out and waits for its "unregister" thread, which closes the account's database */
	public static void unregisterSdk() throws Exception {
		com.jalrafen.sdk.core.sdk.MemoSDK.getInstance().unregister();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getName().equals("unregister"))
						return false;
				}
				return true;
			}
		});
	}

	/** Fails unless a user can see the view to tap it: shown, and laid out with a size. */
	public static void assertTappable(View v) {
		shadowOf(Looper.getMainLooper()).idle();
		if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0)
			throw new AssertionError(v.getResources().getResourceEntryName(v.getId()) + " cannot be seen to tap: shown "
					+ v.isShown() + ", " + v.getWidth() + "x" + v.getHeight());
	}

	/** The shown view of that id (a screen may hold hidden views of the same id), or null. */
	public static View shown(View root, int id) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root.getId() == id)
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = shown(((ViewGroup) root).getChildAt(i), id);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The texts of the shown views, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t == null || t.length() == 0)
				t = ((TextView) v).getHint();
			if (t != null && t.length() > 0)
				out.add(t.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Starts a screen up to resumed and shown. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lays the activity's window out at 480x800 and draws it into a PNG file. */
	public static File savePng(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
