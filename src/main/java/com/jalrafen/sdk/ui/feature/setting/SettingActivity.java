/*
 * Settings screen with entries for guides, feedback, about, password change, help center, identity
 * switching and a debug page, some hidden based on guest mode, social login and build flags. Taps
 * on these entries go through onDebounceClick, which either starts an activity directly or asks
 * the application's setting proxy for the intent. Picking an identity in the dialog saves it
 * through setIdentity. When the choice differs from the stored one, a progress dialog appears and
 * myHandler, one second later, posts an IdentityChangeEvent and closes the screen. The activity
 * stays registered on the default EventBus from onCreate to onDestroy, so feedback-reply events
 * can refresh the unread point.
 */
package com.jalrafen.sdk.ui.feature.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.app.QQCore;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.inner.InnerProxy;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.FeedbackNewReplyEvent;
import com.jalrafen.sdk.support.eventbus.event.IdentityChangeEvent;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.debug.MemoDebugActivity;
import com.jalrafen.sdk.ui.feature.account.ChangePasswordActivity;
import com.jalrafen.sdk.ui.feature.main.more.AdminMoreFragment;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.SettingItem;
import com.jalrafen.sdk.utils.tools.PreferencesUtils;

public class SettingActivity extends BaseActivity {

    private RelativeLayout activity_setting__resetpwd_layout;


    private SettingItem change_identity;
    private SettingItem debug,feedback;
    private RelativeLayout rl_change_identity;
    private View debugLayout;
    /**
     * Created in initData and reused for every identity change; dismissed by myHandler or
     * onDestroy.
     */
    private DialogProgress dialogProgress;

    @Override
    protected void setContentViewCreate() {

        setContentView(R.layout.activity_setting);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy; without it this screen would not receive
        // FeedbackNewReplyEvent posts.
        EventBus.defaultBus().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here covers destruction while the one-second identity message is still
        // pending.
        dialogProgress.dismiss();
        EventBus.defaultBus().unregister(this);
    }

    /**
     * Handler for FeedbackNewReplyEvent; it re-reads the stored flag instead of using the event's
     * contents.
     */
    public void on(FeedbackNewReplyEvent event) {
        checkoutUnread();
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.setting));
        setLeftTitle(R.string.tab_more);
    }

    /**
     * Shows the point view on the feedback item when the stored new-reply flag is true and sets it
     * to GONE otherwise, so it takes no space.
     */
    private void checkoutUnread(){
        boolean isNewReply = PreferencesUtils.isFeedbackNewReply();
        if (isNewReply) {
            feedback.getPointView().setVisibility(View.VISIBLE);
        } else {
            feedback.getPointView().setVisibility(View.GONE);
        }
    }

    /**
     * Ends with checkoutUnread so the point is correct on first display, before any event arrives;
     * feedback must be looked up first because checkoutUnread dereferences it.
     */
    @Override
    protected void initView() {
        activity_setting__resetpwd_layout = (RelativeLayout) findViewById(R.id.activity_setting__resetpwd_layout);
        change_identity = (SettingItem)findViewById(R.id.change_identity);
        rl_change_identity = (RelativeLayout) findViewById(R.id.rl_change_identity);
        debug = (SettingItem)findViewById(R.id.debug);
        debugLayout = findViewById(R.id.activity_setting__debug);
        findViewById(R.id.guides).setOnClickListener(this);
        feedback = (SettingItem)findViewById(R.id.feedback);
        feedback.setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.help_center).setOnClickListener(this);
        change_identity.setOnClickListener(this);
        checkoutUnread();

    }

    /**
     * Relies on the views looked up in initView; the first three blocks set both visibility states
     * explicitly instead of trusting the layout defaults.
     */
    @Override
    protected void initData() {
        dialogProgress = new DialogProgress(this);

        // Hidden for guests; the IS_CHINA_VERSION check below can hide the row again, so it shows
        // only for a non-guest when that flag is true.
        if (QQCore.isGuestMode()) {
            rl_change_identity.setVisibility(View.GONE);
        } else {
            rl_change_identity.setVisibility(View.VISIBLE);
        }

        // The password row is shown only when the user is neither a guest nor logged in through
        // SNS.
        if (QQCore.isGuestMode() ||  QQCore.isSnsLogged()) {
            activity_setting__resetpwd_layout.setVisibility(View.GONE);
        } else {
            activity_setting__resetpwd_layout.setVisibility(View.VISIBLE);
        }

        // Any stored identity other than REMOTE_MANAGER is labelled as a normal user.
        if (PreferencesUtils.getAccountIdentity() == SDKSetting.Identity.REMOTE_MANAGER) {
            change_identity.getTexRight().setText(getString(R.string.remote_manager));
        } else {
            change_identity.getTexRight().setText(getString(R.string.normal_user));

        }
        if(!SDKSetting.IS_CHINA_VERSION) {
            rl_change_identity.setVisibility(View.GONE);
        }

        // The debug item gets its click listener only here, so outside IS_DEBUG_VERSION the debug
        // branch of onDebounceClick is never reached through it.
        if(SDKSetting.IS_DEBUG_VERSION) {
            debugLayout.setVisibility(View.VISIBLE);
            debug.setOnClickListener(this);
        }

    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.change_password) {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_CHANGE_PASSWORD);
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.guides) {
            // When the application supplies no setting proxy, taps on guides, feedback, about and
            // help center are silently ignored.
            InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
            if(settingProxy != null) {
                startActivity(settingProxy.getGuideIntent(this));
            }
        } else if (id == R.id.feedback) {
            AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_FEEDBACK);
            InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
            if(settingProxy != null) {
                startActivity(settingProxy.getFeedbackIntent(this));
            }
        } else if (id == R.id.about) {
            InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
            if(settingProxy != null) {
                startActivity(settingProxy.getAboutUsIntent(this));
            }
        } else if (id == R.id.change_identity) {
            showIdentityDialog();
        } else if (id == R.id.help_center) {
            InnerProxy.ISettingProxy settingProxy = BaseApplication.app.getInnerProxy().getSettingProxy();
            if(settingProxy != null) {
                startActivity(settingProxy.getHelpCenterIntent(this));
            }
        } else if (id == R.id.debug) {
            startActivity(MemoDebugActivity.newIntent(this));
        }

    }


    /**
     * Offers the two identities as the dialog's two buttons: commit means REMOTE_MANAGER and
     * cancel means NORMAL_USER, so the cancel button also picks an identity. Each button updates
     * the row label at once, then saves through setIdentity.
     */
    private void showIdentityDialog() {
        final BaseDialog dialog = new BaseDialog(this);
        dialog.setTitle(getString(R.string.setting_identity));
        dialog.commit.setText(getString(R.string.remote_manager));
        dialog.commit.setTag(dialog);
        dialog.commit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                change_identity.getTexRight().setText(getString(R.string.remote_manager));
                dialog.dismiss();
                setIdentity(SDKSetting.Identity.REMOTE_MANAGER);

            }
        });
        dialog.cancel.setText(getString(R.string.normal_user));
        dialog.cancel.setTag(dialog);
        dialog.cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                change_identity.getTexRight().setText(getString(R.string.normal_user));
                dialog.dismiss();
                setIdentity(SDKSetting.Identity.NORMAL_USER);
            }
        });
        dialog.show();
    }

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so its messages run there. Only what == 1 is handled, and it reads the identity back from
     * preferences, which setIdentity has already saved because the save follows the delayed send
     * immediately.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                dialogProgress.dismiss();
                AdminMoreFragment.isIdentityChanged = true;
                EventBus.defaultBus().post(new IdentityChangeEvent(PreferencesUtils.getAccountIdentity()));
                AnaliticsEvents.trackEvent(AnaliticsEvents.CLICK_CHANGEROLE, "Result", PreferencesUtils.getAccountIdentity());


                finish();
            }
        }
    };


    /**
     * Worked case: stored NORMAL_USER, user picks REMOTE_MANAGER, so the values differ; the
     * progress dialog shows, a what=1 message is queued for 1000 ms and the new value is saved,
     * after which the handler posts the event and finishes. Picking the current identity only
     * re-saves it, with no event, and the screen stays open.
     */
    private void setIdentity(int identityType) {
        if (PreferencesUtils.getAccountIdentity() != identityType) {
            // If the progress dialog was never created, no message is sent, so the new identity is
            // saved without any event or finish.
            if(dialogProgress != null) {
                dialogProgress.show();
                Message msg = new Message();
                msg.what = 1;
                myHandler.sendMessageDelayed(msg, 1000);
            }

        }
        PreferencesUtils.saveAccountIdentity(identityType);
    }
}
