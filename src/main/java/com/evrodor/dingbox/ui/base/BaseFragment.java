/*
 * Fragment base that inflates getLayoutId into its container and runs initViews then initData once
 * the view exists.
 */
package com.evrodor.dingbox.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 * Fragment基类
 *
 */
public abstract class BaseFragment extends Fragment {

    public String className = getClass().getSimpleName();

    public abstract int getLayoutId();

    public abstract void initViews(View rootView);

    public abstract void initData();

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot false keeps the container's layout params but leaves attaching the view to
        // the framework.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initData();
    }

    /**
     * Uses the activity's fragment manager, not the child manager, and adds to the back stack so
     * Back or goBack removes it; a no-op when detached.
     */
    public void addChildFragment(int containerViewId, BaseFragment fragment) {
        if(getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(containerViewId, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
