/*
 * Displays one message passed in the Intent: its title, then either its URL in a WebView or its
 * text in a TextView. When the text is missing, it is fetched from AppContext on a background
 * thread and copied into the same MessageEle. An unread message (status 0) is then reported read
 * to the server, and on success a message_read broadcast carries its id. Both background calls
 * return their results through a Handler built on the UI thread. When the screen was opened from a
 * push, Back goes to the home screen.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.MessageEle;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

public class MessageDetail extends BaseActivity{
	
	private ImageButton backBtn;
	private TextView title_txt,message_content;
	private WebView mWebView;
	private MessageEle msgele;
	private ProgressBar prgressBar;
	private AppContext appContext;
	private boolean isPush ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		// initViewData reads this object without a check, so callers must supply the "msgele"
		// extra; "isPush" defaults to false.
		msgele = (MessageEle) getIntent().getSerializableExtra("msgele");
		isPush = getIntent().getBooleanExtra("isPush", false);
		appContext = (AppContext) getApplicationContext();
		title_txt = (TextView) findViewById(R.id.title_txt);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		message_content = (TextView) findViewById(R.id.message_content);
		mWebView = (WebView) findViewById(R.id.msg_detail_webview);
		prgressBar = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar.setVisibility(View.INVISIBLE);
		initViewData();
	}
	
	private void initViewData(){
		title_txt.setText(msgele.getTitle());
		//假如url不为空的话，则直接放入webview中进行加载。
		if(!StringUtils.isEmpty(msgele.getUrl())){			
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDefaultFontSize(15);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			//设置Web视图
			mWebView.setWebViewClient(new WebViewClient(){
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {
			        // Loading the link here and returning true keeps navigation inside this
			        // WebView instead of handing it to another app.
			        view.loadUrl(url);		        
			        return true;
			    }
			    public void onPageFinished(WebView view, String url)
			    {
			    	// Hides the spinner, shown just before loadUrl, once each page finishes.
			    	prgressBar.setVisibility(View.INVISIBLE);
			    }
			});
			//加载url
			prgressBar.setVisibility(View.VISIBLE);
			mWebView.loadUrl(msgele.getUrl());
			//如果没读过，则设置为读过。
			message_content.setVisibility(View.GONE);
			// A message shown for the first time (status 0) is marked read as soon as it is
			// displayed.
			if(msgele.getStatus()==0){
				changeContentStatus();
			}
		}else{
			// Without a URL, empty content is fetched from the server; otherwise the content is
			// shown at once.
			if(StringUtils.isEmpty(msgele.getContent())){
				loadMsgContent();
			}else{
				message_content.setText(msgele.getContent());
				if(msgele.getStatus()==0){
					changeContentStatus();
				}
			}
			mWebView.setVisibility(View.GONE);
		}
	}
	/**
	 * 加载消息内容
	 */
	public void loadMsgContent(){
		prgressBar.setVisibility(View.VISIBLE);
		// Handler codes: what 1 carries the fetched MessageEle, 0 the failed Result and -1 the
		// AppException. The spinner is hidden in every case.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar.setVisibility(View.INVISIBLE);
				if (msg.what > 0) {					
					MessageEle me=(MessageEle)msg.obj;
					// Copies the fields into the existing msgele, so changeContentStatus and its
					// broadcast work from the fetched status and id.
					msgele.setContent(me.getContent());
					msgele.setStatus(me.getStatus());
					msgele.setTime(me.getTime());
					msgele.setTitle(me.getTitle());
					msgele.setUrl(me.getUrl());
					message_content.setText(msgele.getContent());					
					//如果没读过，则设置为读过。
					if(msgele.getStatus()==0){
						changeContentStatus();
					}
				} else if (msg.what == 0) {
					Result rs = (Result)msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(MessageDetail.this,rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(MessageDetail.this,rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					// 有异常--显示错误消息
					((AppException) msg.obj).makeToast(MessageDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {			
					// The id is sent as a string. The exception path sends its own message and
					// returns, so only one message is posted.
					MessageEle me = appContext.getMessageDetail(String.valueOf(msgele.getMsgId()));
					if (me.getValidate().OK()) {
						msg.what = 1;
						msg.obj = me;
					} else {
						msg.what = 0;
						msg.obj = me.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					return;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * 改变消息的状态
	 */
	public void changeContentStatus(){
		// Reports the message as status 2 to the server. Only a successful Result (what 1)
		// triggers the broadcast; every other outcome is just logged by its msg.what.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				Log.i("MsgDetail", "msg.what:"+msg.what);
				if (msg.what == 1) {
					UIHelper.sendBroadCastMessageRead(MessageDetail.this,"net.zalneria.app.action.message_read",msgele.getMsgId());
				} 
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try { 
					Result res = appContext.changeContentStatus(2,msgele.getMsgId());
					if(res.OK()){					
						msg.what = 1;
					}else{
						msg.what = 0;
						msg.obj = res;
					}				
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
					handler.sendMessage(msg);
					return;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When opened from a push, Back opens the home screen and returns true to consume the key;
		// otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK&&isPush){
			UIHelper.showHome(MessageDetail.this);
			return true;
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
