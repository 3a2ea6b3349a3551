/*
 * Receiver that reacts to boot completion, package restart and connectivity changes by logging the
 * action and fetching the application's AppContext. Any other action is ignored.
 */
package net.zalneria.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.zalneria.app.AppContext;

/**
 * 接收系统广播
 *
 */
public class SysBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each comparison calls equals on the constant, so a null action simply matches nothing.
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction())
				|| android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
			Log.i("SysBroadCastReceiver", "SysBroadCastReceiver:" + intent.getAction());
			//获取AppContext对象
			AppContext ac = (AppContext)context.getApplicationContext();
		}
	}

}
