/*
 * Sends form POST requests to a server and returns the response body Base64-decoded as UTF-8.
 * _post uses Apache HttpClient with a new client for each attempt, makes up to two attempts, sends
 * the cached cookie and user agent, and strips control characters before decoding.
 * _postByUrlConnection makes one HttpURLConnection request with fixed headers and no cookie. Both
 * methods send only the InputParam entry of the given map, as a single form field. The cookie and
 * user agent are static fields shared by every caller, and cleanCookie empties the cookie so the
 * next request reloads it from the app's stored properties.
 */
package net.zalneria.app.api;

import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Map;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ApiClient2
{
	public final static String UTF_8 = "UTF-8";
	public final static String DESC = "descend";
	public final static String ASC = "ascend";

	private static final String TAG = "ApiClient";
	private final static int TIMEOUT_CONNECTION = 10000;
	private final static int TIMEOUT_SOCKET = 10000;
	/**
	 * Total number of attempts _post makes, counting the first one.
	 */
	private final static int RETRY_TIME = 2;

	/**
	 * Shared by all calls. It is filled lazily from the "cookie" property while it is null or
	 * empty.
	 */
	private static String appCookie;
	private static String appUserAgent;

	public static void cleanCookie()
	{
		appCookie = "";
	}
	
	/**
	 * Reads the stored property only while the cached value is null or empty. After cleanCookie,
	 * the next call reloads it.
	 */
	private static String getCookie(AppContext appContext)
	{
		if(appCookie == null || appCookie == "")
			appCookie = appContext.getProperty("cookie");
		return appCookie;
	}
	
	/**
	 * Built once and then reused. It joins the client name, versionName_versionCode, Android, the
	 * OS release, the device model and the app id with slashes.
	 */
	private static String getUserAgent(AppContext appContext)
	{
		if(appUserAgent == null || appUserAgent == "")
		{
			StringBuilder ua = new StringBuilder("client.example");
			ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);
			ua.append("/Android");
			ua.append("/"+Build.VERSION.RELEASE);
		    ua.append("/"+Build.MODEL); 
		    ua.append("/"+appContext.getAppId());
		    appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
	
	/**
	 * Each call returns a new DefaultHttpClient with 20-second connect and read timeouts and a
	 * socket buffer of 100*1024 = 102400 bytes.
	 */
	private static HttpClient getHttpClient(AppContext context) {
		HttpParams httpParams = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		HttpConnectionParams.setSocketBufferSize(httpParams, 100*1024);
		
		return new DefaultHttpClient(httpParams);
	}
	
	/**
	 * post请求URL，响应内容经Base64解码后返回
	 * @param url
	 * @param params
	 * @throws AppException 
	 */
	public static String _post(AppContext appContext, String url,  Map<String, Object> params) throws AppException {
	        // Fills both static caches before the loop. Each attempt reads them again when it sets
	        // the headers.
	        getCookie(appContext);
	    	getUserAgent(appContext);
	    	String res = ""; 
	    	
	    	// time counts failed attempts. With RETRY_TIME 2, a first IOException sets time to 1,
	    	// sleeps one second and retries. A second one sets time to 2, which is not below 2, so
	    	// AppException.network is thrown. A success breaks out of the loop at once.
	    	int time = 0;
			do{
				try {
					HttpClient httpClient = getHttpClient(appContext);
					HttpPost httpPost = new HttpPost(url);
					httpPost.setHeader("Cookie", getCookie(appContext));
					httpPost.setHeader("User-Agent", getUserAgent(appContext));
					LinkedList<BasicNameValuePair> formParams = new LinkedList<BasicNameValuePair>();
					// The map must hold an InputParam entry. No other entry is sent.
					formParams.add(new BasicNameValuePair("InputParam", params.get("InputParam").toString()));
					UrlEncodedFormEntity uf = new UrlEncodedFormEntity(formParams, "UTF-8");
					httpPost.setEntity(uf);
					HttpResponse httpResponse = httpClient.execute(httpPost);			
					res = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
					break;			
				} 
				catch (IOException e) {
					time++;
					if(time < RETRY_TIME) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {}
						// In a do-while, continue jumps to the while test, which passes because
						// time is still below RETRY_TIME.
						continue;
					}
					e.printStackTrace();
					throw AppException.network(e);
				}
			}while(time < RETRY_TIME);
		
			// Control characters such as line breaks are removed, so only the Base64 text is
			// decoded.
			res = res.replaceAll("\\p{Cntrl}", "");			
			try {
				res = new String(Base64.decode(res, Base64.DEFAULT),"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				// 这个异常不会发生
				throw AppException.charset(e1);
			}
			
			return res;
	
		
	}
	
	/**
	 * post请求URL，响应内容经Base64解码后返回
	 * @param urls
	 * @param params
	 * @throws AppException 
	 */
	public static String _postByUrlConnection(AppContext appContext, String urls,  Map<String, Object> params) throws AppException 
	{
		// res holds the raw body and str the decoded result. str stays empty if the UTF-8 decode
		// throws UnsupportedEncodingException, and that empty string is returned.
		String res = ""; 
		String str="";
        try {  
            URL url = new URL(urls);  
            // 打开一个HttpURLConnection连接  
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection(); 
            try {
            urlConn.setRequestMethod("POST");
            // 设置通用的请求属性  
            urlConn.setRequestProperty("accept", "*/*");  
            urlConn.setRequestProperty("connection", "Keep-Alive");  
            // Sends a fixed browser user agent and no cookie, unlike _post.
            urlConn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");  
            // 设置是否向HttpURLConnection输出  
            urlConn.setUseCaches(Boolean.TRUE);  
            urlConn.setDoOutput(Boolean.TRUE); 
            urlConn.setDoInput(Boolean.TRUE);
            
            String i = "InputParam=";
            // The body is InputParam= followed by the URL-encoded value. Since URL encoding leaves
            // only ASCII, getBytes with the platform default charset yields the same bytes.
            String input = i+URLEncoder.encode(params.get("InputParam").toString(), "UTF-8");
	            // Closed in finally even if the write fails, before the response is read.
	            OutputStream osw = urlConn.getOutputStream();
	            try {
	                osw.write(input.getBytes());
	            } finally {
	                osw.close();
	            }

            // 得到HttpURLConnection的响应输出  
	            InputStream is = urlConn.getInputStream();
	            try {
	            StringBuilder sb = new StringBuilder();
	            byte[] b = new byte[1024];
	            // Reads in 1024-byte chunks until read returns -1. Each chunk becomes a String on
	            // its own, using the platform default charset.
	            while(true){
	                int n = is.read(b);
	                if(n==-1) break;
	                sb.append(new String(b,0,n));
	            }
	            res = sb.toString();
	            } finally {
	            is.close();
	            }
            } finally {
                // Disconnects after the inner finally blocks have closed the streams, on both
                // success and failure.
                urlConn.disconnect();
            }
        } 
        catch (MalformedURLException e) 
        {  
        	
            // A malformed URL and any I/O failure both become AppException.network. This method
            // makes only one attempt.
            e.printStackTrace();  
            throw AppException.network(e);
        } 
        catch (IOException e) {  
        
            e.printStackTrace();
            throw AppException.network(e);
		}       
        
          
        try
		{                      
			// The body is decoded as it was read, without the control-character stripping that
			// _post does.
			str = new String(Base64.decode(res, Base64.DEFAULT),"UTF-8");                        	
		} catch (UnsupportedEncodingException e1)
		{                    		
		e1.printStackTrace();                    		
		// 这个异常不会发生
		}
		
		return str;
	}

}
