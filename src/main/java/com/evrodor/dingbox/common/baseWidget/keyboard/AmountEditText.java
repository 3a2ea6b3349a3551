/*
 * EditText subclass that adds no behaviour of its own; each constructor forwards to EditText's,
 * and the protected one passes a null context.
 */
package com.evrodor.dingbox.common.baseWidget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AmountEditText extends EditText {

    protected AmountEditText() {
        super(null);
    }

    public AmountEditText(Context context) {
        super(context);
    }

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
