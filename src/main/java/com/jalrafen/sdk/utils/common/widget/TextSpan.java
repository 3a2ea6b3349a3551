/*
 * Colours every occurrence of each keyword string resource in a text, using one colour resolved in
 * the constructor.
 */
package com.jalrafen.sdk.utils.common.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 把文字中出现的关键字（字符串资源）染成指定颜色
 */
public class TextSpan {
    private final Context mContext;
    private final int mColor;

    public TextSpan(Context context, int colorRes) {
        mContext = context;
        mColor = context.getResources().getColor(colorRes);
    }

    public SpannableString span(String text, int[] keyRes) {
        SpannableString spannable = new SpannableString(text);
        for (int res : keyRes) {
            String key = mContext.getString(res);
            // An empty keyword is skipped, since indexOf would match it at every position without
            // moving on.
            int start = key.length() == 0 ? -1 : text.indexOf(key);
            while (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(mColor), start, start + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after each match, so overlapping matches of one key are not
                // all coloured: in "aaa" with key "aa", only 0 to 2 is coloured. Matches of
                // different keys may overlap, and both spans apply.
                start = text.indexOf(key, start + key.length());
            }
        }
        return spannable;
    }
}
