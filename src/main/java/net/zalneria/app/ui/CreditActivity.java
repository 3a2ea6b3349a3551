/*
 * Shows a back button and a WebView with JavaScript enabled that loads the "url" extra. The plain
 * WebViewClient keeps link navigation inside the view instead of handing it to a browser.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zalneria.app.R;
import net.zalneria.app.common.UIHelper;

/**
 * 积分商城：以网页打开传入的商城地址（"url"）
 */
public class CreditActivity extends BaseActivity {

	/**
	 * 商城页面的回调（分享、登录、复制券码、刷新积分）
	 */
	public interface CreditsListener {
		void onShareClick(WebView webView, String shareUrl, String shareThumbnail, String shareTitle, String shareSubtitle);

		void onLoginClick(WebView webView, String currentUrl);

		void onCopyCode(WebView webView, String code);

		void onLocalRefresh(WebView webView, String credits);
	}

	/**
	 * Static, so one listener slot is shared by every instance and holds whatever was last
	 * assigned.
	 */
	public static CreditsListener creditsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_activity);
		findViewById(R.id.credit_btn_back).setOnClickListener(UIHelper.finish(this));
		WebView webView = (WebView) findViewById(R.id.credit_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
