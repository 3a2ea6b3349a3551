/*
 * Sends outgoing SendMsg packets over one TCP connection from a single background worker thread
 * and matches incoming server packets back to them by sequence number. Callers pass messages to
 * addQueuePackage, which records each in a map keyed by appSeq and puts it in a bounded queue. The
 * worker takes each message, holds a partial wake lock, makes up to two send attempts with a
 * reconnect between them, and on success registers the seq with the timeout manager. Incoming
 * bytes reach onPackageReveiver, where the header trace ID finds and removes the pending entry.
 * Replies and send failures both end in handlerSocketPacket, which hands them to business handler
 * 1. init must run before the first message is taken, because it creates the wake lock the worker
 * uses.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.jalrafen.protocol.base.JalrafenMessageHead;
import com.jalrafen.sdk.aidl.RevMsg;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TcpSocketSender implements INotifyPackageReceiver, ISocketStatusListener {
    private static final String TAG = "Socket.TcpSocketSender";
    private static final String SP_TCP_TIMEOUT = "sp_tcp_timeout";
    private static final String TCPSOCEKT = "tcpsocekt";
    /**
     * The hello interval fields are static, so every instance shares them; HELLO_MSG_TIME grows
     * through adjustHelloTime and never goes above MAX_HELLO_TIME.
     */
    public static int DEFAULT_HELLO_TIME = 230000;
    public static int MAX_HELLO_TIME = 1860000;
    public static int HELLO_MSG_TIME = DEFAULT_HELLO_TIME;
    private static final int MSG_HELLO = 1000;
    private static final int MSG_TICKOUT = 1001;
    private static final int RETRYCOUNT = 2;
    /**
     * Fallback send timeout for messages that carry none; loadFile replaces it with a stored
     * positive value during construction.
     */
    public static int MSG_TIMEOUT = 15000;
    private TcpSocketFactory mTcpSocketFactory = null;
    private Worker mWorker = new Worker();
    /**
     * Messages that are queued or awaiting a reply, keyed by appSeq; an entry leaves on reply, on
     * send failure, on queue rejection or in onDestory.
     */
    private ConcurrentHashMap<Integer, SendMsg> mSendMsgMap = new ConcurrentHashMap<Integer, SendMsg>();
    private LinkedBlockingQueue<SendMsg> mWaitMsg = new LinkedBlockingQueue<SendMsg>(1000);
    /**
     * Set by onDestory and cleared by init; while it is set, the worker drops each message it
     * takes.
     */
    private AtomicBoolean mIsClose = new AtomicBoolean();
    private int mSendHelloErrorTimes = 0;
    private TcpDataRev mTcpDataRev;
    private MsgTimeoutManager mMsgTimeoutManager = null;
    private PowerManager.WakeLock mWakeLock;
    private AtomicBoolean mIsStartSuccess = new AtomicBoolean();
    /**
     * Guards creation of the wake lock in init.
     */
    private Lock mLock = new ReentrantLock();
    /**
     * Runs on the sub-thread looper; MSG_HELLO builds a hello message, queues it like any other
     * message and passes the current interval to sendHelloMsg.
     */
    private Handler mMsgHandler = new Handler(ThreadManager.getSubThreadLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HELLO: {
                    SendMsg sendMsg;
                    if (mIsStartSuccess.get()) {
                        sendMsg = BaseApplication.mQQCore.mBusinessManager.newHelloMsg();
                    } else {
                        sendMsg = BaseApplication.mQQCore.mBusinessManager.newHelloMsg();
                    }
                    if (sendMsg != null) {
                        addQueuePackage(sendMsg);
                        sendHelloMsg(HELLO_MSG_TIME);
                    }
                }
                break;
            }
        }
    };

    /**
     * Single consumer of mWaitMsg, so messages are sent one at a time in queue order.
     */
    class Worker extends Thread {
        @Override
        public void run() {
            while (true) {
                SendMsg data;
                try {
                    // Blocks until a message is available, so the thread idles when the queue is
                    // empty.
                    data = mWaitMsg.take();
                    if (data == null) {
                        continue;
                    }

                    // The wake lock is taken before the closed check, so the finally block
                    // releases it for skipped messages too.
                    if (mWakeLock.isHeld() == false) mWakeLock.acquire();
                    if (mIsClose.get()) {
                        continue;
                    }

                    // Retry the send, forcing a reconnect between attempts
                    boolean res = false;
                    int retryTime = 0;
                    // With RETRYCOUNT at 2, if the first attempt fails the connection is closed,
                    // the thread sleeps 500 ms, retryTime becomes 1 and one more attempt runs; a
                    // second failure makes retryTime 2 and ends the loop. An exception from
                    // sendDatas leaves res false and counts as a failed attempt.
                    do {
                        try {
                            // A timeout of zero or less on the message falls back to MSG_TIMEOUT.
                            int timeout = (int) data.getTimeout();
                            res = mTcpSocketFactory.sendDatas(data.getAppSeq(), timeout > 0 ? timeout : MSG_TIMEOUT, data
                                    .getWupBuffer());
                        } catch (Exception e) {
                            LogUtils.e(TAG, e);
                        }

                        if (res == false) {
                            mTcpSocketFactory.closeConnect(-2);
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                LogUtils.e(TAG, e);
                            }
                        }
                        retryTime++;
                    } while (res == false && retryTime < RETRYCOUNT);

                    // On success the map entry stays in place so the reply can find it.
                    if (res) {
                        mMsgTimeoutManager.addTimeoutCheckMsg(data.getAppSeq());
                    } else {
                        LogUtils.e(TAG, "send error happen !!!!!" + data);
                        // The failed message is removed and reported as socketError, which also
                        // lengthens the hello interval.
                        mSendMsgMap.remove(data.getAppSeq());
                        handlerSocketPacket(SocketErrorConstant.NetErrorCode.socketError, null, data);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    LogUtils.i(TAG, "send Exception happen !!!!! e = " + E.getMessage());
                } finally {
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                }
            }
        }
    }

    public TcpSocketSender() {
        mTcpSocketFactory = new TcpSocketFactory();
        mTcpDataRev = new TcpDataRev();

        // The timeout is loaded before the timeout manager is created; the worker starts right
        // away but blocks until something is queued.
        loadFile();
        mMsgTimeoutManager = new MsgTimeoutManager(this);
        mWorker.setName("TcpSocket_SendMsg_Thread");
        mWorker.start();
    }

    private void loadFile() {
        SharedPreferences sp = BaseApplication.app.getSharedPreferences(TCPSOCEKT, Context.MODE_PRIVATE);
        // A missing or non-positive stored value writes the current MSG_TIMEOUT back, so the first
        // run stores 15000.
        int timeout = sp.getInt(SP_TCP_TIMEOUT, 0);
        if (timeout > 0) {
            MSG_TIMEOUT = timeout;
        } else {
            setTimeoutToSP(MSG_TIMEOUT);
        }
    }

    private void setTimeoutToSP(int timeout) {
        // Non-positive values are never stored; commit writes synchronously.
        if (timeout > 0) {
            SharedPreferences sp = BaseApplication.app.getSharedPreferences(TCPSOCEKT, Context.MODE_PRIVATE);
            sp.edit().putInt(SP_TCP_TIMEOUT, timeout).commit();
        }
    }

    public SendMsg getSendingMsg(int seq) {
        return mSendMsgMap.get(seq);
    }

    public int getTimeout() {
        return MSG_TIMEOUT;
    }

    /**
     * Resets both flags and registers this object as dispatcher and status listener on the
     * factory. The wake lock is created only on the first call, under mLock; later calls reuse it.
     */
    public void init(SocketConfigure configure) {
        mIsClose.set(false);
        mIsStartSuccess.set(false);
        mTcpSocketFactory.setSocketConfigure(configure);
        mTcpSocketFactory.setProtocolDispatch(this);
        mTcpSocketFactory.setISocketStatusListener(this);
        mTcpSocketFactory.setISocketPackageDataListener(new SocketPackageDataListener());
        PowerManager pm = (PowerManager) BaseApplication.app.getSystemService(Context.POWER_SERVICE);
        try {
            if (mWakeLock == null) {
                try {
                    mLock.lock();
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qmichat");
                } catch (Exception e) {
                    LogUtils.e(TAG, e);
                } finally {
                    mLock.unlock();
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * Marks the sender closed, drops pending messages and any scheduled hello, and closes the
     * connection; the worker thread keeps running.
     */
    public void onDestory() {
        LogUtils.d(TAG, "TcpSocketSender onDestory");
        mIsClose.set(true);
        mSendMsgMap.clear();
        mWaitMsg.clear();
        mMsgHandler.removeMessages(MSG_HELLO);
        mTcpSocketFactory.setISocketStatusListener(null);
        mTcpSocketFactory.setISocketStatusListener(null);
        mTcpSocketFactory.closeConnect(-2);
    }

    /**
     * Returns the message's appSeq once it is queued, or 0 for a null message.
     */
    public int addQueuePackage(SendMsg protocol) {
        if (protocol == null) {
            return 0;
        }

        // The message is recorded in mSendMsgMap before it is queued, so a reply that arrives
        // before offer returns still finds it; a rejected message is taken out again. The queue
        // holds 1000 messages; a full queue throws instead of blocking the caller. A repeated
        // appSeq overwrites the earlier map entry.
        mSendMsgMap.put(protocol.getAppSeq(), protocol);
        if (mWaitMsg.offer(protocol)) {
            return protocol.getAppSeq();
        } else {
            mSendMsgMap.remove(protocol.getAppSeq());
            throw new RuntimeException("send msg queue is full!");
        }
    }

    @Override
    public void onDisconnedted(Socket s) {
    }

    @Override
    public void onSocketError(Socket s, Exception e, int seq) {
    }

    @Override
    public void onConnected(Socket s) {
    }

    public void sendHelloMsg(long time) {
        // Returns at once while the sender is closed.
        if (mIsClose.get()) {
            LogUtils.d(TAG, "sendHelloMsg but iscolse = true");
            return;
        }
    }

    public void scheduleHelloMsg() {
        if (mIsClose.get()) {
            LogUtils.d(TAG, "sendHelloMsg but iscolse = true");
            return;
        }

        if (mMsgHandler.hasMessages(MSG_HELLO)) {
        }
    }

    /**
     * Adds time to the shared interval and caps it. From 230000, one socketError adds 230000 to
     * give 460000; after eight errors the sum would be 2070000, so it is capped at 1860000.
     */
    private void adjustHelloTime(int time) {
        HELLO_MSG_TIME += time;
        if (HELLO_MSG_TIME > MAX_HELLO_TIME) {
            HELLO_MSG_TIME = MAX_HELLO_TIME;
        }
        scheduleHelloMsg();
    }

    /**
     * Static, so the change applies to every instance.
     */
    public static void setHelloTime(int time) {
        HELLO_MSG_TIME = time;
    }

    public static void resetHelloTime() {
        HELLO_MSG_TIME = DEFAULT_HELLO_TIME;
    }

    /**
     * A null sendData is only logged and still passed on. A socketError adds the default interval
     * to the hello time before the result goes to business handler 1.
     */
    void handlerSocketPacket(int errorcode, RevMsg data, SendMsg sendData) {
        if (sendData == null) {
            LogUtils.i(TAG, "handlerSocketPacket: sendData is null, recv " + data);
        }

        if (errorcode == SocketErrorConstant.NetErrorCode.socketError) {
            adjustHelloTime(DEFAULT_HELLO_TIME);
        }

        BaseApplication.mQQCore.mBusinessManager.getBaseBusiness(1).onResp(errorcode, sendData, data);
    }

    @Override
    public void onPackageReveiver(byte[] serverdata) {
        // A null packet is reported as success with neither a reply nor a sent message.
        if (serverdata == null) {
            handlerSocketPacket(SocketErrorConstant.NetErrorCode.success, null, null);
            return;
        }

        // Any received packet resets the hello interval to the default.
        setHelloTime(DEFAULT_HELLO_TIME);
        sendHelloMsg(HELLO_MSG_TIME);

        JalrafenMessageHead head = new JalrafenMessageHead();
        try {
            // The header is read starting at byte offset 1 for getHeadLen bytes, so the first byte
            // is skipped. A parse failure drops the packet without notifying anyone.
            head.parseFrom(new ByteArrayInputStream(serverdata, 1, JalrafenMessageHead.getHeadLen()));
        } catch (IOException e) {
            LogUtils.e(TAG, e);
            return;
        }
        RevMsg revMsg = new RevMsg();
        revMsg.setAppId(head.getAPPID());
        revMsg.setAppSeq(head.getTraceID());
        revMsg.setServiceCmdCode(head.getCommand());
        revMsg.setResultCode(head.getResult());
        // The reply keeps the whole buffer, including the first byte and the header.
        revMsg.putWupBuffer(serverdata);
        revMsg.setHead(head);

        // An unknown trace ID gives a null sendMsg, which handlerSocketPacket logs. The entry is
        // removed after lookup, so a second reply with the same ID finds nothing.
        SendMsg sendMsg = getSendingMsg(head.getTraceID());
        mSendMsgMap.remove(head.getTraceID());
        handlerSocketPacket(SocketErrorConstant.NetErrorCode.success, revMsg, sendMsg);
    }

}
