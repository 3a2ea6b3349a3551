/*
 * Compound input row that inflates an icon, a label, an edit field and a status line, and adds
 * them as one child. The attribute constructor fills these from XML, while the one-argument
 * constructor leaves the layout's own defaults in place. The show methods give the status line
 * three looks, error, pass or weak, each with its own colour and icon. hideErrorLayout hides the
 * status line again but keeps its space.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;

public class EditItem extends RelativeLayout {

    private ImageView img;
    private EditText edit;
    private TextView txt;
    private TextView error;
    private ViewGroup errorLayout;
    public Runnable mRunnable;

    public EditItem(Context context) {
        super(context);
        initView(context);
    }

    public EditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // Attributes are read only after initView, because the values are written straight into
        // the views it created.
        TypedArray taa = context.obtainStyledAttributes(attrs, R.styleable.EditItem);

        String textText = taa.getString(R.styleable.EditItem_edit_item_text);
        // The label is shown only when the attribute gives text, and it is set as a hint rather
        // than as text.
        if (!TextUtils.isEmpty(textText)) {
            txt.setHint(textText);
            txt.setVisibility(View.VISIBLE);
        } else {
            txt.setVisibility(View.GONE);
        }
        String editText = taa.getString(R.styleable.EditItem_edit_item_edit);
        if (!TextUtils.isEmpty(editText)) {
            edit.setText(editText);
        }

        String inputText = taa.getString(R.styleable.EditItem_edit_item_input);
        if (!TextUtils.isEmpty(inputText)) {
            edit.setHint(inputText);
        }

        Drawable img_draw = taa.getDrawable(R.styleable.EditItem_edit_item_image);
        if (img_draw != null) {
            img.setImageDrawable(img_draw);
        }

        // TYPE_NULL is 0, so the edit field keeps its layout input type unless the attribute
        // supplies a non-zero one.
        int inputTypt = taa.getInteger(R.styleable.EditItem_edit_item_inputtype, InputType.TYPE_NULL);
        if (inputTypt != 0) {
            edit.setInputType(inputTypt);
        }

        // Font sizes come from integer resources and setTextSize treats them as sp; these sizes
        // replace any size set in the layout.
        int font = getResources().getInteger(R.integer.font_size_middle_num);
        edit.setTextSize(font);
        txt.setTextSize(font);
        error.setTextSize(getResources().getInteger(R.integer.font_size_extra_small_num));
        // Recycling the TypedArray is the last step, after every attribute has been read.
        taa.recycle();
    }

    private void initView(Context context) {
        View collectView = LayoutInflater.from(context).inflate(R.layout.edit_item_layout, null);
        img = (ImageView) collectView.findViewById(R.id.edit_img);
        edit = (EditText) collectView.findViewById(R.id.edit_input);
        txt = (TextView) collectView.findViewById(R.id.edit_text);
        error = (TextView) collectView.findViewById(R.id.edit_error);
        errorLayout = (ViewGroup) collectView.findViewById(R.id.edit_error_layout);
        this.addView(collectView);
    }

    public ImageView getImageView() {
        return img;
    }

    public EditText getEditText() {
        return edit;
    }

    public TextView getTextView() {
        return txt;
    }

    public TextView getErrorTextView() {
        return error;
    }

    /**
     * The three show methods all write to the same label, colour, icon and layout, so whichever
     * runs last decides what is shown. This one uses red with the error icon.
     */
    public void showErrorText(String str) {
        error.setText(str);
        error.setTextColor(BaseApplication.getContext().getResources().getColor(R.color.basic_red));
        img.setImageResource(R.drawable.login_error);
        errorLayout.setVisibility(VISIBLE);
    }

    /**
     * Same as the error state, but with the good colour and the pass icon.
     */
    public void showPassText(String str) {
        error.setText(str);
        error.setTextColor(BaseApplication.getContext().getResources().getColor(R.color.good));
        img.setImageResource(R.drawable.login_pass);
        errorLayout.setVisibility(VISIBLE);
    }

    /**
     * Same as the other states, but with the weak colour and the weak icon.
     */
    public void showWeakText(String str) {
        error.setText(str);
        error.setTextColor(BaseApplication.getContext().getResources().getColor(R.color.weak));
        img.setImageResource(R.drawable.icon_weak);
        errorLayout.setVisibility(VISIBLE);
    }

    public void hideErrorLayout() {
        // INVISIBLE rather than GONE keeps the status line's space, so the views around it don't
        // shift when it toggles.
        errorLayout.setVisibility(INVISIBLE);
    }
}
