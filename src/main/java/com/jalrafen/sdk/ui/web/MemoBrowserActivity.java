/*
 * Shows one web page: the URL travels as the launching Intent's data and the title as an extra,
 * and both the toolbar's left button and the back key step back through page history before the
 * screen closes.
 */
package com.jalrafen.sdk.ui.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.base.BaseActivity;

/**
 * Web Browser
 */
public class MemoBrowserActivity extends BaseActivity {
    public static final String ARG_KEY_TITLE = "arg_key_title";

    /**
     * Builds the launch Intent; initView reads the URL back from the Intent data, so callers
     * should start this screen through here.
     */
    public static Intent newIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, MemoBrowserActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(ARG_KEY_TITLE, title);
        return intent;
    }

    private MemoWebContainerView webContainer;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_memo_browser);
    }

    @Override
    protected void setToolbarView() {
        setCenterTitle(getIntent().getStringExtra(ARG_KEY_TITLE));
    }

    @Override
    protected void initView() {
        webContainer = findViewById(R.id.web_container);
        webContainer.loadUrl(getIntent().getData().toString());
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onDebounceClick(View v) {

    }

    @Override
    protected void onLeftButtonClicked() {
        onBackPressed();
    }

    /**
     * Back first walks the web history; only when no earlier page is left does the screen itself
     * close.
     */
    @Override
    public void onBackPressed() {
        if (webContainer.canGoBack()) {
            webContainer.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
