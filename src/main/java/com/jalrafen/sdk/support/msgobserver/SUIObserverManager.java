/*
 * Keeps a lock-guarded list of UI observers with no duplicate entries. Once onDestroy clears the
 * list, register and unregister calls do nothing until setReady is called again.
 */
package com.jalrafen.sdk.support.msgobserver;

import android.content.Context;

import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;

import java.util.ArrayList;
import java.util.List;

public class SUIObserverManager implements Manager {

	public List<SUIObserver> mList = new ArrayList<SUIObserver>();

	private byte[] lock = new byte[0];

	private boolean isDestroy = false;

	public SUIObserverManager(Context context) {
		setReady();
	}

	public List<SUIObserver> getSUIObserverList() {
		synchronized (lock) {
			return mList;
		}
	}

	public void setReady() {
		isDestroy = false;
	}

	public void registerObserver(SUIObserver observer) {
		synchronized (lock) {
			if (isDestroy) {
				return;
			}
			if (!mList.contains(observer)) {
				mList.add(observer);
			}
		}
	}

	public void unRegisterObserver(SUIObserver obj) {
		synchronized (lock) {
			if (isDestroy) {
				return;
			}
			mList.remove(obj);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (lock) {
			mList.clear();
			// Clearing and setting the flag under the same lock means a register call waiting on
			// the lock sees the flag and cannot add to the emptied list.
			isDestroy = true;
		}
	}

}
