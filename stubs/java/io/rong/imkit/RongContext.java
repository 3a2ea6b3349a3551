/*
 * Stand-in for the RongCloud IM kit's RongContext (io.rong.imkit.RongContext): the application
 * context the SDK keeps once it is started. Only the members the app calls.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {

	private static RongContext sContext;

	private RongContext(Context base) {
		super(base);
	}

	/** Keeps the application context; called when the SDK starts in this process. */
	public static synchronized void init(Context context) {
		if (sContext == null)
			sContext = new RongContext(context.getApplicationContext());
	}

	public static RongContext getInstance() {
		return sContext;
	}
}
