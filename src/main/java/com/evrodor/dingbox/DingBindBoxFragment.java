/*
 * Fragment screen that binds a box, using the BoxInfo in its arguments, behind a progress dialog.
 * bindBox routes on the box status: status 2 binds directly through BindActiveDeviceProcesser.
 * Status 3 first runs ResetBoxStatusProcesser and binds 8 seconds after it succeeds. Success shows
 * the dialog's done state, then toasts and finishes the activity. Any failure removes the dialog
 * and switches to an exception layout whose retry button runs bindBox again, and all these
 * callbacks use the views that initViews looks up.
 */
package com.evrodor.dingbox;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.processer.BindActiveDeviceProcesser;
import com.evrodor.dingbox.processer.ResetBoxStatusProcesser;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.box.BoxBindFragment;
import com.evrodor.dingbox.ui.dialog.DingProgressStatusDialog;
import com.evrodor.dingbox.ui.dialog.DingToast;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class DingBindBoxFragment extends BaseFragment {
    private View toolbarLayout;
    private ImageView backButton;
    private TextView titleView;
    private View bindLayout;
    private View exceptionLayoutContainer;
    private View layoutException;
    private TextView retryButton;
    private TextView exceptionText;

    private DingProgressStatusDialog progressDialog;

  /**
   * Stores boxInfo under boxInfo_key, the key that initData and the retry handler read back.
   */
  public static BoxBindFragment createBindFragment(BoxInfo boxInfo) {
    BoxBindFragment fragment = new BoxBindFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("boxInfo_key", boxInfo);
    fragment.setArguments(bundle);
    return fragment;
  }

    @Override
    public int getLayoutId() {
        return R.layout.ding_fragment_box_bind;
    }

    @Override
    public void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        bindLayout = view.findViewById(R.id.frag_box_bind_layout);
        exceptionLayoutContainer = view.findViewById(R.id.frag_box_bind_exception_layout);
        layoutException = view.findViewById(R.id.layout_exception);
        retryButton = (TextView) view.findViewById(R.id.btn_retry);
        exceptionText = (TextView) view.findViewById(R.id.tv_exception);

        backButton.setImageResource(R.drawable.ding_back_blue_icon);
        toolbarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
        titleView.setText(getString(R.string.ding_bind_box));
        setClickListeners();
        exceptionText.setText(getString(R.string.ding_bind_box_fail));
        layoutException.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        // Built once and reused on every retry. bindBox shows it only when it is not already
        // added, so a retry doesn't add it twice.
        progressDialog = DingProgressStatusDialog.newInstance(2,
                getString(R.string.ding_box_binding),
                getString(R.string.ding_bind_success));
        bindBox((BoxInfo) getArguments().getSerializable("boxInfo_key"));
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).goBack();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches back to the binding layout that showExceptionLayout hid, then reruns
                // with the same argument.
                showBindingLayout();
                bindBox((BoxInfo) getArguments().getSerializable("boxInfo_key"));
            }
        });
    }

    /**
     * A null BoxInfo goes straight to the error layout. Only status 2 and 3 start work; for any
     * other status the dialog is shown and nothing further runs.
     */
    private void bindBox(final BoxInfo boxInfo) {
        if (boxInfo == null) {
            showExceptionLayout();
            return;
        }
        if (progressDialog != null && !progressDialog.isAdded()) {
            progressDialog.show(getFragmentManager());
        }
        if (boxInfo.getStatus() == 2) {
            bindActiveDevice(boxInfo);
        } else if (boxInfo.getStatus() == 3) {
            resetBoxStatus(boxInfo);
        }
    }

  private void bindActiveDevice(final BoxInfo boxInfo) {
    // The host activity must be a BaseBLEActivity or the cast throws. onStart hides the back
    // button's row for the whole bind, and both onError and the success path show it again.
    BindActiveDeviceProcesser processer = new BindActiveDeviceProcesser(
        (BaseBLEActivity) getActivity(), boxInfo,
        new BindActiveDeviceProcesser.BindActiveListener() {
          @Override public void onSuccess() {
            if (progressDialog != null && progressDialog.isAdded()) {
              progressDialog.showDone();
            }
            // The activity finishes 1510 ms after the done state is shown, unless the fragment
            // has been detached by then.
            new Handler().postDelayed(new Runnable() {
              @Override public void run() {
                // The fragment may have been removed during the 1510 ms wait; returning here
                // avoids using getActivity on a detached fragment, where it is null.
                if (!isAdded()) {
                  return;
                }
                // The Handler posts on the looper of the thread that created it, so the view and
                // toast work is moved to the UI thread explicitly.
                getActivity().runOnUiThread(new Runnable() {
                  @Override public void run() {
                    ((View) backButton.getParent()).setVisibility(View.VISIBLE);
                    DingToast.showText(boxInfo.getBoxAddress() + "  绑定成功");

                    getActivity().finish();
                  }
                });
              }
            }, 1510);
          }

          // Error code and sub code are unused. Any failure shows the retry layout and restores the
          // back button.
          @Override public void onError(int errorCode, int subErrorCode) {
            showExceptionLayout();
            ((View) backButton.getParent()).setVisibility(View.VISIBLE);
          }

          @Override public void onStart() {
            ((View) backButton.getParent()).setVisibility(View.INVISIBLE);
          }
        });
    processer.startBind();
  }

    private void resetBoxStatus(BoxInfo boxInfo) {
        ResetBoxStatusProcesser processer = new ResetBoxStatusProcesser(getActivity(), boxInfo);
        processer.setResetBoxStatusListener(new ResetBoxStatusProcesser.ResetBoxStatusListener() {
          @Override public void onSucceeded(final BoxInfo boxInfo) {
            // Marks the box as status 2, the value that routes to bindActiveDevice, then binds
            // after an 8 second timer on the main thread.
            boxInfo.setStatus(2);
            Observable.timer(8, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Func1<Long, String>() {
                  @Override public String call(Long aLong) {

                    // The fragment can be detached during the 8 seconds; binding is then skipped
                    // and nothing else reports it.
                    if (isAdded()) {
                      bindActiveDevice(boxInfo);
                    }
                    // map is used only for its side effect, and the argument-free subscribe
                    // discards the null result.
                    return null;
                  }
                }).subscribe();
          }

          @Override public void onFailed(int errorCode, int subCode) {
            // Codes are ignored; any reset failure shows the same retry layout as a bind failure.
            showExceptionLayout();
          }
        });
        processer.start();
    }

    private void showBindingLayout() {
        if (isAdded()) {
            titleView.setText(getString(R.string.ding_bind_box));
            bindLayout.setVisibility(View.VISIBLE);
            exceptionLayoutContainer.setVisibility(View.GONE);
        }
    }

    private void showExceptionLayout() {
        // The dialog is removed even when the fragment is detached, through the activity's
        // manager. commitAllowingStateLoss lets this run after the activity has saved its state.
        if (progressDialog != null && getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(progressDialog).commitAllowingStateLoss();
        }
        // Views change only while attached, since getString needs an attached fragment.
        if (isAdded()) {
            titleView.setText(getString(R.string.ding_bind_exception));
            bindLayout.setVisibility(View.GONE);
            exceptionLayoutContainer.setVisibility(View.VISIBLE);
        }
    }
}
