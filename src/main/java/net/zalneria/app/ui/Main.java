/*
 * Builds the home screen. It shows the logged-in user's display name, turns the two parallel entry
 * tables into buttons that start their screens, and wires the pill-box panel. It also connects
 * RongIM with a token fetched on a background thread, starts the alarm service and routes
 * notification intents. A broadcast receiver refreshes the name label; it is registered in
 * onCreate and unregistered in onDestroy. handleIntent runs for the launch intent and for later
 * ones through onNewIntent.
 */
package net.zalneria.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrafen.sdk.core.sdk.MemoSDK;

import io.rong.imkit.RongIM;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.MemoBoxHelper;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.rongim.RongIMHelper;
import net.zalneria.app.service.AlarmService;

/**
 * 应用程序主界面：各功能入口和服药盒面板
 */
public class Main extends BaseActivity {

	// 入口名称与其打开的界面，一一对应
	private static final int[] ENTRY_NAMES = {
		R.string.main_user_info, R.string.main_user_improve, R.string.main_questions,
		R.string.main_question_cases, R.string.main_question_search, R.string.main_doctors,
		R.string.main_reminds, R.string.main_take_statistics, R.string.main_take_records,
		R.string.main_medical_records, R.string.main_examination, R.string.main_submit_pic,
		R.string.main_shares, R.string.main_publish_share, R.string.main_share_app,
		R.string.main_amount, R.string.main_messages, R.string.main_setting,
		R.string.main_news
	};
	/**
	 * Must match ENTRY_NAMES in length and order; both hold 19 entries. The loop indexes both by i
	 * up to ENTRY_NAMES.length, so a shorter array throws and a shifted one opens the wrong
	 * screen.
	 */
	private static final Class<?>[] ENTRY_SCREENS = {
		UserInfo.class, UserInfoImprove.class, QuestionListView.class,
		QuestionCaseListView.class, QuestionSearchListView.class, DoctorListView.class,
		RemindEventListView.class, MedicalStatisticsView.class, TakeMedRecordsListView.class,
		MedicalListView.class, PublishExaminationActivity.class, PublishSubmitPicActivity.class,
		UserDiscoveryListView.class, PublishShareActivity.class, ShareApp.class,
		AmountDetail.class, MessageListView.class, Setting.class,
		NewsListView.class
	};

	private TextView userName;

	// 修改姓名或昵称后刷新头部显示的名字
	private final BroadcastReceiver nameReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUserName();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Read once here; every entry click sends this object's uid.
		final User user = mAppContext.getLoginInfo();
		userName = (TextView) findViewById(R.id.main_user_name);
		showUserName();
		// Each broadcast with this action re-runs showUserName; the receiver must be unregistered
		// in onDestroy.
		registerReceiver(nameReceiver, new IntentFilter("net.zalneria.app.action.user_name_change"));

		LinearLayout entries = (LinearLayout) findViewById(R.id.main_entries);
		for (int i = 0; i < ENTRY_NAMES.length; i++) {
			// Copied into finals so each anonymous listener captures the screen and title of its
			// own index.
			final Class<?> screen = ENTRY_SCREENS[i];
			final int title = ENTRY_NAMES[i];
			Button entry = new Button(this);
			entry.setText(ENTRY_NAMES[i]);
			entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 动态界面显示的是自己的分享
					Intent intent = new Intent(Main.this, screen);
					// Every screen gets the same three extras whether it uses them or not;
					// nickName is read from the label at click time, so it reflects the latest
					// refresh.
					intent.putExtra("userId", user.getUid());
					intent.putExtra("nickName", userName.getText().toString());
					// 病例库以dirName为标题
					intent.putExtra("dirName", getString(title));
					startActivity(intent);
				}
			});
			entries.addView(entry);
		}

		// 服药盒面板：注册成功后显示，点击进入服药盒
		RelativeLayout memoBoxLay = (RelativeLayout) findViewById(R.id.main_memobox_lay);
		memoBoxLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MemoSDK.getInstance().getMainIntent(Main.this));
			}
		});
		MemoBoxHelper.register(mAppContext, memoBoxLay);

		// 融云聊天：用应用服务器给的token连接
		RongIM.init(this);
		new Thread() {
			public void run() {
				try {
					final String token = mAppContext.getRongCloudToken().getRongCloudToken();
					runOnUiThread(new Runnable() {
						public void run() {
							RongIMHelper.connect(Main.this, token);
						}
					});
				} catch (AppException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// 吃药提醒闹钟
		startService(new Intent(this, AlarmService.class));
		handleIntent(getIntent());
	}

	private void showUserName() {
		User user = mAppContext.getLoginInfo();
		// Falls back to the account when the nickname is empty; for example a nickname of "" shows
		// the account string instead.
		userName.setText(StringUtils.isEmpty(user.getNickName()) ? user.getAccount() : user.getNickName());
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so no broadcast reaches a destroyed screen.
		unregisterReceiver(nameReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 从通知进入时打开对应的界面：吃药提醒打开提醒列表，动态消息打开消息列表
	 */
	private void handleIntent(Intent intent) {
		// NOTICE is checked first, so an intent carrying both flags opens only the reminder list;
		// with neither flag nothing opens.
		if (intent.getBooleanExtra("NOTICE", false))
			startActivity(new Intent(this, RemindEventListView.class));
		else if (intent.getBooleanExtra("TB:FeedNtf", false))
			startActivity(new Intent(this, ShareMessageListView.class));
	}
}
