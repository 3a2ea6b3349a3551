/*
 * Checks form inputs and reports each outcome as a Result holding a validity flag and a localized
 * error message. The messages are read through the supplied context.
 */
package com.jalrafen.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class ValidUtils {

    private Context mContext;

    /**
     * Inner, non-static class, so a Result can only be created through a ValidUtils instance. Its
     * fields are package-private.
     */
    public class Result {
        String message;
        boolean isValid;

        /**
         * Every check starts from a valid Result with a null message and only clears the flag on
         * failure.
         */
        Result() {
            isValid = true;
        }
    }

    public ValidUtils(Context context) {
        this.mContext = context;
    }

    public Result validNotnull(String src) {
        Result result = new Result();
        // TextUtils.isEmpty treats null and "" alike. This check sets no message, so callers see
        // only the flag.
        if (TextUtils.isEmpty(src)) {
            result.isValid = false;
        }
        return result;
    }

    public ValidUtils.Result validPhone(String phone) {
        Result result = new Result();
        // The emptiness test comes first, so null never reaches StringUtils.isMobileNO.
        if (TextUtils.isEmpty(phone)) {
            result.message = mContext.getString(R.string.valid_input_need_phone_err);
            result.isValid = false;
        } else if (!StringUtils.isMobileNO(phone)) {
            result.message = mContext.getString(R.string.valid_input_format_phone_err);
            result.isValid = false;
        }
        return result;
    }

    public ValidUtils.Result validEmail(String email) {
        Result result = new Result();
        if (TextUtils.isEmpty(email)) {
            result.message = mContext.getString(R.string.valid_input_need_email_err);
            result.isValid = false;
        } else if (!StringUtils.emailFormat(email)) {
            result.message = mContext.getString(R.string.email_bad_format);
            result.isValid = false;
        }
        return result;
    }

    public Result validPassword(String password) {
        Result result = new Result();
        if (TextUtils.isEmpty(password)) {
            result.message = mContext.getString(R.string.valid_input_need_pass_err);
            result.isValid = false;
        } else if (password.length() < 6) {
            result.message = mContext.getString(R.string.valid_input_pass_short_err);
            result.isValid = false;
        }
        return result;
    }
}
