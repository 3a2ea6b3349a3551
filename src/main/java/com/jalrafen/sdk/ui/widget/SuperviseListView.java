/*
 * Builds a vertical stack of tappable rows, one per entity in a caller-supplied list, showing
 * supervise requests and supervised friends with a name, a right-hand status text and a round
 * avatar. Callers hand over the list with setListData and then call notifyDataChanged, which
 * removes every existing row and inflates fresh ones through getView, so list changes appear only
 * after that call. getView picks the title, status and avatar by entity type, and friend avatars
 * come either from a local file or from a download through the shared ImageLoader. Row taps are
 * passed, with that row's entity, to the listener set by setOnItemClickLisenter.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SuperviseListView extends LinearLayout {
    private OnItemClickLisenter lisenter;
    private Context mContext;
    /**
     * Starts empty, so calling notifyDataChanged before setListData builds no rows. setListData
     * stores the caller's list reference, so later edits to that list appear at the next
     * notifyDataChanged.
     */
    private List<Entity> listData = new ArrayList<Entity>();
    /**
     * Avatar side in pixels: 25dp converted once in initView for this view's context, and used for
     * friend placeholder avatars.
     */
    private int width;

    public SuperviseListView(Context context) {
        super(context);
        initView(context);
    }

    public SuperviseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SuperviseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        setOrientation(VERTICAL);
        width = ScreenUtils.dip2px(context, 25);
        mContext = context;

    }

    public void setListData(List<Entity> listData) {
        this.listData = listData;
    }

    public void notifyDataChanged() {
        // Rows are rebuilt from scratch rather than reused, so N entities give exactly N children
        // in list order, and the position handed to getView equals the list index.
        removeAllViews();
        for (int i = 0; i < listData.size(); i++) {
            addView(getView(listData.get(i), i));
        }
    }

    private View getLine() {
        View view = new View(mContext);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dip2px(mContext, 1));
        layoutParams.leftMargin = ScreenUtils.dip2px(mContext, 10);
        layoutParams.rightMargin = ScreenUtils.dip2px(mContext, 10);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getResources().getColor(R.color.main_backgroud));
        return view;
    }

    private View getView(final Entity entity, final int position) {
        // The layout must contain a SettingItem and a tip image with these ids, otherwise the cast
        // and the calls below fail.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_device_list, null);
        SettingItem setsItem = (SettingItem) convertView.findViewById(R.id.adapter_device_list_item);
        ImageView tipImage = (ImageView) convertView.findViewById(R.id.tip_image);
        // Defaults are reset first so that each type branch only overrides what differs. Entities
        // of any other type keep these defaults, and this method sets no title for them.
        setsItem.getTexRight().setText("");
        setsItem.getArrowView().setVisibility(View.VISIBLE);
        setsItem.getTexRight().setTextColor(getResources().getColor(R.color.basic_gray));
        if (entity instanceof SuperviseMemoBoxEntity) {
            final SuperviseMemoBoxEntity superviseMemoBoxEntity = (SuperviseMemoBoxEntity) entity;
            // GPRS requests show the ID with a state text from getStateString. Friend requests
            // show the nickname with a fixed waiting text and hide the arrow. Other types keep the
            // defaults set above.
            switch (superviseMemoBoxEntity.getType()) {
                case AppConstants.Supervise.TYPE_GPRS_WAITING:
                    setsItem.getTextView().setText(superviseMemoBoxEntity.ID);
                    setsItem.getTexRight().setText(getStateString(superviseMemoBoxEntity.getState()));
                    break;
                case AppConstants.Supervise.TYPE_FRIEND_WAITING:
                    setsItem.getTextView().setText(superviseMemoBoxEntity.nickName);
                    setsItem.getTexRight().setText(mContext.getString(R.string.waiting_for_reply));
                    setsItem.getArrowView().setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            Bitmap bitmap = null;
            // This must run after the switch because the placeholder is drawn from the trimmed
            // title that was just set, passed through StringUtils.getStringSX.
            bitmap = BitmapUtils.getDefaultHeadBitmap(superviseMemoBoxEntity.uid, ScreenUtils.dip2px(mContext, 25), ScreenUtils.dip2px(mContext, 25), StringUtils.getStringSX(setsItem.getTextView().getText().toString().trim()));
            setsItem.getImageView().setImageBitmap(bitmap);

        } else if (entity instanceof FriendInfoEntity) {
            FriendInfoEntity friendInfoEntity = (FriendInfoEntity) entity;
            // For a virtual account with no tag name, the row falls back to the nickname and shows
            // the incomplete-profile text. The supervised-status check runs afterwards, so an
            // account bound by someone else shows the red bound text in place of that notice.
            if (friendInfoEntity.isVirtualAccount()) {
                if (TextUtils.isEmpty(friendInfoEntity.tag_name)) {
                    setsItem.getTextView().setText(friendInfoEntity.nick_name);
                    setsItem.getTexRight().setText(mContext.getString(R.string.supervise_status_profile_incomplete));
                } else {
                    setsItem.getTextView().setText(friendInfoEntity.tag_name);
                }
                if (friendInfoEntity.supervised_status == AppConstants.Supervise.SS_SUPERVISED_BUT_UNAVAILABLE) {//被绑定
                    setsItem.getTexRight().setText(mContext.getString(R.string.supervise_status_binded_by_other));
                    setsItem.getTexRight().setTextColor(mContext.getResources().getColor(R.color.basic_red));
                }
            } else {
                if (TextUtils.isEmpty(friendInfoEntity.tag_name)) {
                    setsItem.getTextView().setText(friendInfoEntity.nick_name);
                } else {
                    setsItem.getTextView().setText(friendInfoEntity.tag_name);
                }
            }
            // The local avatar is keyed by head_portrait_md5. When it is missing, a default
            // placeholder is shown first so the row has an image while any download runs.
            if (!(BaseApplication.mQQCore.mMemoBoxResourceManager.isResourceExists(friendInfoEntity.head_portrait_md5))) {
                Bitmap bitmap = BitmapUtils.getDefaultHeadBitmap(friendInfoEntity.uid, width, width, StringUtils.getStringSX(setsItem.getTextView().getText().toString().trim()));
                setsItem.getImageView().setImageBitmap(bitmap);
                //添加头像下载,如果本地头像不存在
                //设置图片的参数
                if (!(StringUtils.isEmpty(friendInfoEntity.head_portrait_url))) {
                    // The download is cached on disk. The completion callback replaces the
                    // placeholder with a circle-cropped copy of the loaded bitmap. The start,
                    // failure and cancel callbacks do nothing here.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheOnDisk(true).postProcessor(null).build();
                    ImageLoader.getInstance().displayImage(friendInfoEntity.head_portrait_url, setsItem.getImageView(), options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    ((ImageView) view).setImageBitmap(BitmapUtils.getCircleBitmap(loadedImage));
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                }
            } else {
                // The local avatar's file path is built from the hex form of the md5 bytes, then
                // the file is decoded and circle-cropped.
                setsItem.getImageView().setImageBitmap(BitmapUtils.getCircleBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(friendInfoEntity.head_portrait_md5)))));
            }

        }
        tipImage.setVisibility(View.GONE);
        // The listener field is read at click time, so a listener set after the rows are built
        // still receives taps. The captured final entity lets each row report its own entity.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lisenter != null) {
                    lisenter.onItemClick(entity);
                }
            }
        });
        return convertView;
    }

    private String getStateString(int state) {
        // Only the two waiting states map to text. Any other state returns an empty string, which
        // leaves the right text blank.
        String stateStr = "";
        if (state == AppConstants.Supervise.WAITING_ACCEPT_TIMEOUT) {
            stateStr = mContext.getString(R.string.supervise_status_authorize_time_out);
        } else if (state == AppConstants.Supervise.WAITING_ACCEPTING) {
            stateStr = mContext.getString(R.string.waiting_for_reply);
        }
        return stateStr;
    }

    public interface OnItemClickLisenter {
        public void onItemClick(Entity entity);
    }

    public void setOnItemClickLisenter(OnItemClickLisenter lisenter) {
        this.lisenter = lisenter;
    }
}
