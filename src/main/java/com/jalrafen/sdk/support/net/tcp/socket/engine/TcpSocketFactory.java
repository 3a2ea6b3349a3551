/*
 * Wraps a TcpSocketEngine with a framing layer: outgoing payloads are packaged by an
 * ISocketPackageDataListener before sending, and incoming raw chunks are split by the same
 * listener into packets. Each packet is then posted separately to an INotifyPackageReceiver on the
 * network thread. The factory is the engine's data receiver and opens the connection on demand,
 * from mConfigure, when a send finds it closed.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;

import java.util.ArrayList;

public class TcpSocketFactory implements ISocketDataReceiveListener {

    private static final String TAG = "Socket.TcpSocketFactory";

    private TcpSocketEngine mTcpSocketEngine = null;

    private static final String SERVER_ADDRESS = "";

    private static final int PORT = 8888;

    private ISocketPackageDataListener dataPackagerProxy = null;

    /**
     * SSL is off and the TLS address and port match the plain ones; setSocketConfigure replaces
     * it, and the change applies at the next connect.
     */
    private SocketConfigure mConfigure = new SocketConfigure(SERVER_ADDRESS, PORT, false, SERVER_ADDRESS, PORT);

    private INotifyPackageReceiver mINotifyPackageReceiver = null;

    public TcpSocketFactory() {
        mTcpSocketEngine = new TcpSocketEngine(this);
    }

    public void setISocketPackageDataListener(ISocketPackageDataListener dataProxy) {
        dataPackagerProxy = dataProxy;
    }

    public void setISocketStatusListener(ISocketStatusListener listener) {
        if (mTcpSocketEngine != null) {
            mTcpSocketEngine.setISocketStatusListener(listener);
        }
    }

    private void doSocketOpen(int timeout) {
        // timeout here becomes the engine's socket read timeout.
        mTcpSocketEngine.connect(mConfigure, timeout);
    }

    /**
     * Opens the connection only when none is live, then returns the engine's result unchanged,
     * including its negative error codes.
     */
    private int doSendDatas(int step, int timeout, byte[] datas) throws Exception {
        if (!isConnected()) {
            doSocketOpen(timeout);
        }
        return mTcpSocketEngine.sendData(step, datas);
    }

    /**
     * With no packaging listener, nothing is sent and the result is false. A result of zero or
     * less from the first send triggers one reconnect and one retry; for example, a CONNCLOSED
     * result leads to connect, then a second sendData. An IOException from either send is thrown
     * without a retry.
     */
    public boolean sendDatas(int step, int timeout, byte[] data) throws Exception {
        boolean ret = false;
        int sendDataLen = -1;
        if (dataPackagerProxy != null) {
            data = dataPackagerProxy.packageData(data);
            sendDataLen = doSendDatas(step, timeout, data);
            if (sendDataLen <= 0) {
                // connect first closes any live or pending connection, so this always starts a
                // fresh socket.
                doSocketOpen(timeout);
                sendDataLen = mTcpSocketEngine.sendData(step, data);
                if (sendDataLen <= 0) {
                    ret = false;
                } else {
                    ret = true;
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }

    public boolean isConnected() {
        return mTcpSocketEngine.isConnected();
    }

    public void closeConnect(int err) {
        mTcpSocketEngine.closeConnect(err);
    }

    @Override
    public void onSocketDataReceiver(byte[] socketRecvBuffer, int socketRecvLen) {
        if (dataPackagerProxy != null) {
            final ArrayList<byte[]> protocolDatas = dataPackagerProxy.dispatchPackageData(socketRecvBuffer, socketRecvLen);
            if (protocolDatas != null) {
                for (int i = 0; i < protocolDatas.size(); i++) {
                    final byte[] protocolData = protocolDatas.get(i);
                    // Each packet gets its own runnable, and the receiver is looked up when it
                    // runs, so a receiver set later still gets pending packets.
                    ThreadManager.executeOnNetWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mINotifyPackageReceiver != null) {
                                try {
                                    mINotifyPackageReceiver.onPackageReveiver(protocolData);
                                } catch (Exception e) {
                                    LogUtils.e(TAG, e);
                                }
                            }
                        }
                    });

                }
            }
        }
    }

    public INotifyPackageReceiver getProtocolDispatch() {
        return mINotifyPackageReceiver;
    }

    public void setProtocolDispatch(INotifyPackageReceiver protocolDispatch) {
        this.mINotifyPackageReceiver = protocolDispatch;
    }

    public SocketConfigure getSocketConfigure() {
        return mConfigure;
    }

    public void setSocketConfigure(SocketConfigure configure) {
        mConfigure = configure;
    }

    public void setTCPSocketTimeout(int n) {
        mTcpSocketEngine.setSoTimeout(n);
    }
}
