/*
 * Binds one box passed in through the arguments, showing a progress dialog while it works and
 * switching to an error panel with a retry button on failure. initData reads the box and calls
 * bindBox, which uses the box status to pick either a direct bind through
 * BindActiveDeviceProcesser or a reset through ResetBoxStatusProcesser followed by a bind. When
 * the bind succeeds, the dialog shows its done state, then the fragment opens BoxHomeActivity with
 * the box and finishes its own activity. The retry button runs the same path again with the box
 * from the arguments.
 */
package com.evrodor.dingbox.ui.box;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.processer.BindActiveDeviceProcesser;
import com.evrodor.dingbox.processer.ResetBoxStatusProcesser;
import com.evrodor.dingbox.ui.BoxHomeActivity;
import com.evrodor.dingbox.ui.base.BaseActivity;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingProgressStatusDialog;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * 绑定盒子界面
 */
public class BoxBindFragment extends BaseFragment {

  private View      layoutToolbar;
  private ImageView ivBack;
  private TextView  tvTitle;
  private View      layoutBind;
  private View      layoutBindException;
  private View      layoutException;
  private TextView  btnRetry;
  private TextView  tvException;

  /**
   * Created once in initData and reused across retries; bindBox shows it only when it is not
   * already added, so a retry shows it again after showExceptionStatus has removed it.
   */
  private DingProgressStatusDialog progressDialog;
  /**
   * Read from the arguments in initData; when true, onDestroy sends the search broadcast.
   */
  private boolean                  refreshOnDestroy;

  /** 封装盒子参数，传入fragment,用于绑定盒子 */
  public static BoxBindFragment newInstance(BoxInfo boxInfo, boolean refreshOnDestroy) {
    BoxBindFragment fragment = new BoxBindFragment();
    Bundle bundle = new Bundle();
    // Both keys are read back later, in initData and in the retry listener; the boolean goes in as
    // a boxed Boolean and comes out through getBoolean.
    bundle.putSerializable("boxInfo_key", boxInfo);
    bundle.putSerializable("refresh_key", refreshOnDestroy);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_box_bind;
  }

  @Override public void initViews(View view) {
    layoutToolbar = view.findViewById(R.id.layout_toolbar);
    ivBack = (ImageView) view.findViewById(R.id.iv_back);
    tvTitle = (TextView) view.findViewById(R.id.tv_title);

    layoutBind = view.findViewById(R.id.frag_box_bind_layout);
    layoutBindException = view.findViewById(R.id.frag_box_bind_exception_layout);
    layoutException = view.findViewById(R.id.layout_exception);
    btnRetry = (TextView) view.findViewById(R.id.btn_retry);
    tvException = (TextView) view.findViewById(R.id.tv_exception);

    ivBack.setImageResource(R.drawable.ding_back_blue_icon);
    layoutToolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ding_blue));
    tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.ding_white));
    tvTitle.setText(getString(R.string.ding_bind_box));

    bindListeners();

    tvException.setText(getString(R.string.ding_bind_box_fail));
    layoutException.setVisibility(View.GONE);
  }

  @Override public void initData() {
    refreshOnDestroy = getArguments().getBoolean("refresh_key", false);
    progressDialog = DingProgressStatusDialog.newInstance(2,
      getString(R.string.ding_box_binding),
      getString(R.string.ding_bind_success));

    BoxInfo boxInfo = (BoxInfo) getArguments().getSerializable("boxInfo_key");
    bindBox(boxInfo);
  }

  private void bindListeners() {
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ((BaseActivity) getActivity()).goBack();
      }
    });

    btnRetry.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Switches back to the binding panel before restarting, because the failure path left the
        // exception panel showing.
        showBindingStatus();
        bindBox((BoxInfo) getArguments().getSerializable("boxInfo_key"));
      }
    });
  }

  /**
   * A null box goes straight to the error panel. Otherwise the dialog is shown first, then status
   * 2 binds at once and status 3 resets the box before binding.
   */
  private void bindBox(BoxInfo boxInfo) {
    if (boxInfo != null) {
      if (progressDialog != null && !progressDialog.isAdded()) {
        progressDialog.show(getFragmentManager());
      }
      if (boxInfo.getStatus() == 2) {
        startBindDevice(boxInfo);
      } else if (boxInfo.getStatus() == 3) {
        resetBoxStatus(boxInfo);
      }
    } else {
      showExceptionStatus();
    }
  }

  private void startBindDevice(final BoxInfo boxInfo) {
    BindActiveDeviceProcesser processer =
      new BindActiveDeviceProcesser(getActivity(), boxInfo, new BindActiveDeviceProcesser.BindActiveListener() {
        @Override
        public void onStart() {
          ((View) ivBack.getParent()).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onError(int errorcode, int subCode) {
          showExceptionStatus();
          ((View) ivBack.getParent()).setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess() {
          if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.showDone();
          }

          // Waits 1510 ms after showDone, then leaves only if the fragment is still attached,
          // since getActivity() is null once it is detached.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!isAdded()) {
                return;
              }
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  ((View) ivBack.getParent()).setVisibility(View.VISIBLE);
                  BoxHomeActivity.startActivityWithBoxInfo(getActivity(), boxInfo);
                  getActivity().finish();
                }
              });
            }
          }, 1510);
        }
      });
    processer.startBind();
  }

  private void resetBoxStatus(final BoxInfo boxInfo) {
    ResetBoxStatusProcesser processer = new ResetBoxStatusProcesser(getActivity(), boxInfo);
    processer.setResetBoxStatusListener(new ResetBoxStatusProcesser.ResetBoxStatusListener() {
      @Override
      public void onFailed(int errorCode, int subErrorCode) {
        showExceptionStatus();
      }

      @Override
      public void onSucceeded(final BoxInfo resetBoxInfo) {
        // The reset box is given status 2 before it is passed to startBindDevice.
        resetBoxInfo.setStatus(2);
        // Waits 8 seconds on the main thread, then binds the reset box if the fragment is still
        // attached; map is used only for this side effect, and the empty subscribe discards its
        // null result.
        Observable.timer(8, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).map(new Func1<Long, String>() {
          @Override
          public String call(Long aLong) {
            if (isAdded()) {
              startBindDevice(resetBoxInfo);
            }
            return null;
          }
        }).subscribe();
      }
    });
    processer.start();
  }

  private void showBindingStatus() {
    if (isAdded()) {
      tvTitle.setText(getString(R.string.ding_bind_box));
      layoutBind.setVisibility(View.VISIBLE);
      layoutBindException.setVisibility(View.GONE);
    }
  }

  private void showExceptionStatus() {
    // Removes the dialog through the activity's manager with commitAllowingStateLoss, which does
    // not throw if the activity has already saved its state; the panel switch below is skipped
    // once the fragment is detached.
    if (progressDialog != null && getActivity() != null) {
      getActivity().getSupportFragmentManager()
        .beginTransaction()
        .remove(progressDialog)
        .commitAllowingStateLoss();
    }
    if (isAdded()) {
      tvTitle.setText(getString(R.string.ding_bind_exception));
      layoutBind.setVisibility(View.GONE);
      layoutBindException.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    if (refreshOnDestroy) {
      getActivity().sendBroadcast(new Intent("healthdoc.intent.action.search"));
    }
  }
}
