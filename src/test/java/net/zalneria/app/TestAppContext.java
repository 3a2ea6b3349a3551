package net.zalneria.app;

import java.lang.reflect.Field;

import com.jalrafen.lib.ble.BleLib;
import com.jalrafen.lib.ble.cache.ConnectionCacher;
import com.jalrafen.sdk.core.sdk.MemoSDK;
import com.jalrafen.sdk.memobox.debug.MemoDebugManager;
import com.jalrafen.sdk.core.sdk.utils.MemoDeviceEventUtils;
import com.jalrafen.sdk.support.eventbus.EventBus;

/**
 * The application of the tests (robolectric.properties). Every test starts a new AppContext in the
 * same JVM, so the pill-box SDK's once-a-process instances are cleared first, as a new process has it.
 */
public class TestAppContext extends AppContext {
	@Override
	public void onCreate() {
		try {
			clear(MemoSDK.class, null, "memo");
			clear(BleLib.class, BleLib.getInstance(), "bleProcessor");
			clear(ConnectionCacher.class, null, "INSTANCE");
			clear(MemoDebugManager.class, null, "INSTANCE");
			// the buses keep the managers of earlier tests subscribed
			clear(EventBus.class, null, "defaultBus");
			clear(EventBus.class, null, "netBus");
			clear(MemoDeviceEventUtils.class, null, "dispatcher");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		Screens.checkActivities(this);
	}

	private static void clear(Class<?> cls, Object owner, String name) throws ReflectiveOperationException {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, null);
	}
}
