/*
 * Base for handlers that turn service responses into UI updates: a subclass decodes payloads with
 * decode, and notifyUI passes the result to each application observer whose class matches
 * getUIResponseClass. Requests go out through send.
 */
package com.jalrafen.sdk.support.msgobserver.business;

import android.content.Context;

import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.msgobserver.SObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.support.net.http.HttpSender;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class BaseBusiness implements SObserver {

	protected Context mContext = null;

	public BaseBusiness(Context context) {
		mContext = context;
	}

	/**
	 * 通过反射调用t所属类的静态parseFrom(byte[])解析数据，失败时返回null。
	 */
	public <T> T decode(byte[] bytes, T t) {
		T responseBody;
		try {
			Class cl = t.getClass();
			// The argument t is used only for its runtime class; parseFrom must be a public static
			// method taking byte[], and Method.invoke ignores the receiver for static methods.
			Method method = cl.getMethod("parseFrom", byte[].class);
			responseBody = (T) method.invoke(cl, bytes);
			return responseBody;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void notifyUI(int code, UIMessage msg) {
		List<SUIObserver> mObserverList = BaseApplication.app.getSUIObserver();
		if (mObserverList != null) {
			for (SUIObserver o : mObserverList) {
				// An observer is notified only if its class is the response class or a subtype; a
				// null response class means no observer is notified.
				if (o != null && getUIResponseClass() != null && getUIResponseClass().isAssignableFrom(o.getClass())) {
					o.onUpdate(code, msg);
				}
			}
		}
	}

	/**
	 * @param msg
	 */
	protected void send(SendMsg msg) {
		HttpSender.sendToService(msg);
	}

	/**
	 * @return 实现UI响应类的Class。
	 */
	public abstract Class<? extends SUIObserver> getUIResponseClass();

}
