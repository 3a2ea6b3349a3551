package net.zalneria.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.Stack;

/**
 * 应用程序Activity管理：记录打开的界面，用于退出应用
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

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing())
				activity.finish();
		}
	}

	public void finishAllActivity() {
		for (Activity a : activityStack) {
			if (a != null && !a.isFinishing())
				a.finish();
		}
		activityStack.clear();
	}

	public int getAcitivitySize() {
		return activityStack.size();
	}

	/**
	 * 退出应用程序
	 */
	public void AppExit(Context context) {
		finishAllActivity();
		ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityMgr.killBackgroundProcesses(context.getPackageName());
	}
}
