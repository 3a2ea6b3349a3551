/*
 * Runnable base for upload work on a path that fans results out to registered Android Handlers.
 * Callers add or remove handlers, subclasses call onBack to post a BaseTransData to each, and
 * onDestroy drops them all.
 */
package com.jalrafen.sdk.ui.widget.upload;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public abstract class CProcessor implements Runnable {
    /**
     * Handlers registered with this processor; onDestroy clears only these.
     */
    private final List<Handler> mHandlerList = new ArrayList<Handler>();
    /**
     * Static, so every processor instance shares this one lock for its handler list.
     */
    private static byte[] lock = new byte[0];
    protected String mUploadId = null;
    protected String mPath = null;
    protected int mProgerss = 0;
    protected int mState = 0;
    protected int mType = 0;

    public CProcessor(String path) {
        mPath = path;
    }

    public void addHandler(Handler handler) {
        synchronized (lock) {
            mHandlerList.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        synchronized (lock) {
            mHandlerList.remove(handler);
        }
    }

    public void onDestroy() {
        synchronized (lock) {
            mHandlerList.clear();
        }
    }

    public void onBack(BaseTransData data) {
        synchronized (lock) {
            for (Handler handler : mHandlerList) {
                if (handler != null) {
                    // A fresh Message per handler, since one Message can only be queued once; what
                    // carries the data type.
                    Message msg = new Message();
                    msg.what = data.getType();
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }
        }
    }
}
