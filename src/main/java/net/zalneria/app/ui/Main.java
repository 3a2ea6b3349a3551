package net.zalneria.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.zalneria.app.R;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.StringUtils;

/**
 * 应用程序主界面：各功能入口
 */
public class Main extends BaseActivity {

	// 入口按钮与其打开的界面，一一对应
	private static final int[] ENTRY_IDS = {
		R.id.main_entry_userinfo, R.id.main_entry_questions, R.id.main_entry_doctors,
		R.id.main_entry_reminds, R.id.main_entry_statistics, R.id.main_entry_take_records,
		R.id.main_entry_medical, R.id.main_entry_examination, R.id.main_entry_messages,
		R.id.main_entry_amount, R.id.main_entry_setting,
	};
	private static final Class<?>[] ENTRY_SCREENS = {
		UserInfo.class, QuestionListView.class, DoctorListView.class,
		RemindEventListView.class, MedicalStatisticsView.class, TakeMedRecordsListView.class,
		MedicalListView.class, PublishExaminationActivity.class, MessageListView.class,
		AmountDetail.class, Setting.class,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		User user = mAppContext.getLoginInfo();
		TextView userTxt = (TextView) findViewById(R.id.main_user_name);
		userTxt.setText(StringUtils.isEmpty(user.getNickName()) ? user.getAccount() : user.getNickName());

		for (int i = 0; i < ENTRY_IDS.length; i++) {
			final Class<?> screen = ENTRY_SCREENS[i];
			findViewById(ENTRY_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Main.this, screen));
				}
			});
		}
		// 服药提醒闹钟服务
		startService(new Intent(this, net.zalneria.app.service.AlarmService.class));
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 从通知进入时打开对应的界面
	 */
	private void handleIntent(Intent intent) {
	}
}
