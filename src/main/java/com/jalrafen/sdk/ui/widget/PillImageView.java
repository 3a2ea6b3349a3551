/*
 * A RelativeLayout that inflates a round front image over a background image and, when built from
 * XML, sizes them. The background gets the attribute height (or a default dimension) and a width
 * keeping the fixed background drawable's aspect ratio; the front image becomes a 61 dp square
 * showing the pre_image attribute, and the inner container gets 1.7 dp padding on left and top.
 * All of this is skipped in the layout editor preview.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

public class PillImageView extends RelativeLayout {

    View window;
    ViewGroup lay;
    CircleImageView before;
    ImageView back;

    int measureWidth;
    int measureHeight;

    public PillImageView(Context context) {
        super(context);
        if (!isInEditMode()) {
            initView(context);
        }
    }



    public PillImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PillImageView);

            Drawable preImage = ta.getDrawable(R.styleable.PillImageView_pre_image);
            measureHeight = (int) ta.getDimension(R.styleable.PillImageView_back_image_height,
                    context.getResources().getDimension(R.dimen.pill_imageview_height));


            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the bitmap's bounds are decoded; no pixels are allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), R.drawable.alarm_table_med_bg, opts);
            int bWidth = opts.outWidth;
            int bHeight = opts.outHeight;

            // Keeps the drawable's aspect ratio, e.g. 200×100 bounds and height 60 give width 120;
            // with a zero height the width stays 0.
            if (bHeight != 0)
                measureWidth = measureHeight * bWidth / bHeight;


            back.getLayoutParams().width = measureWidth;
            back.getLayoutParams().height = measureHeight;
            back.requestLayout();

            before.setImageDrawable(preImage);
            float scale = measureHeight / (float) bHeight;
            int preImageSize = ScreenUtils.getDipValue(context,61);
            before.getLayoutParams().width = preImageSize;
            before.getLayoutParams().height = preImageSize;
            before.requestLayout();

            int padding = ScreenUtils.getDipValue(context,1.7f);

            lay.setPadding( padding, padding, 0, 0);
            // Returns the TypedArray to the framework; every attribute must be read before this.
            ta.recycle();
        }
    }

    private void initView(Context context) {
        window = LayoutInflater.from(context).inflate(R.layout.pill_layout, null);
        before = (CircleImageView) window.findViewById(R.id.before);
        back = (ImageView) window.findViewById(R.id.back);
        lay = (ViewGroup) window.findViewById(R.id.linear_lay);
        addView(window);

    }

    public ImageView getImageView() {
        return before;
    }
}
