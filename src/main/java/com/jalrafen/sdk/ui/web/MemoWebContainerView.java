/*
 * Wraps a web view together with a progress indicator and an error panel, and switches among them
 * as the page loads: loading start shows progress and hides the error panel, an error hides the
 * page and shows the error panel, finishing shows the page, and progress above 80 reveals the page
 * early. A reload button reloads the current page. The remaining public methods pass straight
 * through to the inner web view, so callers can add their own state listeners and loading
 * interceptors next to the one this container registers.
 */
package com.jalrafen.sdk.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.jalrafen.sdk.R;

import java.util.Map;

public class MemoWebContainerView extends RelativeLayout {

  /**
   * Static, so one animation is shared by every container; each new instance sets its duration
   * again to 1000 ms.
   */
  private static final Animation animation = new AlphaAnimation(1f, 0f);
  private ViewGroup errorView;
  private MemoWebView memoWebView;
  private View progressBar;
  private Button reloadButton;

  public MemoWebContainerView(Context context) {
    super(context);
    initialize();
  }

  public MemoWebContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public MemoWebContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  /**
   * Views must be bound first, because the state listener is registered on the web view found
   * during binding.
   */
  private void initialize() {
    bindViews();
    bindWebViewState();
    animation.setDuration(1000);
  }

  private void bindWebViewState() {
    memoWebView.addOnWebViewStateListener(new MemoWebView.WebViewStateListener() {
      @Override
      public void onStartLoading(String url, Bitmap favicon) {
        progressBar.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
      }

      @Override
      public void onError(int errorCode, String description, String failingUrl) {
        progressBar.setVisibility(GONE);
        memoWebView.setVisibility(GONE);
        errorView.setVisibility(VISIBLE);
      }

      @Override
      public void onFinishLoaded(String loadedUrl) {
        progressBar.setVisibility(GONE);
        memoWebView.setVisibility(VISIBLE);
        errorView.setVisibility(GONE);
      }

      @Override
      public void onProgressChanged(WebView view, int progress) {
        // Shows the page before loading finishes once progress passes 80, for example at 85 while
        // it is still hidden after an error; at exactly 80 it stays hidden.
        if (memoWebView.getVisibility() != VISIBLE && progress > 80) {
          memoWebView.setVisibility(VISIBLE);
        }
      }
    });
  }

  private void bindViews() {
    // Passing this as the root attaches the layout's children to the container, so the lookups
    // below find them.
    inflate(getContext(), R.layout.view_web_container, this);
    memoWebView = findViewById(R.id.web_view);
    progressBar = findViewById(R.id.progress_bar);
    errorView = findViewById(R.id.error_view);
    reloadButton = findViewById(R.id.reload_button);
    reloadButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (memoWebView != null) {
          memoWebView.reload();
        }
      }
    });
  }

  /**
   * Caller listeners are added beside the container's own visibility listener rather than in place
   * of it.
   */
  public void addOnWebViewStateListener(MemoWebView.WebViewStateListener webViewStateListener) {
    memoWebView.addOnWebViewStateListener(webViewStateListener);
  }

  public void addLoadingInterceptor(
      MemoWebView.LoadingInterceptor loadingInterceptor) {
    memoWebView.addLoadingInterceptor(loadingInterceptor);
  }

  public void loadUrl(String url) {
    memoWebView.loadUrl(url);
  }

  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    memoWebView.loadUrl(url, additionalHttpHeaders);
  }

  public boolean canGoBack() {
    return memoWebView.canGoBack();
  }

  public void goBack() {
    memoWebView.goBack();
  }

  public String getTitle() {
    return memoWebView.getTitle();
  }

  public String getUrl() {
    return memoWebView.getUrl();
  }

  public String getUserAgentString() {
    return memoWebView.getSettings().getUserAgentString();
  }

  public void setUserAgentString(String ua) {
    memoWebView.getSettings().setUserAgentString(ua);
  }

  public WebSettings getSettings() {
    return memoWebView.getSettings();
  }
}
