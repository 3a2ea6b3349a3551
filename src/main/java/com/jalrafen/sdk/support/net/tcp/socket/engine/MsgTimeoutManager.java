/*
 * Watches sent messages for replies using a Handler on the shared sub-thread looper, with each
 * message's sequence number used as its `what`. A check is posted with the sender's timeout as its
 * delay. When the check fires and the sender still holds that sequence, a sendTimeOut error is
 * reported for it. Sequences must be unique among pending checks, because removal is done by
 * `what`.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import android.os.Handler;
import android.os.Message;

import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.utils.tools.ThreadManager;

public class MsgTimeoutManager {
    private static final String TAG = "socket.MsgTimeoutManager";
    TcpSocketSender mSender = null;

    public MsgTimeoutManager(TcpSocketSender sender) {
        mSender = sender;
    }

    /**
     * 添加超时监控
     *
     * @see #mHandler
     */
    public void addTimeoutCheckMsg(int seq) {
        // e.g. seq 42 with a 10000 ms timeout fires handleMessage with what 42 after ten seconds
        // unless it is removed first.
        mHandler.sendEmptyMessageDelayed(seq, mSender.getTimeout());
    }

    /**
     * 移除监控
     *
     * @see #mHandler
     */
    public void removeTimeoutCheckMsg(int seq) {
        // Cancels every pending check for this seq.
        mHandler.removeMessages(seq);
    }

    private Handler mHandler = new Handler(ThreadManager.getSubThreadLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int seq = msg.what;
            // A null result means the message is no longer pending, so nothing is reported.
            SendMsg data = mSender.getSendingMsg(seq);
            if (data != null) {
                mSender.handlerSocketPacket(SocketErrorConstant.NetErrorCode.sendTimeOut, null, data);
            }
        }
    };
}
