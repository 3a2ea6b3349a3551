/*
 * Opens a plain or TLS TCP connection described by a SocketConfigure, writes outgoing bytes to it,
 * and runs a ReceiveThread that hands each chunk read through a TcpSocketInputBuffer to the data
 * listener given at construction. connect and closeConnect share one ReentrantLock and each waits
 * at most 3000 ms for it. When closeConnect cannot get the lock, it stops the reader and sets
 * mNeedCloseConn, so sendData refuses to write and the next connect closes the old socket first.
 * mIsConned turns true only after the socket, output stream, input buffer and reader thread are
 * all in place. Status callbacks are posted to ThreadManager's network thread, not called inline.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.ThreadManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * @Description Socket数据的发送和接收
 */
public class TcpSocketEngine {

    private static final String TAG = "Socket.TcpSocketEngine";

    /**
     * May be null or replaced at any time, so each posted callback checks it again when it runs.
     */
    private ISocketStatusListener mStatusListener;

    private SocketConfigure mScketConfigure;

    /**
     * Fixed at construction; when null, chunks are still read and reset but go nowhere.
     */
    private ISocketDataReceiveListener mDataReceiver;

    private ReceiveThread mReceiveThread = null;

    /**
     * True from the end of a successful connect setup until closeConnect finishes or a later setup
     * step throws.
     */
    private AtomicBoolean mIsConned = new AtomicBoolean();

    /**
     * Set only when closeConnect could not take the lock within 3000 ms; sendData then reports
     * CONNCLOSED, and connect clears it and closes first.
     */
    private AtomicBoolean mNeedCloseConn = new AtomicBoolean();

    /**
     * Taken only through tryLock with a 3000 ms limit, so neither connect nor closeConnect blocks
     * forever on the other.
     */
    private ReentrantLock lock = new ReentrantLock();

    private Socket mSocket = null;

    private OutputStream mOutputSteam = null;

    private TcpSocketInputBuffer mTcpSocketInputBuffer = null;

    /**
     * Read timeout in milliseconds (default 30 000) that the reader passes to isDataAvailable on
     * every pass of its loop.
     */
    private int mSoTimeout = 30 * 1000;

    /**
     * Limit in milliseconds (20 000) for the TCP connect call in connectServer.
     */
    private int mConnectTimeout = 20 * 1000;

    public TcpSocketEngine(ISocketDataReceiveListener dataReceiver) {
        mDataReceiver = dataReceiver;
    }

    /**
     * All options share one try block, so if one setter throws, the options after it are skipped
     * and the socket keeps its defaults for them.
     */
    private void setupSocket(Socket socket, int recvSize, int timeout) {
        try {
            socket.setSendBufferSize(1024 * 32);
            socket.setReceiveBufferSize(recvSize);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * 设置过socket的读超时时间
     */
    public void setSoTimeout(int n) {
        // Also stored for the reader loop, which applies it per wait through isDataAvailable and
        // then restores the socket's own timeout.
        mSoTimeout = n;
        if (mSocket != null) {
            try {
                mSocket.setSoTimeout(n);
            } catch (SocketException e) {
                LogUtils.e(TAG, e);
            }
        }
    }

    public void connect(SocketConfigure socketAddr, int readTimeout) {
        // Stored before anything else, so the new reader thread waits with this timeout from its
        // first pass.
        mSoTimeout = readTimeout;
        // A live connection, or a close deferred by a busy lock, is closed here, before a new
        // socket replaces mSocket.
        if (mNeedCloseConn.get() || mIsConned.get()) {
            mNeedCloseConn.set(false);
            closeConnect(-1);
        }
        try {
            // If the lock is not free within 3000 ms, connect returns without opening anything and
            // without a callback.
            if (lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                try {
                    try {
                        // 32 KiB, used both as the socket receive buffer and as the size of the
                        // input buffer array.
                        int recvSize = 1024 * 32;

                        // 创建Socket
                        mSocket = createSocket(socketAddr);
                        connectServer(mSocket, socketAddr);

                        // 设置Socket
                        setupSocket(mSocket, recvSize, readTimeout);
                        mOutputSteam = mSocket.getOutputStream();

                        // US-ASCII and a line limit of -1 (no limit); the buffer is built after
                        // connectServer so it wraps the connected socket's input stream.
                        mTcpSocketInputBuffer = new TcpSocketInputBuffer(mSocket, recvSize, "US-ASCII", -1);
                        mReceiveThread = new ReceiveThread();
                        mReceiveThread.setName("TcpSocketReceiver");
                        mReceiveThread.start();

                        // Set only after every step above succeeded; any throw skips it and the
                        // catch below sets it false.
                        mIsConned.set(true);

                        if (mStatusListener != null) {
                            // The runnable reads mSocket when it runs, not when it is posted.
                            ThreadManager.executeOnNetWorkThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mStatusListener != null) {
                                        try {
                                            mStatusListener.onConnected(mSocket);
                                        } catch (Exception e) {
                                            LogUtils.e(TAG, e);
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Throwable e) {
                        mIsConned.set(false);
                        // Setup failures end here: they are logged, no error callback is posted,
                        // and the finally still releases the lock.
                        LogUtils.d(TAG, "TcpSocketEngine connect throwable happen and msg = " + e.getMessage());
                        e.printStackTrace();
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (final Exception e) {
            // Reached mainly when the thread is interrupted while waiting in tryLock; listeners
            // get onSocketError with code -1.
            e.printStackTrace();
            mIsConned.set(false);
            LogUtils.e(TAG, "TcpSocketEngine connect Exception happen and msg = " + e.getMessage());
            if (mStatusListener != null) {
                ThreadManager.executeOnNetWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mStatusListener != null) {
                            try {
                                mStatusListener.onSocketError(mSocket, e, -1);
                            } catch (Exception e1) {
                                LogUtils.e(TAG, e1);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the number of bytes written, SOCKETENGINE_ERROR_DATA_NULL for null or empty data, or
     * SOCKETENGINE_ERROR_CONNCLOSED when not connected or a close is pending; an IOException from
     * the write reaches the caller.
     */
    public int sendData(int seq, byte[] data) throws IOException {
        int ret = -1;
        if (!mNeedCloseConn.get() && mIsConned.get()) {
            if (data != null && data.length != 0) {
                // The write happens outside the lock, on the caller's thread.
                mOutputSteam.write(data);
                mOutputSteam.flush();
                ret = data.length;
            } else {
                ret = SocketAppConstants.SOCKETENGINE_ERROR_DATA_NULL;
                LogUtils.d(TAG, "TcpSocketEngine sendData data is null");
            }
        } else {
            ret = SocketAppConstants.SOCKETENGINE_ERROR_CONNCLOSED;
        }
        return ret;
    }

    /**
     * Under the lock, stops the reader, closes the input stream, output stream and socket, each in
     * its own try so one failure does not skip the rest, then clears state and posts
     * onDisconnedted.
     */
    public void closeConnect(int err) {
        try {
            // 当正在操作socket连接时，再次进来发送操作就直接退出，然后中断当前操作
            if (lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (mSocket == null) {
                    LogUtils.e(TAG, "disconnect connect socket is null");
                    // Released by hand here because the finally that unlocks below has not been
                    // entered yet.
                    lock.unlock();
                    return;
                }
                try {
                    if (mReceiveThread != null) {
                        LogUtils.e(TAG, "mReaderRunning false");
                        // Cleared before the streams are closed, so the reader loop ends after the
                        // read that the close breaks, without calling closeConnect again.
                        mReceiveThread.mReaderRunning.set(false);
                    }
                    // 做一些收尾工作
                    try {
                        if (mSocket.getInputStream() != null) {
                            mSocket.getInputStream().close();
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, e);
                    }

                    try {
                        if (mOutputSteam != null) {
                            mOutputSteam.close();
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, e);
                    }
                    // Dropped so the next connect creates a new thread; the old thread leaves its
                    // loop on its own cleared flag.
                    mReceiveThread = null;
                    try {
                        if (mSocket != null) {
                            mSocket.close();
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, e);
                    }
                    // Copied to a final local so the callback reports this socket even after
                    // mSocket is nulled or replaced by a new connect.
                    final Socket s = mSocket;
                    mSocket = null;
                    mIsConned.set(false);
                    if (mStatusListener != null) {
                        ThreadManager.executeOnNetWorkThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mStatusListener != null) {
                                    try {
                                        mStatusListener.onDisconnedted(s);
                                    } catch (Exception e) {
                                        LogUtils.e(TAG, e);
                                    }
                                }
                            }
                        });
                    }
                } finally {
                    lock.unlock();
                }
            } else {
                // Lock busy: only the reader is stopped and a deferred close is recorded; the
                // socket stays open until connect calls closeConnect again.
                if (mReceiveThread != null) {
                    LogUtils.e(TAG, "mNeedCloseConn is true, in 3000 can not disconnect socket");
                    mReceiveThread.mReaderRunning.set(false);
                }
                mNeedCloseConn.set(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "TcpSocketEngine start closeConnect Exception e = " + e.getMessage());
        }
    }

    public void setISocketStatusListener(ISocketStatusListener listener) {
        mStatusListener = listener;
    }

    public boolean isConnected() {
        return mIsConned.get();
    }

    /**
     * Builds a TLS context with default key and trust managers and returns an unconnected
     * SSLSocket, or null if any step throws.
     */
    public Socket createSslSocket(SocketConfigure socketAddr) {
        Socket sk = null;
        try {
            // 初始化SSLContext，使用系统默认的证书校验
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());

            // 从上述sslContext对象中得到SSLSocketFactory对象
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            // 创建SSLSocket对象
            sk = ssf.createSocket();

        } catch (NoSuchAlgorithmException ex) {
            LogUtils.e(TAG, ex);
        } catch (KeyManagementException ex) {
            LogUtils.e(TAG, ex);
        } catch (UnknownHostException ex) {
            LogUtils.e(TAG, ex);
        } catch (IOException ex) {
            LogUtils.e(TAG, ex);
        }
        // A null result makes socket.connect in connectServer throw a NullPointerException, which
        // connect's Throwable catch logs.
        return sk;
    }

    public Socket createSocket(SocketConfigure socketAddr) {
        Socket sk = null;
        // useSSL picks the socket type here and the address and port pair in connectServer.
        if (socketAddr.useSSL) {
            sk = createSslSocket(socketAddr);
        } else {
            sk = new Socket();
        }
        return sk;
    }

    public void connectServer(Socket socket, SocketConfigure socketAddr) {
        InetSocketAddress socketConnectAddress = null;
        if (socketAddr.useSSL) {
            socketConnectAddress = new InetSocketAddress(socketAddr.sslAddress, socketAddr.sslPort);
        } else {
            socketConnectAddress = new InetSocketAddress(socketAddr.serverAddress, socketAddr.port);
        }
        try {
            // Connects with mConnectTimeout; for an SSLSocket the handshake then runs at once
            // instead of on first I/O.
            socket.connect(socketConnectAddress, mConnectTimeout);
            if (socket instanceof SSLSocket) {
                // The handshake fails unless the server's certificate names the host.
                SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(sslParameters);
                ((SSLSocket) socket).startHandshake();
            }
        } catch (IOException ex) {
            LogUtils.e(TAG, ex);
        }

    }

    /**
     * @Description 数据接收线程
     */
    class ReceiveThread extends Thread {

        /**
         * Each thread has its own flag, starting true, so clearing an old reader's flag never
         * stops a newer one.
         */
        public AtomicBoolean mReaderRunning = new AtomicBoolean(true);

        @Override
        public void run() {
            while (mReaderRunning.get()) {
                try {
                    // Waits up to mSoTimeout; false means the wait timed out and the loop checks
                    // the flag and waits again.
                    if (mTcpSocketInputBuffer.isDataAvailable(mSoTimeout)) {
                        if (!mReaderRunning.get()) {
                            return;
                        }

                        // Data always starts at index 0 because reset leaves bufferpos at 0 and
                        // nothing reads from the buffer; for example, 500 bytes arriving gives
                        // getBufferlen() 500.
                        if (mDataReceiver != null) {
                            mDataReceiver.onSocketDataReceiver(mTcpSocketInputBuffer.getBuffer()
                                    , mTcpSocketInputBuffer.getBufferlen());
                        }
                        // reset allocates a new array, so the array just handed to the listener is
                        // not overwritten by the next read.
                        mTcpSocketInputBuffer.reset();
                        continue;
                    }
                    // Ends the thread after a timed-out wait if closeConnect cleared the flag
                    // meanwhile.
                    if (!mReaderRunning.get()) {
                        return;
                    }
                } catch (Throwable e) {
                    // Any error, including end of stream, closes the connection unless
                    // closeConnect has already stopped this reader.
                    if (mReaderRunning.get()) {
                        closeConnect(-1);
                    }
                    e.printStackTrace();
                    LogUtils.d(TAG, "TcpSocketEngine ReceiveThread receiver Throwable msg = " + e.getMessage());
                }
            }
        }
    }

}
