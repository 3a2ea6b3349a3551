/*
 * Screen for editing a friend's display name and avatar, where the friend is looked up by the long
 * "uid" intent extra and the screen closes if none is found. An avatar can come from the capture
 * activity, the album or request code 1, and each successful path leaves md5 holding the digest of
 * the chosen image and the avatar view showing it. Save checks that the trimmed name is not blank,
 * then calls trySetFriendInfoReq with that digest and "jpg", or with null and an empty string when
 * no avatar was picked. Replies arrive through the UICallbackObserver registered in onCreate and
 * unregistered in onDestroy, and a successful TN_CMD_SET_FRIEND_INFO reply closes the screen.
 */
package com.jalrafen.sdk.ui.feature.supervise;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.UICallbackListener;
import com.jalrafen.sdk.ui.base.UICallbackObserver;
import com.jalrafen.sdk.ui.feature.alarm.camera.CameraCaptureActivity;
import com.jalrafen.sdk.ui.widget.BaseDialog;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.ImageLoaderUtils;
import com.jalrafen.sdk.utils.tools.LanguageUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.PhotoUploadUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;

public class SetSuperviseDataActivity extends BaseActivity implements UICallbackListener {

    private LinearLayout error_layout;
    private TextView error_text;
    private EditText edit_name;
    private CircleImageView avatar;
    private RelativeLayout rl_avatar;
    private TextView btn_save;

    private FriendInfoEntity friendInfoEntity;
    private DialogProgress dialog;
    private DisplayImageOptions mOptions;
    private ImageLoader mImageloader;
    private String mTempCameraPhotoName;// 拍摄的照片文件名字
    private String mPhotoPath;//拍摄的照片存放的目录或者从相册裁剪后存放的目录
    private String mPhotoName;// 拍摄的照片文件名字;
    /**
     * Last bitmap decoded by the camera or album path; recycled in onDestroy.
     */
    private Bitmap photo;
    /**
     * Digest of the chosen avatar image; it stays null until one is picked, and a null value makes
     * save send no avatar.
     */
    private byte[] md5;

    private UICallbackObserver uiCallbackObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer forwards replies to onSuccess and onFailure below; the same getSUIObserver
        // instance is unregistered in onDestroy.
        uiCallbackObserver = new UICallbackObserver(this, this);
        BaseApplication.app.registerObserver(uiCallbackObserver.getSUIObserver());

    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layoiut_setgprsdata);

    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.set_user_data));
        setLeftTitle(R.string.tab_more);
    }

    @Override
    protected void initData() {
        // Directory where both photo paths write compressed avatars and rename them.
        mPhotoPath = FileUtils.getOutImagePath();
        mImageloader = ImageLoader.getInstance();
        // The placeholder image used by the loader depends on whether the UI language is Chinese.
        mOptions = ImageLoaderUtils.getDisplayImageOptions(LanguageUtils.isZH() ? R.drawable.alarm_extra_info_ch : R.drawable.alarm_extra_info_en);

        dialog = new DialogProgress(this);

        // When no friend matches, including when the extra is missing and reads as 0, the screen
        // closes.
        friendInfoEntity = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfo(getIntent().getLongExtra("uid",0));
        if(friendInfoEntity==null) finish();
    }

    @Override
    protected void initView() {
        edit_name = (EditText) findViewById(R.id.edit_name);
        avatar = (CircleImageView) findViewById(R.id.avatar);
        rl_avatar = (RelativeLayout) findViewById(R.id.rl_avatar);
        btn_save = (TextView) findViewById(R.id.btn_save);
        error_layout = (LinearLayout) findViewById(R.id.error_layout);
        error_text = (TextView) findViewById(R.id.error_text);

        btn_save.setOnClickListener(this);
        rl_avatar.setOnClickListener(this);

        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only hides the error; a blank name never re-shows it here, because that happens
                // on save.
                if(!StringUtils.isEmpty(edit_name.getText().toString().trim())) error_layout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_avatar) {
            // Within this branch, this local dialog shadows the progress-dialog field of the same
            // name.
            final BaseDialog dialog = new BaseDialog(this);
            dialog.setTitle(getString(R.string.select_photo));
            dialog.commit.setText(getString(R.string.take_photo));
            dialog.commit.setTag(dialog);
            dialog.commit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The static flag is set before launching, so further taps while it is true
                    // start no second capture and leave the chooser open.
                    if (!CameraCaptureActivity.isCaptureActivity) {
                        CameraCaptureActivity.isCaptureActivity = true;
                        Intent intent = new Intent(SetSuperviseDataActivity.this, CameraCaptureActivity.class);
                        intent.putExtra("CAMERA_ITEM_INDEX", 0);
                        intent.putExtra("show_camera_tip", false);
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
                    // Request code 2 routes the album result to getAlbumPhoto in onActivityResult.
                    PhotoUploadUtils.getFromAlbum(SetSuperviseDataActivity.this, 2);
                    ((Dialog) v.getTag()).dismiss();
                }
            });
            dialog.show();
        } else if (id == R.id.btn_save) {
            // Whitespace-only input counts as empty after trim; for example, "  " shows the
            // input_name error.
            if(StringUtils.isEmpty(edit_name.getText().toString().trim())) {
                error_layout.setVisibility(View.VISIBLE);
                error_text.setText(getString(R.string.input_name));

            } else {
                // Without a picked avatar, no digest and an empty extension are sent.
                if(md5 == null) {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(friendInfoEntity,edit_name.getText().toString().trim(),null,"");
                } else {
                    BaseApplication.mQQCore.mMemoBoxFriendManager.trySetFriendInfoReq(friendInfoEntity,edit_name.getText().toString().trim(),md5,"jpg");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {// 如果从相机过来的
            // 如果没有问题,就说明相片拍摄成功
            if (resultCode == RESULT_OK) {
                getCameraPhoto();
            }
        } else if (requestCode == 2) {// 如果从相册过来的
            // The album branch checks only for returned data, not resultCode.
            if (data != null) {
                Uri uri = data.getData();
                getAlbumPhoto(uri);
            }
        } else if (requestCode == IntentCodes.CAMERA) {
            if (resultCode == RESULT_OK) {
                String imagefile = data.getStringExtra("CAMERA_IMG_PATH");
                // Overwrites any digest from an earlier pick, so save uses the latest capture; the
                // thumbnail is looked up by the hex form of this digest, and an empty digest
                // leaves imgurl null.
                md5 = data.getByteArrayExtra("THUMNAIL_IMG_MD5");
                String imgurl = null;
                if (!StringUtils.isEmpty(md5)) {
                    imgurl = "file://" + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(md5));
                }
                mImageloader.displayImage(imgurl, avatar);

                // Deletes the file named by CAMERA_IMG_PATH in the output directory after display,
                // leaving the digest-named file in place.
                if (!StringUtils.isEmpty(imagefile)) {
                    File file = new File(FileUtils.getOutImageFilePath(imagefile));
                    if (file.exists())
                        file.delete();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 从相机获取图片
     */
    private void getCameraPhoto() {
        if (mTempCameraPhotoName != null) {
            photo = BitmapUtils.secureDecodeFile(mPhotoPath + File.separator
                    + mTempCameraPhotoName);
        }
        if (photo != null) {
            // Example: the first pick writes to "avatar" plus the default extension; after the
            // rename mPhotoName holds the hex digest, so a later pick compresses into a file named
            // after the previous digest before renaming it to its own.
            if (mPhotoName == null) {
                mPhotoName = "avatar"
                        + getString(R.string.default_image_extension);
            }
            File file = PhotoUploadUtils.compressUploadPhoto(photo, mPhotoPath,
                    mPhotoName);
            // md5 is set from the compressed file before the rename, so save sends this digest
            // even if renameTo fails and the preview is not updated.
            md5 = MD5Generator.getMD5(file);
            mPhotoName = MD5Generator.byteToHexString(md5);
            File newFile = new File(mPhotoPath + File.separator + mPhotoName);
            if (file.renameTo(newFile)) {
                avatar.setImageBitmap(BitmapUtils.secureDecodeFile(mPhotoPath
                        + File.separator + mPhotoName));
            }
        }
    }

    /**
     * 从相册获取图片
     */
    private void getAlbumPhoto(Uri uri) {

        // The temp file is removed right after decoding, since the bitmap is then held in memory.
        File tempfile = new File(mPhotoPath + File.separator + "temp_image");
        photo = BitmapUtils.secureDecodeFile(PhotoUploadUtils.getPathIfFail(this, uri, tempfile));
        if (tempfile.exists()) {
            tempfile.delete();
        }
        if (photo != null) {
            // Same naming, digest and rename steps as getCameraPhoto.
            if (mPhotoName == null) {
                mPhotoName = "avatar"
                        + getString(R.string.default_image_extension);
            }
            File file = PhotoUploadUtils.compressUploadPhoto(photo, mPhotoPath,
                    mPhotoName);
            md5 = MD5Generator.getMD5(file);
            mPhotoName = MD5Generator.byteToHexString(md5);
            File newFile = new File(mPhotoPath + File.separator + mPhotoName);
            if (file.renameTo(newFile)) {
                avatar.setImageBitmap(BitmapUtils.secureDecodeFile(mPhotoPath
                        + File.separator + mPhotoName));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles the last picked bitmap to free its pixel memory; nulling the field prevents a
        // second recycle.
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
        BaseApplication.app.unRegisterObserver(uiCallbackObserver.getSUIObserver());
        super.onDestroy();
    }

    @Override
    public boolean onSuccess(int reqCode, Object obj, String className) {
        // Dismisses the progress dialog for any request, and only a set-friend-info reply closes
        // the screen; both callbacks return false.
        dialog.dismiss();
        switch (reqCode) {
            case JalrafenMessageCommon.Command.TN_CMD_SET_FRIEND_INFO:
                finish();
                break;
        }
        return false;
    }

    @Override
    public boolean onFailure(int reqCode, int errCode, Object obj, String className) {
        // A failure leaves the screen open with the entered name and avatar, so save can be tried
        // again.
        dialog.dismiss();
        return false;
    }
}
