/*
 * Base dialog in the MyDialog style that wraps subclass content in a frame with a close image.
 * Subclasses inflate their layout into its container with addContainView and call super.onClick so
 * the close image keeps dismissing.
 */
package com.jalrafen.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrafen.sdk.R;

/**
 * 关闭按钮对话框
 */
public class BaseCloseDialog extends Dialog implements View.OnClickListener
{

    protected Context mContext;

    protected ImageView close;

    protected View mBaseWindow;

    protected ViewGroup mParent;

    public BaseCloseDialog(Context context)
    {
        super(context, R.style.MyDialog);
        mContext = context;
        getLayoutInflater();
        mBaseWindow = LayoutInflater.from(context).inflate(R.layout.base_close_dialog, null);
        // The frame fills the dialog window in both dimensions.
        addContentView(mBaseWindow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        close = (ImageView) mBaseWindow.findViewById(R.id.close);
        mParent = (ViewGroup) mBaseWindow.findViewById(R.id.view_container);
        close.setOnClickListener(this);
        // Back and outside taps do not dismiss, so only the close image or a subclass button can.
        setCancelable(false);
    }

    protected void addContainView(int layoutrResId)
    {
        // Inflates with the container as root, so the layout is attached to it after any earlier
        // children.
        LayoutInflater.from(mContext).inflate(layoutrResId, mParent);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.close)
        {
            dismiss();
        }
    }

}
