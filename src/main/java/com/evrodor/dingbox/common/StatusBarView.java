/*
 * A plain View with only the context constructor and no added behaviour.
 */
package com.evrodor.dingbox.common;

import android.content.Context;
import android.view.View;

public class StatusBarView extends View{
    public StatusBarView(Context context) {
        super(context);
    }
}
