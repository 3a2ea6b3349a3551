/*
 * Detects whether an object has been edited since a JSON snapshot and guards leaving an editor
 * with a save-or-discard prompt.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.jalrafen.sdk.R;

public class ObjectChangeUtils {

    /**
     * Held by reference, so isChanged sees edits made to this instance in place, but not a
     * different object assigned elsewhere.
     */
    private Object mInitObj;
    private String mInitStr;

    public ObjectChangeUtils(Object obj){
        mInitObj = obj;
        // Baseline JSON taken at construction; isChanged compares a fresh serialization of the
        // same instance against it.
        mInitStr = new Gson().toJson(obj);
    }

    public boolean isChanged(){
        return !new Gson().toJson(mInitObj).equals(mInitStr);
    }

    public void saveOrExit(Context context, final Runnable save, final Runnable exit){
        // With no change, exit runs at once. Otherwise the dialog's left button runs exit and its
        // right button runs save, and neither runs until the user taps.
        if(isChanged()){
            DialogUtils.alertDialg(context,
                    R.string.dialog_exit_edit__title,
                    R.string.dialog_exit_edit__content,
                    R.string.dialog_exit_edit__left,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exit.run();
                        }
                    },
                    R.string.dialog_exit_edit__right,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            save.run();
                        }
                    });
        }else{
            exit.run();
        }
    }

}
