/*
 * Maps a class to the Handler it should use and falls back to one shared main-looper Handler when
 * no entry exists; onDestroy drops every mapping and removes pending work from that fallback only.
 */
package com.jalrafen.sdk.support.msgobserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * 按类保存Handler，未设置时返回主线程的默认Handler。
 */
@SuppressWarnings({"rawtypes"})
public class UIHandlerManager implements Manager {
	private Context mContext = null;

	protected final Map<Class, Handler> handlerMap = new HashMap<Class, Handler>();
	private Handler defaultHanlder = new Handler(Looper.getMainLooper());

	public UIHandlerManager(Context context) {
		mContext = context;
	}

	@Override
	public void onDestroy() {
		handlerMap.clear();
		defaultHanlder.removeCallbacksAndMessages(null);
	}

	public void setHandler(Class clazz, Handler handler) {
		handlerMap.put(clazz, handler);
	}

	public Handler getHandler(Class clazz) {
		// A class that was never mapped, or was mapped to null, both get the main-thread default.
		return handlerMap.get(clazz) != null ? handlerMap.get(clazz) : defaultHanlder;
	}

	public void removeHandler(Class clazz) {
		handlerMap.remove(clazz);
	}

}
