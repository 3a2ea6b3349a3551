package com.evrodor.dingbox.common.baseWidget.keyboard;

import android.widget.EditText;

public class AmountEditText extends EditText {

    /**
     * Protected and passes a null Context to EditText, so only a subclass can call it.
     */
    protected AmountEditText() {
        super(null);
    }
}
