/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent). Nothing is sent:
 * page sessions are counted and logged locally. Only the members the app calls.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	private static EScenarioType sScenario = EScenarioType.E_UM_NORMAL;
	private static int sResumed;

	public static void setScenarioType(Context context, EScenarioType type) {
		sScenario = type;
	}

	public static void onResume(Context context) {
		sResumed++;
		Log.d("MobclickAgent", "resume " + context.getClass().getSimpleName() + " (" + sScenario + ")");
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "pause " + context.getClass().getSimpleName());
	}

	public static int getResumeCount() {
		return sResumed;
	}
}
