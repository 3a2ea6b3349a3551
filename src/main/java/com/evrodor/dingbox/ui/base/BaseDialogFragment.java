/*
 * Dialog fragment base that reads arguments in onCreate via initArgs, inflates getLayoutId, then
 * calls initViews and initData once the view exists. show and dismissSafely add and remove it with
 * transactions that tolerate state loss and print any exception, and setBackKeyBlocked toggles
 * whether Back closes the dialog.
 */
package com.evrodor.dingbox.ui.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseDialogFragment extends DialogFragment {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    public abstract int getLayoutId();

    public abstract void initViews(View rootView);

    public abstract void initData();

    public abstract void initArgs();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initArgs();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout_ attributes on the layout's root are ignored.
        return inflater.inflate(getLayoutId(), null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initData();
    }

    // cancelable为false时拦截返回键
    public void setBackKeyBlocked(boolean cancelable) {
        if(!cancelable) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
                }
            });
        } else {
            getDialog().setOnKeyListener(null);
        }
    }

    public void show(FragmentManager manager) {
        try {
            // The guard keeps a second call from adding the same fragment twice; a null manager
            // makes the call a no-op.
            if(!isAdded() && manager != null) {
                manager.beginTransaction().add(this, null).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissSafely() {
        try {
            if(getActivity() != null) {
                // Removes the fragment through the activity's manager rather than dismiss(); does
                // nothing once detached.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
