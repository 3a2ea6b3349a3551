/*
 * Hosts a code-built web container and loads the URL from the "web_url" extra once in onCreate;
 * the back key steps through page history before it leaves the screen.
 */
package com.jalrafen.sdk.ui.web;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the page of the "web_url" extra in a MemoWebContainerView.
 */
public class WebViewActivity extends Activity {

    private MemoWebContainerView mWebContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebContainer = new MemoWebContainerView(this);
        setContentView(mWebContainer);
        String url = getIntent().getStringExtra("web_url");
        // Without the extra, the container stays blank.
        if (url != null) {
            mWebContainer.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to the previous page while there is history and closes the activity only at
        // the first page.
        if (mWebContainer.canGoBack()) {
            mWebContainer.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
