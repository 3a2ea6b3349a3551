/*
 * Searches for a user by account text and lets the current user send that account a supervise
 * request. The keyboard search action calls search, which sends a user-info query through
 * BusinessManager and shows a progress dialog the user cannot cancel. Replies reach mSUIObserver,
 * which is registered in onCreate and removed in onDestroy. It dismisses the dialog and then, on
 * the UI thread, either fills mResultData and mFriendInfoEntity for the list or handles the result
 * of the add request. MyAdapter draws the single result row: a status for a known friend, or an
 * add button that sends the request.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.core.constants.RetCodes;
import com.jalrafen.sdk.core.constants.SDKSetting;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.support.data.db.struct.UserInfoEntity;
import com.jalrafen.sdk.support.msgobserver.BusinessManager;
import com.jalrafen.sdk.support.msgobserver.business.CommonBusiness;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.feature.friends.FamilySettingActivity;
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
import java.util.Timer;
import java.util.TimerTask;

public class AddSuperviseUserActivity extends BaseActivity {
	private String LOG_TAG = AddSuperviseUserActivity.class.getSimpleName();

	private TextView back;
	private ViewGroup mNoResult;
	private TextView mNoResultText;
	/**
	 * The latest search hit; null means the list shows no row, because MyAdapter.getCount returns
	 * 0 then.
	 */
	private UserInfoEntity mResultData;
	/**
	 * Friend record found for mResultData, or null when there is none; it decides which of the
	 * three row states getView draws.
	 */
	private FriendInfoEntity mFriendInfoEntity;
	private AutoCompleteTextView mSearchEdit;
	private DialogProgress mDialog;
	private MyAdapter mMyAdapter;
	/**
	 * Set when a search starts and read when the add reply arrives, so the elapsed time it yields
	 * covers both the search and the add.
	 */
	private long        mEnterTime;
	private ArrayAdapter<String> mArrayAdapter;
	/**
	 * Reused across attempts, so a key put in an earlier attempt stays in the map until it is
	 * overwritten.
	 */
	private Map<String, Object> addFriendAttributes = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays registered until onDestroy, so replies are received for the activity's whole life,
		// including while it is paused.
		BaseApplication.app.registerObserver(mSUIObserver);

	}

	@Override
	protected void setContentViewCreate() {
		setContentView(R.layout.activity_search, false);
	}

	@Override
	protected void setToolbarView() {
	}

	@Override
	protected void initView() {
		mDialog = new DialogProgress(this);
		ListView mListView = (ListView) findViewById(R.id.listview);
		mSearchEdit = (AutoCompleteTextView) findViewById(R.id.search_edit);
		back = (TextView) findViewById(R.id.back);
		mNoResult = (ViewGroup) findViewById(R.id.no_result_layout);
		mNoResultText = (TextView) findViewById(R.id.noresult_text);
		back.setOnClickListener(this);
		mMyAdapter = new MyAdapter();
		mListView.setAdapter(mMyAdapter);

		String[] arr = {"aa", "aab", "aac"};
		mArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, arr);
		mSearchEdit.setAdapter(mArrayAdapter);
	}

	@Override
	protected void initData() {
		mSearchEdit.setHint(SDKSetting.IS_CHINA_VERSION ?
				R.string.search_account_to_add_family2 :
				R.string.search_account_to_add_family);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is acted on, yet true is returned for every action, so
				// the editor treats all actions as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String s = mSearchEdit.getText().toString();
					// Empty text is ignored. The text is not trimmed, so surrounding spaces become
					// part of both the query and the self-check.
					if (!s.equals("")) {
						// 不能添加自己
						if (s.equals(BaseApplication.mQQCore.mMemoBoxAccountManager.getUserInfo().email)) {
							DialogUtils.alertDialg(AddSuperviseUserActivity.this, RetCodes.getRetString(JalrafenMessageCommon.RetCode.TN_RT_CAN_NOT_ADD_YOURSELF));
						} else {
							mEnterTime = System.currentTimeMillis();
							search(s);
						}
					}
				}
				return true;
			}
		});
		
		// Runs once after 500 ms on the timer's own thread. The task cancels the timer itself, so
		// the timer thread ends after that single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				InputMethodManager inputManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown,
				// so the outcome depends on the keyboard's state at that moment.
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 500);

	}



	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		BaseApplication.app.unRegisterObserver(mSUIObserver);
		super.onDestroy();
	}

	/**
	 * Blocks the screen until the observer dismisses the dialog. Hiding the no-result panel first
	 * stops a message from the previous search from lingering.
	 */
	private void search(String keyword) {
		BusinessManager bm = BaseApplication.mQQCore.mBusinessManager;
		mReqKeyword = keyword;
		bm.queryUserInfo(keyword);
		mDialog.show();
		mDialog.setCancelable(false);
		mNoResult.setVisibility(View.GONE);
	}

	@Override
	protected void onRightBtnClicked() {
		super.onRightBtnClicked();
	}

	@Override
	public void onDebounceClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}

	}

	private String mReqKeyword;



	private CommonsObserver mSUIObserver = new CommonsObserver() {
		@Override
		public void onUpdate(final int code, final UIMessage msg) {
			super.onUpdate(code, msg);
			// Dismissed on every reply, whatever the command, before the work is handed to the UI
			// thread.
			mDialog.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A timeout for any command shows the timeout text in the no-result panel and
					// skips the command-specific handling.
					if (CommonBusiness.isTimeout(msg.code)) {
						mNoResult.setVisibility(View.VISIBLE);
						mNoResultText.setText(getString(R.string.add_friend_timeout));
					} else switch (msg.mCmdCode) {
						// 查询用户信息
						case JalrafenMessageCommon.Command.TN_CMD_QRY_USERINFO: {
							// Code 0 means the user was found; the friend lookup then decides
							// whether the row offers an add button or a status.
							if (msg.code == 0) {
								mResultData = (UserInfoEntity) msg.obj;
								mFriendInfoEntity = BaseApplication.mQQCore.mMemoBoxSuperviseManager.getFriendInfoByUserInfo(mResultData);
							} else {
								// Clearing mResultData makes getCount return 0, so the stale row
								// disappears when the adapter is notified.
								mResultData = null;
								mNoResult.setVisibility(View.VISIBLE);
								mNoResultText.setText(getString(R.string.tn_rt_user_not_found));
							}
							mMyAdapter.notifyDataSetChanged();
						}
						break;

						// 添加监护好友
						case JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_USER: {

							// Whole seconds from the search to this reply, by integer division: a
							// search at 10,000 ms and a reply at 25,500 ms give 15.
							addFriendAttributes.put(AnaliticsEvents.ATTR_ELAPSETIME, (System.currentTimeMillis() - mEnterTime) / 1000);

							if (msg.code == 0) {

								addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, 0);
								UserInfoEntity userInfoEntity = (UserInfoEntity) msg.obj;
								// The request is recorded as waiting, both in the supervise
								// manager and in the database, before the other user has replied.
								SuperviseMemoBoxEntity superviseMemoBoxEntity = new SuperviseMemoBoxEntity();
								superviseMemoBoxEntity.setID("" + userInfoEntity.uid);
								superviseMemoBoxEntity.setType(AppConstants.Supervise.TYPE_FRIEND_WAITING);
								superviseMemoBoxEntity.nickName = userInfoEntity.nick_name;
								superviseMemoBoxEntity.uid = userInfoEntity.uid;
								BaseApplication.mQQCore.mMemoBoxSuperviseManager.addSuperviseEntity(superviseMemoBoxEntity);
								superviseMemoBoxEntity.saveToDB();

								AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DRIEND, addFriendAttributes);

								// RESULT_OK tells AddSuperviseMemoBoxActivity, which started this
								// screen for a result, to close as well.
								setResult(RESULT_OK);
								finish();
							} else {
								addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, msg.code);
								AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DRIEND, addFriendAttributes);
								// Every non-zero code shows the same timeout text; the actual code
								// is sent only to analytics.
								DialogUtils.alertDialg(AddSuperviseUserActivity.this, getString(R.string.add_friend_timeout));
							}
						}
						break;
					}
				}
			});
		}
	};



	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The list holds at most one row: the current search hit.
			return mResultData == null ? 0 : 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AddSuperviseUserActivity.this).inflate(R.layout.adapter_family_list, null);
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.title);
				holder.add = (TextView) convertView.findViewById(R.id.add);
				holder.avatarText = (TextView) convertView.findViewById(R.id.avatar_text);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.lay = (ViewGroup) convertView.findViewById(R.id.item_lay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mResultData.nick_name);
			// With an avatar hash, the image is read from the local file named by the hash's hex
			// form. If that file is missing, the default avatar is shown and a download URL is
			// requested.
			if (!StringUtils.isEmpty(mResultData.head_portrait_md5)) {
				File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mResultData.head_portrait_md5)));
				if (file.exists()) {
					holder.avatar.setImageBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(mResultData.head_portrait_md5))));
					holder.avatarText.setText("");
				} else {
					showDefaultAvatar(holder, mResultData.getId(), mResultData.nick_name);
					BaseApplication.mQQCore.mMemoBoxResourceManager.tryGetImageDownloadUrl(mResultData.head_portrait_md5, null);
				}
			} else {
				showDefaultAvatar(holder, mResultData.getId(), mResultData.nick_name);
			}
			// Cleared first because a recycled row may still carry the friend-settings listener
			// from an earlier state.
			holder.lay.setOnClickListener(null);
			if (mFriendInfoEntity != null ) {
				// An added value of 0 is shown as an existing friend, and tapping the row opens
				// family settings for that uid. Any other value shows the waiting-for-reply
				// status, and the row has no click action.
				if (mFriendInfoEntity.added == 0) {
					holder.add.setVisibility(View.GONE);
					holder.arrow.setVisibility(View.VISIBLE);
					holder.status.setVisibility(View.VISIBLE);
					holder.status.setText(getString(R.string.added));
					holder.lay.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AddSuperviseUserActivity.this, FamilySettingActivity.class);
							intent.putExtra("friend", mFriendInfoEntity.uid);
							intent.putExtra("setting_type", 1);
							startActivity(intent);
						}
					});
				} else {
					holder.add.setVisibility(View.GONE);
					holder.arrow.setVisibility(View.GONE);
					holder.status.setVisibility(View.VISIBLE);
					holder.status.setText(getString(R.string.waiting_for_reply));
				}
			} else {
				holder.add.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
				holder.status.setVisibility(View.GONE);
				holder.add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.show();
						mDialog.setCancelable(false);
						// Entry 0 is included in the analytics attributes sent with the add event.
						addFriendAttributes.put("Entry", 0);
						// The reply comes back to mSUIObserver as TN_CMD_SUPERVISE_USER, and that
						// observer dismisses the dialog shown just above.
						BaseApplication.mQQCore.mBusinessManager.addSuperviseFriend(mResultData,"",null, 0);
					}
				});
			}
			return convertView;
		}

		private void showDefaultAvatar(ViewHolder vh, long id, String nick_name) {
			// The default avatar is a colour chosen from the account id, overlaid with short text
			// that StringUtils.getStringSX derives from the nickname.
			int color = Constants.getDefaultAvatarColor(id);
			vh.avatar.setImageBitmap(BitmapUtils.getColorBitmap(color));
			vh.avatarText.setText(StringUtils.getStringSX(nick_name));
		}
	}

	class ViewHolder {
		CircleImageView avatar;
		TextView name, add, avatarText, status;
		ImageView arrow;
		ViewGroup lay;
	}

}
