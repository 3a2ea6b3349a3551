/*
 * Setters for a loading or pull-to-refresh header: the labels for its pull, release and refreshing
 * states, the last-updated text, the loading icon and the typeface used for its text.
 */
package com.jalrafen.sdk.ui.widget.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

    /**
     * 下拉释放标签
     */
    void setPullLabel(CharSequence pullLabel);

    /**
     * 刷新标签
     */
    void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * 松开刷新标签
     */
    void setReleaseLabel(CharSequence releaseLabel);

    /**
     * 刷新动画Icon
     */
    void setLoadingDrawable(Drawable drawable);

    /**
     * 更新时间动画label
     */
    void setLastUpdatedLabel(CharSequence label);

    void setTextTypeface(Typeface tf);
}
