/*
 * Base activity that wraps each subclass layout in a shared frame: a status-bar spacer, an
 * optional title bar with left, center and right text views, and the content below. onCreate
 * follows a fixed order: enter animation, window setup, portrait lock, tracing, then the
 * setContentViewCreate hook. The setToolbarView, initView and initData hooks run only if
 * getIntentBundle returns true. Lifecycle callbacks report to TracerUtils, and onResume turns
 * queued push entries into PushDialogActivity launches. Clicks pass through a 500 ms debounce that
 * sends the two title buttons to the toolbar handlers and every other view to onDebounceClick.
 */
package com.jalrafen.sdk.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.sdk.utils.TracerUtils;
import com.jalrafen.sdk.memobox.MemoBoxPushManager;
import com.jalrafen.sdk.support.data.push.PushDialogEntry;
import com.jalrafen.sdk.ui.common.PushDialogActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

public abstract class BaseActivity extends Activity implements
        View.OnClickListener, IToolbarActivity {
    /**
     * Index values for setTitleText; any other index selects the right view.
     */
    public static int LEFT = 0;
    public static int MIDDLE = 1;
    public static int RIGHT = 2;
    /**
     * The title views stay null until setContentView runs with a title. setLeftTitle,
     * setCenterTitle and the enable methods use them without null checks.
     */
    public TextView mtitleLeft;
    public TextView mtitleCenter;
    public TextView mtitleRight;
    public View mtitleRightTorus;
    protected View mHeaderStatusView;
    protected ViewGroup mTitleLayout;
    private ViewGroup mBaseContentView;
    private LayoutInflater mInflater = null;
    private ViewGroup titleBar;
    private IToolbarActivity.IOnToolbarButtonClickListener toolbarListener;
    private View mRightPoint;
    protected long lastClickTime;
    /**
     * Holds the simple name of the runtime subclass, not of BaseActivity.
     */
    protected String tag = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any layout is set.
        enterAnimation();
        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature has to come before content is added, which is why setContentViewCreate is
        // called only after it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TracerUtils.onActivityCreated(this);
        setContentViewCreate();
        // Returning false skips all three init hooks; the activity itself is not finished here.
        if (this.getIntentBundle()) {
            setToolbarView();
            initView();
            initData();
        }

    }

    protected boolean getIntentBundle() {
        return true;
    }

    /**
     * Hook where a subclass sets its layout. The default does nothing, which leaves the base frame
     * unbuilt and the title views null.
     */
    protected void setContentViewCreate() {
        ;
    }

    protected void setToolbarView() {

    }

    protected void initView() {
    }

    protected void initData() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        TracerUtils.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TracerUtils.onActivityResumed(this);
        // Runs on every resume, so push entries queued while the activity was in the background
        // are shown on return.
        showPushDialog();
    }


    protected void showPushDialog() {
        // The size is read once and that many entries are polled. Entries added during the loop
        // wait for the next resume, and null polls are skipped. Each entry starts its own
        // PushDialogActivity with the entry under the "push_dialog" extra.
        int size = MemoBoxPushManager.getInstance().getPushDialogQueueSize();
        for (int i = 0; i < size; i++) {
            PushDialogEntry pushDialogEntry = MemoBoxPushManager.getInstance().getPushDialogQueuePoll();
            if (pushDialogEntry != null) {
                Intent intent = new Intent(BaseActivity.this,
                        PushDialogActivity.class);
                intent.putExtra("push_dialog", pushDialogEntry);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TracerUtils.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TracerUtils.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TracerUtils.onActivityDestroyed(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void setContentView(int layoutResID) {
        // A plain setContentView call always builds the title bar.
        setContentView(layoutResID, true);

    }

    public ViewGroup getBaseContentView() {
        return mBaseContentView;
    }

    public View getRightPoint() {
        return mRightPoint;
    }

    @SuppressLint("NewApi")
    public void setContentView(int layoutResID, boolean mNeedTitle) {
        // The platform content container is captured before baseRoot replaces its children, and
        // getBaseContentView returns it.
        mBaseContentView = (ViewGroup) this
                .findViewById(android.R.id.content);
        // Covers calls made before onCreate has assigned the inflater.
        if (mInflater == null) {
            mInflater = getLayoutInflater();
        }
        ViewGroup baseRoot = (ViewGroup) mInflater.inflate(
                R.layout.base_layout, null);

        ViewGroup statusBar = (ViewGroup) mInflater.inflate(
                R.layout.status_bar, null);
        mHeaderStatusView = statusBar.findViewById(R.id.status_view);
        // The spacer height is set to the status bar height so content starts below it.
        mHeaderStatusView.getLayoutParams().height = ScreenUtils
                .getStatusHeight(this);
        mHeaderStatusView.requestLayout();
        baseRoot.addView(statusBar);

        if (mNeedTitle) {
            titleBar = (ViewGroup) mInflater.inflate(
                    R.layout.base_layout_title, null);
            baseRoot.addView(titleBar);
            mTitleLayout = (ViewGroup) titleBar
                    .findViewById(R.id.title_layout);
            mtitleLeft = (TextView) titleBar.findViewById(R.id.title_img_left);
            mtitleRight = (TextView) titleBar.findViewById(R.id.title_tv_right);
            mRightPoint = titleBar.findViewById(R.id.point);
            mtitleRightTorus = titleBar
                    .findViewById(R.id.title_tv_right_torus);
            // The torus stays hidden until playToolbarRightTorus.
            mtitleRightTorus.setVisibility(View.GONE);
            mtitleCenter = (TextView) titleBar.findViewById(R.id.title_text);
            mtitleLeft.setOnClickListener(this);
            mtitleRight.setOnClickListener(this);
        }

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // Weight 1 with FILL_PARENT lets the content take the space the status and title bars
        // leave.
        llp.weight = 1;
        // baseRoot is passed only to resolve layout params and the view is not attached; llp then
        // overrides those params in addView.
        View subContentView = mInflater.inflate(layoutResID, baseRoot, false);
        baseRoot.addView(subContentView, llp);
        super.setContentView(baseRoot);
        // From API 19 the status bar is made translucent, so content draws under it and the
        // visible spacer fills that strip. Below 19 no such flag exists and the spacer is hidden.
        if (Build.VERSION.SDK_INT >= 19) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mHeaderStatusView.setVisibility(View.VISIBLE);
        } else {
            mHeaderStatusView.setVisibility(View.GONE);
        }
    }

    public void hideTitleBar() {
        // Does nothing when the layout was built without a title bar.
        if (titleBar != null)
            titleBar.setVisibility(ViewGroup.GONE);
    }

    public void setStatusVisible(boolean flag) {
        if (mHeaderStatusView != null) {
            mHeaderStatusView.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    protected void onLeftButtonClicked() {
        // A listener returning true consumes the click. With no listener, or one returning false,
        // the activity goes back, which here means finish.
        if (toolbarListener != null && toolbarListener.onToolbarLeftButtonClicked()) {
            ;
        } else {
            onBackPressed();
        }
    }

    protected void onRightBtnClicked() {
        // The right button has no default action; only the listener reacts.
        if (toolbarListener != null && toolbarListener.onToolbarRightButtonClicked()) {
            return;
        }
    }

    /**
     * 右面红色点在转动
     */
    @Override
    public void playToolbarRightTorus() {
        // Requires a layout built with the title bar; otherwise mtitleRightTorus is null.
        mtitleRightTorus.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.scale_title_right_noalarm);
        mtitleRightTorus.startAnimation(anim);
    }

    /**
     * 停止右面红色点转动
     */
    @Override
    public void stopToolbarRightTorus() {
        mtitleRightTorus.setVisibility(View.GONE);
        mtitleRightTorus.clearAnimation();
    }

    @Override
    public void onClick(View view) {
        // Clicks within 500 ms of the last accepted click are ignored, and Math.abs also covers a
        // clock set backwards. For example, if a click is accepted at 1000 ms, a click at 1400 ms
        // gives 400 and is dropped, leaving lastClickTime at 1000. A click at 1600 ms gives 600
        // and is accepted.
        long currentTime = System.currentTimeMillis();
        if ((Math.abs(currentTime - lastClickTime) > 500)) {
            lastClickTime = System.currentTimeMillis();
            int id = view.getId();
            if (id == R.id.title_img_left) {
                onLeftButtonClicked();
            } else if (id == R.id.title_tv_right) {
                onRightBtnClicked();
            } else {
                onDebounceClick(view);
            }
        }
        // Runs for every click, including dropped ones, so the keyboard closes even on a debounced
        // tap.
        ScreenUtils.hideSoftInputFromWindlw(this, view);
    }

    /**
     * Receives accepted clicks for any view that uses this activity as its listener, other than
     * the two title buttons.
     */
    public abstract void onDebounceClick(View view);

    public void setLeftTitle(int rtxtId) {
        // A zero resource id hides the left view; a non-zero id shows it and sets its text.
        mtitleLeft.setVisibility(rtxtId != 0 ? View.VISIBLE : View.GONE);
        if (rtxtId != 0) {
            mtitleLeft.setText(rtxtId);
        }
    }

    public void setLeftTitle(String text) {
        mtitleLeft.setText(text);
    }

    /**
     * must be integer of LEFT MIDDLE OR RIGHT setImgXXX must be int or no
     * use
     */
    public void setTitleText(int index, int txtId, int ImgId) {
        // A zero txtId passes "" on rather than null, so the chosen view is still shown, just with
        // empty text.
        String text = "";
        if (txtId != 0) {
            text = getString(txtId);
        }
        setTitleText(index, text, ImgId);
    }

    /**
     * Null text leaves the view's text and visibility unchanged. ImgId 0 removes all compound
     * drawables; any other id sets that drawable on the left side only.
     */
    public void setTitleText(int index, String text, int ImgId) {
        TextView txView;
        if (index == LEFT) {
            txView = mtitleLeft;
        } else if (index == MIDDLE) {
            txView = mtitleCenter;
        } else {
            txView = mtitleRight;
        }

        if (text != null) {
            txView.setText(text);
            txView.setVisibility(View.VISIBLE);
        }

        if (ImgId != 0) {

            txView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(ImgId), null, null, null);
        } else {
            txView.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, null, null);
        }

    }

    public void setCenterTitle(int rid) {
        mtitleCenter.setText(rid);
    }

    public void setCenterTitle(String text) {
        mtitleCenter.setText(text);
    }

    @Override
    public void setToolbarLeftButton(int textRes, int drawableRes) {
        // Uses the int overload, so textRes 0 gives a visible button with empty text.
        setTitleText(LEFT, textRes, drawableRes);
    }

    @Override
    public void setToolbarRightButton(int textRes, int drawableRes) {
        setTitleText(RIGHT, textRes, drawableRes);
    }

    @Override
    public void enableToolbarLeftButton(boolean enable) {
        mtitleLeft.setEnabled(enable);
    }

    @Override
    public void enableToolbarRightButton(boolean enable) {
        mtitleRight.setEnabled(enable);
    }

    @Override
    public void setToolbarTitle(int textRes) {
        setCenterTitle(textRes);
    }

    @Override
    public void setToolbarLeftButtonVisibility(int visibility) {
        // The null check lets this run when no title bar was inflated, unlike the enable methods
        // above.
        if (null != mtitleLeft) {
            mtitleLeft.setVisibility(visibility);
        }

    }

    @Override
    public void setToolbarRightButtonVisibility(int visibility) {
        if (null != mtitleRight) {
            mtitleRight.setVisibility(visibility);
        }

    }

    @Override
    public void setOnToolbarListener(IToolbarActivity.IOnToolbarButtonClickListener listener) {
        toolbarListener = listener;

    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is overridden right after super.finish so that it applies to the
        // closing of this activity.
        exitAnimation();
    }

    protected void enterAnimation() {
        overridePendingTransition(R.anim.slide_in_from_right,
                R.anim.slide_out_to_left);
    }

    protected void exitAnimation() {
        overridePendingTransition(R.anim.slide_in_from_left,
                R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Always finishes, so every back press also plays the exit animation.
        finish();
    }

    /**
     * Shows the text in a BaseDialog with only an OK button, which dismisses it; the cancel button
     * is hidden through the dialog's cancel field.
     */
    public void showErrorDialog(String errorContent) {
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setContent(errorContent);
        dialog.setOnPositiveClick(getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.cancel.setVisibility(View.GONE);
        dialog.show();
    }
}
