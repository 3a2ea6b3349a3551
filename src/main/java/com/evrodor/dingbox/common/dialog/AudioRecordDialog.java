/*
 * Small centred popup showing a recording icon and a seconds label. BasePopWindow's constructor
 * inflates the layout and calls bindViews. After that, setIconLevel switches among three icons and
 * setSeconds shows the given text.
 */
package com.evrodor.dingbox.common.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;

public class AudioRecordDialog extends BasePopWindow {

    private static int[] iconResIds = new int[]{R.drawable.ding_audio_icon1, R.drawable.ding_audio_icon2, R.drawable.ding_audio_icon3};

    /**
     * Assigned in bindViews, which runs inside the super constructor. Give these fields no
     * initializer: it would run afterwards and overwrite them.
     */
    private ImageView iconView;
    private TextView secondsView;
    private Context context;

    public AudioRecordDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ding_audio_record_dialog;
    }

    /**
     * Replaces the base setup: the popup wraps its content and sets no animation style.
     */
    @Override
    public void setupWindow() {
        setTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void bindViews(View mRoot) {
        iconView = (ImageView) mRoot.findViewById(R.id.ding_audio_icon);
        secondsView = (TextView) mRoot.findViewById(R.id.audio_seconds);
    }

    @Override
    public void initData() {

    }

    /**
     * Shows the popup centred on the parent, skipping the keyboard hiding and dimming that the
     * base version does.
     */
    @Override
    public void showAtBottom(View parent) {
        this.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * level indexes the three icons, so only 0 to 2 are valid; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setIconLevel(int level) {
        iconView.setImageResource(iconResIds[level]);
    }

    public void setSeconds(String format) {
        secondsView.setText(format);
    }
}
