/*
 * A Toast with its own layout that shows text and an optional icon. make and makeWithIcon create
 * it on the application context, place it at the center or the bottom, and set the text and
 * duration. The show helpers call make with fixed gravity and duration and display the toast
 * immediately.
 */
package com.evrodor.dingbox.ui.dialog;

import android.content.Context;
import android.support.annotation.UiThread;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrodor.dingbox.DingApplication;
import com.evrodor.dingbox.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 带文字和可选图标的Toast
 */

public class DingToast extends Toast {

    private TextView tipsView;
    private ImageView iconView;

    /**
     * The layout is inflated right away, so tipsView and iconView exist as soon as construction
     * returns. The icon starts hidden.
     */
    public DingToast(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        View mToastView = LayoutInflater.from(context).inflate(
                R.layout.ding_toast_layout, null);
        tipsView = (TextView) mToastView.findViewById(R.id.ding_toast_tips);
        iconView = (ImageView) mToastView.findViewById(R.id.toast_img);
        iconView.setVisibility(View.GONE);
        setView(mToastView);
    }

    /**
     * 1 居中，2 底部
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToastGravity {

    }

    @UiThread
    public static DingToast make(@ToastGravity int gravity, String text, int duration) {
        DingToast toast = new DingToast(DingApplication.getContext());
        // Gravity 2 places the toast at the bottom with a vertical offset of 200 px. Every other
        // value centers it with no offset.
        if(gravity==2){
            toast.setGravity(Gravity.BOTTOM,0,200);
        }else{
            toast.setGravity(Gravity.CENTER,0,0);
        }
        toast.setTips(text);
        toast.setDuration(duration);
        return toast;
    }
    @UiThread
    public static DingToast makeWithIcon(@ToastGravity int gravity, String text, int duration) {
        DingToast toast = new DingToast(DingApplication.getContext());
        // The only difference from make is that the icon is made visible.
        toast.iconView.setVisibility(View.VISIBLE);
        if(gravity==2){
            toast.setGravity(Gravity.BOTTOM,0,200);
        }else{
            toast.setGravity(Gravity.CENTER,0,0);
        }
        toast.setTips(text);
        toast.setDuration(duration);
        return toast;
    }

    @UiThread
    public static void showText(String text) {
        // Same as showCentered: gravity 1 and a duration value of 200.
        DingToast toast = make(1,text,200);
        toast.show();
    }

    public void setTips(String text) {
        tipsView.setText(text);
    }
    @UiThread
    public static void showResource(int resId) {
        // The text is resolved through the application context. An unknown id throws
        // Resources.NotFoundException before any toast is built.
        String text = DingApplication.getContext().getResources().getString(resId);
        DingToast toast = make(1,text,200);
        toast.show();
    }
    @UiThread
    public static void showBottom(String text){
        // Shows the toast at the bottom, 200 px above the edge.
        DingToast toast = make(2,text,200);
        toast.show();
    }
    @UiThread
    public static void showCentered(String text){
        DingToast toast = make(1,text,200);
        toast.show();
    }
}
