/*
 * Lists the friend entries from the app core's friend manager with an avatar, nickname, optional
 * tag label and status, and opens a search screen for adding more. The list is reloaded on every
 * onResume and after the search screen returns a result code equal to ADD_FAMILY, so changes made
 * on other screens show when the user comes back. MyAdapter fills recycled rows from the current
 * list. Avatars come from a local file keyed by the portrait MD5 when it exists, otherwise from a
 * coloured initial plus an optional remote download. Only rows whose added value is 0 are
 * clickable and lead to the friend's settings screen, and leaving with Back reports RESULT_OK to
 * the caller.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FamilyManagementActivity extends BaseActivity {

    private List<FriendInfoEntity> mFriendInfoEntityList = new ArrayList<FriendInfoEntity>();
    private TextView mFamilyManagementNone;
    private MyAdapter mMyAdapter;
    private ListView mListView;
    private TextView activity_family_list__hint;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_family_list);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.management));
        mtitleLeft.setText(getString(R.string.back));
    }

    @Override
    protected void initView() {
        activity_family_list__hint = (TextView) findViewById(R.id.activity_family_list__hint);
        // The hint depends on the SDKSetting.IS_CHINA_VERSION flag, choosing between two search
        // prompts.
        activity_family_list__hint.setHint(SDKSetting.IS_CHINA_VERSION ? R.string.search_account_to_add_family2 : R.string.search_account_to_add_family);
        mFamilyManagementNone = (TextView) findViewById(R.id.family_managenment_none);
        mListView = (ListView) findViewById(R.id.listview);
        ViewGroup mSearch = (ViewGroup) findViewById(R.id.search);
        mSearch.setOnClickListener(this);
        mFamilyManagementNone.setText(getString(R.string.family_none, getString(R.string.app_name)));
        mMyAdapter = new MyAdapter();
        mListView.setAdapter(mMyAdapter);
    }

    /**
     * Left empty because loading happens in onResume, which also covers the first display.
     */
    @Override
    protected void initData() {
    }

    @Override
    protected void onResume() {
        // Reloading here rather than in initData picks up changes made in FamilySettingActivity,
        // which is started without a result and so gives this screen no other signal. This relies
        // on initView having created mMyAdapter and mListView.
        refreshData();
        super.onResume();
    }

    @Override
    protected void onRightBtnClicked() {
        super.onRightBtnClicked();
    }

    @Override
    public void onDebounceClick(View v) {
        int vid = v.getId();
        if (vid == R.id.search) {// 搜索家人
            Intent intent = new Intent(FamilyManagementActivity.this, SearchActivity.class);
            startActivityForResult(intent, IntentCodes.ADD_FAMILY);
        }
    }

    private void refreshData() {
        mFriendInfoEntityList = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendEntityList();
        mMyAdapter.notifyDataSetChanged();
        // With zero friends the ListView is set to GONE so it takes no space; one or more entries
        // make it visible again.
        mListView.setVisibility(mFriendInfoEntityList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFriendInfoEntityList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(FamilyManagementActivity.this).inflate(R.layout.adapter_family_list, null);
                holder.avatar = (CircleImageView) v.findViewById(R.id.avatar);
                holder.name = (TextView) v.findViewById(R.id.title);
                holder.status = (TextView) v.findViewById(R.id.status);
                holder.lay = (ViewGroup) v.findViewById(R.id.item_lay);
                holder.avatar_name = (TextView) v.findViewById(R.id.avatar_text);
                holder.comment = (TextView) v.findViewById(R.id.comment);
                holder.arrow = v.findViewById(R.id.arrow);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();
            final FriendInfoEntity mFriendInfoEntity = mFriendInfoEntityList.get(position);
            // A recycled row may still have a pending load of an earlier friend's portrait.
            ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
            // Without a cached portrait, show a coloured initial until the remote image arrives
            if (!BaseApplication.mQQCore.mMemoBoxResourceManager.isResourceExists(mFriendInfoEntity.head_portrait_md5)) {
                // The placeholder is drawn first so a recycled row never shows the previous
                // friend's portrait while the download is pending.
                showAvatar(holder, mFriendInfoEntity);
                if (mFriendInfoEntity.head_portrait_url != null) {
                    // The image loader caches the portrait on disk, and no post-processing is
                    // applied to the decoded bitmap.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheOnDisk(true)
                            .postProcessor(null)
                            .build();
                    // A final copy of the holder is needed so the anonymous listener can reach the
                    // initial's text view.
                    final ViewHolder avatarHolder = holder;
                    ImageLoader.getInstance().displayImage(mFriendInfoEntity.head_portrait_url, holder.avatar, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Clears the initial so it no longer overlays the downloaded portrait;
                            // on failure or cancellation the placeholder stays.
                            avatarHolder.avatar_name.setText("");
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            } else {
                holder.avatar_name.setText("");
                // The local file path is built from the portrait MD5 bytes turned into a hex
                // string, the same MD5 that isResourceExists was checked with.
                holder.avatar.setImageBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mFriendInfoEntity.head_portrait_md5))));
            }
            holder.name.setText(mFriendInfoEntity.nick_name);
            // Both branches set visibility because a recycled row may carry the previous friend's
            // tag state.
            if (TextUtils.isEmpty(mFriendInfoEntity.tag_name)) {
                holder.comment.setVisibility(View.GONE);
            } else {
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(getString(R.string.tag_name, mFriendInfoEntity.tag_name));
            }
            if (mFriendInfoEntity.added == 0) {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.status.setText(getString(R.string.added));
                holder.lay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FamilyManagementActivity.this, FamilySettingActivity.class);
                        intent.putExtra("friend", mFriendInfoEntity.uid);
                        startActivity(intent);
                    }
                });
            } else {
                holder.arrow.setVisibility(View.GONE);
                holder.status.setText(getString(R.string.waiting_for_reply));
                // Clearing the listener matters on recycled rows, which could otherwise keep a
                // click handler from an added friend and open settings for the wrong uid.
                holder.lay.setOnClickListener(null);
            }
            return v;
        }

        private void showAvatar(ViewHolder holder, FriendInfoEntity mFriendInfoEntity) {
            // The placeholder colour comes from Constants.getDefaultAvatarColor applied to the
            // uid, and the text from StringUtils.getStringSX applied to the nickname.
            int color = Constants.getDefaultAvatarColor(mFriendInfoEntity.uid);
            holder.avatar.setImageBitmap(BitmapUtils.getColorBitmap(color));
            holder.avatar_name.setText(StringUtils.getStringSX(mFriendInfoEntity.nick_name));
        }
    }

    /**
     * Holds a row's child views so getView looks them up only once per inflated row; the holder
     * travels in the row's tag.
     */
    class ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView status;
        ViewGroup lay;
        TextView avatar_name;
        TextView comment;
        View arrow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Follows the same rule as FamilyListActivity: this refresh runs only when the search
        // screen returns ADD_FAMILY as its result code.
        if (requestCode == IntentCodes.ADD_FAMILY && requestCode == resultCode) {
            refreshData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
