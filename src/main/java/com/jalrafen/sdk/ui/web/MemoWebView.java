/*
 * WebView with JavaScript enabled that passes its WebViewClient and WebChromeClient callbacks on
 * to registered lists. Interceptors are asked in the order they were added, and the first one that
 * returns true takes the URL. State listeners hear page start, finish, error and progress. Both
 * lists belong to the view, grow only through the add methods and are never cleared. Calling
 * setWebViewClient or setWebChromeClient again would replace the clients that feed both lists.
 */
package com.jalrafen.sdk.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView that reports loading state to its listeners and lets interceptors take over URLs.
 */
public class MemoWebView extends WebView {

    /**
     * Every listener receives all four events, so each method must be implemented.
     */
    public interface WebViewStateListener {
        void onStartLoading(String url, Bitmap favicon);

        void onError(int errorCode, String description, String failingUrl);

        void onFinishLoaded(String loadedUrl);

        void onProgressChanged(WebView view, int progress);
    }

    public interface LoadingInterceptor {
        /** true when the interceptor handles the URL itself */
        boolean shouldOverrideUrlLoading(String url);
    }

    /**
     * The lists are iterated directly in each callback, so listeners and interceptors must not be
     * added from inside a callback.
     */
    private final List<WebViewStateListener> stateListeners = new ArrayList<WebViewStateListener>();
    private final List<LoadingInterceptor> interceptors = new ArrayList<LoadingInterceptor>();

    public MemoWebView(Context context) {
        this(context, null);
    }

    public MemoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // JavaScript is on for every instance, whichever constructor created it.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                for (LoadingInterceptor interceptor : interceptors) {
                    if (interceptor.shouldOverrideUrlLoading(url)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewStateListener listener : stateListeners) {
                    listener.onStartLoading(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewStateListener listener : stateListeners) {
                    listener.onFinishLoaded(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                for (WebViewStateListener listener : stateListeners) {
                    listener.onError(errorCode, description, failingUrl);
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 as WebChromeClient reports it.
                for (WebViewStateListener listener : stateListeners) {
                    listener.onProgressChanged(view, newProgress);
                }
            }
        });
    }

    /**
     * Adding the same listener twice makes it receive each event twice.
     */
    public void addOnWebViewStateListener(WebViewStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * An interceptor added earlier takes precedence over later ones.
     */
    public void addLoadingInterceptor(LoadingInterceptor interceptor) {
        interceptors.add(interceptor);
    }
}
