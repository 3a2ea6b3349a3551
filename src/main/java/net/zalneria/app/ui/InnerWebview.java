/*
 * Displays the web page named by the "url" intent extra inside a WebView, under the "title" extra,
 * and lets the page's scripts call into the app through one JSObject registered under three names.
 * Links to the first page's host load in place, and links to any other host go to an external
 * viewer. A page file input opens a system chooser through startActivityForResult. The pending
 * ValueCallback is kept in a field until onActivityResult answers it with the picked Uri, the
 * camera image or null, and then clears the field. Script calls can open QR scanning, a RongIM
 * private chat, a RongCallKit call or another InnerWebview.
 */
package net.zalneria.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.rong.callkit.RongCallKit;
import io.rong.imkit.RongIM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 *	现以提供容云IM聊天
 *
 */
public class InnerWebview extends BaseActivity{
	private ImageButton backBtn;
	private ProgressBar prgressBar;
	private TextView title_txt;
	AppContext appContext;
	private WebSettings webSettings;
	private WebView mWebView;
	private String url;
	private String title;
	/**
	 * One bridge instance serves all three script names, so QrObj, ChatObj and WebObj reach the
	 * same methods and the same Context.
	 */
	private JSObject jsObject;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.inner_webview);
        appContext = (AppContext)getApplication();
        // Both extras are read before initView, because initView shows the title and the link
        // filter compares each link against url.
        title = this.getIntent().getStringExtra("title");
        url = this.getIntent().getStringExtra("url");
        
        // initView must run first: initWebViewData uses mWebView and prgressBar, which are only
        // assigned there.
        initView();
        initWebViewData();
	}

	//初始化界面布局
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(){
		title_txt = (TextView)findViewById(R.id.title_txt);
		title_txt.setText(title);
		// 绑定后退按钮事件
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		//网络数据加载环形等待框
		prgressBar = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar.setVisibility(View.VISIBLE);
		
		// Built before the WebView is configured so it can be registered at the end of initView.
		jsObject = new JSObject(this);
		mWebView = (WebView)findViewById(R.id.inner_webview);
		webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);  
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultFontSize(15);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
        // JavaScript must be on for page scripts to reach the objects added with
        // addJavascriptInterface.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        
		WebChromeClient wcc = new WebChromeClient(){
			@Override
            public void onReceivedTitle(WebView view, String mtitle) {
                super.onReceivedTitle(view, mtitle);
                Log.d("WebView", "TITLE="+mtitle);
                // The title field is reused later by tbGotoUrl as the title of the next page it
                // opens.
                title = mtitle;
            }
		};
        mWebView.setWebChromeClient(wcc);

        mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url){				
				// Only pages of the first page's host stay here with the script objects; a link to
				// another site opens outside the app.
				String host = Uri.parse(InnerWebview.this.url).getHost();
				// Hosts are compared exactly. A first page and a link on the same host load here,
				// while a link on a subdomain or another host goes out. If the first url has no
				// host, host is null and every link goes out.
				if (host != null && host.equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Both branches handle the URL themselves, so true stops the WebView from loading
				// it a second time.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the spinner each time a page in this WebView finishes.
				prgressBar.setVisibility(View.INVISIBLE);
			}
		});
        
        // This client handles script alerts, title updates and file inputs for the page.
        mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			
			@Override
            public void onReceivedTitle(WebView view, String mtitle) {
                super.onReceivedTitle(view, mtitle);
                title = mtitle;
            }
			
            // These overloads carry no @Override because they are not in the public
            // WebChromeClient API. Older WebView versions look them up by signature, and all three
            // take the single-Uri path.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {  
            	openFileChooserImpl(uploadMsg);  
            }  
  
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {   
            	openFileChooserImpl(uploadMsg);  
            }  
  
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
            	openFileChooserImpl(uploadMsg);  
            }

            // Returning true commits the app to calling filePathCallback once. onActivityResult
            // does this on every path for request code 2.
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                onenFileChooseImpleForAndroid(filePathCallback);
                return true;
            }
		});
        
        // Pages may use any of the three names, and each one reaches the same jsObject.
        mWebView.addJavascriptInterface(jsObject, "QrObj");
        mWebView.addJavascriptInterface(jsObject, "ChatObj");
        mWebView.addJavascriptInterface(jsObject, "WebObj");
        
	}
	
	// 加载WebView数据
	private void initWebViewData() {
		mWebView.loadUrl(url);
		prgressBar.setVisibility(View.INVISIBLE);
	}
	
	 /**
	  * The two request codes tell onActivityResult which pending callback field it has to answer.
	  */
	 private final static int FILECHOOSER_REQUESTCODE = 1;
	 private final static int FILECHOOSER_REQUESTCODE_FOR_ANDROID_5 = 2;
	 /**
	  * Pending callback for the single-Uri chooser path. It is null when no chooser is open.
	  */
	 private ValueCallback<Uri> mUploadMessage;
	 /**
	  * Pending callback for the onShowFileChooser path, which takes an array of Uris.
	  */
	 private ValueCallback<Uri[]> mUploadMessageForAndroid5;
	 /**
	  * Target file for a photo taken from the chooser. It is set when the chooser opens and read
	  * back in onActivityResult.
	  */
	 private Uri imageUri;

	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {  
	    if (requestCode == FILECHOOSER_REQUESTCODE) {  
	        // With no pending callback, for example when a second result arrives, the result is
	        // dropped.
	        if (null == mUploadMessage)  
	            return;  
	        // A cancelled pick or a missing intent gives null, which tells the page that no file
	        // was chosen.
	        Uri result = intent == null || resultCode != RESULT_OK ? null  : intent.getData();  
	        mUploadMessage.onReceiveValue(result);  
	        // Cleared so the callback is answered only once and the next chooser starts fresh.
	        mUploadMessage = null;  
	  
	    } else if (requestCode == FILECHOOSER_REQUESTCODE_FOR_ANDROID_5) {  
	        if (null == mUploadMessageForAndroid5)  
	            return;  
	        Uri result = null;
	        if (intent != null && resultCode == RESULT_OK) {
	            result = intent.getData();
	        }
			// Picked content wins first, then the camera file, then null. A camera shot usually
			// returns no data Uri, so result is null, the file at imageUri exists, and imageUri is
			// sent. A cancel fails the RESULT_OK checks and sends null.
			if (result != null) {
				Uri[] results = new Uri[]{result};
				mUploadMessageForAndroid5.onReceiveValue(results);
			}else if (resultCode == RESULT_OK && imageUri != null && new File(imageUri.getPath()).exists()){
				// 未选择文件时返回拍照输出的图片地址
				Uri[] results = new Uri[]{imageUri};
				mUploadMessageForAndroid5.onReceiveValue(results);
			}else{
				// The callback is still answered with null, so the WebView is not left waiting for
				// a file.
				mUploadMessageForAndroid5.onReceiveValue(null);
			}
			// Cleared after every path so a stale callback is never reused.
			mUploadMessageForAndroid5 = null;
	    }  
	  
	}
	
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {  
        mUploadMessage = uploadMsg;  
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
          
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        
        
        startActivityForResult(Intent.createChooser(i, "File Chooser"),FILECHOOSER_REQUESTCODE);  
  
    }  
    
    /**
     * Builds a chooser that offers the document picker, with camera capture as an extra option.
     * The callback and imageUri must both be stored before launch, because onActivityResult reads
     * both.
     */
    private void onenFileChooseImpleForAndroid(ValueCallback<Uri[]> filePathCallback){
    	mUploadMessageForAndroid5 = filePathCallback;
        
    	Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
 
        Intent fileChooserIntent = new Intent(Intent.ACTION_CHOOSER);
        fileChooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        fileChooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        
        List<Intent> cameraIntents = new ArrayList<Intent>();
        // The photo file is named from the thread's CPU time in milliseconds plus ".jpg", and sits
        // under the external storage root.
        File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() +".jpg");
    	imageUri = Uri.fromFile(fileUri);
    	
    	Intent intentCamera = new Intent();
    	// On Android N and later, a read grant for the Uri is added to the camera intent.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
    	}
    	intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // "output" is the key value of MediaStore.EXTRA_OUTPUT, which tells the camera app where
        // to write the image.
        intentCamera.putExtra("output", imageUri);
        cameraIntents.add(intentCamera);
        
        Intent chooserIntent = Intent.createChooser(fileChooserIntent, "Image Chooser");
        // EXTRA_INITIAL_INTENTS lists the camera intent next to the targets of the picker.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        
        startActivityForResult(chooserIntent,FILECHOOSER_REQUESTCODE_FOR_ANDROID_5);  
    }
    
	// 定义Js需要调用的方法  
    // 被调用的Js方法必须加入@JavascriptInterface注解  
    public class JSObject {
    	/**
    	 * Context used to start the screens that script calls open.
    	 */
    	Context c;
		JSObject(Context context) {
			this.c = context;
		}
		
        @JavascriptInterface
        public void scanQrFunc(String optFlag){
        	UIHelper.showCaptureActivity(c,optFlag);
        }
        
        
        /**
         * 与容云融合，聊天
         * @param targetId	对方ID
         * @param name	对方姓名
         */
        @JavascriptInterface
        public void chatWithRongCloud(String targetId, String name){
        	// Nothing happens when the IM instance is null or targetId is empty, so the page gets
        	// no sign of the failure.
        	if(RongIM.getInstance() != null &&!StringUtils.isEmpty(targetId)){
				RongIM.getInstance().startPrivateChat(InnerWebview.this, targetId, name);
			}
        	
        }
        
        /**
         * 与容云融合，语音/视频通话
         * @param targetUserId	对方ID
         * @param mediaType		1-音频通话；2-视频通话
         */
        @JavascriptInterface
        public void startSingleCall(String targetUserId, int mediaType){
			// Audio is the default. 1 gives audio, 2 gives video, and any other value, such as 0
			// or 5, falls through as audio.
			RongCallKit.CallMediaType type = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO;
			switch(mediaType){
			case 1:
				type = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO;
				break;
			case 2:
				type = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO;
				break;
			}
			// An empty target id starts no call.
			if(!StringUtils.isEmpty(targetUserId)){
				RongCallKit.startSingleCall(InnerWebview.this, targetUserId, type);						
			}
        }
        
        /**
         * 跳转到其它页面
         * @param url	网址地址
         */
        @JavascriptInterface
        public void tbGotoUrl(String url){
			// A timestamp is added so each call gives a distinct URL. "a?b=1" becomes
			// "a?b=1&timestamp=…" and "a" becomes "a?timestamp=…". An empty url opens nothing.
			String mUrl = "";
			if (!StringUtils.isEmpty(url)) {
				if (url.indexOf("?") >= 0) {
					mUrl = url + "&timestamp=" + System.currentTimeMillis();
				} else {
					mUrl = url + "?timestamp=" + System.currentTimeMillis();
				}
	        	// The new page inherits the last title this WebView received, or "更多" when that
	        	// title is empty.
	        	UIHelper.showInnerWebview(c, StringUtils.isEmpty(title) ?"更多" :title, mUrl);						
			}
        }
    }
}
