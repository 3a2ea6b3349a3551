/*
 * Creates and starts explicit activity intents. The static startActivity does it in one call;
 * create returns a builder whose intent can take flags before start or toIntent.
 */
package com.jalrafen.sdk.utils.common.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;

public class IntentBuilder {

    /**
     * Plain launch with no flags or extras.
     */
    public static void startActivity(Context context, Class<? extends Activity> activity) {
        Intent intent = new Intent();
        intent.setClass(context, activity);
        context.startActivity(intent);
    }

    private Intent mIntent;
    private Context mContext;

    private IntentBuilder(Context context) {
        this.mContext = context;
    }

    /**
     * create is the only way to get an instance, and it is the place where mIntent is set.
     */
    public static IntentBuilder create(Context context, Class<? extends Activity> activity) {
        IntentBuilder intentBuilder = new IntentBuilder(context);
        intentBuilder.mIntent = new Intent();
        intentBuilder.mIntent.setClass(context, activity);
        return intentBuilder;
    }

    public IntentBuilder addFlags(int flags) {
        mIntent.addFlags(flags);
        return this;
    }

    public void start() {
        // Logs the intent's URI form before launching from the context given to create.
        LogUtils.e("IntentBuilder","start","mIntent:"+mIntent.toURI());
        mContext.startActivity(mIntent);
    }

    public Intent toIntent() {
        return mIntent;
    }

}
