/*
 * Uses the same layout, view ids and spinner handling as DefaultRefreshHeaderLayout and differs
 * only in the prompt text set by onStateChanged, onPullDistance and onReset.
 */
package com.evrodor.dingbox.common.baseWidget;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class FirstPageRefreshHeaderLayout extends BaseRefreshHeaderLayout {
    private ProgressBar progressBar;
    private TextView textView;

    public FirstPageRefreshHeaderLayout(Context context) {
        super(context);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.ding_refresh_header;
    }

    @Override
    protected void initViews() {
        // Every callback below dereferences these fields, so initViews must have run first.
        progressBar = (ProgressBar) findViewById(R.id.ding_refresh_header_progressbar);
        textView = (TextView) findViewById(R.id.ding_refresh_header_text);
    }

    @Override
    protected void onStateChanged(int state) {
        textView.setText("下拉同步服药记录");
    }


    @Override
    protected void onPullDistance(int distance) {
        textView.setText("下拉同步服药记录");
    }

    @Override
    protected void onRefreshing() {
        textView.setText("松开开始同步");
    }

    @Override
    protected void onReleased() {
        progressBar.setVisibility(VISIBLE);
        textView.setText("正在同步数据");
    }

    @Override
    protected void onRefreshComplete() {
        progressBar.setVisibility(INVISIBLE);
        textView.setText("同步完成");
    }

    @Override
    protected void onReset() {
        progressBar.setVisibility(INVISIBLE);
        // The reset text differs from the text shown while pulling, so after a reset the header
        // reads differently until the next state or pull callback.
        textView.setText("下拉");
    }
}
