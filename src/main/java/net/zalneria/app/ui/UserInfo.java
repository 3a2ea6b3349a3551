/*
 * Shows the logged-in user's profile and lets the user edit single fields or replace the portrait
 * image. On the first resume, and on every resume until a fetch succeeds, the profile is fetched
 * on a worker thread and posted to a main-thread Handler that fills the views. Later resumes
 * refill them from appContext's cached login info. The portrait flow runs through
 * startActivityForResult request codes: 0 is an album pick and 1 is the camera, and both lead to
 * 2, a square crop. The cropped file is then uploaded on a worker thread, and the file paths and
 * Uris set in the chooser dialog carry state across these steps.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.FileUtils;
import net.zalneria.app.common.ImageUtils;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.LoadingDialogNoBg;

/**
 * 登录成功后的用户个人信息界面
 * 
 */
public class UserInfo extends BaseActivity {

	/**
	 * Directory on external storage for both the original and the cropped portrait files, resolved
	 * once when the class loads.
	 */
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/zalneria/";

	/**
	 * Application object, used for server calls, the cached login info and properties.
	 */
	private AppContext appContext;
	/**
	 * Built with the decoded default icon; avatar URLs are loaded into my_head_icon through it,
	 * and uploads put the new circle bitmap into it.
	 */
	private BitmapManager bmpManager;

	private ImageButton user_dtl_btn_back;
	/**
	 * Row containers; the editable ones share the listener field, which dispatches on the view id.
	 */
	private RelativeLayout my_dtl_lay, my_portrait_lay, my_nickname_lay,
			my_name_lay, my_birthday_lay, my_sex_lay, my_mobile_lay,
			my_mail_lay, my_address_lay, my_post_lay, my_nation_lay,
			my_occupation_lay, my_department_lay, my_area_lay,
			my_street_lay, my_supervisor_lay, my_doctor_lay, my_diagnosis_lay,
			my_treatment_lay, my_role_lay, my_dimencode_lay, my_score_lay;

	private ImageView my_head_icon;
	private TextView nickname_txt, name_txt, birthday_txt, sex_txt, mobile_txt,
			mail_txt, address_txt, post_txt, nation_txt, occupation_txt,
			department_txt, area_txt, street_txt, supervisor_txt, doctor_txt,
			diagnosis_txt, treatment_date_txt, role_txt, score_txt;

	private ProgressBar prgressBar1;

	// 相机拍照原图的Uri
	private Uri origUri;
	// 裁剪后图片的Uri
	private Uri cropUri;

	private User user;
	private LoadingDialogNoBg loading;
	/**
	 * Stays true until a profile fetch succeeds, so a failed fetch is retried on the next resume
	 * instead of reading the cache.
	 */
	private boolean firstFlag = true;
	/**
	 * Pixel width and height requested from the crop activity, giving a 200 by 200 output.
	 */
	private final int CROP = 200;
	/**
	 * Both paths are assigned together in the chooser dialog from one timestamp, then read by the
	 * camera and crop results and by the upload.
	 */
	private String uploadPicPath, uploadOriPicPath;
	private File uploadPicFile, uploadOriPicFile;
	/**
	 * Written on the upload worker thread and read by the upload handler after the success message
	 * arrives.
	 */
	private Bitmap protraitBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_detail);

		appContext = (AppContext) getApplication();
		bmpManager = new BitmapManager(
				BitmapFactory.decodeResource(appContext.getResources(),
						R.drawable.my_default_icon));

		user_dtl_btn_back = (ImageButton) findViewById(R.id.user_dtl_btn_back);
		user_dtl_btn_back.setOnClickListener(UIHelper.finish(this));

		my_dtl_lay = (RelativeLayout) findViewById(R.id.my_dtl_lay);
		// Kept hidden until the first successful fetch makes it visible in getUserInfo's handler.
		my_dtl_lay.setVisibility(View.INVISIBLE);

		my_head_icon = (ImageView) findViewById(R.id.my_head_icon);
		my_portrait_lay = (RelativeLayout) findViewById(R.id.my_portrait_lay);
		// The order of the two items matters, because imageChooseItem treats index 0 as the album
		// and index 1 as the camera.
		my_portrait_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CharSequence[] items = {
						getString(R.string.img_from_album),
						getString(R.string.img_from_camera) };
				imageChooseItem(items);
			}
		});

		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.INVISIBLE);

		my_dimencode_lay = (RelativeLayout) findViewById(R.id.my_dimencode_lay);
		my_dimencode_lay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// user stays null until profile data has been loaded, so an early tap does
				// nothing.
				if (user != null) {
					UIHelper.showMyDimencodeView(v.getContext(), user);
				}
			}
		});

		nickname_txt = (TextView) findViewById(R.id.nickname_txt);
		my_nickname_lay = (RelativeLayout) findViewById(R.id.my_nickname_lay);
		my_nickname_lay.setOnClickListener(listener);

		name_txt = (TextView) findViewById(R.id.name_txt);
		my_name_lay = (RelativeLayout) findViewById(R.id.my_name_lay);
		my_name_lay.setOnClickListener(listener);

		sex_txt = (TextView) findViewById(R.id.sex_txt);
		my_sex_lay = (RelativeLayout) findViewById(R.id.my_sex_lay);
		my_sex_lay.setOnClickListener(listener);

		birthday_txt = (TextView) findViewById(R.id.birthday_txt);
		my_birthday_lay = (RelativeLayout) findViewById(R.id.my_birthday_lay);
		my_birthday_lay.setOnClickListener(listener);

		my_role_lay = (RelativeLayout) findViewById(R.id.my_role_lay);
		role_txt = (TextView) findViewById(R.id.role_txt);
		my_role_lay.setOnClickListener(listener);

		mobile_txt = (TextView) findViewById(R.id.mobile_txt);
		// The mobile row gets no click listener, so the phone number is display-only on this
		// screen.
		my_mobile_lay = (RelativeLayout) findViewById(R.id.my_mobile_lay);

		mail_txt = (TextView) findViewById(R.id.mail_txt);
		my_mail_lay = (RelativeLayout) findViewById(R.id.my_mail_lay);
		my_mail_lay.setOnClickListener(listener);

		score_txt = (TextView) findViewById(R.id.score_txt);
		my_score_lay = (RelativeLayout) findViewById(R.id.my_score_lay);
		my_score_lay.setOnClickListener(listener);

		my_address_lay = (RelativeLayout) findViewById(R.id.my_address_lay);
		my_address_lay.setOnClickListener(listener);
		address_txt = (TextView) findViewById(R.id.address_txt);

		my_post_lay = (RelativeLayout) findViewById(R.id.my_post_lay);
		my_post_lay.setOnClickListener(listener);
		post_txt = (TextView) findViewById(R.id.post_txt);

		my_nation_lay = (RelativeLayout) findViewById(R.id.my_nation_lay);
		my_nation_lay.setOnClickListener(listener);
		nation_txt = (TextView) findViewById(R.id.nation_txt);

		my_occupation_lay = (RelativeLayout) findViewById(R.id.my_occupation_lay);
		my_occupation_lay.setOnClickListener(listener);
		occupation_txt = (TextView) findViewById(R.id.occupation_txt);

		my_department_lay = (RelativeLayout) findViewById(R.id.my_department_lay);
		my_department_lay.setOnClickListener(listener);
		department_txt = (TextView) findViewById(R.id.department_txt);

		my_area_lay = (RelativeLayout) findViewById(R.id.my_area_lay);
		my_area_lay.setOnClickListener(listener);
		area_txt = (TextView) findViewById(R.id.area_txt);

		my_street_lay = (RelativeLayout) findViewById(R.id.my_street_lay);
		my_street_lay.setOnClickListener(listener);
		street_txt = (TextView) findViewById(R.id.street_txt);

		supervisor_txt = (TextView) findViewById(R.id.supervisor_txt);
		// The supervisor, doctor and diagnosis rows get no click listener here either.
		my_supervisor_lay = (RelativeLayout) findViewById(R.id.my_supervisor_lay);

		doctor_txt = (TextView) findViewById(R.id.doctor_txt);
		my_doctor_lay = (RelativeLayout) findViewById(R.id.my_doctor_lay);

		diagnosis_txt = (TextView) findViewById(R.id.diagnosis_txt);
		my_diagnosis_lay = (RelativeLayout) findViewById(R.id.my_diagnosis_lay);

		treatment_date_txt = (TextView) findViewById(R.id.treatment_date_txt);
		my_treatment_lay = (RelativeLayout) findViewById(R.id.my_treatment_lay);
		my_treatment_lay.setOnClickListener(listener);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Once a fetch has succeeded, the cached login info is re-read on each resume, so edits
		// saved by other screens show without another network call.
		if (firstFlag) {
			getUserInfo();
		} else {

			user = appContext.getLoginInfo();

			if (StringUtils.isEmpty(user.getAvatar())) {
				my_head_icon.setImageResource(R.drawable.my_default_icon);
			} else {
				bmpManager.loadCircleBitmap(user.getAvatar(), my_head_icon);
			}
			nickname_txt.setText(user.getNickName());
			name_txt.setText(user.getRealName());
			sex_txt.setText(user.getGender());
			birthday_txt.setText(user.getBirthDate());
			// The credit count is formatted by getDoubleString and followed by the points suffix.
			score_txt.setText(StringUtils.getDoubleString(user.getCreditsCount()) + "分");
			mobile_txt.setText(user.getPhoneNo());
			mail_txt.setText(user.getEmail());
			address_txt.setText(user.getAddress());
			post_txt.setText(user.getPost());
			nation_txt.setText(user.getNation());
			occupation_txt.setText(user.getOccupation());
			department_txt.setText(user.getDepartment());
			area_txt.setText(user.getAreaName());
			street_txt.setText(user.getStreet());
			supervisor_txt.setText(user.getSupervisorHospital());
			doctor_txt.setText(user.getSupervisorDoctor());
			diagnosis_txt.setText(user.getDiagnosisType());
			treatment_date_txt.setText(user.getTreatmentBegin());
			role_txt.setText(user.getRole());
		}
	}

	private void getUserInfo() {

		// Shown on the UI thread before the worker starts, and dismissed at the start of every
		// handler branch.
		loading = new LoadingDialogNoBg(this);
		loading.setLoadText("加载中···");
		loading.show();
		// Created on the UI thread, so handleMessage runs there and may touch views; msg.what is 1
		// for success, 0 for a server-side validation failure carrying a Result, and -1 for an
		// AppException.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				loading.dismiss();
				if (msg.what == 1 && msg.obj != null) {
					firstFlag = false;
					// Reads the user back from appContext rather than from msg.obj; the worker
					// calls saveUserInfo before it sends the message, so the cache is already
					// current.
					user = appContext.getLoginInfo();

					if (StringUtils.isEmpty(user.getAvatar())) {
						my_head_icon
								.setImageResource(R.drawable.my_default_icon);
					} else {
						bmpManager.loadCircleBitmap(user.getAvatar(),
								my_head_icon);
					}

					nickname_txt.setText(user.getNickName());
					name_txt.setText(user.getRealName());
					sex_txt.setText(user.getGender());
					birthday_txt.setText(user.getBirthDate());
					role_txt.setText(user.getRole());
					score_txt.setText(StringUtils.getDoubleString(user.getCreditsCount()) + "分");
					mobile_txt.setText(user.getPhoneNo());
					mail_txt.setText(user.getEmail());
					address_txt.setText(user.getAddress());
					post_txt.setText(user.getPost());
					nation_txt.setText(user.getNation());
					occupation_txt.setText(user.getOccupation());
					department_txt.setText(user.getDepartment());
					area_txt.setText(user.getAreaName());
					street_txt.setText(user.getStreet());
					supervisor_txt.setText(user.getSupervisorHospital());
					doctor_txt.setText(user.getSupervisorDoctor());
					diagnosis_txt.setText(user.getDiagnosisType());
					treatment_date_txt.setText(user.getTreatmentBegin());

					my_dtl_lay.setVisibility(View.VISIBLE);
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					// A result flagged for re-login shows the login dialog, and any other failure
					// just toasts the server's message.
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(UserInfo.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(UserInfo.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null) {
					((AppException) msg.obj).makeToast(UserInfo.this);
				}
			}
		};

		// Runs the network call off the main thread; the outcome always reaches the handler as one
		// message.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					User us = appContext.getUserInfo();
					// Only a validated response is saved into appContext; otherwise its validation
					// Result is forwarded.
					if (us.getValidate().OK()) {
						appContext.saveUserInfo(us);
						msg.what = 1;
						msg.obj = us;
					} else {
						msg.what = 0;
						msg.obj = us.getValidate();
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

	private void uploadUserPortrait() {
		// Made visible here and hidden again (GONE) by the handler whatever the outcome.
		prgressBar1.setVisibility(View.VISIBLE);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(View.GONE);
				if (msg.what == 1 && msg.obj != null) {
					my_head_icon.setImageBitmap(protraitBitmap);
					UIHelper.ToastMessage(UserInfo.this, getString(R.string.modify_user_info_success));
				} else if (msg.what == 0) {
					Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(UserInfo.this,
								rs.getErrorMessage());
					} else {
						UIHelper.ToastMessage(UserInfo.this,
								rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null) {
					((AppException) msg.obj).makeToast(UserInfo.this);
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Uploads the cropped file, with the format taken from its path by
					// FileUtils.getFileFormat.
					FileUploadResult fures = appContext.uploadFile("01",
							uploadPicFile,
							FileUtils.getFileFormat(uploadPicPath));
					if (fures != null && fures.getValidate().OK()) {
						// On success the returned URL becomes the user.avatar property.
						appContext.setProperty("user.avatar",
								fures.getUrl());

						// 保存图片
						protraitBitmap = BitmapFactory
								.decodeFile(uploadPicFile.getPath());
						String filename = FileUtils.getFileName(fures
								.getUrl());
						ImageUtils.saveImage(UserInfo.this, filename,
								protraitBitmap);

						// The circle version replaces the square bitmap, is stored in bmpManager
						// under the URL, and is what the handler later shows.
						protraitBitmap = ImageUtils
								.getCircleBitmap(protraitBitmap);
						bmpManager.putBitmap(fures.getUrl(), protraitBitmap);

						// Broadcasts this action string once the new portrait has been stored.
						UIHelper.sendBroadCastUpload(UserInfo.this,
								"net.zalneria.app.action.upload_portrait");

						msg.what = 1;
						msg.obj = protraitBitmap;
					} else {
						msg.what = 0;
						msg.obj = fures.getValidate();
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = AppException.io(e);
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Builds the album-or-camera dialog; a choice only proceeds when external storage is mounted,
	 * and it sets all four path fields before launching the picker or camera.
	 */
	public void imageChooseItem(CharSequence[] items) {
		// Build and show the dialog
		AlertDialog imageDialog = MethodsCompat
				.getInfoAlertDialogBuilder(UserInfo.this)
				.setTitle("选择照片")
				.setIcon(android.R.drawable.btn_star)
				.setItems(items, new DialogInterface.OnClickListener() {
					// item is the index into items, as passed from the portrait row's click
					// handler.
					public void onClick(DialogInterface dialog, int item) {
						// 判断存储卡是否可以用，可用进行存储
						if (android.os.Environment.getExternalStorageState()
								.equals(android.os.Environment.MEDIA_MOUNTED)) {
							File savedir = new File(FILE_SAVEPATH);
							// The directory is created on demand; the mkdirs result is not
							// checked.
							if (!savedir.exists()) {
								savedir.mkdirs();
							}

							// The 14-digit timestamp has one-second resolution, so two choices
							// made within the same second reuse the same file names.
							String timeStamp = new SimpleDateFormat(
									"yyyyMMddHHmmss", Locale.getDefault())
									.format(new Date());
							String origFileName = "zalneria_" + timeStamp
									+ ".jpg";
							String cropFileName = "zalneria_crop_" + timeStamp
									+ ".jpg";

							uploadOriPicPath = FILE_SAVEPATH + origFileName;
							uploadOriPicFile = new File(uploadOriPicPath);

							uploadPicPath = FILE_SAVEPATH + cropFileName;
							uploadPicFile = new File(uploadPicPath);

							// origUri is handed to the camera as its output and later to the crop,
							// while cropUri receives the crop output.
							origUri = Uri.fromFile(uploadOriPicFile);
							cropUri = Uri.fromFile(uploadPicFile);

							// 从图册中选择
							if (item == 0) {
								startImagePick();
							} else if (item == 1) {
								startActionCamera();
							}

						} else {
							UIHelper.ToastMessage(UserInfo.this,
									"SD卡未挂载,不能操作照片");
						}
					}
				}).create();

		imageDialog.show();
	}

	/**
	 * Maps the tapped row to a field code, display name, current value and optional limit, then
	 * opens the edit screen; the score row instead goes straight to the score detail.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// type stays empty for any row without a code, and the check at the end then skips
			// opening the edit screen.
			String type = "";// 字段
			String typeName = "";// 字段名称
			String value = "";// 字段当前值
			String limit = "";// 限定数据（如今天某街道下的街道信息）
			switch (v.getId()) {
			case R.id.my_nickname_lay:
				type = "06";
				typeName = "昵称";
				value = user.getNickName();
				break;
			case R.id.my_name_lay:
				type = "02";
				typeName = "姓名";
				value = user.getRealName();
				break;
			case R.id.my_sex_lay:
				type = "03";
				typeName = "性别";
				value = user.getGender();
				break;
			case R.id.my_birthday_lay:
				type = "04";
				typeName = "出生日期";
				value = user.getBirthDate();
				break;
			case R.id.my_role_lay:
				type = "27";
				typeName = "角色";
				value = user.getRole();
				break;
			case R.id.my_score_lay:
				UIHelper.showScoreDetail(UserInfo.this);
				return;
			case R.id.my_mail_lay:
				type = "05";
				typeName = "电子邮箱";
				value = user.getEmail();
				break;
			case R.id.my_nation_lay:
				type = "09";
				typeName = "民族";
				value = user.getNation();
				break;
			case R.id.my_occupation_lay:
				type = "25";
				typeName = "职业";
				value = user.getOccupation();
				break;
			case R.id.my_department_lay:
				type = "26";
				typeName = "工作单位(学校)";
				value = user.getDepartment();
				break;
			case R.id.my_area_lay:
				// The codes are passed to showChangeUserInfo exactly as written.
				type = "010";
				typeName = "行政区域";
				value = user.getAreaName();
				break;
			case R.id.my_street_lay:
				type = "012";
				typeName = getResources().getString(R.string.street);
				value = user.getStreet();
				// Only the street row fills limit, sending the current area name along with the
				// street.
				limit = user.getAreaName();
				break;
			case R.id.my_address_lay:
				type = "07";
				typeName = "联系地址";
				value = user.getAddress();
				break;
			case R.id.my_post_lay:
				type = "08";
				typeName = "邮编";
				value = user.getPost();
				break;
			// These three cases set no type, so even a click on them opens nothing.
			case R.id.my_supervisor_lay:
				typeName = "督导单位";
				value = user.getSupervisorHospital();
				break;
			case R.id.my_doctor_lay:
				typeName = "督导医生";
				value = user.getSupervisorDoctor();
				break;
			case R.id.my_diagnosis_lay:
				typeName = "患者类型";
				value = user.getDiagnosisType();
				break;
			}
			// Only a non-empty type opens the edit screen; the score row returned earlier.
			if (type.length() > 0) {
				UIHelper.showChangeUserInfo(UserInfo.this, type, typeName,
						value, limit);
			}
		}
	};

	private void startImagePick() {
		// Request code 0; the picked image's content Uri comes back in the result intent's data.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent,
				"选择图片");
		startActivityForResult(wrapperIntent, 0);
	}

	/**
	 * start camera action
	 */
	private void startActionCamera() {
		// Request code 1; the camera is asked to write the full image to origUri.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
		startActivityForResult(intent, 1);
	}

	// 裁剪图片
	private void startActionCrop(Uri data) {
		// Request code 2; asks for a 1:1 crop scaled to CROP by CROP pixels, written to cropUri
		// instead of being returned in the intent, because return-data is false.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("output", cropUri);
		intent.putExtra("return-data", false);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 返回的头像图片大小
		intent.putExtra("outputX", CROP);
		intent.putExtra("outputY", CROP);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results fall through, leaving the current portrait unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 如果是直接从相册获取
			case 0:
				// An album pick is cropped straight from its content Uri, so uploadOriPicFile is
				// never written in this path.
				Uri pickUri = intent.getData();
				if (pickUri != null && pickUri.getPath() != null) {
					startActionCrop(intent.getData());
				} else {
					UIHelper.ToastMessage(this,
							getString(R.string.selected_pic_err));
				}
				break;

			// 如果是调用相机拍照时
			case 1:
				// If the camera did not write the expected file, the image is recovered from the
				// "data" extra or from the newest media-store entry and then written to
				// uploadOriPicFile, so the crop can always start from origUri; with no file and no
				// intent the step stops, and with the file present it goes straight to the crop.
				if (!uploadOriPicFile.exists() && intent != null) {// 有些机型上不存在，考虑该机型上拍摄的图片默认存储在DCIM文件夹下
					Bitmap cameraBitMapData = null;
					if (intent.hasExtra("data")) {// 判断Intent中是否带有这张图片
						cameraBitMapData = intent.getParcelableExtra("data");
					} else {
						Uri uri_DCIM;
						if (intent.getData() != null) {
							uri_DCIM = intent.getData();
						} else {
							uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						}

						// 在DCIM文件夹下获取到源文件
						String DCIMPath = "";
						// Rows are sorted by date_modified descending, so the first row is the
						// most recently modified image; DCIMPath stays empty if there are no rows.
						Cursor cr = getContentResolver().query(
								uri_DCIM,
								new String[] { MediaStore.Images.ImageColumns.DATA },
								null, null, "date_modified desc");
						if (cr.moveToFirst()) {
							DCIMPath = cr
									.getString(cr
											.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
						}
						cr.close();
						cameraBitMapData = BitmapFactory.decodeFile(DCIMPath);
					}

					// 将拍摄的照片保存到指定文件夹下
					if (cameraBitMapData == null) {
						UIHelper.ToastMessage(this,
								getString(R.string.selected_pic_err));
						break;
					}
					try {
						// The bitmap is stored as JPEG at quality 100, and the stream is flushed
						// and closed before the crop reads the file.
						uploadOriPicFile.createNewFile();

						FileOutputStream fos = new FileOutputStream(
								uploadOriPicFile);
						cameraBitMapData.compress(
								Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						System.out.println(this + "=拍照图片保存发生异常!" + e);
						UIHelper.ToastMessage(this,
								getString(R.string.selected_pic_err));
						break;
					}

				} else if (!uploadOriPicFile.exists() && intent == null) {
					break;
				}
				startActionCrop(origUri);// 统一裁剪Url
				break;

			// 裁切后的图片
			case 2:
				// The original is deleted once the crop has returned; only the cropped file is
				// uploaded.
				if (uploadOriPicFile.exists()) {
					uploadOriPicFile.delete(); // 删除原图
				}

				// Uploads only if the crop activity actually produced the output file.
				if (uploadPicFile.exists()) {
					uploadUserPortrait();
				} else {
					UIHelper.ToastMessage(this, getString(R.string.crop_pic_err));
				}
				break;
			}
		}
	}
}
