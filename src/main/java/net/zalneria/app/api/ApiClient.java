/*
 * Client-side access to the app's HTTP service, built on Apache commons-httpclient. Most public
 * methods take the base request JSON from AppContext and attach a "data" object. They
 * Base64-encode the UTF-8 text into one InputParam form field and post it through _post, which
 * Base64-decodes the reply before a bean class parses it. Replies that only report an outcome go
 * through http_post into Result.parse. Every post helper retries once, after a one-second pause,
 * on HttpException or IOException, and saves any cookies the reply sets into the static cookie
 * cache and the AppContext "cookie" property, which later requests send back. Failures reach
 * callers as AppException.
 */
package net.zalneria.app.api;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.baidu.mapapi.search.core.PoiInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.bean.AmountList;
import net.zalneria.app.bean.BannerMsgList;
import net.zalneria.app.bean.ChangeResult;
import net.zalneria.app.bean.CodeList;
import net.zalneria.app.bean.CommentList;
import net.zalneria.app.bean.CommentResult;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.bean.DoctorGroupList;
import net.zalneria.app.bean.DoctorList;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.FriendList;
import net.zalneria.app.bean.Invite;
import net.zalneria.app.bean.Medical;
import net.zalneria.app.bean.MedicalList;
import net.zalneria.app.bean.MemoAccountKey;
import net.zalneria.app.bean.MemoBoxEvent;
import net.zalneria.app.bean.MessageEle;
import net.zalneria.app.bean.MessageList;
import net.zalneria.app.bean.News;
import net.zalneria.app.bean.NewsList;
import net.zalneria.app.bean.Notice;
import net.zalneria.app.bean.QrTextResult;
import net.zalneria.app.bean.QuestionChatList;
import net.zalneria.app.bean.QuestionList;
import net.zalneria.app.bean.RemindEvent;
import net.zalneria.app.bean.RemindEventList;
import net.zalneria.app.bean.RemindPointList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.RongCloudToken;
import net.zalneria.app.bean.ScoreList;
import net.zalneria.app.bean.Share;
import net.zalneria.app.bean.ShareList;
import net.zalneria.app.bean.StateMessageList;
import net.zalneria.app.bean.TakeContinue;
import net.zalneria.app.bean.TakeMedicineList;
import net.zalneria.app.bean.TakeOrderList;
import net.zalneria.app.bean.TakeStatisticsList;
import net.zalneria.app.bean.URLs;
import net.zalneria.app.bean.Update;
import net.zalneria.app.bean.User;
import net.zalneria.app.bean.WechatOpenidBean;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.CyptoUtils;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONArray;
import org.json.JSONObject;

/*
* API客户端接口：用于访问服务器API
*/
public class ApiClient {

    /**
     * Charset used for the client's content, the multipart string parts, the request JSON bytes
     * and the decoding of Base64 replies, so request and reply text use one encoding.
     */
    public final static String UTF_8 = "UTF-8";
    private final static String TAG = "ApiClient";

    /**
     * Both limits are in milliseconds, so connecting and waiting for data each give up after 10
     * seconds. TIMEOUT_SOCKET is set on the connection manager and again on every GetMethod and
     * PostMethod.
     */
    private final static int TIMEOUT_CONNECTION = 10000;
    private final static int TIMEOUT_SOCKET = 10000;
    /**
     * This is the total number of attempts, not the number of extra retries. With 2, a request is
     * tried at most twice, and the second failure is rethrown as an AppException.
     */
    private final static int RETRY_TIME = 2;

    public static final String ASC = "ascend";
    public static final String DESC = "descend";

    /**
     * Cached Cookie header value shared by all requests. getCookie fills it from the persisted
     * "cookie" property. The post helpers replace it after a 200 reply that sets cookies, and
     * cleanCookie empties it.
     */
    private static String appCookie;
    /**
     * Built once by getUserAgent and then reused by every text request for as long as the static
     * field lives.
     */
    private static String appUserAgent;

    public static void cleanCookie() {
        // Clears only the in-memory copy. The value is set to the empty literal that getCookie
        // compares against, so the next getCookie call reads the persisted "cookie" property
        // again, and a stored cookie comes back unless AppContext no longer holds it.
        appCookie = "";
    }

    private static String getCookie(AppContext appContext) {
        // Loads lazily: a null cache (first use) or the empty literal left by cleanCookie triggers
        // a read of the "cookie" property. Otherwise the cached string is returned without
        // touching storage.
        if (appCookie == null || appCookie == "") {
            appCookie = appContext.getProperty("cookie");
        }
        return appCookie;

    }

    private static String getUserAgent(AppContext appContext) {
        if (appUserAgent == null || appUserAgent == "") {
            // The agent is a fixed prefix followed by slash-separated parts: versionName and
            // versionCode joined by an underscore, the word Android, the OS release, the device
            // model and the app id. Version 2.1 with code 21 on release 9 gives
            // prefix/2.1_21/Android/9/<model>/<appId>.
            StringBuilder ua = new StringBuilder("medapp.example");
            // The leading '/' is a char, but adding it to the versionName String makes the whole
            // expression String concatenation, so the result is text and not a numeric sum.
            ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);
            ua.append("/Android");
            ua.append("/"+android.os.Build.VERSION.RELEASE);
            ua.append("/"+android.os.Build.MODEL);
            ua.append("/"+appContext.getAppId());
            // Stored so that later calls skip the package lookup and return the same string.
            appUserAgent = ua.toString();
        }
        return appUserAgent;
    }

    private static HttpClient getHttpClient() {
        // A new client is made on every call, so its cookie state starts empty. The cookies the
        // post helpers read back after a request are therefore only those gathered during that one
        // exchange.
        HttpClient httpClient = new HttpClient();
        // The browser-compatibility policy makes the client accept Set-Cookie headers the way
        // common browsers do, rather than applying a strict specification.
        httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        // 设置 默认的超时重试处理策略
        httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler());
        // 设置 连接超时时间(单位毫秒)
        httpClient.getHttpConnectionManager().getParams()
                .setConnectionTimeout(TIMEOUT_CONNECTION);
        // 设置 读数据超时时间(单位毫秒)
        httpClient.getHttpConnectionManager().getParams()
                .setSoTimeout(TIMEOUT_SOCKET);
        // 设置 字符集
        httpClient.getParams().setContentCharset(UTF_8);
        return httpClient;
    }

    private static GetMethod getHttpGet(String url, String cookie, String userAgent) {
        // The per-method socket timeout repeats the connection manager's value, so a GetMethod
        // built here waits at most 10 seconds for data.
        GetMethod httpGet = new GetMethod(url);
        // 设置 请求超时时间(单位毫秒)
        httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
        // The Host header is set to a fixed name whatever host the URL names. The Cookie and
        // User-Agent values come from the caller, and getNetBitmap passes null for both.
        httpGet.setRequestHeader("Host", "ws.medapp.example");
        httpGet.setRequestHeader("Connection","Keep-Alive");
        httpGet.setRequestHeader("Cookie", cookie);
        httpGet.setRequestHeader("User-Agent", userAgent);
        return httpGet;
    }

    private static PostMethod getHttpPost(String url, String cookie, String userAgent) {
        // Same setup as getHttpGet. The post helpers call this once per attempt, so each retry
        // gets a fresh PostMethod rather than reusing one that already ran.
        PostMethod httpPost = new PostMethod(url);
        // 设置 请求超时时间(单位毫秒)
        httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
        // Like the GET builder, every POST carries the fixed Host header, a Keep-Alive connection
        // hint, the cached cookie and the cached user agent.
        httpPost.setRequestHeader("Host", "ws.medapp.example");
        httpPost.setRequestHeader("Connection","Keep-Alive");
        httpPost.setRequestHeader("Cookie", cookie);
        httpPost.setRequestHeader("User-Agent", userAgent);
        return httpPost;
    }

    private static String _MakeURL(String p_url, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(p_url);
        // A '?' is added only when the URL has none, so an existing query string is extended
        // rather than started again.
        if (url.indexOf("?") < 0)
            url.append('?');

        for (String name : params.keySet()) {
            // Every pair is written as &name=value using String.valueOf, so a null value becomes
            // the text null. Names and values are not URL-encoded, and pairs follow the map's
            // iteration order.
            url.append('&');
            url.append(name);
            url.append('=');
            url.append(String.valueOf(params.get(name)));
        }

        // Removes the '&' written right after a newly added '?'. For example, path /x with a=1 and
        // b=2 becomes /x?&a=1&b=2 and then /x?a=1&b=2, while an empty map leaves /x?.
        return url.toString().replace("?&", "?");
    }

    /**
     * get请求URL
     *
     * @param url
     * @throws AppException
     */
    private static String http_get(AppContext appContext, String url) throws AppException {
        // Cookie and user agent are read once before the loop, so both attempts send the same
        // values.
        int time = 0;
        String cookie = getCookie(appContext);
        String userAgent = getUserAgent(appContext);
        GetMethod httpGet = null;
        String response = "";
        // The loop exits either through the break after a 200 reply or through a throw in a catch
        // clause. It never falls out of the while condition with an empty response.
        do {
            try {
                HttpClient httpClient = getHttpClient();
                // Each attempt builds a new client and GetMethod, so nothing from a failed attempt
                // carries into the retry.
                httpGet = getHttpGet(url, cookie, userAgent);
                int statusCode = httpClient.executeMethod(httpGet);
                if (statusCode != HttpStatus.SC_OK) {
                    // A non-200 status leaves the method through this throw without a retry. The
                    // finally block below still releases the connection first.
                    throw AppException.http(statusCode);
                }
                // The body is read while the connection is still open; the finally block releases
                // it only after this returns.
                response = httpGet.getResponseBodyAsString();
                break;
            } catch (HttpException e) {
                // time counts failed attempts. The first failure sets it to 1, which is below
                // RETRY_TIME (2), so the thread sleeps one second and continue jumps to the loop
                // condition, starting a second attempt. A second failure sets time to 2, and the
                // exception is thrown. An interrupt during the sleep is ignored, and the retry
                // still runs.
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生致命的异常，可能是协议不对或者返回的内容有问题
                e.printStackTrace();
                // After the last HttpException the stack trace is printed and the error is wrapped
                // by AppException.http. An IOException instead ends in AppException.network, so
                // the two kinds of failure reach callers as different AppException forms.
                throw AppException.http(e);
            } catch (IOException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生网络异常
                e.printStackTrace();
                throw AppException.network(e);
            } finally {
                // 释放连接
                if (httpGet != null) {
                    // Runs after every attempt, including one that is about to be retried, so each
                    // GetMethod gives back its connection before the next one is created.
                    httpGet.releaseConnection();
                }
            }
        } while (time < RETRY_TIME);
        // \p{Cntrl} matches the ASCII control codes 0–31 and 127. Line breaks, tabs and carriage
        // returns are therefore removed from the body before it is returned.
        return response.replaceAll("\\p{Cntrl}", "");
    }


    private static String _post(AppContext appContext, String p_url, Map<String, Object> params, Map<String, File> files)
            throws AppException {
        int time = 0;
        String cookie = getCookie(appContext);
        String userAgent = getUserAgent(appContext);
        PostMethod httpPost = null;
        // One slot per string parameter plus one per file. Either map may be null and then counts
        // as empty, so with no params and no files the request has zero parts.
        int length = (params == null ? 0 : params.size()) + (files == null ? 0 : files.size());
        Part[] parts = new Part[length];
        int i = 0;
        if (params != null) {
            for (String name : params.keySet()) {
                // Each value is turned into text with String.valueOf and sent as a UTF-8 string
                // part named after its map key.
                parts[i++] = new StringPart(name, String.valueOf(params.get(name)), UTF_8);
            }
        }
        if (files != null) {
            for (String file : files.keySet()) {
                try {
                    // Each file becomes a part named after its map key. A FileNotFoundException
                    // here is printed and not rethrown.
                    parts[i++] = new FilePart(file, files.get(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        String response = "";
        // The retry loop follows the same two-attempt rule as http_get. Unlike http_get, a 200
        // reply also updates the cookie cache.
        do {
            try {
                HttpClient httpClient = getHttpClient();
                httpPost = getHttpPost(p_url, cookie, userAgent);
                // The parts array is built once above and wrapped in a new MultipartRequestEntity
                // on each attempt, so a retry sends the same fields.
                httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
                int statusCode = httpClient.executeMethod(httpPost);
                if (statusCode != HttpStatus.SC_OK) {
                    throw AppException.http(statusCode);
                } else if (statusCode == HttpStatus.SC_OK) {
                    // Each cookie in the fresh client's state is appended as its toString form
                    // followed by ';'. If those forms are a=1 and b=2, the result is a=1;b=2;.
                    Cookie[] cookies = httpClient.getState().getCookies();
                    String tmpcookies = "";
                    for (Cookie ck : cookies) {
                        tmpcookies += ck.toString() + ";";
                    }
                    //保存cookie
                    if (appContext != null && tmpcookies != "") {
                        // When the reply sets no cookies, tmpcookies is still the empty literal it
                        // started as, so the stored cookie and the cache are kept. Otherwise the
                        // new string is persisted to the "cookie" property and cached, so
                        // following requests send it.
                        appContext.setProperty("cookie", tmpcookies);
                        appCookie = tmpcookies;
                    }
                }
                // The body is read only after the cookies are saved, so a failure while reading it
                // still leaves the new cookie in place for the retry and for later calls.
                response = httpPost.getResponseBodyAsString();
                break;
            } catch (HttpException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生致命的异常，可能是协议不对或者返回的内容有问题
                e.printStackTrace();
                throw AppException.http(e);
            } catch (IOException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生网络异常
                e.printStackTrace();
                throw AppException.network(e);
            } finally {
                // 释放连接
                if (httpPost != null) {
                    httpPost.releaseConnection();
                }
            }
        } while (time < RETRY_TIME);
        // The multipart reply is only stripped of control characters and is not Base64-decoded,
        // unlike the reply of the form-encoded _post.
        return response.replaceAll("\\p{Cntrl}", "");
    }

    private static Result http_post(AppContext appContext, String url, Map<String, Object> params,
                                    Map<String, File> files) throws AppException, IOException {
        // Hands the raw multipart reply to Result.parse without any Base64 step.
        return Result.parse(_post(appContext, url, params, files));
    }

    /**
     * 公用post方法，返回Base64解码后的内容
     *
     * @param url
     * @param params
     * @throws AppException
     */
    private static String _post(AppContext appContext, String url, Map<String, Object> params)
            throws AppException {
        int time = 0;
        String cookie = getCookie(appContext);
        String userAgent = getUserAgent(appContext);
        PostMethod httpPost = null;
        // Parameters become URL-encoded form pairs rather than multipart parts. In this class,
        // every caller of this helper passes a single InputParam entry.
        NameValuePair[] data = new NameValuePair[params == null ? 0 : params.size()];
        int i = 0;
        if (params != null) {
            for (String name : params.keySet()) {
                // Values go through String.valueOf, so the Base64 InputParam text is sent
                // unchanged as the pair's value.
                data[i++] = new NameValuePair(name, String.valueOf(params.get(name)));
            }
        }
        // The response starts empty, but it is replaced before the loop can end normally, because
        // only a successful read reaches the break.
        String response = "";
        do {
            try {
                HttpClient httpClient = getHttpClient();
                httpPost = getHttpPost(url, cookie, userAgent);
                // setRequestBody is called on each attempt's new PostMethod with the same pairs
                // array.
                httpPost.setRequestBody(data);
                int statusCode = httpClient.executeMethod(httpPost);
                if(statusCode != HttpStatus.SC_OK) {
                    throw AppException.http(statusCode);
                }
                else if (statusCode == HttpStatus.SC_OK) {
                    // Same cookie capture as the multipart helper: only a reply that sets cookies
                    // replaces the persisted and cached value. Cookies set by a reply are
                    // therefore sent in the Cookie header of later requests.
                    Cookie[] cookies = httpClient.getState().getCookies();
                    String tmpcookies = "";
                    for (Cookie ck : cookies) {
                        tmpcookies += ck.toString() + ";";
                    }
                    //保存cookie
                    if (appContext != null && tmpcookies != "") {
                        appContext.setProperty("cookie", tmpcookies);
                        appCookie = tmpcookies;
                    }
                }
                // The body is read after the cookie step; it is still the Base64 text at this
                // point.
                response = httpPost.getResponseBodyAsString();
                break;
            } catch (HttpException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生致命的异常，可能是协议不对或者返回的内容有问题
                e.printStackTrace();
                throw AppException.http(e);
            } catch (IOException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生网络异常
                e.printStackTrace();
                throw AppException.network(e);
            } finally {
                // 释放连接
                if (httpPost != null) {
                    httpPost.releaseConnection();
                }
            }
        } while (time < RETRY_TIME);

        // Control characters, line breaks included, are removed first, so the Base64 text reaches
        // the decoder as one unbroken run.
        response = response.replaceAll("\\p{Cntrl}", "");
        try {
            // The body is Base64 text whose decoded bytes are read as UTF-8. Malformed Base64
            // makes Base64.decode throw IllegalArgumentException, which is not caught here; the
            // public methods turn it into AppException.network.
            return new String(Base64.decode(response,Base64.DEFAULT),UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw AppException.charset(e);
        }
    }

    private static String _postUndecoded(AppContext appContext, String url, Map<String, Object> params)
            throws AppException {
        // Same request building, retry and cookie handling as the form-encoded _post; only the
        // final step differs.
        int time = 0;
        String cookie = getCookie(appContext);
        String userAgent = getUserAgent(appContext);
        PostMethod httpPost = null;
        // Builds the same single-level form pairs as _post, one NameValuePair per map entry, and a
        // null map gives zero pairs.
        NameValuePair[] data = new NameValuePair[params == null ? 0 : params.size()];
        int i = 0;
        if (params != null) {
            for (String name : params.keySet()) {
                data[i++] = new NameValuePair(name, String.valueOf(params.get(name)));
            }
        }
        String response = "";
        do {
            try {
                HttpClient httpClient = getHttpClient();
                httpPost = getHttpPost(url, cookie, userAgent);
                httpPost.setRequestBody(data);
                int statusCode = httpClient.executeMethod(httpPost);
                if(statusCode != HttpStatus.SC_OK) {
                    throw AppException.http(statusCode);
                }
                else if (statusCode == HttpStatus.SC_OK) {
                    Cookie[] cookies = httpClient.getState().getCookies();
                    String tmpcookies = "";
                    for (Cookie ck : cookies) {
                        tmpcookies += ck.toString() + ";";
                    }
                    //保存cookie
                    if (appContext != null && tmpcookies != "") {
                        appContext.setProperty("cookie", tmpcookies);
                        appCookie = tmpcookies;
                    }
                }
                response = httpPost.getResponseBodyAsString();
                break;
            } catch (HttpException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生致命的异常，可能是协议不对或者返回的内容有问题
                e.printStackTrace();
                throw AppException.http(e);
            } catch (IOException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生网络异常
                e.printStackTrace();
                throw AppException.network(e);
            } finally {
                // 释放连接
                if (httpPost != null) {
                    httpPost.releaseConnection();
                }
            }
        } while (time < RETRY_TIME);

        // The body is returned after stripping control characters but without Base64 decoding, for
        // replies that are plain text.
        return response.replaceAll("\\p{Cntrl}", "");
    }

    private static Result http_post(AppContext appContext, String url, Map<String, Object> params)
            throws AppException, IOException {
        // Result.parse receives the decoded text, so the Result-returning methods in this class
        // need the reply to be valid Base64.
        return Result.parse(_post(appContext, url, params));
    }

    private static Result http_postUndecoded(AppContext appContext, String url, Map<String, Object> params)
            throws AppException, IOException {
        // Counterpart of http_post for a plain-text reply: _postUndecoded skips the Base64 step
        // before Result.parse.
        return Result.parse(_postUndecoded(appContext, url, params));
    }


    public static Bitmap getNetBitmap(String p_url) throws AppException {
        if (null != p_url && !p_url.startsWith("ws.medapp.example") && !p_url.startsWith("http://") && !p_url.startsWith("https://")) {
            p_url = URLs.getHttpHost() + "/" + p_url;
        }
        GetMethod httpGet = null;
        Bitmap bitmap = null;
        InputStream inStream = null;
        // Counts failed attempts under the same RETRY_TIME rule as the text requests: two tries
        // with a one-second pause between them.
        int time = 0;
        do {
            try {
                HttpClient httpClient = getHttpClient();
                // No cookie or user agent is sent for images, but the fixed Host header is still
                // set.
                httpGet = getHttpGet(p_url, null, null);
                int statusCode = httpClient.executeMethod(httpGet);
                // The AppException thrown here is raised inside the try, so it passes through the
                // catch clauses below like any other failure, unlike in http_get.
                if (statusCode != HttpStatus.SC_OK) {
                    throw AppException.http(statusCode);
                }
                inStream = httpGet.getResponseBodyAsStream();
                // BitmapManager.revitionBitmapStream turns the response stream into the Bitmap
                // this method returns.
                bitmap = BitmapManager.revitionBitmapStream(inStream);
                // The stream is closed here and again in finally. The second close covers the
                // paths that leave before reaching this line.
                inStream.close();
                break;
            }
            catch (HttpException e) {
                // HttpException and IOException follow the same one-retry rule as the text
                // requests and end in AppException.http and AppException.network.
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生致命的异常，可能是协议不对或者返回的内容有问题
                e.printStackTrace();
                throw AppException.http(e);
            }
            catch (IOException e) {
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1) {
                    }
                    continue;
                }
                // 发生网络异常
                e.printStackTrace();
                throw AppException.network(e);
            }
            catch (Exception e) {
                // Any other Exception gets the same single retry. The partly read stream is closed
                // before the next attempt, and after the second failure the error becomes
                // AppException.netread.
                time++;
                if (time < RETRY_TIME) {
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1) {
                    }
                    try {
                        if (inStream != null) {
                            inStream.close();
                        }
                    }
                    catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }
                // 发生网络异常
                e.printStackTrace();
                throw AppException.netread(e);
            }
            catch (Throwable t) {
                // Throwables that are not Exceptions, such as an OutOfMemoryError while decoding,
                // are not retried. They are wrapped in an Exception and rethrown through
                // AppException.run.
                t.printStackTrace();
                throw AppException.run(new Exception(t));
            }
            finally {
                // 释放连接
                try {
                    // Runs after every attempt, so the stream is closed and the connection
                    // released before a retry starts or an exception leaves the method.
                    if (inStream != null)
                        inStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                if (httpGet != null) {
                    httpGet.releaseConnection();
                }
            }
        }
        while (time < RETRY_TIME);
        // Reached only through the break after a successful decode.
        return bitmap;
    }

    /**
     * 获取码表
     *
     * @throws AppException
     */
    public static CodeList getCodeList(final AppContext appContext, String codeType, List<String> queryParams) throws AppException {
        // Shows the request shape most methods here share. The base JSON from AppContext gets a
        // "data" object, and the whole text is UTF-8 encoded, Base64-encoded by CyptoUtils and
        // sent as the one InputParam field. The decoded reply then goes to a parser.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // codeType selects which code table the reply holds; it is put as the string given.
            dataJson.put("codeType", codeType);

            // queryParams is optional: null leaves the queryParams key out of data, while an empty
            // list sends an empty array.
            if (queryParams != null) {
                JSONArray jsonArr = new JSONArray();
                for (String param : queryParams)
                    jsonArr.put(param);
                dataJson.put("queryParams", jsonArr);
            }
            // data is attached to the base object before serialising, so the encoded text holds
            // the base fields and the data object together.
            reqJson.put("data", dataJson);
            // getBytes(UTF_8) can throw UnsupportedEncodingException and put can throw
            // JSONException. Both are caught by the catch below and reported as
            // AppException.network.
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            // The double-brace initialiser makes an anonymous HashMap subclass whose instance
            // initialiser reads str. The anonymous class can use only a final local, which is why
            // str is declared final.
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            // _post returns the Base64-decoded reply text, and CodeList.parseFromServer turns it
            // into the list.
            return CodeList.parseFromServer(_post(appContext, URLs.GET_CODE_LIST, params));
        } catch (Exception e) {
            // AppExceptions from the HTTP layer pass through unchanged. Any other failure, JSON or
            // parsing errors included, is reported as AppException.network; every method below
            // handles errors the same way.
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取自定义菜单
     */
    public static CodeList getSelfDefineMenu(final AppContext appContext) throws AppException {
        // Sends only the base JSON with no data object, and parses the decoded reply with
        // CodeList.parseSelfDefineMenu instead of parseFromServer.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return CodeList.parseSelfDefineMenu(_post(appContext, URLs.SELF_DEFINE_MENU, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取邀请码
     */
    public static Invite getInviteCode(final AppContext appContext) throws AppException {
        // Same data-less request as getSelfDefineMenu; Invite.parseFromServer reads the decoded
        // reply.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return Invite.parseFromServer(_post(appContext, URLs.GET_INVITE_CODE, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 设置用户使用类型
     */
    public static Result setUsageType(final AppContext appContext, String type) throws AppException {
        // type is sent as data.type. The reply goes through http_post, so the caller receives only
        // the parsed Result.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("type", type);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.SET_USAGE_TYPE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 后台账号与百度推送绑定
     */
    public static Result regBindInfo(final AppContext appContext, String applId, String bdPushUserId, String bdChannelId) throws AppException {
        // Only bdPushUserId and bdChannelId are put in data, and the reply is read as a plain
        // Result.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("bdPushUserId", bdPushUserId);
            dataJson.put("bdChannelId", bdChannelId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.BAIDU_PUSH_BINDING, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 收藏
     */
    public static Result setCollect(final AppContext appContext, String type, String id, String optType) throws AppException {
        // type, id and optType are sent as strings. In the org.json used here, put with a null
        // value removes the key, so a null argument leaves its key out of data.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("type", type);
            dataJson.put("id", id);
            dataJson.put("optType", optType);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.SET_FAVORITE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 点赞
     */
    public static Result setFavor(final AppContext appContext, String targetType, String targetId, String targetReId, String action) throws AppException {
        // targetType, targetId, targetReId and action are sent as given, and the reply is reduced
        // to a Result.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("targetType", targetType);
            dataJson.put("targetId", targetId);
            dataJson.put("targetReId", targetReId);
            dataJson.put("action", action);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.SET_ALTITUDE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 心跳检测
     */
    public static Notice heartBeat(final AppContext appContext) throws AppException {
        // The heartbeat carries no data object. Its decoded reply is parsed into a Notice, and
        // like any form post it can refresh the stored cookie.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return Notice.parseFromServer(_post(appContext, URLs.HEART_BEAT, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 文件上传
     */
    public static FileUploadResult uploadFile(final AppContext appContext, String type, File file, String extName) throws AppException {
        // Uses the multipart _post, sending the request JSON as a string part and the file as a
        // file part.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("type", type);
            dataJson.put("extName", extName);
            reqJson.put("data", dataJson);
            // Here InputParam holds the JSON text itself, not the Base64 form used by the
            // form-encoded requests.
            final String str = reqJson.toString();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("InputParam", str);

            Map<String, File> files = new HashMap<String, File>();
            // A null or missing file leaves the file map empty, so the request then carries only
            // the InputParam part.
            if (file != null && file.exists()) {
                // The file is sent under the part name portrait whatever type says.
                files.put("portrait", file);
            }
            // The multipart helper does not Base64-decode, so FileUploadResult.parseFromServer
            // receives the reply as received, minus control characters.
            return FileUploadResult.parseFromServer(_post(appContext, URLs.UPLOAD_FILE, params, files));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取用户信息
     */
    public static User getUserInfo(final AppContext appContext, String uid) throws AppException {
        // Sends only the base JSON and builds the User from the decoded reply with
        // parseFromServerStr.
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return User.parseFromServerStr(_post(appContext, URLs.GET_USER_INFO, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 更改用户信息
     */
    public static Result changeUserInfo(final AppContext appContext, String uid, String type, String changeContent) throws AppException {
        try {
            // The field to change goes in type and its new content in value, both as strings.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("type", type);
            dataJson.put("value", changeContent);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.CHANGE_USER_INFO, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 修改密码
     */
    public static Result changePassWord(final AppContext appContext, String uid, String oriPassWord, String newPassWord) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Both the current and the new password pass through CyptoUtils.MD5, and only those
            // results are put in data.
            dataJson.put("oriPwd", CyptoUtils.MD5(oriPassWord));
            dataJson.put("newPwd", CyptoUtils.MD5(newPassWord));
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.CHANGE_PASSWORD, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 添加医生
     */
    public static Result addDoctor(final AppContext appContext, String qrText, String targetId) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // qrText and targetId are sent together, and the reply is reduced to a Result.
            dataJson.put("qrText", qrText);
            dataJson.put("targetId", targetId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.ADD_DOCTOR, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取/生成二维码
     */
    public static QrTextResult putQrText(final AppContext appContext, String qrText, String optFlag) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // The text is sent under the key content, with optFlag alongside it;
            // QrTextResult.parseFromServer reads the decoded reply.
            dataJson.put("content", qrText);
            dataJson.put("optFlag", optFlag);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return QrTextResult.parseFromServer(_post(appContext, URLs.PUT_QR_TEXT, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 发送验证码
     */
    public static Result sendCaptcha(final AppContext appContext, String mobile, String type, String mode) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // mobile, type and mode are sent exactly as given, with no checks here.
            dataJson.put("mobile", mobile);
            dataJson.put("type", type);
            dataJson.put("mode", mode);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.SEND_CAPTCHA, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 注册
     */
    public static Result completeRegister(final AppContext appContext, String mobile, String checkCode, String passwd, String inviteCode)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // The mobile number is sent under accountNo, the same key login uses for the account.
            dataJson.put("accountNo", mobile);
            dataJson.put("captcha", checkCode);
            // The password passes through CyptoUtils.MD5 here too, so registration and login send
            // the same transformed value for the same password.
            dataJson.put("password", CyptoUtils.MD5(passwd));
            dataJson.put("inviteCode", inviteCode);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.REGISTER, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 重置密码
     */
    public static Result resetPassWord(final AppContext appContext, String mobile, String newPwd, String checkCode)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("mobile", mobile);
            dataJson.put("captcha", checkCode);
            // type is fixed to the string 10 for this call rather than taken from a parameter.
            dataJson.put("type", "10");
            // Only the CyptoUtils.MD5 result of the new password is sent, as in changePassWord and
            // completeRegister.
            dataJson.put("newPwd", CyptoUtils.MD5(newPwd));
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.RESET_PASSWORD, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }


    /**
     * 用户登录
     */
    public static User login(final AppContext appContext, String account, String passwd, String type, String captcha) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // account goes under accountNo and the password through CyptoUtils.MD5, the same shape
            // completeRegister uses. captcha is sent alongside, and a null captcha drops its key.
            dataJson.put("accountNo", account);
            dataJson.put("password", CyptoUtils.MD5(passwd));
            dataJson.put("captcha", captcha);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            // Any cookies the login reply sets are saved by _post before parsing, and later
            // requests send them. User.parseFromLogin then builds the user from the decoded reply.
            return User.parseFromLogin(_post(appContext, URLs.LOGIN, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取动态列表
     */
    public static NewsList getNewsList(final AppContext appContext, String type, String tabId, String keyWord, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // A zero bound is sent as an empty string instead of 0. With minId 0 and maxId 0, data
            // holds "minId":"" and "maxId":"", while maxId 57 gives "maxId":57.
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("pageSize", pageSize);
            dataJson.put("type", type);
            dataJson.put("tabId", tabId);
            // type, tabId and keyWord are strings; a null one drops its key from data.
            dataJson.put("keyWord", keyWord);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            // Parsed by the same NewsList.parseFromServer that getRecommendNewsList uses.
            return NewsList.parseFromServer(_post(appContext, URLs.NEWS_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }


    /**
     * 获取动态交互信息
     */
    public static News getNewsInteractInfo(final AppContext appContext, long id) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // The numeric id is sent as a JSON number, and News.parseNewsInteractInfo reads the
            // reply.
            dataJson.put("id", id);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return News.parseNewsInteractInfo(_post(appContext, URLs.NEWS_INTERACT, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取评论列表
     */
    public static CommentList getCommentList(final AppContext appContext, String targetType, String targetId, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Same zero-means-empty paging as getNewsList, together with targetType and targetId.
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("pageSize", pageSize);
            dataJson.put("targetType", targetType);
            dataJson.put("targetId", targetId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return CommentList.parseFromServer(_post(appContext, URLs.COMMENT_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取推介动态列表
     */
    public static NewsList getRecommendNewsList(final AppContext appContext, String type)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Only type is sent, with no paging fields.
            dataJson.put("type", type);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return NewsList.parseFromServer(_post(appContext, URLs.RECOMMEND_NEWS_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 增加数量统计
     */
    public static Result addCountStatistics(final AppContext appContext, String type, long id)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // type and id are sent, the id as a JSON number; the reply is reduced to a Result.
            dataJson.put("type", type);
            dataJson.put("id", id);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.COUNT_STATISTICS, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取案例列表
     */
    public static QuestionList getQuestionCaseList(final AppContext appContext, String uid, String dirId, long questId, String keyword, int isPaging,
                                                   long minId, long maxId, int pageSize) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("dirId", dirId);
            // questId 0 is sent as an empty string, as are minId and maxId when they are 0.
            dataJson.put("questId", questId == 0 ? "" : questId);
            dataJson.put("keyword", keyword);
            // isPaging is sent as the number given, with no conversion.
            dataJson.put("isPaging", isPaging);
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return QuestionList.parseQuestionCaseList(_post(appContext, URLs.QUESTION_CASE_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取“我的提问”列表
     */
    public static QuestionList getMyQuestionList(final AppContext appContext, long minId, long maxId, int isAnswer, int isRead, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            // For isAnswer and isRead, -1 is sent as an empty string and any other value as a
            // number. So isAnswer 0 sends 0, while minId 0 sends an empty string.
            dataJson.put("isAnswer", isAnswer == -1 ? "" : isAnswer);
            dataJson.put("isRead", isRead == -1 ? "" : isRead);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return QuestionList.parseMyQuestionList(_post(appContext, URLs.MY_QUESTION_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取“他人提问”列表
     */
    public static QuestionList getOthersQuestionList(final AppContext appContext, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Only the three paging fields are sent.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return QuestionList.parseOthersQuestionList(_post(appContext, URLs.OTHERS_QUESTION_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取医生回答列表
     */
    public static QuestionList getDocQuestionList(final AppContext appContext, String docId, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // docId is sent with zero-means-empty paging; QuestionList.parseDocQuestionList reads
            // the reply.
            dataJson.put("docId", docId);
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return QuestionList.parseDocQuestionList(_post(appContext, URLs.DOC_QUESTION_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取消息列表
     */
    public static MessageList getMyMessageList(final AppContext appContext, String uid, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Paging only; MessageList.parseFromServer reads the decoded reply.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return MessageList.parseFromServer(_post(appContext, URLs.MESSAGE_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 根据id获取消息详情
     */
    public static MessageEle getMyMessageDetail(final AppContext appContext, String id)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // The message id is taken and sent as a string, unlike the numeric ids of the news
            // calls.
            dataJson.put("id", id);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return MessageEle.parseFromServer(_post(appContext, URLs.MESSAGE_DETAIL, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取就诊记录列表
     */
    public static MedicalList getMedicalList(final AppContext appContext, String uid, String minTime, String maxTime, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // The time bounds are sent under the minId and maxId keys as the strings given, with
            // no zero-to-empty conversion.
            dataJson.put("minId", minTime);
            dataJson.put("maxId", maxTime);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return MedicalList.parseFromServer(_post(appContext, URLs.MEDICAL_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取就诊记录详情
     */
    public static Medical getMedicalDetail(final AppContext appContext, String uid, String visitId) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // visitId is the only data field, and Medical.parse reads the decoded reply.
            dataJson.put("visitId", visitId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return Medical.parse(_post(appContext, URLs.MEDICAL_DETAIL, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取医生分组列表
     */
    public static DoctorGroupList getDoctorGroupList(final AppContext appContext)
            throws AppException {
        try {
            // No data object; DoctorGroupList.parseFromServer reads the decoded reply.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return DoctorGroupList.parseFromServer(_post(appContext, URLs.DOCTOR_GROUP_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取医生列表
     */
    public static DoctorList getDoctorList(final AppContext appContext, String groupId, String uid, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // groupId is sent together with zero-means-empty paging.
            dataJson.put("groupId", groupId);
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return DoctorList.parseFromServer(_post(appContext, URLs.DOCTOR_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取医生详情
     */
    public static Doctor getDoctorDetail(final AppContext appContext, String uid, String docId) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // docId is the only data field.
            dataJson.put("docId", docId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return Doctor.parseFromServer(_post(appContext, URLs.DOCTOR_DETAIL, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取问答列表
     */
    public static QuestionChatList getQuestionChatList(final AppContext appContext, String uid, long questId) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // questId is sent as a JSON number here, while commitQuestionReAsk sends it as a
            // string.
            dataJson.put("questId", questId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return QuestionChatList.parseFromServerStr(_post(appContext, URLs.GET_QUESTIONCHAT_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 添加医生评价
     */
    public static Result putDoctorEvaluate(final AppContext appContext, String eventType, long eventId, String targetUserId, int score, String content)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("eventType", eventType);
            // eventId and score are converted to strings before being put, so data holds
            // "eventId":"12" and "score":"5" rather than numbers.
            dataJson.put("eventId", String.valueOf(eventId));
            dataJson.put("targetUserId", targetUserId);
            dataJson.put("score", String.valueOf(score));
            dataJson.put("content", content);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.SET_EVALUATE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 修改内容状态
     */
    public static Result changeContentStatus(final AppContext appContext, String uid, int type, long id) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // type and id are both sent as JSON numbers.
            dataJson.put("type", type);
            dataJson.put("id", id);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.CHANGE_CONTENT_STATUS, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 提交提醒点状态
     */
    public static ChangeResult changeContentStatusForResult(final AppContext appContext, long pointId)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // pointId is the only data field. ChangeResult.parse reads the decoded reply instead
            // of Result.parse.
            dataJson.put("pointId", pointId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return ChangeResult.parse(_post(appContext, URLs.COMMIT_REMIND_ALARM, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 关注其他用户
     */
    public static Result changeFellow(final AppContext appContext, String userId, String action) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // userId and action are sent as given, the same data shape userPraise uses.
            dataJson.put("userId", userId);
            dataJson.put("action", action);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.CHANGE_FELLOW, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 发布反问
     */
    public static Result commitQuestionReAsk(final AppContext appContext, long questId, String content, List<String> picsUrl) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // questId + "" turns the id into a string, so 42 is sent as "42".
            dataJson.put("questId", questId + "");
            dataJson.put("content", content);
            JSONArray jsonArr = new JSONArray();
            // picsUrl must not be null, because iterating null throws NullPointerException, which
            // the catch turns into AppException.network. An empty list sends an empty images
            // array.
            for (String url : picsUrl)
                jsonArr.put(url);
            dataJson.put("images", jsonArr);

            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.COMMIT_QUESTION_REASK, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取积分列表
     */
    public static ScoreList getScoreList(final AppContext appContext, long minId, long maxId, int type, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Zero-means-empty paging is sent together with a numeric type.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("type", type);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return ScoreList.parseFromServer(_post(appContext, URLs.SCORE_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取交易记录
     */
    public static AmountList getAmountList(final AppContext appContext, long minId, long maxId, int type, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Same fields as getScoreList, sent to the amount list endpoint and parsed as an
            // AmountList.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("type", type);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return AmountList.parseFromServer(_post(appContext, URLs.AMOUNT_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 发起提问
     */
    public static Result publishQuestion(final AppContext appContext, String appointDocId, String content, List<String> picsUrl) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // appointDocId is sent as given with content and the images array. As in
            // commitQuestionReAsk, picsUrl must not be null.
            dataJson.put("appointDocId", appointDocId);
            dataJson.put("content", content);
            JSONArray jsonArr = new JSONArray();
            for (String url : picsUrl)
                jsonArr.put(url);
            dataJson.put("images", jsonArr);

            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.COMMIT_QUESTION, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 发布检查单
     */
    public static Result publishExamination(final AppContext appContext, int type, String content, List<String> picsUrl) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("content", content);
            // type is concatenated onto an empty string, so 3 is sent as "3".
            dataJson.put("type", "" + type);
            JSONArray jsonArr = new JSONArray();
            for (String url : picsUrl)
                jsonArr.put(url);
            dataJson.put("images", jsonArr);

            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.COMMIT_EXAMINATION, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取用药记录列表
     */
    public static TakeMedicineList getTakeMedicineList(final AppContext appContext, String uid, long minId, long maxId, int pageSize)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Paging only; TakeMedicineList.parseFromServer reads the decoded reply.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return TakeMedicineList.parseFromServer(_post(appContext, URLs.TAKE_MEDICINE_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取横幅消息列表
     */
    public static BannerMsgList getBannerMsgList(final AppContext appContext)
            throws AppException {
        try {
            // No data object; BannerMsgList.parseFromServer reads the decoded reply.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return BannerMsgList.parseFromServer(_post(appContext, URLs.BANNERMSG_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 申请提现
     */
    public static Result getWithdrawDeposit(final AppContext appContext, String openid, String username, int amount, String idcard)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // amount is an int and is sent as a JSON number; openid, username and idcard are
            // strings.
            dataJson.put("openid", openid);
            dataJson.put("username", username);
            dataJson.put("amount", amount);
            dataJson.put("idcard", idcard);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.WITHDRAWDEPOSIT, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取微信的openid
     */
    public static WechatOpenidBean getWechatOpenId(final AppContext appContext, String unionid)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // unionid is the only data field; WechatOpenidBean.parseFromServer reads the decoded
            // reply.
            dataJson.put("unionid", unionid);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return WechatOpenidBean.parseFromServer(_post(appContext, URLs.WECHAT_OPENID, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取 提醒点 列表
     */
    public static RemindPointList getRemindPointList(final AppContext appContext, String uid, int queryType, String remindType, String param)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // queryType is sent as a number, while remindType and param are passed through as
            // strings.
            dataJson.put("queryType", queryType);
            dataJson.put("remindType", remindType);
            dataJson.put("param", param);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return RemindPointList.parseFromServer(_post(appContext, URLs.REMINDPOINT_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取 提醒事件 列表
     */
    public static RemindEventList getRemindEventList(final AppContext appContext)
            throws AppException {
        try {
            // No data object; RemindEventList.parseFromServer reads the decoded reply.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return RemindEventList.parseFromServer(_post(appContext, URLs.REMINDEVENT_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 提交 提醒事件
     */
    public static Result commitRemindEvent(final AppContext appContext, String uid, final RemindEvent re)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Fields are copied one by one from the RemindEvent getters. getAlertTimes and
            // getAlertWeeks must return non-null lists, because each is iterated into a JSON
            // array.
            dataJson.put("eventType", re.getEventType());
            dataJson.put("occurDate", re.getOccurDate());
            dataJson.put("occurTime", re.getOccurTime());
            dataJson.put("startDate", re.getStartDate());
            dataJson.put("endDate", re.getEndDate());
            dataJson.put("intervalDay", re.getIntervalDay());

            JSONArray arr = new JSONArray();
            for (String s : re.getAlertTimes())
                arr.put(s);
            dataJson.put("alertTimes", arr);
            // frequency is put between the two arrays; null values from any getter drop their
            // keys.
            dataJson.put("frequency", re.getFrequency());

            JSONArray weeksArr = new JSONArray();
            for (String s : re.getAlertWeeks())
                weeksArr.put(s);
            dataJson.put("alertWeeks", weeksArr);
            dataJson.put("notes", re.getNotes());

            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };

            return http_post(appContext, URLs.COMMIT_REMIND_EVENT, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 修改提醒 事件
     */
    public static Result modifyRemindEvent(final AppContext appContext, String uid, final RemindEvent re)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Sends eventId where commitRemindEvent sends eventType; the other fields and both
            // arrays match.
            dataJson.put("eventId", re.getEventId());
            dataJson.put("occurDate", re.getOccurDate());
            dataJson.put("occurTime", re.getOccurTime());
            dataJson.put("startDate", re.getStartDate());
            dataJson.put("endDate", re.getEndDate());
            dataJson.put("intervalDay", re.getIntervalDay());

            JSONArray arr = new JSONArray();
            for (String s : re.getAlertTimes())
                arr.put(s);
            dataJson.put("alertTimes", arr);
            dataJson.put("frequency", re.getFrequency());

            JSONArray weeksArr = new JSONArray();
            for (String s : re.getAlertWeeks())
                weeksArr.put(s);
            dataJson.put("alertWeeks", weeksArr);
            dataJson.put("notes", re.getNotes());

            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.MODIFY_REMIND_EVENT, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 删除提醒事件
     */
    public static Result deleteRemindEvent(final AppContext appContext, long eventId, int operation)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // The operation argument is sent under the key type.
            dataJson.put("eventId", eventId);
            dataJson.put("type", operation);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.DELETE_REMIND_EVENT, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取提醒事件详情
     */
    public static RemindEvent getRemindEventById(final AppContext appContext, long eventId)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // eventId is the only data field, and RemindEvent.parseFromServer builds the event
            // from the decoded reply.
            dataJson.put("eventId", eventId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return RemindEvent.parseFromServer(_post(appContext, URLs.REMIND_EVENT_DETAIL, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 检测软件的版本信息
     */
    public static Update checkVersion(final AppContext appContext, String uid) throws AppException {
        try {
            // Sends only the base JSON; Update.parse reads the version reply.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return Update.parse(_post(appContext, URLs.APP_NEWEST_VERSION, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 发布分享
     */
    public static Result publishShare(final AppContext appContext, String shareContent, List<String> picsUrl, PoiInfo poiInfo) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("content", shareContent);
            JSONArray jsonArr = new JSONArray();
            // The same non-null rule for picsUrl applies as in publishQuestion.
            for (String url : picsUrl)
                jsonArr.put(url);
            dataJson.put("images", jsonArr);

            // With a PoiInfo, its location's longitude and latitude are sent as numbers and its
            // name as location. Without one, all three keys are sent as empty strings rather than
            // left out.
            if (poiInfo != null) {
                dataJson.put("longitude", poiInfo.location.longitude);
                dataJson.put("latitude", poiInfo.location.latitude);
                dataJson.put("location", poiInfo.name);
            } else {
                dataJson.put("longitude", "");
                dataJson.put("latitude", "");
                dataJson.put("location", "");
            }
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.PUBLISH_SHARE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 分享点赞
     */
    public static Result likeShare(final AppContext appContext, long shareId,
                                   int type) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // shareId and type are both sent as JSON numbers.
            dataJson.put("shareId", shareId);
            dataJson.put("type", type);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.LIKE_SHARE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 分享评论
     */
    public static CommentResult commentShare(final AppContext appContext, long shareId,
                                             String comment, String replyUserId, String replyCommentId) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // shareId is numeric. comment, replyUserId and replyCommentId are strings, and a null
            // one drops its key.
            dataJson.put("shareId", shareId);
            dataJson.put("comment", comment);
            dataJson.put("replyUserId", replyUserId);
            dataJson.put("replyCommentId", replyCommentId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return CommentResult.parse(_post(appContext, URLs.COMMENT_SHARE, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 添加评论
     */
    public static CommentResult putComment(final AppContext appContext, String targetType, String targetId, String targetReId, String reContent) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // targetType, targetId, targetReId and reContent are sent as given;
            // CommentResult.parse reads the reply, as in commentShare.
            dataJson.put("targetType", targetType);
            dataJson.put("targetId", targetId);
            dataJson.put("targetReId", targetReId);
            dataJson.put("reContent", reContent);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return CommentResult.parse(_post(appContext, URLs.PUT_COMMENT, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 删除分享/分享评论
     */
    public static Result deleteShareOrComment(final AppContext appContext,
                                              long id, String type) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // id is sent as a number and type as a string.
            dataJson.put("id", id);
            dataJson.put("type", type);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.DELETE_SHARE_AND_COMMENT, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取 分享 列表
     */
    public static ShareList getShareList(final AppContext appContext, String type, String userId, long minId, long maxId,
                                         int pageSize) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("type", type);
            // Same fields as getFriendList: type, userId and zero-means-empty paging, sent to the
            // share list endpoint.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("userId", userId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return ShareList.parseFromServer(_post(appContext, URLs.SHARE_LIST_NEW, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取 状态消息 列表
     */
    public static StateMessageList getStateMessageList(final AppContext appContext, String type, long minId, long maxId,
                                                       int pageSize) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            dataJson.put("type", type);
            // type is sent together with zero-means-empty paging.
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return StateMessageList.parseFromServer(_post(appContext, URLs.STATE_MESSAGE_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取分享详情
     */
    public static Share getShareDetail(final AppContext appContext, long shareId)
            throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // shareId is the only data field; Share.parseFromServer reads the decoded reply.
            dataJson.put("shareId", shareId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return Share.parseFromServer(_post(appContext, URLs.SHARE_DETAIL, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }


    /**
     * 获取融云Token
     */
    public static RongCloudToken getRongCloudToken(final AppContext appContext) throws AppException {
        try {
            // Base JSON only; RongCloudToken.parseFromServerStr reads the decoded reply.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return RongCloudToken.parseFromServerStr(_post(appContext, URLs.GET_RONG_CLOUD_TOKEN, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取备忘录账号密钥
     */
    public static MemoAccountKey getMemoAccountKey(final AppContext appContext) throws AppException {
        try {
            // Base JSON only; MemoAccountKey.parseFromServerStr reads the decoded reply.
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return MemoAccountKey.parseFromServerStr(_post(appContext, URLs.GET_MEMO_ACCOUNT_KEY, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    /**
     * 提交备忘录事件
     */
    public static Result putMemoBoxEvent(final AppContext appContext, MemoBoxEvent memoBoxEvent) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            // Gson serialises the bean to JSON text, which JSONObject then parses. data therefore
            // holds the bean's serialised fields under Gson's names instead of keys picked here.
            JSONObject dataJson = new JSONObject(new Gson().toJson(memoBoxEvent));
            // Logs the data object at debug level under the tag MemoBox before it is attached.
            Log.d("MemoBox", "dataJson：" + dataJson);
            reqJson.put("data", dataJson);

            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.PUT_MEMO_BOX_EVENT, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }

    /**
     * 获取联系人列表
     */
     public static FriendList getFriendList(final AppContext appContext, String type, String userId, long minId, long maxId,
                                         int pageSize) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // type, userId and zero-means-empty paging, parsed by FriendList.parseFromServer.
            dataJson.put("type", type);
            dataJson.put("maxId", maxId == 0 ? "" : maxId);
            dataJson.put("minId", minId == 0 ? "" : minId);
            dataJson.put("userId", userId);
            dataJson.put("pageSize", pageSize);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return FriendList.parseFromServer(_post(appContext, URLs.FRIEND_LIST, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
     /**
     * 完善用户信息
     */
    public static Result improveUserInfo(final AppContext appContext, String gender, String birthday, String role) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // gender, birthday and role are sent as the strings given.
            dataJson.put("gender", gender);
            dataJson.put("birthday", birthday);
            dataJson.put("role", role);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.IMPROVE_USER_INFO, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    
    /**
     * 服药统计
     */
    public static TakeStatisticsList getTakeDetailStatistics(final AppContext appContext, int type, String time) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // type is converted with String.valueOf, so 1 is sent as "1".
            dataJson.put("type", String.valueOf(type));
            dataJson.put("time", time);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return TakeStatisticsList.parseFromServer(_post(appContext, URLs.TAKE_DETAIL_STATISTICS, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    
    /**
     * 停药
     */
    public static Result stopMedicine(final AppContext appContext, String type, String date, String action) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // type, date and action are sent as given, and the reply is reduced to a Result.
            dataJson.put("type", type);
            dataJson.put("date", date);
            dataJson.put("action", action);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.TAKE_MEDICINE_STOP, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    
    /**
     * 获取服药统计（列表）
     */
    public static TakeOrderList getTakeOrderStatisticsList(final AppContext appContext
    		, long minId, long maxId, int pageSize) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            // The request carries the base JSON, and TakeOrderList.parseFromServer reads the
            // decoded reply.
            return TakeOrderList.parseFromServer(_post(appContext, URLs.TAKE_ORDER_STATISTICS, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    
    /**
     * 用户点赞
     */
    public static Result userPraise(final AppContext appContext, String userId, String action) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // Same data shape as changeFellow, sent to the praise endpoint.
            dataJson.put("userId", userId);
            dataJson.put("action", action);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            return http_post(appContext, URLs.USER_PRAISE, params);
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    
    /**
     * 获取连续服药信息
     */
    public static TakeContinue getContinueTakeInfo(final AppContext appContext, String userId) throws AppException {
        try {
            JSONObject reqJson = appContext.getBaseRequestJsonObject();
            JSONObject dataJson = new JSONObject();
            // userId is the only data field.
            dataJson.put("userId", userId);
            reqJson.put("data", dataJson);
            final String str = CyptoUtils.base64Encode(reqJson.toString().getBytes(UTF_8));
            Map<String, Object> params = new HashMap<String, Object>() {
                {
                    put("InputParam", str);
                }
            };
            // TakeContinue.parseFromServer builds the result from the decoded reply.
            return TakeContinue.parseFromServer(_post(appContext, URLs.CONTINUE_TAKE_INFO, params));
        } catch (Exception e) {
            if (e instanceof AppException)
                throw (AppException) e;
            throw AppException.network(e);
        }
    }
    
}
