/*
 * Lets the user create or edit a refill reminder: the pill name, the next alarm time and a pill
 * photo, either taken with the camera screen or copied from an earlier alarm description.
 * getIntentBundle builds a fresh reminder entity when no extras arrive, or loads the stored one by
 * "alarm_id". initView and initData then fill the views from that entity. The popups and the
 * camera result write back into the shared mCalendar and entity. Save adds or updates the reminder
 * through the refill reminder manager, the left button restores the original image hashes, and all
 * three exits end in onBackPressed, which logs an analytics event.
 */
package com.jalrafen.sdk.ui.feature.device.more;

import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescHistoryEntity;
import com.jalrafen.sdk.support.data.db.struct.RefillReminderEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.alarm.camera.CameraCaptureActivity;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.PopupDateSelect;
import com.jalrafen.sdk.ui.widget.PopupPillSelect;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.ImageLoaderUtils;
import com.jalrafen.sdk.utils.tools.LanguageUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddRefillReminderActivity  extends BaseActivity {



    private TextView mDateTime;

    private EditText mPillName;

    private PopupDateSelect mPopupDateSelect;

    private Calendar mCalendar;

    private PopupPillSelect mPopupPill;

    private DisplayImageOptions mOptions;

    private TextView mSelectFromHistory;

    private CircleImageView mPillImage;

    private TextView mDeleteRefillReminder;


    private List<BoxAlarmDescHistoryEntity> mHistory = new ArrayList<>();

    /**
     * Stays -1 for a new reminder; initData tests it to choose between showing the stored time and
     * photo or the defaults.
     */
    private int alarmId = -1;

    /**
     * Chooses between update and add when the reminder is saved.
     */
    private boolean mIsEdit = false;

    private RefillReminderEntity mReminderEntity;

    /**
     * Image and thumbnail hashes the entity had when the screen opened (null for a new reminder);
     * the left button puts them back on the entity.
     */
    private byte[] mOriginImageMd5;

    private byte[] mOriginThumbnailMd5;

    /**
     * Hashes of the latest photo taken in this session. Its files are found by rebuilding the path
     * from these hashes, and are deleted when the photo is replaced, when a history entry is
     * picked, or when the user backs out.
     */
    private byte[] mTempCameraImageMd5;

    private byte[] mTempCameraThumbnailMd5;

    /**
     * True while the entity's image is a photo taken in this session, so its files belong to this
     * screen and may be deleted.
     */
    private boolean isCameraPhoto;

    /**
     * Analytics attributes: "Type" is 1 after save and 2 after delete, and onBackPressed adds
     * "Days".
     */
    private Map<String, Object> attributes = new HashMap<>();

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_add_refill_reminder);
    }

    @Override
    protected void setToolbarView() {
        setTitleText(RIGHT, R.string.add_alarm_save, 0);
        setLeftTitle(getString(R.string.back));
    }

    @Override
    protected boolean getIntentBundle() {
        // With no extras this is a new reminder: next alarm time is now in seconds, the
        // description is empty and the pill count is 1.
        if (getIntent() == null || getIntent().getExtras() == null) {
            setCenterTitle(R.string.add_a_refill_reminder);
            mReminderEntity = new RefillReminderEntity();
            mReminderEntity.next_alarm_time = (int) (System.currentTimeMillis() / 1000);
            mReminderEntity.pill_desc = "";
            mReminderEntity.pill_num = 1;
            mIsEdit = false;
        } else {
            // Edit mode looks up the stored entity by id, with -1 used when "alarm_id" is absent;
            // the second setCenterTitle call replaces the description title.
            alarmId = getIntent().getExtras().getInt("alarm_id", -1);
            mReminderEntity = BaseApplication.mQQCore.mRefillReminderManager.get(alarmId);
            setCenterTitle(mReminderEntity.pill_desc);
            mIsEdit = true;
            setCenterTitle(R.string.edit);
            mOriginImageMd5 = mReminderEntity.image_md5;
            mOriginThumbnailMd5 = mReminderEntity.thumbnail_md5;
        }
        return true;
    }

    @Override
    protected void initView() {
        mDateTime = (TextView) findViewById(R.id.date_time);
        mPillName = (EditText) findViewById(R.id.set_pills_item_name);
        mSelectFromHistory = (TextView) findViewById(R.id.set_alarm_select_history);
        mPillImage = (CircleImageView) findViewById(R.id.set_pills_item_image);
        mDeleteRefillReminder = (TextView) findViewById(R.id.delete_reminder);
        mDateTime.setOnClickListener(this);
        mSelectFromHistory.setOnClickListener(this);
        mPillImage.setOnClickListener(this);
        mDeleteRefillReminder.setOnClickListener(this);

        mPopupDateSelect = new PopupDateSelect(this, onDateSelectedListener,
                mReminderEntity.next_alarm_time);

        mPopupPill = new PopupPillSelect(this);
        mPopupPill.setAnimListener(mPillSelectListener);
        // Touching the background hides the soft keyboard; returning false lets the touch go on to
        // other handlers.
        findViewById(R.id.activity_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ScreenUtils.hideSoftInputFromWindlw(AddRefillReminderActivity.this,v);
                return false;
            }
        });

    }

    @Override
    protected void initData() {
        // The default image options use a Chinese or an English placeholder drawable, depending on
        // the language.
        mOptions = ImageLoaderUtils.getDisplayImageOptions(LanguageUtils.isZH() ? R.drawable
                .alarm_extra_info_ch : R.drawable.alarm_extra_info_en);

        mCalendar = Calendar.getInstance();
        if (alarmId != -1) {
            // next_alarm_time holds seconds; multiplying by 1000L makes the product a long, so
            // large times don't overflow int.
            mCalendar.setTimeInMillis(mReminderEntity.next_alarm_time * 1000L);
            String imgurl = null;
            if (!StringUtils.isEmpty(mReminderEntity.thumbnail_md5)) {
                imgurl = "file://"
                        + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mReminderEntity.thumbnail_md5));
            }
            ImageLoader.getInstance().displayImage(imgurl, mPillImage,
                    mOptions, null);
            mDeleteRefillReminder.setVisibility(View.VISIBLE);
        } else {
            // New reminders default to ten days from now
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            mCalendar.add(Calendar.DATE, 10);
            mDeleteRefillReminder.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("", mPillImage, mOptions, null);
        }
        mPillName.setText(mReminderEntity.pill_desc);
        // Puts the cursor after the last character of the name.
        mPillName.setSelection(mReminderEntity.pill_desc.length());
        mPillName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                mPopupPill.dismiss();
                mPopupDateSelect.dismiss();
            }
        });

        // The label is "today" when the day difference is 0. Otherwise date_format is filled as
        // month, day, weekday for Chinese, with the zero-based MONTH plus 1, or as weekday, month
        // name, day for other languages.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        String date;
        if (TimeUtils.getDayDiff(mCalendar, c) == 0) {
            date = getString(R.string.today);
        } else {
            if (LanguageUtils.isZH()) {
                date = getString(R.string.date_format,
                        mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH),
                        TimeUtils.getWeek(mCalendar.get(Calendar.DAY_OF_WEEK)));
            } else {
                date = getString(R.string.date_format,
                        TimeUtils.getWeek(mCalendar.get(Calendar.DAY_OF_WEEK)),
                        TimeUtils.getMonth(mCalendar.get(Calendar.MONTH)),
                        (mCalendar.get(Calendar.DAY_OF_MONTH)));
            }
        }
        if (DateFormat.is24HourFormat(this)) {
            mDateTime.setText(String.format("%s %02d:%02d", date, mCalendar.get(Calendar
                    .HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE)));
        } else {
            // Calendar.HOUR runs 0 to 11, so 0 is shown as 12: 00:30 becomes "Today, 12:30 AM" and
            // 13:05 becomes "Today, 01:05 PM"; AM_PM 1 means PM.
            int hour = mCalendar.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
            mDateTime.setText(String.format("%s, %02d:%02d %s", date, hour,
                    mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.AM_PM) == 1 ? "PM" : "AM"));
        }

        // The history link is hidden when there are no earlier alarm descriptions; otherwise the
        // entries feed the pill popup.
        mHistory = BaseApplication.mQQCore.mMemoBoxAlarmManager.getAlarmDescHistroyEntity();
        if (mHistory.size() == 0) {
            mSelectFromHistory.setVisibility(View.GONE);
        } else {
            mSelectFromHistory.setVisibility(View.VISIBLE);
            mPopupPill.setData(mHistory);
        }
    }

    /**
     * The date and history rows toggle their popups, the image opens the camera capture screen,
     * and delete removes the reminder and leaves with Type 2.
     */
    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.date_time) {
            if (mPopupDateSelect.isShowing()) {
                mPopupDateSelect.dismiss();
            } else {
                mPopupDateSelect.showAtLocation(mDateTime, Gravity.BOTTOM, 0, 0, mCalendar);
            }
        } else if (id == mSelectFromHistory.getId()) {
            if (mPopupPill.isShowing()) {
                mPopupPill.dismiss();
            } else {
                mPopupPill.showAtLocation(mSelectFromHistory, Gravity.BOTTOM, 0, 0);
            }
        } else if (id ==  R.id.set_pills_item_image) {
            // The static flag is set before the capture screen starts, so a second tap can't open
            // another one while it is set.
            if (!CameraCaptureActivity.isCaptureActivity) {
                CameraCaptureActivity.isCaptureActivity = true;
                Intent intent = new Intent(this, CameraCaptureActivity.class);
                intent.putExtra("CAMERA_ITEM_INDEX", 0);
                intent.putExtra("show_camera_tip", true);
                startActivityForResult(intent, 2001);
            }
        } else if (id ==  R.id.delete_reminder) {
            BaseApplication.mQQCore.mRefillReminderManager.delete(mReminderEntity);
            attributes.put("Type", 2);
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code, so any RESULT_OK result is read
        // as a camera photo with the extras below.
        switch (resultCode) {
            case RESULT_OK:
                int item_index = data.getIntExtra("CAMERA_ITEM_INDEX", 0);
                String filePath = data.getStringExtra("CAMERA_IMG_PATH");
                byte[] md5 = data.getByteArrayExtra("CAMERA_IMG_MD5");
                String thumnailPath = data.getStringExtra("THUMNAIL_IMG_PATH");
                byte[] thumnailmd5 = data.getByteArrayExtra("THUMNAIL_IMG_MD5");
                // Discard the photo taken earlier in this session
                if (isCameraPhoto) {
                    File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mTempCameraImageMd5)));
                    FileUtils.deleteFile(file);
                    File thumbfile = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mTempCameraThumbnailMd5)));
                    FileUtils.deleteFile(thumbfile);
                }
                // The new photo becomes both the temp photo and the entity's image; setting
                // isCameraPhoto means a later replacement or cancel deletes these files.
                mTempCameraImageMd5 = md5;
                mTempCameraThumbnailMd5 = thumnailmd5;
                mReminderEntity.image_md5 = mTempCameraImageMd5;
                mReminderEntity.thumbnail_md5 = mTempCameraThumbnailMd5;
                isCameraPhoto = true;
                String imgurl = null;
                if (!StringUtils.isEmpty(mReminderEntity.thumbnail_md5)) {
                    imgurl = "file://"
                            + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mReminderEntity.thumbnail_md5));
                }
                 ImageLoader.getInstance().displayImage(imgurl,
                        mPillImage,
                        mOptions, null);
                break;
        }
    }

    /**
     * Backing out without saving deletes this session's photo files, puts the original hashes back
     * on the entity, then leaves through onBackPressed.
     */
    @Override
    protected void onLeftButtonClicked() {
        if (isCameraPhoto) {
            File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mTempCameraImageMd5)));
            FileUtils.deleteFile(file);
            File thumbfile = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mTempCameraThumbnailMd5)));
            FileUtils.deleteFile(thumbfile);
        }
        mReminderEntity.image_md5 = mOriginImageMd5;
        mReminderEntity.thumbnail_md5 = mOriginThumbnailMd5;
        onBackPressed();
    }

    @Override
    protected void onRightBtnClicked() {
        // The chosen calendar time is stored as whole seconds in an int; an empty name falls back
        // to the default pill string.
        mReminderEntity.next_alarm_time = (int) (mCalendar.getTimeInMillis() / 1000);
        mReminderEntity.pill_desc = TextUtils.isEmpty(mPillName.getText().toString()) ?
                getString(R.string.add_alarm_default_pills) : mPillName.getText()
                .toString();

        if (mIsEdit) {
            BaseApplication.mQQCore.mRefillReminderManager.update(mReminderEntity);
        } else {
            BaseApplication.mQQCore.mRefillReminderManager.add(mReminderEntity);
        }
        attributes.put("Type", 1);
        onBackPressed();
    }

    /**
     * Runs when the history popup's animation ends with the chosen entry, and copies its
     * description and image hashes into the form and the entity.
     */
    private PopupPillSelect.AnimListener mPillSelectListener = new PopupPillSelect.AnimListener() {

        @Override
        public void animationEnd(BoxAlarmDescHistoryEntity entity) {
            BoxAlarmDescEntity descEntity = entity.cloneBoxAlarmDescEntity();
            String imgUrl = null;
            if (!StringUtils.isEmpty(descEntity.thumbnail_md5)) {
                imgUrl = "file://"
                        + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(descEntity.thumbnail_md5));
            }
            ImageLoader.getInstance().displayImage(imgUrl, mPillImage,
                    mOptions, null);
            mPillName.setText(descEntity.desc);
            mPillName.setSelection(descEntity.desc.length());
            // The session photo is deleted first because the entity stops pointing at it; clearing
            // the flag keeps later cancels from deleting the history entry's images.
            if (isCameraPhoto) {
                File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mTempCameraImageMd5)));
                FileUtils.deleteFile(file);
                File thumbfile = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mTempCameraThumbnailMd5)));
                FileUtils.deleteFile(thumbfile);
            }
            mReminderEntity.image_md5 = descEntity.image_md5;
            mReminderEntity.thumbnail_md5 = descEntity.thumbnail_md5;
            isCameraPhoto = false;
        }
    };

    /**
     * Takes the popup's Calendar object as mCalendar and shows the popup's own formatted string
     * instead of the format built in initData.
     */
    private PopupDateSelect.OnDateSelectedListener onDateSelectedListener = new PopupDateSelect.OnDateSelectedListener() {
        @Override
        public void select(Calendar curDate, String dateString) {
            mCalendar = curDate;
            mDateTime.setText(dateString);
        }
    };

    /**
     * "Days" is the day difference between the chosen date and now, sent with the REFILL_REMINDER
     * event together with any "Type" set before.
     */
    @Override
    public void onBackPressed() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        attributes.put("Days", TimeUtils.getDayDiff(mCalendar, c));
        AnaliticsEvents.trackEvent(AnaliticsEvents.REFILL_REMINDER, attributes);
        super.onBackPressed();
    }
}
