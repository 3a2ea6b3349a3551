/*
 * Holds one process-wide stack of open activities behind a lazily created singleton. Activities
 * are added with addActivity and removed with removeActivity, and getAcitivitySize reports how
 * many are still held.
 */
package net.zalneria.app;

import android.app.Activity;

import java.util.Stack;

/**
 * 应用程序Activity管理：记录打开的界面
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public int getAcitivitySize() {
		return activityStack.size();
	}
}
