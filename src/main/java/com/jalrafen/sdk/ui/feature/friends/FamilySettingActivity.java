/*
 * An Android screen that shows and edits one friend's settings: the account label, the tag name,
 * three notification and privacy switches, removal and, for virtual accounts, an avatar header
 * that can be replaced from the camera or the album. The uid and setting type come from the
 * intent, initData loads the friend from the friend manager on every resume and finishes when it
 * is missing, and switch slides and clicks send requests through the core managers. Replies arrive
 * at one observer, registered in onCreate and unregistered in onDestroy, which re-syncs switches,
 * closes the screen after a delete and fills the box list. Three click flags, shared between the
 * switch listeners and the observer, mark which switches were touched since the last reply.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.MemoBoxDeviceEntity;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.common.RenameActivity;
import com.jalrafen.sdk.ui.feature.alarm.camera.CameraCaptureActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.MemoBoxListView;
import com.jalrafen.sdk.ui.widget.SettingItem;
import com.jalrafen.sdk.ui.widget.SlideSwitch;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.ImageLoaderUtils;
import com.jalrafen.sdk.utils.tools.LanguageUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.PhotoUploadUtils;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.util.List;

/**
 * 类描述:设置好友信息的界面 备注与标签
 */
public class FamilySettingActivity extends BaseActivity implements MemoBoxListView.OnItemClickLisenter {

    /**
     * mName shows the account id and mTag the tag name; only the tag row gets a click listener.
     */
    private SettingItem mName, mTag;
    /**
     * Each switch mirrors one friend flag, and each listener sends a request only when the slide
     * differs from the friend's stored state.
     */
    private SlideSwitch mSwitchForget, mSwitchSeeRecord, mSwitchUnsureNotify;
    private TextView mRemove;
    /**
     * Shown only while a friend deletion is pending, but the observer dismisses it on any update
     * it receives.
     */
    private DialogProgress dialog;
    /**
     * The normal head layout and the GSM head layout are swapped by setGSMSuperviseInfo when the
     * friend is a virtual account.
     */
    private LinearLayout nomral_head;
    private LinearLayout ll_gsm_head;
    private CircleImageView avatar;
    private SettingItem gsmName;
    /**
     * Filled only by a successful box query reply; ll_memobox wraps it with txt_name as its title.
     */
    private MemoBoxListView memobox_listview;
    /**
     * Loaded from the friend manager in initData and replaced on each resume; the observer reads
     * its flag getters after replies, so switch sync shows whatever state this object holds at
     * that moment.
     */
    private FriendInfoEntity mFriend;
    private RelativeLayout rl_head;
    private RelativeLayout rl_seerecord;
    private TextView txt_name;
    private LinearLayout ll_memobox;
    //是否设置关怀了
    private boolean mIsForgetClicked;
    //是否允许看我记录
    private boolean mIsSeeClicked;
    //是否提醒我的家人知道更多
    private boolean mIsUnsureNotifyClicked;
    /**
     * Friend id from the "friend" extra; it stays 0 when the extra is absent.
     */
    private long uid;
    //设置类型
    private int settingType = 0;
    /**
     * mPhotoPath is the output image directory set in initData, and mPhotoName starts null, is set
     * to "avatar" plus the extension on the first pick, then holds the hex MD5 of the last
     * uploaded file.
     */
    private String mPhotoName, mPhotoPath, mTempCameraPhotoName;
    private ImageLoader mImageloader;
    private DisplayImageOptions mOptions;
    /**
     * Last decoded avatar bitmap; because it is a field, getCameraPhoto reuses the previous bitmap
     * when mTempCameraPhotoName is null.
     */
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer stays registered until onDestroy, so replies are handled even while the
        // screen is paused.
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
        // Only setting type 1 asks for the friend's boxes, so the reply with cmd 127 and the
        // box list are expected only in that mode. Asked once the observer listens for the reply.
        if (settingType == AppConstants.Supervise.SUPERVISE_SETTING) {
            // uid and settingType are set only in getIntentBundle, so they must already hold the
            // intent values by this point; otherwise settingType is still 0 and no query is sent.
            BaseApplication.mQQCore.mBusinessManager.queryMemoBox(uid);
        }
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_family_setting);
    }

    @Override
    protected boolean getIntentBundle() {
        // Missing extras leave uid at 0 and settingType at 0, the non-supervise mode; the method
        // always returns true.
        if (getIntent() != null) {
            uid = getIntent().getLongExtra("friend", 0L);
            settingType = getIntent().getIntExtra("setting_type", 0);
        }
        return true;
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.setting));
        // Left title defaults to the management label and is overwritten with the "more" label in
        // supervise mode.
        setLeftTitle(getString(R.string.management));
        if (settingType == AppConstants.Supervise.SUPERVISE_SETTING) {
            setLeftTitle(getString(R.string.tab_more));//"更多"
        }
    }

    @Override
    protected void initView() {

        // rl_head and gsmName get click listeners only in setGSMSuperviseInfo; here only the tag
        // row and the remove button are wired.
        rl_head = (RelativeLayout) findViewById(R.id.rl_head);
        rl_seerecord = (RelativeLayout) findViewById(R.id.rl_seerecord);

        //普通头像布局
        nomral_head = (LinearLayout) findViewById(R.id.nomral_head);
        ll_gsm_head = (LinearLayout) findViewById(R.id.ll_gsm_head);
        avatar = (CircleImageView) findViewById(R.id.avatar);
        gsmName = (SettingItem) findViewById(R.id.gsmName);

        memobox_listview = (MemoBoxListView) findViewById(R.id.memobox_listview);
        txt_name = (TextView) findViewById(R.id.txt_name);

        ll_memobox = (LinearLayout) findViewById(R.id.ll_memobox);

        mName = (SettingItem) findViewById(R.id.name);
        mTag = (SettingItem) findViewById(R.id.set_tag);
        mSwitchForget = (SlideSwitch) findViewById(R.id.switch1);
        mSwitchSeeRecord = (SlideSwitch) findViewById(R.id.switch2);
        mSwitchUnsureNotify = (SlideSwitch) findViewById(R.id.switch3);
        mRemove = (TextView) findViewById(R.id.remove);
        // A single progress dialog per activity, reused for every deletion attempt.
        dialog = new DialogProgress(this);
        findViewById(R.id.set_tag).setOnClickListener(this);
        mRemove.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Photo files are written to and read from this directory, so it must be set before any
        // activity result is handled.
        mPhotoPath = FileUtils.getOutImagePath();
        mImageloader = ImageLoader.getInstance();
        mOptions = ImageLoaderUtils.getDisplayImageOptions(LanguageUtils.isZH() ? R.drawable.alarm_extra_info_ch : R.drawable.alarm_extra_info_en);
        // Re-reading on every resume means a tag renamed in RenameActivity shows up when the user
        // returns.
        mFriend = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid);
        if (mFriend == null) {
            // Returning here skips all view setup, so no listener is attached when the friend is
            // unknown.
            finish();
            return;
        }
        if (mFriend.isVirtualAccount()) {
            // Virtual accounts swap in the avatar header and hide the see-record row before the
            // common fields are filled.
            setGSMSuperviseInfo();
        }
        //账号必须显示
        mName.getExtraTextView().setText(mFriend.accountid + "");
        if (SDKSetting.IS_CHINA_VERSION) {
            // In China builds an account id of exactly 11 characters gets the phone-number label
            // and any other length gets the health-id label; other builds keep the label from the
            // layout.
            if (mFriend.accountid.length() == 11) {
                //手机号
                mName.getTextView().setText(getString(R.string.text_account__phonenum));
            } else {
                //健康号
                mName.getTextView().setText(getString(R.string.text_account__healthid));
            }
        }
        mTag.getExtraTextView().setText(mFriend.tag_name);
        // Hidden because the account row has no click handler.
        mName.getArrowView().setVisibility(View.GONE);

        // Switch states are taken from the stored friend flags before new listeners are attached.
        mSwitchForget.setState(mFriend.isMissedNotifyMe());
        mSwitchSeeRecord.setState(mFriend.isAllowedSeeMyRecord());
        mSwitchUnsureNotify.setState(mFriend.isUnsureNotifyMe());
        // The flag makes analytics fire once per reply round, with 1 for open and 0 for close; the
        // observer clears it. Opening sends option with bit value 2 cleared, closing sends it with
        // that bit set. Example: option 6 opened while the getter is false sends 6 & ~2 = 4.
        mSwitchForget.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                if (!mIsForgetClicked) {
                    mIsForgetClicked = true;
                    AnaliticsEvents.trackEvent(AnaliticsEvents.CLOSE_NOTIFY_ME, "Result", 1);
                }
                if (!mFriend.isMissedNotifyMe()) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend,
                            mFriend.option & ~2);
                }
            }

            @Override
            public void close() {
                if (!mIsForgetClicked) {
                    mIsForgetClicked = true;
                    AnaliticsEvents.trackEvent(AnaliticsEvents.CLOSE_NOTIFY_ME, "Result", 0);
                }
                if (mFriend.isMissedNotifyMe()) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend,
                            mFriend.option | 2);
                }
            }
        });

        // Virtual accounts have the see-record row hidden and get no listener. Opening clears bit
        // value 4 and closing sets it, e.g. option 5 closed while the getter is true sends 5 | 4 =
        // 5, and option 1 closed sends 5.
        if (!mFriend.isVirtualAccount()) {
            mSwitchSeeRecord.setSlideListener(new SlideSwitch.SlideListener() {
                @Override
                public void open() {
                    if (!mIsSeeClicked) {
                        mIsSeeClicked = true;
                        AnaliticsEvents.trackEvent(AnaliticsEvents.CLOSE_ACCEPT_ME, "Result", 1);
                    }
                    if (!mFriend.isAllowedSeeMyRecord()) {
                        BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend,
                                mFriend.option & ~4);
                    }
                }

                @Override
                public void close() {
                    if (!mIsSeeClicked) {
                        mIsSeeClicked = true;
                        AnaliticsEvents.trackEvent(AnaliticsEvents.CLOSE_ACCEPT_ME, "Result", 0);
                    }
                    if (mFriend.isAllowedSeeMyRecord()) {
                        BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend,
                                mFriend.option | 4);
                    }
                }
            });
        }
        // The polarity is the reverse of the other two switches: opening sets bit value 8 and
        // closing clears it. Example: option 2 opened while the getter is false sends 2 | 8 = 10,
        // and closing from 10 sends 2.
        mSwitchUnsureNotify.setSlideListener(new SlideSwitch.SlideListener() {
            @Override
            public void open() {
                if (!mIsUnsureNotifyClicked) {
                    mIsUnsureNotifyClicked = true;
                    AnaliticsEvents.trackEvent(AnaliticsEvents.UNSURE_NOTIFY_ME, "Result", 1);
                }
                if (!mFriend.isUnsureNotifyMe()) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend,
                            mFriend.option | 8);
                }
            }

            @Override
            public void close() {
                if (!mIsUnsureNotifyClicked) {
                    mIsUnsureNotifyClicked = true;
                    AnaliticsEvents.trackEvent(AnaliticsEvents.UNSURE_NOTIFY_ME, "Result", 0);
                }
                if (mFriend.isUnsureNotifyMe()) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(mFriend,
                            mFriend.option & ~8);
                }
            }
        });
    }

    /**
     * The avatar source depends on the friend's MD5. If no local resource exists, a generated
     * default head is drawn first and then replaced by the network image when a URL is present;
     * otherwise the local file named by the hex MD5 is decoded and circle-cropped.
     */
    private void setGSMSuperviseInfo() {
        // 25 dp converted to pixels gives both the width and the height of the generated default
        // head.
        int avatarImageSize = ScreenUtils.dip2px(this, 25);
        ll_gsm_head.setVisibility(View.VISIBLE);
        rl_head.setOnClickListener(this);
        nomral_head.setVisibility(View.GONE);
        gsmName.getExtraTextView().setText(mFriend.tag_name);
        gsmName.setOnClickListener(this);
        rl_seerecord.setVisibility(View.GONE);
        if (!BaseApplication.mQQCore.mMemoBoxResourceManager.isResourceExists(mFriend.head_portrait_md5)) {
            //设置头像
            Bitmap bitmap = BitmapUtils.getDefaultHeadBitmap(mFriend.uid, avatarImageSize, avatarImageSize, StringUtils.getStringSX(mFriend.tag_name));
            avatar.setImageBitmap(bitmap);
            if (!StringUtils.isEmpty(mFriend.head_portrait_url)) {
                // Disk caching is on and the post-processor is null, so cropping happens only in
                // onLoadingComplete.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true).postProcessor(null).build();
                ImageLoader.getInstance().displayImage(mFriend.head_portrait_url, avatar, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                    }

                    // Only a completed load replaces the default head, with a circle crop; a
                    // failed or cancelled load keeps the generated bitmap.
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        ((ImageView) view).setImageBitmap(BitmapUtils
                                .getCircleBitmap(loadedImage));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
        } else {
            // The file name is the hex form of head_portrait_md5 inside the output image
            // directory.
            avatar.setImageBitmap(BitmapUtils.getCircleBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mFriend.head_portrait_md5)))));
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume on every return, which rebuilds all switch listeners and
        // refreshes texts from the current friend entity.
        initData();
        super.onResume();
    }

    @Override
    public void onDebounceClick(View v) {
        // Dispatches on view id; ids not listed here are ignored.
        int viewId = v.getId();
        if (viewId == R.id.remove) {
            // The progress dialog stays up until the observer's next update; a delete reply with
            // code 0 closes the screen.
            dialog.show();
            BaseApplication.mQQCore.mMemoBoxFriendManager.tryDeleteFriend(mFriend);
        } else if (viewId == R.id.set_tag) {
            // Opens the tag editor with the current tag and the friend uid; the new value is shown
            // after onResume re-reads the friend.
            Intent renameIntent = new Intent(FamilySettingActivity.this, RenameActivity.class);
            renameIntent.putExtra("rename_type", AppConstants.RenameType.FRIEND_TAG_NAME);
            renameIntent.putExtra("name", mFriend.tag_name);
            renameIntent.putExtra("title", getString(R.string.set_tags));//标签
            renameIntent.putExtra("title_left", getString(R.string.setting));
            renameIntent.putExtra("friend", mFriend.uid);
            startActivity(renameIntent);
        } else if (viewId == R.id.rl_head) {
            // The photo chooser opens only in supervise mode for a virtual friend; any other head
            // click does nothing.
            if (settingType == AppConstants.Supervise.SUPERVISE_SETTING && mFriend.isVirtualAccount()) {
                final BaseDialog dialog = new BaseDialog(FamilySettingActivity.this);
                dialog.setTitle(getString(R.string.select_photo));
                dialog.commit.setText(getString(R.string.take_photo));
                // Each button stores the dialog in its tag so its click handler can dismiss it
                // without capturing the local variable.
                dialog.commit.setTag(dialog);//设置tag，里面存放dialog
                dialog.commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the static flag is true, further taps neither start the camera nor
                        // dismiss the dialog.
                        if (!CameraCaptureActivity.isCaptureActivity) {
                            CameraCaptureActivity.isCaptureActivity = true;//拍照时只响应一次
                            Intent intent = new Intent(FamilySettingActivity.this, CameraCaptureActivity.class);
                            intent.putExtra("CAMERA_ITEM_INDEX", 0);
                            intent.putExtra("show_camera_tip", false);
                            // The result comes back under IntentCodes.CAMERA and is handled in the
                            // third branch of onActivityResult.
                            startActivityForResult(intent, IntentCodes.CAMERA);
                            ((Dialog) v.getTag()).dismiss();
                        }
                    }
                });
                dialog.cancel.setText(getString(R.string.album));
                dialog.cancel.setTag(dialog);
                dialog.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 2 matches the album branch of onActivityResult.
                        PhotoUploadUtils.getFromAlbum(FamilySettingActivity.this, 2);
                        ((Dialog) v.getTag()).dismiss();
                    }
                });
                dialog.show();
            }
        } else if (viewId == R.id.gsmName) {
            // Same tag editor intent as the set_tag row, reached from the GSM header's name row.
            Intent renameIntentGSM = new Intent(FamilySettingActivity.this, RenameActivity.class);
            renameIntentGSM.putExtra("rename_type", AppConstants.RenameType.FRIEND_TAG_NAME);
            renameIntentGSM.putExtra("name", mFriend.tag_name);
            renameIntentGSM.putExtra("title", getString(R.string.set_tags));//标签
            renameIntentGSM.putExtra("title_left", getString(R.string.setting));
            renameIntentGSM.putExtra("friend", mFriend.uid);
            startActivity(renameIntentGSM);
        }
    }

    @Override
    protected void onDestroy() {
        // After this the observer no longer receives replies for this screen.
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
        super.onDestroy();
    }

    /**
     * Handles every reply the same way at first: the progress dialog is dismissed, then the
     * command code picks a branch on the UI thread; codes not checked below only dismiss the
     * dialog.
     */
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(final int eventcode, final UIMessage msg) {
            super.onUpdate(eventcode, msg);
            dialog.dismiss();
            runOnUiThread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_DEL_FRIEND) {
                        // Code 0 closes the screen; any other code keeps it open and shows the
                        // delete timeout alert.
                        if (msg.code == 0) {
                            finish();
                        } else {
                            DialogUtils.alertDialg(FamilySettingActivity.this, getString(R.string.delete_friend_timeout));
                        }
                    } else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_SET_FRIEND_INFO) {// 设置好友信息开关
                        // On success only the switches the user touched are re-synced; on failure
                        // all three are reset from the friend flags and an alert is shown.
                        if (msg.code == 0) {
                            if (mIsForgetClicked) {
                                boolean isForget = mFriend.isMissedNotifyMe();
                                mSwitchForget.setState(isForget);
                            }
                            if (mIsSeeClicked) {
                                boolean isSeeRecord = mFriend.isAllowedSeeMyRecord();
                                mSwitchSeeRecord.setState(isSeeRecord);
                            }
                            if (mIsUnsureNotifyClicked) {
                                mSwitchUnsureNotify.setState(mFriend.isUnsureNotifyMe());
                            }
                        } else {
                            mSwitchForget.setState(mFriend.isMissedNotifyMe());
                            mSwitchSeeRecord.setState(mFriend.isAllowedSeeMyRecord());
                            mSwitchUnsureNotify.setState(mFriend.isUnsureNotifyMe());
                            DialogUtils.alertDialg(FamilySettingActivity.this, getString(R.string.set_friend_info_timeout));
                        }
                        // Cleared in both outcomes, so the next slide on any switch logs analytics
                        // again.
                        mIsForgetClicked = false;
                        mIsSeeClicked = false;
                        mIsUnsureNotifyClicked = false;
                    } else if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_QUERY_MEMOBOX) {
                        // A failed query leaves the box section as it was.
                        if (msg.code == 0) {
                            List<MemoBoxDeviceEntity> deviceEntityList = (List<MemoBoxDeviceEntity>) msg.obj;
                            // The list is stored in the friend's alarm manager only when the
                            // friend still exists in the manager.
                            if (BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid) != null) {
                                BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(uid).getAlarmManager().setDeviceList(deviceEntityList);
                                // A null or empty list hides the section, and so does a list of
                                // exactly one device whose id equals the fixed address tested
                                // below; any other list is shown.
                                if (deviceEntityList == null || deviceEntityList.size() == 0) {
                                    ll_memobox.setVisibility(View.GONE);
                                } else if (deviceEntityList != null && deviceEntityList.size() == 1 && deviceEntityList.get(0).getDeviceId().equals("00:00:00:00:00:01")) {
                                    ll_memobox.setVisibility(View.GONE);
                                } else {
                                    ll_memobox.setVisibility(View.VISIBLE);
                                    // The title uses the tag name, or the nick name when the tag
                                    // is empty.
                                    txt_name.setText(String.format(getString(R.string.user_box), StringUtils.isEmpty(mFriend.tag_name) ? mFriend.nick_name : mFriend.tag_name));
                                    memobox_listview.setListData(deviceEntityList);
                                    memobox_listview.notifyDataChanged();
                                    memobox_listview.setOnItemClickLisenter(FamilySettingActivity.this);
                                }
                            }
                        }
                    }

                }
            });
        }
    };

    @Override
    public void onItemClick(MemoBoxDeviceEntity entity) {
        Intent intent = new Intent(FamilySettingActivity.this, FriendBoxDetailActivity.class);
        intent.putExtra("uid", mFriend.uid);
        intent.putExtra("bleAddress", entity.getDeviceId());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 handles a camera photo only on RESULT_OK, code 2 handles an album pick whenever
        // data is non-null, and IntentCodes.CAMERA handles the capture screen's result on
        // RESULT_OK.
        if (requestCode == 1) {
            // 获取相机拍摄返回的图片
            if (resultCode == RESULT_OK)
                getCameraPhoto();
        } else if (requestCode == 2 && data != null) {
            // 获取相册返回的图片
            Uri uri = data.getData();
            // getAlbumPhoto resolves this uri to a file, then decodes, compresses and uploads it.
            getAlbumPhoto(uri);
        } else if (requestCode == IntentCodes.CAMERA && resultCode == RESULT_OK) {
            //删除缓存的照片
            String imagefile = data.getStringExtra("CAMERA_IMG_PATH");
            byte[] md5 = data.getByteArrayExtra("THUMNAIL_IMG_MD5");
            // The head request goes out before the preview is shown and does not wait for a reply.
            BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendHeadReq(mFriend, md5, "jpg");
            // imgurl stays null when no MD5 came back, so displayImage is passed a null URI.
            String imgurl = null;
            if (!StringUtils.isEmpty(md5)) {
                imgurl = "file://" + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(md5));
            }
            mImageloader.displayImage(imgurl, avatar);
            if (!StringUtils.isEmpty(imagefile)) {
                // The returned name is resolved inside the output image directory before the
                // temporary capture is deleted.
                File file = new File(FileUtils.getOutImageFilePath(imagefile));
                if (file.exists()) file.delete();
            }
        }
        // Called last, for every request code, after the local branches have run.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getCameraPhoto() {
        // When no temporary name is set, the bitmap from the previous pick is reused.
        if (mTempCameraPhotoName != null) {
            photo = BitmapUtils.secureDecodeFile(mPhotoPath + File.separator + mTempCameraPhotoName);
        }
        // 拍照解析成图片
        if (photo != null) {
            if (mPhotoName == null) {
                // The first upload writes "avatar" plus the extension string from resources.
                mPhotoName = "avatar" + getString(R.string.default_image_extension);
            }

            // The compressed file's MD5 names the head in the request and then becomes the file's
            // own name.
            File file = PhotoUploadUtils.compressUploadPhoto(photo, mPhotoPath, mPhotoName);
            byte[] md5 = MD5Generator.getMD5(file);
            BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendHeadReq(mFriend, md5, "jpg");
            // Example: the first upload writes avatar.<ext> and renames it to its hex MD5; the
            // next upload compresses into that hex-named file and renames it to the new hex MD5.
            mPhotoName = MD5Generator.byteToHexString(md5);
            File newFile = new File(mPhotoPath + File.separator + mPhotoName);
            // The preview is updated only when the rename succeeds, yet the head request has
            // already been sent.
            if (file.renameTo(newFile))
                avatar.setImageBitmap(BitmapUtils.secureDecodeFile(mPhotoPath + File.separator + mPhotoName));
        }
    }

    private void getAlbumPhoto(Uri uri) {
        // 相册解析成图片
        File tempfile = new File(mPhotoPath + File.separator + "temp_image");
        // The uri is resolved to a file path, with temp_image in the photo directory passed as the
        // fallback file, and then decoded.
        photo = BitmapUtils.secureDecodeFile(PhotoUploadUtils.getPathIfFail(FamilySettingActivity.this, uri, tempfile));
        // Deleted after decoding, since the bitmap is already in memory.
        if (tempfile.exists()) {
            tempfile.delete();
        }
        if (photo != null) {
            // The remaining steps are the same as in getCameraPhoto: compress, hash, send the head
            // request, rename to the hex MD5 and preview.
            if (mPhotoName == null) {
                mPhotoName = "avatar" + getString(R.string.default_image_extension);
            }
            File file = PhotoUploadUtils.compressUploadPhoto(photo, mPhotoPath, mPhotoName);
            byte[] md5 = MD5Generator.getMD5(file);
            BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendHeadReq(mFriend, md5, "jpg");
            mPhotoName = MD5Generator.byteToHexString(md5);
            File newFile = new File(mPhotoPath + File.separator + mPhotoName);
            if (file.renameTo(newFile))
                avatar.setImageBitmap(BitmapUtils.secureDecodeFile(mPhotoPath + File.separator + mPhotoName));

        }
    }
}
