/*
 * Shows the details of one visit, given by the "visitId" extra. A background thread calls
 * getMedicalDetail and a UI-thread Handler fills the text fields. The scroll view stays hidden
 * until a valid result has filled the fields. A rejected result (code 0) either prompts a new
 * login or shows a toast with its message, and an AppException (code -1) shows its own toast.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Medical;
import net.zalneria.app.bean.Recipes;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;

/**
 * 诊疗明细
 */
public class MedicalDetail extends BaseActivity {
	private ImageButton backBtn;
	
	private String visitId;
	private ScrollView medical_scrollview;
	private ProgressBar prgressBar1;
	
	//诊疗信息
	private TextView diagnosis_txt;		//诊断
	private TextView hospital_txt;		//医院
	private TextView section_txt;		//科室
	private TextView doctor_txt;		//医生
	private TextView date_txt;			//就诊日期
	private TextView medicine_txt;		//处方药列表
	private AppContext appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.medical_detail);
        appContext = (AppContext)getApplication();
        this.visitId = this.getIntent().getStringExtra("visitId");
        
        medical_scrollview = (ScrollView)findViewById(R.id.medical_scrollview);
        // Hidden so empty labels are not shown before the data arrives.
        medical_scrollview.setVisibility(View.INVISIBLE);
        
        prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
        prgressBar1.setVisibility(View.GONE);
        
		//绑定后退按钮事件
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		
		diagnosis_txt = (TextView)findViewById(R.id.diagnosis_txt);
		hospital_txt = (TextView)findViewById(R.id.hospital_txt);
		section_txt = (TextView)findViewById(R.id.section_txt);
		doctor_txt = (TextView)findViewById(R.id.doctor_txt);
		date_txt = (TextView)findViewById(R.id.date_txt);
		medicine_txt = (TextView)findViewById(R.id.medicine_txt);
        intitViewData();
	}
	
	private void intitViewData(){
		// Created on the UI thread, so the view updates in handleMessage run there.
		final Handler mHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		// The spinner is hidden first in every branch, including failures.
        		if(prgressBar1 != null){
    				prgressBar1.setVisibility(View.GONE);
    			}
                if(msg.what == 1)
                {
                	Medical md = (Medical) msg.obj;
                	diagnosis_txt.setText(md.getDiagnosis());
                	hospital_txt.setText(md.getHospitalName());
                	section_txt.setText(md.getDeptName());
                	doctor_txt.setText(md.getDocName());
                	date_txt.setText(md.getVisitTime());
                	String recipes = "";
                	String s;
                	// One line per prescribed medicine: six fields joined by spaces, ending in a
                	// newline. Two recipes give two lines, and an empty list leaves the text
                	// empty.
                	for(Recipes rc:md.getRecipesList()){
            			s = rc.getName() +
        						" " + rc.getSpec() + 
        						" " + rc.getQuantity() + 
        						" " + rc.getFrequency() + 
        						" " + rc.getDose() + 
        						" " + rc.getAdvice() + "\n";
                		recipes+=s;
                	}
                	medicine_txt.setText(recipes);
            		medical_scrollview.setVisibility(View.VISIBLE);
                }
                else if(msg.what == 0)
                {
                	Result rs = (Result) msg.obj;
                	// A result flagged for re-login shows the login prompt instead of a plain
                	// toast.
                	if (rs.isShouldReLogin()) {
                		UIHelper.showShouldLoginDialog(MedicalDetail.this, rs.getErrorMessage());
					} else {
	                	UIHelper.ToastMessage(MedicalDetail.this, rs.getErrorMessage());						
					}
                }
                else if(msg.what == -1 && msg.obj != null)
                {
                	((AppException)msg.obj).makeToast(MedicalDetail.this);
                }
            }
        };
        // Shown for the duration of the request and hidden when the Handler gets the result.
        prgressBar1.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
            	Message msg = new Message();
				try {
					Medical md = appContext.getMedicalDetail(visitId, true);
					Result res = md.getValidate();
					if(res.OK())
                    {
                        msg.what = 1;
                        msg.obj = md;
                    }else{
                    	msg.what = 0;
                    	msg.obj = res;
                    }
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
                // Exactly one message is sent whatever the outcome, so the spinner is always
                // hidden afterwards.
                mHandler.sendMessage(msg);
            }
        }.start();
	}
}
