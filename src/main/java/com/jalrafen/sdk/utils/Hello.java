/*
 * Returns a localized greeting chosen from the device's current local hour, reading the string
 * through the supplied context.
 */
package com.jalrafen.sdk.utils;

import android.content.Context;

import com.jalrafen.sdk.R;

import java.util.Calendar;

public class Hello {
    Context mContext;

    public Hello(Context context) {
        this.mContext = context;
    }

    public String getHello() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int hour24 = c.get(Calendar.HOUR_OF_DAY);
        // Hours 7 to 11 give morning. Hour 6 fails the strict lower bound, so it falls to the
        // final evening return, as hours 0 to 5 and 19 to 23 do.
        if (6 < hour24 && hour24 < 12) {
            return mContext.getString(R.string.good_morning);
        } else if (12 <= hour24 && hour24 < 18) {
            return mContext.getString(R.string.good_afternoon);
        } else if (18 <= hour24 && hour24 < 19) {
            return mContext.getString(R.string.good_evening);
        }
        return mContext.getString(R.string.good_evening);
    }
}
