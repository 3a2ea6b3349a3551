/*
 * Extends the library protocol with the MemoBox commands bind, unbind, rename, alarm sync,
 * enterLowBattery and ping, each reporting its write result through an IOnWriteDataListener.
 */
package com.jalrafen.sdk.memobox.bledevice.protocol;

import com.jalrafen.lib.ble.listener.IOnWriteDataListener;
import com.jalrafen.lib.ble.protocol.IProtocol;
import com.jalrafen.sdk.support.msgobserver.business.helper.BoxAlarm;

import java.util.List;

public interface IMemoProtocol extends IProtocol {

    /**
     * 绑定新设备
     */
    void bind(IOnWriteDataListener listener);

    /**
     * 解绑设备
     */
    void unbind(IOnWriteDataListener l);

    /**
     * 重命名
     */
    void rename(String newName, IOnWriteDataListener l);

    /**
     * 同步提醒
     */
    void sendAlarm(List<BoxAlarm> arrayList, IOnWriteDataListener l);


    void enterLowBattery(IOnWriteDataListener l);

    void ping(IOnWriteDataListener l);
}
