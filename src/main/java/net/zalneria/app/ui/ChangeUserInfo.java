/*
 * Edits one field of the user's profile, chosen by a type code from the launching intent. That
 * code sets the input mode: free text, a sex or role picker, a date picker, a chained province,
 * city and county picker, or a filterable list loaded from a code list. Saving validates the
 * entry, then sends it to the server on a background thread through appContext.changeUserInfo. For
 * known types it also stores the value as a local property. Every background task posts back to a
 * Handler on the UI thread: msg.what above 0 means success, 0 a refused Result, and -1 an
 * AppException.
 */
package net.zalneria.app.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.adapter.ListViewCodeListAdapter;
import net.zalneria.app.bean.CodeList;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialog;

public class ChangeUserInfo extends BaseActivity{

	private EditText change_txt;
	private AppContext appContext;
	/**
	 * type drives every branch below, while codeType is set only for types 09, 012 and 25 before
	 * their code list is loaded.
	 */
	private String type,typeName,value,codeType;
	private LoadingDialog loading;
	private TextView change_title,save_change_txt;
	private ImageButton change_btn_back,delete_btn;
	private ProgressBar prgressBar1;
	private ListView content_list;
	private List<String> listData=new ArrayList<String>();
	private ListViewCodeListAdapter listAdapter;
	/**
	 * When non-empty, limit is sent as the single parameter of the code-list query in
	 * getAndSetPatientInfo.
	 */
	private String limit;

	/**
	 * Depth of the area picker: 1 is province, 2 city, 3 county. Each getAndSetAreaInfo call
	 * increments it, and a fresh start resets it to 0 first.
	 */
	private int recurNum=0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_my_info);
		appContext = (AppContext) getApplication();

		// type is compared with equals right after this, so the intent must carry a "type" extra
		// or onCreate throws a NullPointerException.
		type = getIntent().getStringExtra("type");
		typeName = getIntent().getStringExtra("typeName");
		value = getIntent().getStringExtra("value");
		limit = getIntent().getStringExtra("limit");

		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);

		change_btn_back = (ImageButton)findViewById(R.id.change_btn_back);
		change_btn_back.setOnClickListener(UIHelper.finish(this));

		change_title = (TextView)findViewById(R.id.change_title);
		change_title.setText(typeName);

		change_txt = (EditText)findViewById(R.id.change_txt);
		change_txt.setText(value);
		change_txt.requestFocus();

		// TYPE_NULL keeps the soft keyboard away, so these four types can only be filled through
		// the pickers opened by the click listener below.
		if(type.equals("03")||type.equals("04")||type.equals("010")||type.equals("27")){
			change_txt.setInputType(InputType.TYPE_NULL);
		} else if(type.equals("15")){
			// Long text gets a box six lines tall, each line being the pixel height of 16sp.
			change_txt.setHeight(DisplayUtil.sp2px(this, 16.0F)*6);//行高
		} else if(type.equals("09")||type.equals("012")||type.equals("25")){

			if(type.equals("09")){
				codeType = "32";//民族
			} else if(type.equals("012")){
				codeType = "02";//住址
			} else if(type.equals("25")){
				codeType = "33";//职业
			}

			content_list = (ListView)findViewById(R.id.content_list);

			listAdapter=new ListViewCodeListAdapter(this,listData,android.R.layout.simple_list_item_1);
			content_list.setAdapter(listAdapter);
			content_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TextView textView=(TextView)(view);
					change_txt.setText(textView.getText().toString());
					change_txt.setSelection(change_txt.getText().length());
				}});

			// Each edit passes the whole current text to the adapter as a filter keyword and
			// redraws the list, so typing narrows the loaded options.
			change_txt.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable edt) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {

				}

				@Override
				public void onTextChanged(CharSequence txt, int start, int before,int count) {
					String keyWord=change_txt.getText().toString();
					listAdapter.setKeyWords(keyWord);
					listAdapter.notifyDataSetChanged();

				}});

			getAndSetPatientInfo(codeType);

		}

		change_txt.setOnClickListener(new View.OnClickListener() {

			@TargetApi(11)
			@Override
			public void onClick(View v) {

				// Hides the keyboard before the dialog so it does not cover the choices; picking
				// writes the label straight into the field.
				if(type.equals("03")){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this);
					builder.setTitle("选择性别");
					final String[] sexes={"男","女"};
					builder.setItems(sexes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							change_txt.setText(sexes[which]);
							change_txt.setSelection(change_txt.getText().length());
						}
					});
					builder.show();
				} else if(type.equals("04")){

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					Calendar c = Calendar.getInstance();
					// The year is fixed at 1985 while month and day come from today. Opened on
					// March 7, the picker starts at 1985-03-07, and updateDate sets the same
					// values again.
					int mYear = 1985;
					int mMonth = c.get(Calendar.MONTH);
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog dateDialog = null;
					// API 11 and later get the Holo Light theme constructor, and older devices get
					// the default one.
					if(Build.VERSION.SDK_INT>=11){
						dateDialog = new DatePickerDialog(ChangeUserInfo.this,android.R.style.Theme_Holo_Light, mDateSetListener, mYear, mMonth, mDay);
					} else {
						dateDialog = new DatePickerDialog(ChangeUserInfo.this, mDateSetListener, mYear, mMonth, mDay);
					}
					dateDialog.updateDate(mYear, mMonth, mDay);
					dateDialog.show();

				} else if(type.equals("010")){

					// The picker restarts only while the tag is empty. Once a level is chosen, the
					// tag holds an area code and clicks do nothing until the delete button clears
					// it. Resetting recurNum to 0 makes the next call run at level 1 with no
					// parent code.
					if(change_txt.getTag()==null){//重新获取地址时，必须获取第一级，不能通过recurNum自增获取
						recurNum=0;
						change_txt.setTag(null);
						getAndSetAreaInfo();
					}

				} else if(type.equals("27")){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this);
					builder.setTitle("选择角色");
					final String[] roles={"患者","亲友"};
					builder.setItems(roles, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							change_txt.setText(roles[which]);
							change_txt.setSelection(change_txt.getText().length());
						}
					});
					builder.show();
				}
			}
		});

		// Clearing the tag as well as the text lets the area picker start over, and makes a later
		// save of type 010 fall into the empty check.
		delete_btn = (ImageButton)findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				change_txt.setText("");
				change_txt.setTag(null);
			}
		});

		save_change_txt = (TextView)findViewById(R.id.save_change_txt);
		save_change_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A visible progress bar means a code-list load is still running, so save taps are
				// ignored until it finishes.
				if(prgressBar1.getVisibility()==View.VISIBLE){
					return ;
				}

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(save_change_txt.getWindowToken(), 0);

				String changeContent = "";

				// For 010 the saved value is the area code in the tag, not the shown text. Text
				// with no code behind it is wiped, and the user is asked to pick the area again.
				if(!type.equals("010")){
					changeContent = change_txt.getText().toString();
				} else {
					changeContent = (String)change_txt.getTag();
					if(StringUtils.isEmpty(changeContent)&&!StringUtils.isEmpty(change_txt.getText().toString())){
						change_txt.setText("");
						UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.change_address_first));
						return;
					}
				}
				// Checks run in order: empty first, then email format for 05, then postcode format
				// for 08. Only input that passes all of them is sent.
				if(changeContent == null || changeContent.length() == 0) {
					UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.change_content_not_null));
					change_txt.requestFocus();
				} else if(type.equals("05")&&!StringUtils.isEmail(changeContent)){
					UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.email_bad_format));
					change_txt.requestFocus();
				} else if(type.equals("08")&&!StringUtils.isPostCode(changeContent)){
					UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.post_bad_format));
					change_txt.requestFocus();
				} else {
					changeUserInfo(type,changeContent);
				}
			}
		});

		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows a loading dialog, runs the server call off the UI thread, and handles the outcome in
	 * the Handler. On success the screen closes.
	 */
	private void changeUserInfo(final String type,final String changeContent) {
		loading = new LoadingDialog(this);
		loading.setLoadText("提交修改···");
		loading.show();
		// Created here on the UI thread, so handleMessage runs there and may touch views and
		// dialogs.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loading.dismiss();
				if (msg.what > 0) {
					UIHelper.ToastMessage(ChangeUserInfo.this, getString(R.string.modify_user_info_success));
					// Name (02) and nickname (06) changes are broadcast so that other screens
					// showing them can refresh.
					if(type.equals("02")||type.equals("06")){
						UIHelper.sendBroadCastNewInfo(ChangeUserInfo.this, "net.zalneria.app.action.user_name_change");
					}
					finish();
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						//应该重新登录
						UIHelper.showShouldLoginDialog(ChangeUserInfo.this,rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(ChangeUserInfo.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ChangeUserInfo.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					Result res = appContext.changeUserInfo(type, changeContent);
					if (res.OK()) {
						// Each type code maps to a local property key. Types with no mapping, such
						// as 15, leave key empty, so the server is updated but nothing is stored
						// locally.
						String key = "";
						if(type.equals("02")){
							key = "user.name";
						} else if(type.equals("03")){
							key = "user.gender";
						} else if(type.equals("04")){
							key = "user.birthday";
						} else if(type.equals("05")){
							key = "user.email";
						} else if(type.equals("06")){
							key = "user.nickname";
						} else if(type.equals("07")){
							key = "user.address";
						} else if(type.equals("08")){
							key = "user.post";
						} else if(type.equals("09")){
							key = "user.nation";
						} else if(type.equals("010")){
							// Area changes store two properties: the display text under
							// user.areaName here, then the code under user.areaCode through the
							// shared write below.
							key = "user.areaName";
							appContext.setProperty(key, change_txt.getText().toString());
							key = "user.areaCode";
						} else if(type.equals("012")){
							key = "user.street";
						} else if(type.equals("21")){
							key = "user.supervisor_hospital";
						} else if(type.equals("22")){
							key = "user.supervisor_doctor";
						} else if(type.equals("23")){
							key = "user.diagnosis_type";
						} else if(type.equals("24")){
							key = "user.treatment_begin";
						} else if(type.equals("25")){
							key = "user.occupation";
						} else if(type.equals("26")){
							key = "user.department";
						} else if(type.equals("27")){
							key = "user.role";
						}
						if(!StringUtils.isEmpty(key)){
							appContext.setProperty(key, changeContent);
						}

						msg.what = 1;
					} else {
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

	/**
	 * 获取区域信息
	 */
	private void getAndSetAreaInfo(){
		// Each call loads one level deeper than the last, using the code currently in the tag as
		// the parent.
		prgressBar1.setVisibility(View.VISIBLE);
		recurNum++;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The progress bar is hidden before the finishing check, so it is cleared even
				// when no dialog follows.
				prgressBar1.setVisibility(View.INVISIBLE);
				// A reply after the user has left shows no dialog on the closed screen.
				if (isFinishing())
					return;

				if (msg.what > 0) {
					final CodeList codelist = (CodeList) msg.obj;
					if(codelist.getCodeListCount()>0){
						AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this);
						// Only levels 1 to 3 get a title, and the chain never goes past 3.
						switch(recurNum){
						case 1:
							builder.setTitle("请选择省份");
							break;
						case 2:
							builder.setTitle("请选择地市");
							break;
						case 3:
							builder.setTitle("请选择区县");
							break;
						default:
						}
						final String[] items=new String[codelist.getCodeListCount()];
						// Labels come out in the code map's value order. The chosen label is later
						// mapped back to its code by text through getMapCode.
						codelist.getCodeMap().values().toArray(items);
						builder.setItems(items, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Level 1 replaces the text and deeper levels append to it, so
								// choosing a province and then a city shows both names joined.
								if(recurNum==1){
									change_txt.setText(items[which]);
								} else {
									change_txt.append(items[which]);
								}
								change_txt.setSelection(change_txt.getText().length());

								// The chosen code becomes both the parent for the next level's
								// query and the value that save sends.
								change_txt.setTag(getMapCode(codelist.getCodeMap(),items[which]));

								// After the county level the chain stops, and recurNum stays at 3
								// until the field is clicked again with an empty tag.
								if(recurNum<3){
									getAndSetAreaInfo();
								}
							}
						});
						builder.show();
					}
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						//应该重新登录
						UIHelper.showShouldLoginDialog(ChangeUserInfo.this,rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(ChangeUserInfo.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ChangeUserInfo.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					List<String> params = new ArrayList<String>();
					// At level 1 the tag is null, so the list of parameters is empty and the query
					// asks for the top level.
					if(change_txt.getTag()!=null){
						params.add((String)change_txt.getTag());
					}
					CodeList codelist = appContext.getCodeList("01", params);
					if (codelist.getValidate().OK()) {
						msg.obj = codelist;
						msg.what = 1;
					} else {
						Result res = codelist.getValidate();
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

	/**
	 * 根据选项文字查找对应的编码，找不到时返回空串
	 */
	private String getMapCode(Map<String,String> map,String itemValue){
		// Linear search by label. If two entries share a label, the first one met in the map's
		// iteration order wins, and "" is returned when none match.
		for(Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();it.hasNext();){
			Map.Entry<String, String> item = it.next();
			if(item.getValue().equals(itemValue)){
				return item.getKey();
			}
		}
		return "";
	}

	/**
	 * 获取代码列表并展示供选择
	 */
	private void getAndSetPatientInfo(final String codeType){
		// Loads the code list for codeType and shows it either inline as a filterable list or as a
		// dialog, depending on the msg.what the worker chose.
		prgressBar1.setVisibility(View.VISIBLE);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(View.INVISIBLE);
				// A reply after the user has left shows no dialog on the closed screen.
				if (isFinishing())
					return;

				if (msg.what > 0) {
					final CodeList codelist = (CodeList) msg.obj;
					if(codelist.getCodeListCount()>0){
						if(msg.what==1){
							// Clearing first keeps a repeated load from duplicating entries. The
							// empty keyword then shows the full fresh list.
							listData.clear();
							listData.addAll(codelist.getCodeMap().values());

							change_txt.setEnabled(true);
							listAdapter.setKeyWords("");
							listAdapter.notifyDataSetChanged();
							content_list.setVisibility(View.VISIBLE);
						} else if(msg.what==2){

							AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(ChangeUserInfo.this);
							builder.setTitle("请选择");
							final String[] items=new String[codelist.getCodeListCount()];
							codelist.getCodeMap().values().toArray(items);
							builder.setItems(items, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									change_txt.setText(items[which]);
									change_txt.setSelection(change_txt.getText().length());
								}
							});
							builder.show();
						}
					}
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if(rs.isShouldReLogin()){
						//应该重新登录
						UIHelper.showShouldLoginDialog(ChangeUserInfo.this,rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(ChangeUserInfo.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(ChangeUserInfo.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				try {
					CodeList codelist;
					// A non-empty limit is sent as the only parameter. Otherwise the query goes
					// out with null parameters.
					if(!StringUtils.isEmpty(limit)){
						List<String> params = new ArrayList<String>();
						params.add(limit);
						codelist = appContext.getCodeList(codeType, params);
					} else {
						codelist = appContext.getCodeList(codeType, null);
					}

					if (codelist.getValidate().OK()) {
						msg.obj = codelist;
						// These three are the only codeType values onCreate sets, and onCreate is
						// the sole caller, so this path always gives 1 and the inline list. Other
						// code types would get the dialog.
						if(codeType.equals("02")||codeType.equals("32")||codeType.equals("33")){
							msg.what = 1;
						} else {
							msg.what = 2;
						}
					} else {
						Result res = codelist.getValidate();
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

	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			// monthOfYear counts from zero, so 1 is added. Year 1985, month 2, day 7 becomes
			// "1985-03-07".
			change_txt.setText(year+ "-" +
					pad(monthOfYear+1) + "-" +
					pad(dayOfMonth));
			change_txt.setSelection(change_txt.getText().length());
		}
	};

	/**
	 * Adds a leading zero to values below 10, so 7 becomes "07" and 12 stays "12", giving
	 * two-digit month and day fields.
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
}
