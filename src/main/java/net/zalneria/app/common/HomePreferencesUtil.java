/*
 * Lazily created singleton that keeps one boolean environment switch in memory and persists it to
 * private SharedPreferences. The value is read once at construction and saved with apply() on
 * every put.
 */
package net.zalneria.app.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 首页相关的偏好设置：测试/正式环境开关
 */
public class HomePreferencesUtil {

	private static final String PREFS = "home_preferences";
	private static final String KEY_ENVIRONMENT = "environment_debug";
	private static HomePreferencesUtil instance;
	private boolean environment;

	private HomePreferencesUtil() {
		SharedPreferences sp = prefs();
		if (sp != null)
			environment = sp.getBoolean(KEY_ENVIRONMENT, false);
	}

	public static synchronized HomePreferencesUtil getInstance() {
		if (instance == null)
			instance = new HomePreferencesUtil();
		return instance;
	}

	public boolean getEnvironment() {
		return environment;
	}

	public void putEnvironment(boolean debug) {
		environment = debug;
		SharedPreferences sp = prefs();
		if (sp != null)
			sp.edit().putBoolean(KEY_ENVIRONMENT, debug).apply();
	}

	/**
	 * 调用处没有 Context，取当前进程的 Application
	 */
	private static SharedPreferences prefs() {
		// This reaches the current Application by reflection on ActivityThread.currentApplication.
		// Any failure, or a null application, yields null, and callers then skip the read or
		// write.
		try {
			Application app = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		} catch (Exception e) {
			return null;
		}
	}
}
