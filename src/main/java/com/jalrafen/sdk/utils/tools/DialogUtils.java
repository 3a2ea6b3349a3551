/*
 * Shows BaseDialog popups in three shapes: a title-only notice, a notice whose single positive
 * button runs a listener, and a two-button dialog with title, content and custom button texts. The
 * one-button forms hide the dialog's cancel view before showing it. The resource-id overload
 * resolves every string from the Context and delegates to the string overload.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.jalrafen.sdk.ui.widget.BaseDialog;

public final class DialogUtils {


    public static void alertDialg(Context ctx, String msg) {
        // Any exception while building or showing is swallowed, so a failed notice is silent.
        try {
            BaseDialog dialog = new BaseDialog(ctx);
            dialog.setTitle(msg);
            dialog.cancel.setVisibility(View.GONE);
            dialog.show();
        } catch (Exception e) {
        }
    }

    public static BaseDialog alertDialg(Context ctx, String msg, OnClickListener listener) {
        BaseDialog dialog = null;
        try {
            dialog = new BaseDialog(ctx);
            dialog.setTitle(msg);
            dialog.cancel.setVisibility(View.GONE);
            dialog.setOnPositiveClick(listener);
            dialog.show();

        } catch (Exception e) {
            // Callers get null when construction or show throws, so the returned dialog must be
            // null-checked.
            dialog = null;
        }

        return dialog;


    }


    public static BaseDialog alertDialg(Context ctx, String title, String content, String leftText, OnClickListener leftClickListener, String rightText, OnClickListener rightClickListener) {
        BaseDialog dialog = null;
        try {
            dialog = new BaseDialog(ctx);
            dialog.setTitle(title);
            dialog.setContent(content);
            dialog.setOnNegativeClick(leftText, leftClickListener);
            dialog.setOnPositiveClick(rightText, rightClickListener);
            dialog.show();
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;


    }

    public static BaseDialog alertDialg(Context ctx, int title, int content, int leftText, OnClickListener leftClickListener, int rightText, OnClickListener rightClickListener) {
        return alertDialg(ctx, ctx.getString(title), ctx.getString(content), ctx.getString(leftText), leftClickListener, ctx.getString(rightText), rightClickListener);
    }

}
