/*
 * Sends HTTP requests through one shared, thread-safe Apache HttpClient and reports each outcome
 * as an int code. The code is a DOWNLOAD_* constant, or the raw HTTP status when the server does
 * not answer 200. Every request method follows the same path: build a GET or POST, falling back to
 * a copy with braces and pipes percent-escaped, pick a carrier proxy and socket buffer size from
 * the active network, then run a do-while retry loop that pauses between attempts. Response bodies
 * are either written to a file, or read into memory by getBuffer and parsed into a
 * MessagePacket.PacketMessage that reaches an HttpRevListener as a RevMsg. HttpDownloadListener
 * gets start and end callbacks around attempts in the methods that take one.
 */
package com.jalrafen.sdk.support.net.http;

import android.net.NetworkInfo;
import android.net.Proxy;

import com.jalrafen.protocol.base.MessagePacket;
import com.jalrafen.sdk.aidl.RevMsg;
import com.jalrafen.sdk.aidl.SendMsg;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.utils.tools.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Holds only static members; every request goes through the shared client, so calls from different
 * threads share its connection pool.
 */
public class HttpSendManager {
    private static final String TAG = "HttpSendManager";
    /**
     * Progress callbacks: onHttpStart gets the response content length cast to int (-1 when there
     * is no entity, 0 in uploads), and onHttpEnd gets the result code of an attempt, or the final
     * code with a null url.
     */
    public static interface HttpDownloadListener {
        public void onHttpStart(String url, int contentLength);

        public void onHttpProgress(String url, long downloadedLength, long totalLength);

        public void onHttpEnd(String url, int errorCode);
    }

    /**
     * Result codes lie in 0–20, so callers can tell them apart from HTTP status codes, which the
     * request methods return unchanged for non-200 responses (e.g. 404).
     */
    public static final int DOWNLOAD_SUCCESS = 0;
    public static final int DOWNLOAD_NETWORK_FAIL = 1;
    public static final int DOWNLOAD_HTTP_CONNECT_TIMEOUT = 2;
    public static final int DOWNLOAD_HTTP_SO_TIMEOUT = 3;
    public static final int DOWNLOAD_SAVE_FILE_FAIL = 4;
    public static final int DOWNLOAD_EXCEPTION = 5;
    public static final int DOWNLOAD_USER_CANCEL = 6;
    @Deprecated
    public static final int DOWNLOAD_ENCRYPT_EXCEPTION = 7;
    public static final int DOWNLOAD_DATA_LOSSY = 8;
    public static final int DOWNLOAD_NETWORK_UNUSABLE = 9;
    public static final int DOWNLOAD_UNKNOWN_HOST = 10;
    public static final int DOWNLOAD_SOCKET_EXCEPTION = 11;
    public static final int DOWNLOAD_LOCAL_FILESYSTEM_FAIL = 12;
    public static final int DOWNLOAD_URL_STRING_ILLEGAL = 13;
    public static final int DOWNLOAD_URL_RESP_NO_OK = 14;
    public static final int DOWNLOAD_IS_HTML = 15;
    public static final int DOWNLOAD_SC_NOT_MODIFIED = 16;
    public static final int UNZIP_FAIL = 17;
    public static final int UNZIP_SUCCESS = 18;
    public static final int RESOURCE_EXIST = 19;
    public static final int SEND_DATA_NULL = 20;
    /**
     * Each loop starts retryCount at -1 and adds 1 after every attempt while it stays below this
     * value: -1→0, 0→1, 1→2, giving at most three attempts.
     */
    public static final int MAX_RETRY_DOWNLOAD_COUNT = 2;

    /**
     * Called with cmd 10, the request that was sent, and the reply parsed from the response body.
     */
    public interface HttpRevListener {
        void onRev(int cmd,SendMsg send, RevMsg rev);

    }

    /**
     * Built once in the static block below and shared by all request methods; the thread-safe
     * connection manager lets concurrent callers use it.
     */
    public static final DefaultHttpClient client;

    static
    {
        // Client-wide defaults: HTTP/1.1, ISO-8859-1 content charset, and Expect: 100-continue, so
        // a POST body is held back until the server accepts the request headers.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schReg=new SchemeRegistry();
        // Only the plain http scheme is registered, with 80 as its default port.
        schReg.register(new Scheme("http",        //http 协议
                PlainSocketFactory.getSocketFactory(),
                80));
        //80端口

        //初始化连接管理器
        ClientConnectionManager conMgr=new ThreadSafeClientConnManager(params,schReg);
        client = new DefaultHttpClient(conMgr,params);
        // Adds library-level resends of failed requests inside each execute call, beneath the
        // outer retry loops of the request methods.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler());
    }

    /**
     * HttpGet and HttpPost reject URIs containing these characters with IllegalArgumentException,
     * so callers retry construction with this escaped form; e.g. "a{b}|c" becomes "a%7Bb%7D%7Cc".
     * The backslashes are needed because replaceAll takes regular expressions.
     */
    public static String getEscapeSequence(String url) {
        url = url.replaceAll("\\{", "%7B").replaceAll("\\}", "%7D")
                .replaceAll("\\|", "%7C");
        return url;
    }


    /**
     *  下载 url 到 file，返回 DOWNLOAD_* 结果码或 HTTP 状态码
     * @param url
     * @param file
     * @param activeNetworkInfo
     * @return
     */
    public static int download(URL url,File file, NetworkInfo activeNetworkInfo) {
        OutputStream os = null;
        HttpEntity entity = null;
        File downloadFile = file;
        // Starting at DOWNLOAD_SAVE_FILE_FAIL makes an exception while creating the parent
        // directories return that code before any network work.
        int result = DOWNLOAD_SAVE_FILE_FAIL;
        try {
            File parent = downloadFile.getParentFile();

            if ((parent != null) && (!parent.exists())) {
                parent.mkdirs();
            }
        } catch (Exception e) {
            return result;
        }
        // Local lock used only to pause between attempts; no other thread can reach it to call
        // notify, so wait(500) acts as a half-second sleep.
        final Object waitTimeObj = new Object();
        String urlString = url.toString();
        HttpGet get = null;
        // The URL string is tried as is first; only if both it and its escaped form are rejected
        // does the method give up with DOWNLOAD_URL_STRING_ILLEGAL.
        try {
            get = new HttpGet(urlString);
        } catch (IllegalArgumentException e) {
            try {
                get = new HttpGet(getEscapeSequence(urlString));
            } catch (IllegalArgumentException ee) {
                return DOWNLOAD_URL_STRING_ILLEGAL;
            }
        }

        HttpParams para = new BasicHttpParams();
        // These 20 s connect and 60 s read timeouts also apply when there is no active network;
        // only a non-mobile network lowers them to 10 s and 30 s.
        int connectionTiomeoutMillis = 20000;
        int socketTimeoutMillis = 60000;

        if(activeNetworkInfo!=null){
            String host = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            String exrea = activeNetworkInfo.getExtraInfo();
            // A carrier proxy is used only on a mobile network whose extra info is null or ends
            // with "wap", and only when the system reports a default proxy host and a positive
            // port.
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)
                    && (exrea == null || exrea.endsWith("wap")) && host != null
                    && port > 0) {
                HttpHost httpHost = new HttpHost(host, port);
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
            }
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)) {
                connectionTiomeoutMillis = 20000;
                socketTimeoutMillis = 60000;
                para.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 2048);
            } else {
                connectionTiomeoutMillis = 10000;
                socketTimeoutMillis = 30000;
                para.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 4096);
            }
        }



        para.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectionTiomeoutMillis);
        para.setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeoutMillis);


        get.setParams(para);
        // Removes any earlier copy so that an existing file at this path can only mean a finished
        // download.
        if ((downloadFile != null) && downloadFile.exists()) {
            downloadFile.delete();
        }
        int retryCount = -1;
        do {
            // From the second attempt on, DEFAULT_PROXY is the URL's own host and port, replacing
            // any carrier proxy; para is reused, so the third attempt keeps this route too.
            if (retryCount == 0) {
                HttpHost httpHost =new HttpHost(url.getHost(),url.getPort());
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                get.setParams(para);
            }
            result = DOWNLOAD_EXCEPTION;
            try {
                // url.getPort() is -1 when the URL names no port, which HttpHost takes as the
                // scheme default.
                HttpHost target = new HttpHost(url.getHost(), url.getPort());
                HttpResponse res = client.execute(target, get);
                StatusLine statusLine = res.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                entity = res.getEntity();
                // A non-200 status is returned as is and still triggers a retry, because it
                // differs from DOWNLOAD_SUCCESS.
                if (HttpStatus.SC_OK != statusCode) {
                    result = statusCode;
                } else {
                    // getContentLength is negative when the server sends no length, which turns
                    // off the truncation check below.
                    long contentLen = entity.getContentLength();
                    long fileSize = 0;
                    try {
                        os = new FileOutputStream(downloadFile);
                        entity.writeTo(os);
                        // The size is read back from disk after writeTo, so it counts what was
                        // actually stored.
                        fileSize = downloadFile.length();

                        downloadFile.setLastModified(System.currentTimeMillis());
                        result = DOWNLOAD_SUCCESS;
                    } catch (IOException e) {
                        result = DOWNLOAD_SAVE_FILE_FAIL;
                    }
                    // Truncation check: a declared length of 1000 with 800 bytes on disk gives
                    // DOWNLOAD_DATA_LOSSY and removes the file.
                    if (contentLen > 0&&fileSize<contentLen) {
                        result = DOWNLOAD_DATA_LOSSY;
                        if ((downloadFile != null) && downloadFile.exists()) {
                            downloadFile.delete();
                        }
                    }
                }
            } catch (IOException e) {
                // Failures inside execute or writeTo that are IOExceptions map to
                // DOWNLOAD_NETWORK_FAIL; anything else thrown maps to DOWNLOAD_EXCEPTION.
                LogUtils.e(TAG, e);
                result = DOWNLOAD_NETWORK_FAIL;
            } catch (Throwable e) {
                result = DOWNLOAD_EXCEPTION;
            } finally {
                // consumeContent finishes the response so its connection returns to the shared
                // pool for later requests.
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }

                try {
                    // Any result other than success leaves no file behind, including a non-200
                    // status or a lossy body.
                    if (result != DOWNLOAD_SUCCESS && downloadFile != null) {
                        if(downloadFile.exists()){
                            downloadFile.delete();
                        }
                    }
                } catch (Exception e) {
                }
            }

            retryCount += 1;
            // The pause happens only when another attempt will follow, so the last failure returns
            // without waiting.
            if (result != DOWNLOAD_SUCCESS && retryCount < MAX_RETRY_DOWNLOAD_COUNT) {
                try {
                    synchronized (waitTimeObj) {
                        waitTimeObj.wait(500);
                    }
                } catch (InterruptedException e) {
                }
            }
        } while ((result != DOWNLOAD_SUCCESS) && (retryCount < MAX_RETRY_DOWNLOAD_COUNT));

        return result;
    }

    /**
     * GETs a fixed endpoint, reads the body into memory, parses it as a PacketMessage and passes
     * it to revListener with send. Uses 60 s timeouts, up to three attempts and five-second
     * pauses. Returns a DOWNLOAD_* code or the HTTP status; listener gets onHttpStart and
     * onHttpEnd on attempts that reach a response, and onHttpEnd alone when execute fails.
     */
    public static int download(SendMsg send, final HttpRevListener revListener,final HttpDownloadListener listener){

        NetworkInfo activeNetworkInfo = NetworkUtil.getActiveNetworkInfo(BaseApplication.app);
        URL url = null;
        try {
            url = new URL("http://192.168.1.102:8080/Test/story");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        int result = DOWNLOAD_EXCEPTION;
        long contentLen = 0;
        long fileSize = 0;
        OutputStream os = null;
        HttpEntity entity = null;

        final Object waitTimeObj = new Object();

        String urlString = url.toString();
        HttpGet get = null;
        try {
            get = new HttpGet(urlString);
        } catch (IllegalArgumentException e) {
            try {
                get = new HttpGet(getEscapeSequence(urlString));
            } catch (IllegalArgumentException ee) {
                return DOWNLOAD_URL_STRING_ILLEGAL;
            }
        }

        HttpParams para = new BasicHttpParams();

        // Timeouts are 60 s whatever the network type; the network only decides the proxy and
        // buffer size.
        para.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
        para.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // Zero marks that no active network was found; it is replaced by 2048 before the body is
        // read.
        int inputBufferSize=0;
        if(activeNetworkInfo!=null){
            String exrea = activeNetworkInfo.getExtraInfo();
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)
                    && (exrea == null || exrea.endsWith("wap")) && host != null
                    && port > 0) {
                HttpHost httpHost = new HttpHost(host, port);
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
            }
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)) {
                inputBufferSize=2048;
            }else{
                inputBufferSize=4096;
            }
            para.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, inputBufferSize);
            // With no active network, para is attached to get only at the second attempt, so the
            // first attempt runs on the client-wide parameters.
            get.setParams(para);
        }

        int retryCount = -1;
        do {
            if (retryCount == 0) {
                HttpHost httpHost = new HttpHost(url.getHost(), url.getPort());
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                get.setParams(para);
            }
            result = DOWNLOAD_EXCEPTION;

            try {
                // No explicit target is given, so the host comes from the absolute URI in the
                // request.
                HttpResponse res = client.execute(get);
                StatusLine statusLine = res.getStatusLine();
                res.getAllHeaders();

                int statusCode = statusLine.getStatusCode();

                if(listener!=null) {
                    // The length is cast to int, so an unknown length arrives as -1, the same
                    // value used for a missing entity.
                    listener.onHttpStart(url.toString(), res.getEntity() == null ? -1 : (int) res.getEntity().getContentLength());
                }

                entity = res.getEntity();
                if (HttpStatus.SC_OK != statusCode) {
                    result = statusCode;
                    if(listener!=null) {
                        listener.onHttpEnd(url.toString(), result);
                    }

                }else{
                    contentLen = entity.getContentLength();

                    InputStream is=null;
                    try {
                        is=entity.getContent();
                        if(inputBufferSize==0){
                            inputBufferSize= 2048;
                        }
                        byte[]getByte=null;
                        MessagePacket.PacketMessage packet = null;
                        // An empty body (length 0) is not read or parsed: fileSize 0 equals
                        // contentLen 0, so the attempt succeeds without calling onRev.
                        if (contentLen != 0) {
                            // An unknown length (-1) becomes Integer.MAX_VALUE, so getBuffer reads
                            // until the stream ends.
                            getByte= getBuffer(is, contentLen > 0 ? contentLen : Integer.MAX_VALUE, inputBufferSize);
                            packet = MessagePacket.PacketMessage.parseFrom(getByte);
                        }
                        if(getByte!=null){
                            fileSize=getByte.length;
                        }else{
                            fileSize=0;
                        }
                        // Success needs the bytes read to match the declared length, or an unknown
                        // length with at least one byte; e.g. declared 500 and read 300 gives
                        // DOWNLOAD_DATA_LOSSY.
                        if(fileSize==contentLen || (contentLen < 0 && fileSize > 0)){
                            if(revListener!=null){
                                if(packet!=null){
                                    RevMsg rev = new RevMsg(packet);
                                    revListener.onRev(10,send, rev);
                                }
                            }
                            result = DOWNLOAD_SUCCESS;
                        }else{
                            result = DOWNLOAD_DATA_LOSSY;
                        }
                    } catch (IOException e) {
                        // Timeouts while reading the body map to DOWNLOAD_HTTP_SO_TIMEOUT, while
                        // the same exception types thrown by execute map to
                        // DOWNLOAD_HTTP_CONNECT_TIMEOUT in the outer catch.
                        if(e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                            result = DOWNLOAD_HTTP_SO_TIMEOUT;
                        }else if(e instanceof SocketException) {
                            result = DOWNLOAD_SOCKET_EXCEPTION;
                        }else{
                            result = DOWNLOAD_SAVE_FILE_FAIL;
                        }
                    }finally{
                        if(is!=null){
                            // An IOException from close is not caught here; it reaches the outer
                            // catch, which may replace the result already set.
                            is.close();
                        }
                    }
                    // onHttpEnd is called once per attempt that got a 200 response, with that
                    // attempt's result.
                    if (listener!= null) {
                        listener.onHttpEnd(url.toString(), result);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
                // With a SocketException, result is usually DOWNLOAD_EXCEPTION from the start of
                // the attempt, but keeps what the inner block set if the exception came from
                // closing the stream.
                if (e instanceof UnknownHostException) {
                    result = DOWNLOAD_UNKNOWN_HOST;
                } else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                    result = DOWNLOAD_HTTP_CONNECT_TIMEOUT;
                } else if (e instanceof SocketException) {
                    // 保留之前的结果码
                } else {
                    result = DOWNLOAD_SAVE_FILE_FAIL;
                }

                if(listener!=null) {
                    listener.onHttpEnd(url.toString(), result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = DOWNLOAD_EXCEPTION;
                if(listener!=null) {
                    listener.onHttpEnd(url.toString(), result);
                }
            } finally {
                // Releases the pooled connection even when parsing or reading failed.
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }


            retryCount += 1;
            // Five-second pause, skipped after the last attempt or on success.
            if (retryCount < MAX_RETRY_DOWNLOAD_COUNT && result != DOWNLOAD_SUCCESS) {
                try {
                    synchronized (waitTimeObj) {
                        waitTimeObj.wait(5000);
                    }
                } catch (InterruptedException e) {
                }
            }
        } while ((result != DOWNLOAD_SUCCESS) && (retryCount < MAX_RETRY_DOWNLOAD_COUNT));


        return result;
    }



    /**
     * 发送 send 的数据包，并把解析出的回包交给 revListener
     * @param send
     * @param revListener
     * @param listener
     * @return
     */
    public static int sendPost(SendMsg send, final HttpRevListener revListener, final HttpDownloadListener listener){
        // toSendPacket runs before the null checks, guarded by the ternary. A null send, a null
        // wup buffer or null packet bytes return SEND_DATA_NULL without any network call or
        // listener callback.
        byte[] sendBytes = send == null ? null : send.toSendPacket();
        if(send == null || send.getWupBuffer() == null || sendBytes == null){
            return SEND_DATA_NULL;
        }
        int result = DOWNLOAD_EXCEPTION;
        NetworkInfo activeNetworkInfo = NetworkUtil.getActiveNetworkInfo(BaseApplication.app);
        final URL url;
        try {
            url = new URL("http://192.168.1.102:8080/Test/story");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL returns DOWNLOAD_EXCEPTION without calling the listener.
            return result;
        }
        long contentLen = 0;
        long fileSize = 0;
        HttpEntity entity = null;
        final Object waitTimeObj = new Object();

        String urlString = url.toString();
        HttpPost post = null;
        try {
            post = new HttpPost(urlString);
        } catch (IllegalArgumentException e) {
            try {
                post = new HttpPost(getEscapeSequence(urlString));
            } catch (IllegalArgumentException ee) {
                return DOWNLOAD_URL_STRING_ILLEGAL;
            }
        }

        HttpParams para = new BasicHttpParams();
        para.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
        para.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        int inputBufferSize=0;
        // Proxy and buffer choice follow the same rules as download; with no active network, post
        // gets para only at the second attempt.
        if(activeNetworkInfo!=null){
            String exrea = activeNetworkInfo.getExtraInfo();
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)
                    && (exrea == null || exrea.endsWith("wap")) && host != null
                    && port > 0) {
                HttpHost httpHost = new HttpHost(host, port);
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
            }
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)) {
                inputBufferSize=2048;
            }else{
                inputBufferSize=4096;
            }
            para.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, inputBufferSize);
            post.setParams(para);
        }
        int retryCount = -1;
        do {
            if (retryCount == 0) {
                HttpHost httpHost = new HttpHost(url.getHost(), url.getPort());
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                post.setParams(para);
            }
            result = DOWNLOAD_EXCEPTION;
            try {
                // The request body is rebuilt from the same sendBytes on every attempt and sent as
                // application/octet-stream.
                ByteArrayEntity byteEntity = new ByteArrayEntity(sendBytes);
                post.setEntity(byteEntity);
                byteEntity.setContentType("application/octet-stream");
                HttpResponse res = client.execute(post);
                StatusLine statusLine = res.getStatusLine();
                res.getAllHeaders();
                int statusCode = statusLine.getStatusCode();
                if(listener!=null) {
                    // Called before the status is checked, so the listener also sees a start for
                    // error responses.
                    listener.onHttpStart(url.toString(), res.getEntity() == null ? -1 : (int) res.getEntity().getContentLength());
                }
                entity = res.getEntity();
                if (HttpStatus.SC_OK != statusCode) {
                    result = statusCode;
                    if(listener!=null) {
                        listener.onHttpEnd(url.toString(), result);
                    }
                }else{
                    contentLen = entity.getContentLength();
                    InputStream is = null;
                    try {
                        is=entity.getContent();
                        if(inputBufferSize==0){
                            inputBufferSize= 2048;
                        }
                        byte[]getByte=null;
                        if (contentLen != 0) {
                            getByte= getBuffer(is, contentLen > 0 ? contentLen : Integer.MAX_VALUE, inputBufferSize);
                        }
                        if(getByte!=null){
                            fileSize=getByte.length;
                        }else{
                            fileSize=0;
                        }
                        // Unlike download, an empty body never succeeds here: declared 0 with
                        // nothing read gives DOWNLOAD_DATA_LOSSY, while an unknown length with any
                        // bytes read succeeds.
                        if((fileSize==contentLen || contentLen < 0)&&fileSize>0){
                            // The body is parsed only when a revListener is given. A parse failure
                            // is rethrown as a plain IOException, which the catch below maps to
                            // DOWNLOAD_SAVE_FILE_FAIL and which triggers a retry.
                            if(revListener!=null){
                                MessagePacket.PacketMessage packMessage=null;
                                try {
                                    packMessage = MessagePacket.PacketMessage.parseFrom(getByte);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw new IOException(e.toString());
                                }
                                // A reply without a header is not delivered, yet the attempt still
                                // counts as a success.
                                if(packMessage!=null && packMessage.getHeader() != null){
                                    RevMsg rev = new RevMsg(packMessage);
                                    // The request's app sequence is copied onto the reply so the
                                    // listener can pair the two.
                                    rev.setAppSeq(send.getAppSeq());
                                    revListener.onRev(10,send, rev);
                                }
                            }
                            result = DOWNLOAD_SUCCESS;
                        }else{
                            result = DOWNLOAD_DATA_LOSSY;
                        }
                    } catch (IOException e){
                        if(e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                            result = DOWNLOAD_HTTP_SO_TIMEOUT;
                        }else if(e instanceof SocketException) {
                            result = DOWNLOAD_SOCKET_EXCEPTION;
                        }else{
                            result = DOWNLOAD_SAVE_FILE_FAIL;
                        }
                    }finally{
                        if(is!=null){
                            is.close();
                        }
                    }

                    if (listener!= null) {
                        listener.onHttpEnd(url.toString(), result);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof UnknownHostException) {
                    result = DOWNLOAD_UNKNOWN_HOST;
                } else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                    result = DOWNLOAD_HTTP_CONNECT_TIMEOUT;
                } else if (e instanceof SocketException) {
                    // 保留之前的结果码
                } else {
                    result = DOWNLOAD_SAVE_FILE_FAIL;
                }

                if(listener!=null) {
                    listener.onHttpEnd(url.toString(), result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = DOWNLOAD_EXCEPTION;
                if(listener!=null) {
                    listener.onHttpEnd(url.toString(), result);
                }
            } finally {
                // Finishing the entity returns its connection to the pool before the next attempt
                // or the return.
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            retryCount += 1;
            if (retryCount < MAX_RETRY_DOWNLOAD_COUNT && result != DOWNLOAD_SUCCESS) {
                try {
                    synchronized (waitTimeObj) {
                        waitTimeObj.wait(5000);
                        // Logged after each five-second pause, inside the lock.
                        LogUtils.d(TAG, "waitTimeObj...");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((result != DOWNLOAD_SUCCESS) && (retryCount < MAX_RETRY_DOWNLOAD_COUNT));
        // Logs only the final code, after all attempts.
        LogUtils.d("", "sendPost result" + result);


        return result;
    }

    /**
     * POSTs the caller's entity to uploadUrl and counts a 200 response whose content stream can be
     * opened as success; the response body is not read. The listener gets onHttpStart(url, 0)
     * before each attempt, onHttpEnd per attempt, and a final onHttpEnd with a null url and the
     * overall result. Early URL failures also end with a null url.
     */
    public static int sendUploadPost(String uploadUrl,HttpEntityWrapper httpEntityWrapper, final HttpDownloadListener listener){
        if(client == null){
            return DOWNLOAD_EXCEPTION;
        }
        int result = DOWNLOAD_EXCEPTION;
        NetworkInfo activeNetworkInfo = NetworkUtil.getActiveNetworkInfo(BaseApplication.app);
        final URL url;
        try {
            url = new URL(uploadUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(listener!=null) {
                // A malformed URL ends the call at once, reporting DOWNLOAD_EXCEPTION with a null
                // url.
                listener.onHttpEnd(null, result);
            }
            return result;
        }
        long contentLen = 0;
        OutputStream os = null;
        HttpEntity entity = null;
        final Object waitTimeObj = new Object();

        String urlString = url.toString();
        HttpPost post = null;
        try {
            post = new HttpPost(urlString);
        } catch (IllegalArgumentException e) {
            try {
                post = new HttpPost(getEscapeSequence(urlString));
            } catch (IllegalArgumentException ee) {
                if(listener!=null) {
                    listener.onHttpEnd(null, DOWNLOAD_URL_STRING_ILLEGAL);
                }
                return DOWNLOAD_URL_STRING_ILLEGAL;
            }
        }

        HttpParams para = new BasicHttpParams();
        para.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
        para.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        int inputBufferSize=0;
        if(activeNetworkInfo!=null){
            String exrea = activeNetworkInfo.getExtraInfo();
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)
                    && (exrea == null || exrea.endsWith("wap")) && host != null
                    && port > 0) {
                HttpHost httpHost = new HttpHost(host, port);
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
            }
            if (NetworkUtil.isMobileNetworkInfo(activeNetworkInfo)) {
                inputBufferSize=2048;
            }else{
                inputBufferSize=4096;
            }
            para.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, inputBufferSize);
            post.setParams(para);
        }
        int retryCount = -1;
        do {
            // The second attempt onward routes through the upload host as DEFAULT_PROXY, as in the
            // other methods.
            if (retryCount == 0) {
                HttpHost httpHost = new HttpHost(url.getHost(), url.getPort());
                para.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                post.setParams(para);
            }
            result = DOWNLOAD_EXCEPTION;
            try {
                // The same httpEntityWrapper is attached on every attempt, so a retry relies on it
                // producing its content again.
                post.setEntity(httpEntityWrapper);
                if(listener!=null) {
                    listener.onHttpStart(url.toString(), 0);
                }
                HttpResponse res = client.execute(post);
                StatusLine statusLine = res.getStatusLine();
                res.getAllHeaders();
                int statusCode = statusLine.getStatusCode();
                entity = res.getEntity();
                if (HttpStatus.SC_OK != statusCode) {
                    result = statusCode;
                    if(listener!=null) {
                        listener.onHttpEnd(url.toString(), result);
                    }
                }else{
                    contentLen = entity.getContentLength();
                    InputStream is = null;
                    try {
                        // Opening the stream is the success test; the finally block below closes
                        // it and consumeContent drains the rest.
                        is=entity.getContent();
                        result = DOWNLOAD_SUCCESS;
                    } catch (IOException e){
                        if(e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                            result = DOWNLOAD_HTTP_SO_TIMEOUT;
                        }else if(e instanceof SocketException) {
                            result = DOWNLOAD_SOCKET_EXCEPTION;
                        }else{
                            result = DOWNLOAD_SAVE_FILE_FAIL;
                        }
                    }finally{
                        if(is!=null){
                            is.close();
                        }
                    }

                    // Reports this attempt's result with the URL; the final onHttpEnd after the
                    // loop repeats the overall result with a null url.
                    if (listener!= null) {
                        listener.onHttpEnd(url.toString(), result);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e instanceof UnknownHostException) {
                    result = DOWNLOAD_UNKNOWN_HOST;
                } else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
                    result = DOWNLOAD_HTTP_CONNECT_TIMEOUT;
                } else if (e instanceof SocketException) {
                    // 保留之前的结果码
                } else {
                    result = DOWNLOAD_SAVE_FILE_FAIL;
                }

                if(listener!=null) {
                    listener.onHttpEnd(url.toString(), result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = DOWNLOAD_EXCEPTION;
                if(listener!=null) {
                    listener.onHttpEnd(url.toString(), result);
                }
            }  finally {
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }


            retryCount += 1;
            if (retryCount < MAX_RETRY_DOWNLOAD_COUNT && result != DOWNLOAD_SUCCESS) {
                try {
                    synchronized (waitTimeObj) {
                        waitTimeObj.wait(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((result != DOWNLOAD_SUCCESS) && (retryCount < MAX_RETRY_DOWNLOAD_COUNT));
        // Sent once after all attempts, so on a failed final attempt the listener receives two
        // onHttpEnd calls with the same code.
        if(listener!=null) {
            listener.onHttpEnd(null, result);
        }
        return result;
    }

    /**
     * Reads at most contentLen bytes in chunks of inputBufferSize, stopping early if the stream
     * ends, and returns what it read. contentLen must lie in 0..Integer.MAX_VALUE, or an
     * IOException is thrown. inputBufferSize must be positive, which is why callers replace 0 with
     * 2048 first. Example: contentLen 5000 and a 2048-byte buffer read 2048, 2048, then 904 bytes.
     */
    private static  byte[] getBuffer(InputStream inStream, long contentLen, int inputBufferSize) throws IOException {
        if (contentLen < 0 || contentLen > Integer.MAX_VALUE) {
            throw new IOException("Content length out of range: " + contentLen);
        }
        byte[] buffer = new byte[inputBufferSize];
        ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream(inputBufferSize);
        // Holds the byte count of the latest read; -1 from read ends the loop.
        int index = -1;
        long remaining = contentLen;
        while (remaining > 0
                && (index = inStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
            fileBuffer.write(buffer, 0, index);
            remaining -= index;
        }
        // A stream that ends early yields a shorter array, which callers compare with the declared
        // length to report DOWNLOAD_DATA_LOSSY.
        return fileBuffer.toByteArray();
    }
}
