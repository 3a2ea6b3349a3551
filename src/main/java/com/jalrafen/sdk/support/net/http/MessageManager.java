/*
 * Queues outgoing messages and hands them to the network thread pool for HTTP posting. The
 * constructor starts one worker thread, named "MessageManager", that waits on `lock` for the FIFO
 * queue and passes each message to sendToHttp. sendToHttp stamps an increasing sequence and posts;
 * the reply goes to the business handler chosen by the message's flag. onDestroy stops the worker
 * and empties the queue.
 */
package com.jalrafen.sdk.support.net.http;

import android.content.Context;

import com.jalrafen.sdk.aidl.RevMsg;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.utils.tools.ThreadManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageManager {

    private static final String TAG = "MessageManager";

    private Queue<SendMsg> mMsgQueue = new LinkedList<SendMsg>();

    private Map<String, SendMsg> mMap = new HashMap<String, SendMsg>();

    private byte[] lockMap = new byte[0];

    private byte[] lock = new byte[0];

    private boolean mIsRunning = false;

    private Context mContext = null;

    /**
     * Source of per-message sequence numbers; the first message gets 1.
     */
    private AtomicInteger mAutomic = new AtomicInteger();

    public MessageManager(Context ctx) {

        mContext = ctx;

        mIsRunning = true;

        work();
    }

    /**
     * A null message is ignored; notify wakes the worker if it is waiting on an empty queue.
     */
    public void SendMsg(SendMsg msg) {
        synchronized (lock) {
            if (msg != null) {
                mMsgQueue.offer(msg);
                lock.notify();
            }
        }
    }

    private void work() {

        Runnable run = new Runnable() {

            @Override
            public void run() {

                while (mIsRunning) {
                    synchronized (lock) {
                        // The worker waits only while the queue is empty. After waking, poll may
                        // still return null, for example after onDestroy cleared the queue, so the
                        // result is checked.
                        if (mMsgQueue.isEmpty()) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        SendMsg msg = mMsgQueue.poll();
                        if (msg != null) {
                            sendToHttp(msg);
                        }
                    }
                }
            }

        };

        Thread r = new Thread(run, "MessageManager");

        r.start();
    }

    HttpSendManager.HttpRevListener mRevListener = new HttpSendManager.HttpRevListener() {

        @Override
        public void onRev(int code, SendMsg send, RevMsg rev) {
            // Routes the reply only when both messages are non-null and a business is registered
            // for the send flag.
            if (send != null && rev != null && BaseApplication.mQQCore.mBusinessManager.getBaseBusiness(send.getFlag()) != null) {
                BaseApplication.mQQCore.mBusinessManager.getBaseBusiness(
                        send.getFlag()).onResp(code, send, rev);
            }
        }

    };

    private void sendToHttp(final SendMsg msg) {

        ThreadManager.executeOnNetWorkThread(new Runnable() {

            @Override
            public void run() {
                try{

                    synchronized (lockMap) {
                    }
                    URL url = new URL("http://www.baidu.com/");
                    msg.setAppSeq(mAutomic.incrementAndGet());
                    int result = HttpSendManager.sendPost(msg,
                            mRevListener, null);
                    // A non-zero result from sendPost counts as failure and is reported to the
                    // same listener with code 1 and an empty RevMsg.
                    if (result != 0) {
                        mRevListener.onRev(1, msg, new RevMsg());
                    }
                }catch (MalformedURLException e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void onDestroy() {
        // The flag is cleared before notify, so the woken worker polls an empty queue, skips it,
        // and leaves the loop.
        mIsRunning = false;
        synchronized (lock) {
            mMsgQueue.clear();
            lock.notify();
        }

        synchronized (lockMap) {
            mMap.clear();
        }
    }
}
