/*
 * Lets the user rate the doctor who answered a question with one to five stars and an optional
 * comment. Intent extras give the question id, the answering doctor and any earlier evaluation.
 * initViewData fills the doctor header and restores an earlier score and text. Star taps set
 * tmpScore; submitting needs a score above 0. The evaluation is then sent on a worker thread, and
 * on success the UI-thread handler broadcasts a question refresh, hides the keyboard and finishes.
 */
package net.zalneria.app.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.QuestionChatList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 医生评价页面
 * 
 */
public class DoctorEvaluate extends BaseActivity
{

	private AppContext appContext;// 全局Context
	private long questId;
	/**
	 * Must be present in the intent: initViewData reads it without a null check.
	 */
	private QuestionChatList.AnswerDoctor ansDoc;
	/**
	 * Optional; when null the page starts with no score and empty text.
	 */
	private QuestionChatList.QuestionEvalute quesEvalua;

	private ImageButton backBtn;
	private TextView commit_txt;
	private RelativeLayout body_lay;

	private RelativeLayout doctor_info_lay;
	private TextView user_name;
	private ImageView user_icon;
	private TextView doctor_title;
	private TextView doctor_hospital;
	/**
	 * Ordered left to right, so index i stands for score i + 1.
	 */
	private ImageView[] stars = new ImageView[5];
	private TextView evaluate_txt;
	private EditText evaluate_content;
	private TextView word_count_hint;

	private ProgressBar prgressBar1;

	private BitmapManager bmpManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.evaluate_doctor);

		appContext = (AppContext) getApplication();// 获取全局变量
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.my_default_icon));

		questId = getIntent().getLongExtra("questId", 0);
		ansDoc = (QuestionChatList.AnswerDoctor) getIntent()
				.getSerializableExtra("ansDoc");
		quesEvalua = (QuestionChatList.QuestionEvalute) getIntent()
				.getSerializableExtra("quesEvalua");

		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the soft keyboard before leaving so it does not stay open over the
				// previous screen.
				InputMethodManager inputmngr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmngr.hideSoftInputFromWindow(evaluate_txt.getWindowToken(),
						0);
				finish();
			}
		});
		commit_txt = (TextView) findViewById(R.id.commit_txt);
		commit_txt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A score of 0 means no star has been chosen or restored, so nothing is sent.
				if (tmpScore == 0)
					UIHelper.ToastMessage(DoctorEvaluate.this,R.string.evaluate_first);
				else
					putDoctorEvaluate();
			}
		});

		body_lay = (RelativeLayout) findViewById(R.id.body_lay);
		body_lay.setVisibility(View.INVISIBLE);
		doctor_info_lay = (RelativeLayout) findViewById(R.id.doctor_info_lay);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_name = (TextView) findViewById(R.id.user_name);
		doctor_title = (TextView) findViewById(R.id.doctor_title);
		doctor_hospital = (TextView) findViewById(R.id.doctor_hospital);

		stars[0] = (ImageView) findViewById(R.id.star1);
		stars[1] = (ImageView) findViewById(R.id.star2);
		stars[2] = (ImageView) findViewById(R.id.star3);
		stars[3] = (ImageView) findViewById(R.id.star4);
		stars[4] = (ImageView) findViewById(R.id.star5);
		for (ImageView star : stars)
		{
			star.setOnClickListener(starListner);
		}

		evaluate_txt = (TextView) findViewById(R.id.evaluate_txt);
		evaluate_txt.setVisibility(View.INVISIBLE);
		evaluate_content = (EditText) findViewById(R.id.evaluate_content);
		word_count_hint = (TextView) findViewById(R.id.word_count_hint);
		evaluate_content.addTextChangedListener(txWatcher);

		initViewData();
	}

	/**
	 * Score sent with the evaluation, 0 to 5; set by starListner or restored from quesEvalua.
	 */
	private int tmpScore = 0;
	// 点亮被点击的星及其左侧的星，并记录分数
	private View.OnClickListener starListner = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Stars up to and including the tapped one turn orange and the rest dark. Tapping the
			// third star lights indexes 0 to 2, sets tmpScore to 3 and sets stopFlag at index 2,
			// so indexes 3 and 4 go dark.
			int id = v.getId();
			boolean stopFlag = false;
			tmpScore = 0;
			for (int i = 0; i < stars.length; i++)
			{
				if (!stopFlag)
				{
					stars[i].setImageResource(R.drawable.star_orange);
					tmpScore = i + 1;
				} else
					stars[i].setImageResource(R.drawable.star_dark);
				if (stars[i].getId() == id)
					stopFlag = true;
			}
		}
	};
	private TextWatcher txWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// Shows the current length against 60; the watcher itself does not cut the text.
			word_count_hint.setText(evaluate_content.getText().length()
					+ "/60");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * 初始化医生页面数据
	 */
	private void initViewData()
	{
		if (StringUtils.isEmpty(ansDoc.getDocAvatar()))
			user_icon.setImageResource(R.drawable.my_default_icon);
		else
			bmpManager.loadCircleBitmap(ansDoc.getDocAvatar(), user_icon);
		user_name.setText(ansDoc.getDocName());
		doctor_title.setText(ansDoc.getDocPostTitle());
		doctor_hospital.setText(ansDoc.getDocHospitalName());
		// The restored score indexes the five-element stars array, so it must be between 0 and 5.
		if (quesEvalua != null)
		{
			tmpScore = quesEvalua.getScore();
			for (int i = 0; i < quesEvalua.getScore(); i++)
			{
				stars[i].setImageResource(R.drawable.star_orange);
			}
			for (int i = quesEvalua.getScore(); i < 5; i++)
			{
				stars[i].setImageResource(R.drawable.star_dark);
			}
			evaluate_content.setText(quesEvalua.getContent());
		}
		body_lay.setVisibility(View.VISIBLE);
	}
	
	private void putDoctorEvaluate()
	{
		// what 1 is success, 0 a failed Result, -1 an AppException.
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (prgressBar1 != null)
					prgressBar1.setVisibility(View.GONE);
				// The submit button is re-enabled on every outcome so the user can retry after a
				// failure.
				commit_txt.setEnabled(true);

				if (msg.what == 1)
				{
					// Notifies receivers of the question refresh action that this question was
					// evaluated, so other screens can update.
					UIHelper.sendBroadCastQuestionRefresh(DoctorEvaluate.this,
							"net.zalneria.app.action.question_fresh", questId,
							"E");
					UIHelper.ToastMessage(DoctorEvaluate.this,R.string.evaluate_success);
					InputMethodManager inputmngr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmngr.hideSoftInputFromWindow(evaluate_txt.getWindowToken(),
							0);
					finish();
				} else if (msg.what == 0)
				{
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin())
					{// 处理需要重新登录或者完善用户信息
						UIHelper.showShouldLoginDialog(DoctorEvaluate.this,
								rs.getErrorMessage());
					} else
					{
						UIHelper.ToastMessage(DoctorEvaluate.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null)
				{
					((AppException) msg.obj).makeToast(DoctorEvaluate.this);
				}
			}
		};
		// Disabled while the request runs to block repeated submits.
		commit_txt.setEnabled(false);
		prgressBar1.setVisibility(View.VISIBLE);
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				try
				{
					// The score and current comment text are read when the thread runs and sent
					// with the question and doctor ids.
					Result res = appContext.putDoctorEvaluate("Qs", questId,
							ansDoc.getDocId(),tmpScore,evaluate_content.getText().toString());
					if (res.OK())
					{
						msg.what = 1;
						msg.obj = res;
					} else
					{
						msg.what = 0;
						msg.obj = res;
					}
				} catch (AppException e)
				{
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}
}
