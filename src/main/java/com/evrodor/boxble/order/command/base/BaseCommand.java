/*
 * Base for device commands: it holds the listener, the order and the callback the subclass builds,
 * and runs one timeout per command. The constructor assigns order before calling createCallBack,
 * so a subclass callback can read order while it is built, though subclass field initializers have
 * not run yet. execute stores the manager and schedules the timeout, which reports error 9 and
 * finishes unless the command was cancelled. cancel, cancelTimer and finish share the instance
 * lock with the timeout task, so a late timeout sees the cancelled flag.
 */
package com.evrodor.boxble.order.command.base;

import android.text.TextUtils;
import android.util.Log;

import com.evrodor.boxble.BLEManager;
import com.evrodor.boxble.listener.OrderCallBack;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseCommand {
    public String tag = getClass().getSimpleName();
    /**
     * setTimeout has effect only when called before execute schedules the task.
     */
    private long timeoutMillis = 10000L;
    private Timer timer;
    private boolean cancelled;
    private BLEManager bleManager;
    private CommandListener listener;

    public OrderCallBack callBack;
    public DingOrderSupport.Order order;

    public BaseCommand(CommandListener listener, DingOrderSupport.Order order) {
        this.listener = listener;
        this.timer = new Timer();
        this.order = order;
        this.callBack = createCallBack();
        Log.d(tag, "execute: 当前线程：" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
    }

    public void setTimeout(long timeout) {
        this.timeoutMillis = timeout;
    }

    public BLEManager getBleManager() {
        return bleManager;
    }

    public CommandListener getListener() {
        return listener;
    }

    public void execute(BLEManager bleManager) {
        this.bleManager = bleManager;
        if (!cancelled) {
            Log.d(tag, "execute: 开始超时倒计时");

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (BaseCommand.this) {
                        if (cancelled) {
                            return;
                        }
                        Log.d(tag, "execute: 命令超时");
                        getListener().onError(9);
                        finish();
                    }
                }
            }, timeoutMillis);
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        timer.cancel();
    }

    /**
     * Compares characters 2 and 3 of the hex response with the order code, ignoring case; for
     * "110401" that slice is "04", and a response shorter than 4 characters fails.
     */
    public boolean validateResponse(String sendValue, String response) {
        Log.d(tag, "validateCMD cmd is: " + sendValue + "--response:　" + response);
        // 响应的第2~4位为指令码
        return !TextUtils.isEmpty(response) && response.length() >= 4 && TextUtils.equals((sendValue.toLowerCase()), response.substring(2, 4).toLowerCase());
    }

    public synchronized void cancelTimer() {
        cancelled = true;
        timer.cancel();
    }

    public synchronized void finish() {
        cancel();
        // The manager is null if execute never ran, in which case no callback was registered
        // through it.
        if (getBleManager() != null) {
            getBleManager().removeOrderCallBack(callBack);
        }
    }

    public abstract OrderCallBack createCallBack();

    public interface CommandListener<T> {
        void onSuccess(T data);

        void onError(int code);

        void onComplete();
    }
}
