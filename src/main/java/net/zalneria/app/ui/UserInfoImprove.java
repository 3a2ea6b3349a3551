/*
 * Screen where the user fills in sex, birth date and role and submits them on a worker thread; a
 * Handler on the UI thread reports the result and closes the screen on success. The birth date
 * comes from a DatePickerDialog and is written into birthTxt as year-month-day, and that text is
 * the value submitted. Back and skip close the screen without saving.
 */
package net.zalneria.app.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 完善用户信息的界面
 */
public class UserInfoImprove  extends BaseActivity {

    private ImageButton backBtn;
    private TextView skipTxt;
    private RadioGroup sexRadioGroup;
    private TextView birthTxt;
    private RadioGroup roleRadioGroup;
    private Button commitBtn;
    private ProgressBar prgressBar1;


    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener(){
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, hence the +1; e.g. 1990, 0, 5 becomes
            // "1990-01-05".
            birthTxt.setText(String.valueOf(year) + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo_improve);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(UIHelper.finish(this)); //返回键的事件

        skipTxt = (TextView) findViewById(R.id.skip_txt);
        skipTxt.setOnClickListener(UIHelper.finish(this)); //跳过的事件

        sexRadioGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
        birthTxt = (TextView) findViewById(R.id.birth_txt);
        birthTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard so it doesn't sit over the dialog.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                final Calendar c = Calendar.getInstance();
                // The dialog opens on 1990 with today's month and day.
                int mYear = 1990;
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog;
                // The themed constructor is used only on API 11 and later; older devices get the
                // default style.
                if (Build.VERSION.SDK_INT>=11){
                    dialog = new DatePickerDialog(UserInfoImprove.this, android.R.style.Theme_Holo_Light , //api11开始有效
                            mDateSetListener,
                            mYear, mMonth, mDay);
                }else{
                    dialog = new DatePickerDialog(UserInfoImprove.this,
                            mDateSetListener,
                            mYear, mMonth, mDay);
                }
                dialog.updateDate(mYear, mMonth, mDay);
                dialog.show();
            }
        });
        roleRadioGroup = (RadioGroup) findViewById(R.id.role_radio_group);

        commitBtn = (Button) findViewById(R.id.commit_btn);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String birth = birthTxt.getText().toString();
                // Empty text or the placeholder label means no date has been picked yet.
                if(StringUtils.isEmpty(birth) || birth.equals("选择")){
                    UIHelper.ToastMessage(v.getContext(), "请先选择出生日期");
                }else{
                    // The label text of each checked radio button is what gets submitted, not its
                    // id.
                    RadioButton sexRadioButton = (RadioButton) findViewById(sexRadioGroup.getCheckedRadioButtonId());
                    String sex = sexRadioButton.getText().toString();
                    RadioButton button = (RadioButton) findViewById(roleRadioGroup.getCheckedRadioButtonId());
                    String role = button.getText().toString();

                    improveUserInfo(sex, birth, role);
                }
            }
        });
        prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
        prgressBar1.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Left-pads to two digits: 7 gives "07", 12 stays "12".
     */
    private static String pad(int c) {
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    private void improveUserInfo(final String sex, final String birth, final String role) {
        // The progress bar stays visible until the handler receives the result message.
        prgressBar1.setVisibility(ProgressBar.VISIBLE);
        // Created inside a click callback on the main thread, so handleMessage can update views
        // and finish the activity.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                prgressBar1.setVisibility(ProgressBar.INVISIBLE);
                // Message codes: 1 means success, 0 a failed Result carried in obj, -1 an
                // AppException carried in obj.
                if (msg.what > 0) {
                    UIHelper.ToastMessage(UserInfoImprove.this, "已完成");
                    finish(); //退出这个界面
                } else if (msg.what == 0) {
                    Result rs = (Result) msg.obj;
                    if(rs.isShouldReLogin()){
                        UIHelper.showShouldLoginDialog(UserInfoImprove.this, rs.getErrorMessage());
                    }else{
                        UIHelper.ToastMessage(UserInfoImprove.this, rs.getErrorMessage());
                    }
                } else if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(UserInfoImprove.this);
                }
            }
        };

        new Thread() {
            public void run() {
                Message msg = new Message();
                // Starts as a failure code; only an OK result raises it to 1.
                msg.what = 0;
                try {
                    Result res = mAppContext.improveUserInfo(sex, birth, role);
                    if (res.OK()) {
                        msg.what = 1;
                    }
                    else {
                        msg.what = 0;
                        msg.obj = res;
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }
}
