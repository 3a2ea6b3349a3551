/*
 * Base for app screens: onCreate hides the title bar, caches the Application as AppContext for
 * subclasses and registers the activity with AppManager; onDestroy removes it.
 */
package net.zalneria.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppManager;

/**
 * 应用程序Activity的基类：无标题栏，持有全局应用对象，在AppManager中登记
 */
public class BaseActivity extends Activity {

	protected AppContext mAppContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set; subclasses call setContentView
		// after super.onCreate, which keeps this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAppContext = (AppContext) getApplication();
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().removeActivity(this);
	}
}
