package com.jalrafen.sdk.support.msgobserver;

/**
 * 由 QQCore 持有、随账号销毁的管理器
 */
public interface Manager {
	void onDestroy();
}
