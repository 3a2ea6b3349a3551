/*
 * Settings row built from an inflated layout holding an icon, a label, an extra image, a
 * ColorPoint, an arrow, an extra text and a right-side text. Both constructors inflate the layout
 * and look up the children. The XML constructor then applies item_text, extra_text and item_image,
 * hiding the icon when no image is given. Getters hand the child views to callers for further
 * changes, and setEnabled recolors the two main texts.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;

/**
 * 设置界面子项
 *
 */
public class SettingItem extends RelativeLayout {

    private ImageView img;
    private TextView text;
    private ImageView extra;
    private ColorPoint point;
    private ImageView arrow;
    private TextView extra_text;
    private TextView item_text_right;
    Context mContext;
    /**
     * initView runs first because the attribute values are written into the child views it looks
     * up.
     */
    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);

        String t = attributes.getString(R.styleable.SettingItem_item_text);
        if (!TextUtils.isEmpty(t)) {
            text.setText(t);
        }
        String e = attributes.getString(R.styleable.SettingItem_extra_text);
        if (!TextUtils.isEmpty(e)) {
            extra_text.setText(e);
        }
        // Without an item_image the icon becomes GONE and gives up its space, rather than staying
        // blank.
        Drawable d = attributes.getDrawable(R.styleable.SettingItem_item_image);
        if (d != null) {
            img.setImageDrawable(d);
        } else {
            img.setVisibility(View.GONE);
        }

        // The TypedArray is released only after every attribute has been read.
        attributes.recycle();
    }

    /**
     * Code-created rows read no attributes, so the icon stays visible with the layout's default
     * content.
     */
    public SettingItem(Context context) {
        super(context);
        initView( context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent ignores the root's layout_ attributes. The row is then
        // attached through addView with RelativeLayout's default params.
        View rootView = inflater.inflate(R.layout.setting_item_layout, null);

        img = (ImageView) rootView.findViewById(R.id.item_img);
        text = (TextView) rootView.findViewById(R.id.item_text);
        extra = (ImageView) rootView.findViewById(R.id.extra);
        point = (ColorPoint) rootView.findViewById(R.id.point);
        arrow = (ImageView) rootView.findViewById(R.id.arrow);
        extra_text = (TextView) rootView.findViewById(R.id.extra_text);
        item_text_right = (TextView) rootView.findViewById(R.id.item_text_right);

        // The extra image and the point start hidden. Callers reveal them through
        // getExtraImageView and getPointView.
        extra.setVisibility(View.GONE);
        point.setVisibility(View.GONE);

        this.addView(rootView);
    }

    public ImageView getImageView() {
        return img;
    }

    public TextView getTextView() {
        return text;
    }

    public TextView getExtraTextView() {
        return extra_text;
    }

    public ImageView getArrowView() {
        return arrow;
    }

    public ImageView getExtraImageView() {
        return extra;
    }

    public ColorPoint getPointView() {
        return point;
    }

    public TextView getTexRight() {
        return item_text_right;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabled rows use basic_gray_bright for both texts. Enabled rows use detail_text for the
        // label and basic_gray for the extra text.
        text.setTextColor(mContext.getResources().getColor(enabled ? R.color.detail_text : R.color.basic_gray_bright ));
        extra_text.setTextColor(mContext.getResources().getColor(enabled ? R.color.basic_gray : R.color.basic_gray_bright ));
        super.setEnabled(enabled);
    }
}
