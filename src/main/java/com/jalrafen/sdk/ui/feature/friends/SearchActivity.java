/*
 * Looks up one user by account string and lets the current user send that user a friend request.
 * Pressing the keyboard search action calls search, which asks the business manager for user info
 * and shows a blocking progress dialog. Replies arrive asynchronously through the registered
 * CommonsObserver, which stores the found user and any existing friend relation, or shows a
 * no-result panel. The single-row adapter then draws that user with an avatar and an action that
 * depends on the relation. Its add button sends the friend request, and the same observer handles
 * the reply; the observer is registered in onCreate and unregistered in onDestroy.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.msgobserver.business.CommonBusiness;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.DialogUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseActivity {

    private String LOG_TAG = SearchActivity.class.getSimpleName();
    private TextView back;
    private ArrayAdapter<String> mArrayAdapter;
    private AutoCompleteTextView mSearchEdit;
    private MyAdapter mMyAdapter;
    /**
     * The user from the last successful query; null makes the adapter report zero rows, so the
     * list is empty.
     */
    private UserInfoEntity mResultData;
    private DialogProgress mDialog;
    private String mReqKeyword; // 请求的用户账号
    /**
     * The current user's relation to mResultData; null means no relation exists and the row offers
     * the add button, otherwise its added field picks the row state.
     */
    private FriendInfoEntity mFriendInfoEntity;
    private ViewGroup mNoResult;
    private TextView mNoResultText;
    /**
     * Analytics attributes built up across one add attempt: Entry is set when add is tapped, then
     * elapsed time and result are set when the reply arrives, before the event is tracked.
     */
    private Map<String, Object> addFriendAttributes = new HashMap<>();

    /**
     * Set when a search starts and read when the add reply arrives, so the tracked elapsed time
     * covers search through add result.
     */
    private long mEnterTime;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_search, false);
    }

    @Override
    protected void setToolbarView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request can be sent so that no reply is missed; onDestroy removes
        // it again.
        BaseApplication.app.registerObserver(mSUIObserver);

    }

    protected void initView() {
        ListView mListView = findViewById(R.id.listview);
        mSearchEdit = findViewById(R.id.search_edit);

        back = findViewById(R.id.back);
        mNoResult = findViewById(R.id.no_result_layout);
        mNoResultText = findViewById(R.id.noresult_text);


        back.setOnClickListener(this);

        // One dialog serves both the search and the add request; the observer dismisses it on
        // every update it receives.
        mDialog = new DialogProgress(this);
        mMyAdapter = new MyAdapter();
        mListView.setAdapter(mMyAdapter);

        String[] arr = {"aa", "aab", "aac"};
        mArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_list_item_1,
                arr);
        mSearchEdit.setAdapter(mArrayAdapter);
    }

    protected void initData() {
        // The hint text depends on the regional build flag.
        mSearchEdit.setHint(SDKSetting.IS_CHINA_VERSION ? R.string.search_account_to_add_family2 : R.string.search_account_to_add_family);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String s = mSearchEdit.getText().toString();
                    // Empty input does nothing; input exactly equal to the signed-in user's email
                    // shows the cannot-add-yourself alert without sending any query.
                    if (!s.equals("")) {
                        if (s.equals(BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo().email)) {
                            DialogUtils.alertDialg(SearchActivity.this, RetCodes.getRetString(JalrafenMessageCommon.RetCode.TN_RT_CAN_NOT_ADD_YOURSELF));
                        } else {
                            AnaliticsEvents.trackEvent(AnaliticsEvents.SEARCH_ACCOUNT);
                            mEnterTime = System.currentTimeMillis();
                            search(s);
                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Receives results for every command, not only this screen's; only user-info and add-friend
     * replies change the UI, while other codes still close the dialog.
     */
    private CommonsObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(final int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            mDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Timeouts are checked before the command type, so a timed-out search or add
                    // both show the no-result panel with the timeout text.
                    if (CommonBusiness.isTimeout(msg.code)) {
                        mNoResult.setVisibility(View.VISIBLE);
                        mNoResultText.setText(getString(R.string.add_friend_timeout));
                    } else {

                        switch (msg.mCmdCode) {
                            // user info query result
                            case JalrafenMessageCommon.Command.TN_CMD_QRY_USERINFO:

                                // Code 0 means the user was found; msg.obj is cast to
                                // UserInfoEntity, and the friend lookup may return null when no
                                // relation exists.
                                if (msg.code == 0) {
                                    mResultData = (UserInfoEntity) msg.obj;
                                    LogUtils.e(LOG_TAG, "mSUIObserver.runOnUiThread", mResultData.toString());
                                    mFriendInfoEntity = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendInfoByUserInfo(mResultData);
                                    LogUtils.e(LOG_TAG, "mSUIObserver.runOnUiThread", "mFriendInfoEntity:" + mFriendInfoEntity);
                                } else {
                                    // Clearing the result drops getCount to 0, so a row left from
                                    // an earlier search disappears.
                                    mResultData = null;
                                    mNoResult.setVisibility(View.VISIBLE);
                                    mNoResultText.setText(getString(R.string.tn_rt_user_not_found));
                                }
                                // Runs for both outcomes so the list always matches mResultData.
                                mMyAdapter.notifyDataSetChanged();
                                break;

                            // add friend request result
                            case JalrafenMessageCommon.Command.TN_CMD_ADD_FRIEND:
                                // Whole seconds by integer division: 4500 ms since the search
                                // gives 4.
                                addFriendAttributes.put(AnaliticsEvents.ATTR_ELAPSETIME, (System.currentTimeMillis() - mEnterTime) / 1000);
                                if (msg.code == 0) {
                                    addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, 0);
                                    AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DRIEND, addFriendAttributes);
                                    // On success the caller receives ADD_FAMILY as the result code
                                    // and this screen closes.
                                    SearchActivity.this.setResult(IntentCodes.ADD_FAMILY);
                                    SearchActivity.this.finish();
                                } else if (msg.code == JalrafenMessageCommon.RetCode.TN_RT_CAN_NOT_ADD_YOURSELF) {
                                    addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, msg.code);
                                    AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DRIEND, addFriendAttributes);
                                    DialogUtils.alertDialg(SearchActivity.this, RetCodes.getRetString(JalrafenMessageCommon.RetCode.TN_RT_CAN_NOT_ADD_YOURSELF));
                                } else {
                                    addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, msg.code);
                                    AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DRIEND, addFriendAttributes);
                                    DialogUtils.alertDialg(SearchActivity.this, getString(R.string.add_friend_timeout));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    };

    /**
     * 搜索指定账号的用户
     *
     * @param keyword 账号
     */
    private void search(String keyword) {
        mReqKeyword = keyword;
        BaseApplication.mQQCore.mBusinessManager.queryUserInfo(keyword);
        mDialog.show();
        mDialog.setCancelable(false);
        mNoResult.setVisibility(View.GONE);
    }

    /**
     * Shows at most one row, the searched user, read straight from the activity's fields.
     */
    class MyAdapter extends BaseAdapter {

        public MyAdapter() {
        }

        @Override
        public int getCount() {
            return mResultData == null ? 0 : 1;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; getView reads mResultData and mFriendInfoEntity directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Reuses a recycled row and its cached ViewHolder, so every view state set below must
            // be set again on each call.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SearchActivity.this)
                        .inflate(R.layout.adapter_family_list, null);
                holder.avatar = (CircleImageView) convertView
                        .findViewById(R.id.avatar);
                holder.name = (TextView) convertView
                        .findViewById(R.id.title);
                holder.add = (TextView) convertView
                        .findViewById(R.id.add);
                holder.avatarText = (TextView) convertView
                        .findViewById(R.id.avatar_text);
                holder.status = (TextView) convertView
                        .findViewById(R.id.status);
                holder.arrow = (ImageView) convertView
                        .findViewById(R.id.arrow);
                holder.lay = (ViewGroup) convertView
                        .findViewById(R.id.item_lay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getView is only called when getCount is 1, so mResultData is non-null here.
            holder.name.setText(mResultData.nick_name);

            // The avatar's MD5 bytes are hex-encoded to build a cached image path; if that file
            // exists it is decoded and shown, otherwise the default avatar is drawn and a download
            // URL is requested.
            if (!StringUtils.isEmpty(mResultData.head_portrait_md5)) {
                File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mResultData.head_portrait_md5)));
                if (file.exists()) {
                    holder.avatar.setImageBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mResultData.head_portrait_md5))));
                    // Clears initials a recycled row may still show over the avatar.
                    holder.avatarText.setText("");
                } else {
                    showDefaultAvatar(holder, mResultData.getId(), mResultData.nick_name);
                    BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(mResultData.head_portrait_md5, null);
                }
            } else {
                showDefaultAvatar(holder, mResultData.getId(), mResultData.nick_name);
            }

            // Three row states: added == 0 shows the added status and opens settings on tap; any
            // other added value shows waiting-for-reply with no tap action; no relation shows the
            // add button.
            if (mFriendInfoEntity != null) {
                // 发现已经是指定用户的好友了
                if (mFriendInfoEntity.added == 0) {
                    holder.add.setVisibility(View.GONE);
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(getString(R.string.added));
                    holder.lay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(SearchActivity.this, FamilySettingActivity.class);
                            // The friend's uid is passed under the "friend" key.
                            i.putExtra("friend", mFriendInfoEntity.uid);
                            startActivity(i);
                        }
                    });
                } else {
                    holder.add.setVisibility(View.GONE);
                    holder.arrow.setVisibility(View.GONE);
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status.setText(getString(R.string.waiting_for_reply));
                    // Clears any click listener left by an earlier binding of this recycled row.
                    holder.lay.setOnClickListener(null);
                }
            } else {
                holder.add.setVisibility(View.VISIBLE);
                holder.arrow.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.lay.setOnClickListener(null);

                // Tapping add blocks the screen with the dialog, records Entry 0, and sends a
                // request for mResultData with an empty second argument; the reply reaches the
                // observer as TN_CMD_ADD_FRIEND.
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.show();
                        mDialog.setCancelable(false);
                        addFriendAttributes.put("Entry", 0);
                        BaseApplication.mQQCore.mMemoBoxFriendManager.tryAddNewFriendReq(mResultData, "");
                    }
                });
            }

            return convertView;
        }

        /**
         * The fallback avatar is a solid bitmap whose color comes from the uid, overlaid with text
         * derived from the nickname, so the same user always gets the same color.
         */
        private void showDefaultAvatar(ViewHolder vh, long uid, String nickName) {
            int rgb = Constants.getDefaultAvatarColor(uid);
            vh.avatar.setImageBitmap(BitmapUtils.getColorBitmap(rgb));
            vh.avatarText.setText(StringUtils.getStringSX(nickName));
        }

    }

    /**
     * Caches the row's child views in the row's tag so findViewById runs once per inflated row.
     */
    class ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView add;
        TextView status;
        TextView avatarText;
        ViewGroup lay;
        ImageView arrow;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before teardown so that replies arriving later do not touch this finished
        // activity's views.
        BaseApplication.app.unRegisterObserver(mSUIObserver);
        super.onDestroy();
    }

    @Override
    protected void onRightBtnClicked() {
        super.onRightBtnClicked();
    }

    @Override
    public void onDebounceClick(View v) {
        // The back view is the only one handled here; it closes the screen without setting a
        // result.
        if (v.getId() == R.id.back) {
            finish();
        }
    }

}
