/*
 * Shows a detail text inside the base close dialog's container, set once at construction, and
 * turns off cancelling so the back key does not close it.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.sdk.R;

/**
 * 兑换券详情dialog
 *
 */
public class CouponDetailsDialog extends BaseCloseDialog implements View.OnClickListener {

    TextView detail;

    public CouponDetailsDialog(Context context, String text) {
        super(context);
        addContainView(R.layout.redeem_detail_dialog);
        // The lookup works only because addContainView has already put the layout into
        // mBaseWindow.
        detail = (TextView) mBaseWindow.findViewById(R.id.details);
        detail.setText(text);
        this.setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

}
