/*
 * Composes a question from text, an optional doctor and a set of pictures, then publishes it.
 * Picture paths are kept in the static BitmapContainer.selectPicPathLst. GridAdapter.loadingData
 * runs on every resume and turns paths that have no bitmap yet into entries of
 * BitmapContainer.bmpLst, which the grid draws. Camera captures go to picFile, which is saved in
 * the instance state, and onActivityResult appends the file to the path list. Submitting
 * compresses and uploads each picture on a worker thread, then calls publishQuestion with the
 * returned URLs; a handler turns codes 1, 0 and -1 into success, failure and exception feedback.
 */
package net.zalneria.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.Doctor;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.BitmapContainer;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.FileUtils;
import net.zalneria.app.common.ImageUtils;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 发布提问
 */
public class PublishQuestionActivity extends BaseActivity {
	/**
	 * Static, so it outlives this activity instance and is shared by all of them. When it is
	 * non-null on resume, its name fills assignDoctorTxt. The delete button sets it back to null.
	 * Publishing uses its id only when the doctor text is also non-empty.
	 */
	public static Doctor gDoc = null;
	private RelativeLayout assignDoctorLay;
	private TextView assignDoctorTxt;
	private ImageButton deleteBtn;
	private EditText quesContentTxt;
	private GridView selectedPicGridview;
	private TextView commitTxt;
	private ProgressBar prgressBar1;
	private GridAdapter gridAdapter;

	private ImageButton backBtn;
	private User user;
	private AppContext appContext;
	/**
	 * Enables commit only while the content is non-empty. The isEnabled checks mean the state
	 * changes only when text goes from empty to non-empty or back, not on every keystroke.
	 */
	private TextWatcher txWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (quesContentTxt.getText().toString().length() > 0
					&& !commitTxt.isEnabled()) {
				commitTxt.setEnabled(true);
			} else if (quesContentTxt.getText().toString().length() == 0
					&& commitTxt.isEnabled()) {
				commitTxt.setEnabled(false);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/** 相机拍照 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * Target file for the camera output, set by takePhoto before the camera opens. It is stored
	 * under "picFile" so the path survives if the activity is recreated while the camera is in
	 * front.
	 */
	private File picFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.getString("picFile") != null) {
			picFile = new File(savedInstanceState.getString("picFile"));
		}
		// Called on every creation and again after a successful publish, so each fresh screen
		// starts from BitmapContainer's init state.
		BitmapContainer.init(4);
		appContext = (AppContext) getApplicationContext();
		user = appContext.getLoginInfo();
		setContentView(R.layout.publish_question);
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (picFile != null) {
			outState.putString("picFile", picFile.getAbsolutePath());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gDoc != null) {
			assignDoctorTxt.setText(gDoc.getName());
		}
		// Runs on each return to the screen, including from the camera, picture picker or viewer,
		// so paths added while away get thumbnails.
		gridAdapter.loadingData();
	}

	public void initView() {
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) PublishQuestionActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before finishing so it does not stay over the previous
				// screen.
				imm.hideSoftInputFromWindow(quesContentTxt.getWindowToken(), 0);
				finish();
			}

		});
		assignDoctorLay = (RelativeLayout) findViewById(R.id.assign_doctor_lay);
		assignDoctorLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showDoctorSelectView(PublishQuestionActivity.this);

			}
		});
		assignDoctorTxt = (TextView) findViewById(R.id.assign_doctor_txt);
		deleteBtn = (ImageButton) findViewById(R.id.delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				assignDoctorTxt.setText("");
				// Clears the label and the static doctor together; the publish step checks both.
				gDoc = null;
			}
		});
		quesContentTxt = (EditText) findViewById(R.id.ques_content_txt);
		quesContentTxt.addTextChangedListener(txWatcher);
		selectedPicGridview = (GridView) findViewById(R.id.selected_pic_gridview);
		gridAdapter = new GridAdapter(this);
		selectedPicGridview.setAdapter(gridAdapter);

		selectedPicGridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((InputMethodManager) (PublishQuestionActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE)))
						.hideSoftInputFromWindow(quesContentTxt
								.getWindowToken(), 0);
				// Position bmpLst.size() is the extra add tile that getCount appends while below
				// MAXPIC. Tapping it opens the camera/album popup; any other position opens the
				// viewer at that picture's index.
				if (position == BitmapContainer.bmpLst.size()) {// 打开摄像头或相册
					new PopupWindows(PublishQuestionActivity.this,
							selectedPicGridview);
				} else {
					UIHelper.showPictureViewer(PublishQuestionActivity.this,
							position);

				}
			}
		});
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);
		commitTxt = (TextView) findViewById(R.id.commit_txt);

		// Starts commit in step with any text already in the field; after that, txWatcher keeps
		// them in step.
		if (quesContentTxt.getText().length() > 0) {
			commitTxt.setEnabled(true);
		} else {
			commitTxt.setEnabled(false);
		}
		commitTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((InputMethodManager) (PublishQuestionActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE)))
						.hideSoftInputFromWindow(quesContentTxt
								.getWindowToken(), 0);
				// The progress bar's visibility doubles as the in-flight flag, so a second tap
				// during an upload does nothing.
				if (prgressBar1.getVisibility() == View.VISIBLE) {
					return;
				}
				prgressBar1.setVisibility(View.VISIBLE);
				// Created on the UI thread, so the worker's results are handled there. what=1
				// resets the form, broadcasts the question-count action and closes the screen.
				// what=0 appends msg.obj to the failure text, and what=-1 lets the AppException
				// show its own toast.
				final Handler handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						prgressBar1.setVisibility(View.GONE);
						if (msg.what == 1) {
							quesContentTxt.setText("");
							BitmapContainer.init(4);
							gridAdapter.notifyDataSetChanged();
							commitTxt.setEnabled(false);
							UIHelper.sendBroadCastUpload(appContext,
									"net.zalneria.app.action.question_count");
							UIHelper.ToastMessage(
									PublishQuestionActivity.this,
									getString(R.string.publish_question_success));

							finish();
						} else if (msg.what == 0) {
							UIHelper.ToastMessage(PublishQuestionActivity.this,
									getString(R.string.publish_question_fail)
											+ msg.obj);

						} else if (msg.what == -1) {
							((AppException) msg.obj)
									.makeToast(PublishQuestionActivity.this);
						}

					}

				};
				new Thread() {
					public void run() {
						Message msg = handler.obtainMessage();
						try {
							List<String> list = new ArrayList<String>();

							// Each selected path is compressed into a JPEG in the temp folder
							// before upload, so the original file is left as it is.
							for (int i = 0; i < BitmapContainer.selectPicPathLst
									.size(); i++) {
								String fileName = "";

								// Takes the text between the last '/' and the last '.', so
								// "/sdcard/DCIM/a.b.png" becomes "a.b" and is compressed to
								// "a.b.jpg" in the temp folder. With no dot after the last '/'
								// the whole name is taken.
								fileName = FileUtils.getFileName(BitmapContainer.selectPicPathLst.get(i));
								if (fileName.lastIndexOf(".") >= 0)
									fileName = fileName.substring(0, fileName.lastIndexOf("."));

								String filepath = FileUtils.TEMP_IMAGE_SAVEPATH
										+ fileName + ".jpg";

								ImageUtils
										.createCompressImage(
												PublishQuestionActivity.this,
												BitmapContainer.selectPicPathLst
														.get(i), filepath,
												2097152L);
								File f = new File(filepath);
								// If compression produced no file, that picture is skipped
								// silently and the question is published without it.
								if (f.exists()) {
									FileUploadResult fures = appContext
											.uploadFile("05", f,
													FileUtils
															.getFileFormat(filepath));
									// The first failed upload stops the whole publish. It sends
									// what=0 with the validate object, whose string form is
									// appended to the failure toast. Uploads that already
									// succeeded are not undone.
									if (!fures.getValidate().OK()) {
										msg.what = 0;
										msg.obj = fures.getValidate();
										handler.sendMessage(msg);
										return;
									} else {
										list.add(fures.getUrl());
									}
								}
							}

							// An empty id means the question is not assigned to a doctor.
							String appointDocId = "";
							if (!StringUtils.isEmpty(assignDoctorTxt.getText()
									.toString())
									&& gDoc != null) {
								appointDocId = String.valueOf(gDoc.getDocId());
							}

							Result rs = appContext.publishQuestion(
									appointDocId,
									quesContentTxt.getText().toString(), list);
							if (rs.OK()) {
								msg.what = 1;
							} else {
								msg.what = 0;
								msg.obj = rs.getErrorMessage();
							}
						} catch (IOException e) {
							e.printStackTrace();
							// Each catch sends the message and returns, so the shared Message is
							// never sent twice; Android rejects a Message that is already in use.
							msg.what = -1;
							msg.obj = AppException.io(e);
							handler.sendMessage(msg);
							return;
						} catch (AppException e) {
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
							handler.sendMessage(msg);
							return;
						}
						// Reached only on the normal path, carrying 1 or 0 from the publish
						// result.
						handler.sendMessage(msg);
					}
				}.start();
			}

		});

	}

	/**
	 * Shows itself as soon as it is constructed, anchored to the bottom of the given view. It
	 * offers camera, album and cancel, and each choice dismisses it.
	 */
	public class PopupWindows extends PopupWindow {

		@SuppressWarnings("deprecation")
		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.share_img_popupwindows,
					null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_quickly));
			setWidth(LayoutParams.FILL_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			// An empty background drawable, together with setOutsideTouchable, lets a tap outside
			// the popup dismiss it.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the camera and the album need mounted external storage. Each creates
					// the temp folder first, because the capture and compressed files are written
					// there.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File savedir = new File(
								FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						takePhoto();
						dismiss();
					} else {
						UIHelper.ToastMessage(
								PublishQuestionActivity.this,
								"SD卡未挂载,不能操作照片");
					}
				}
			});
			bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						File savedir = new File(
								FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						UIHelper.showPictureSelect(
								PublishQuestionActivity.this);
						dismiss();
					} else {
						UIHelper.ToastMessage(
								PublishQuestionActivity.this,
								"SD卡未挂载,不能操作照片");
					}
				}
			});
			bt3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}

	/**
	 * The file name is the current time in milliseconds; a clock of 1234567890123 gives
	 * 1234567890123.jpg. picFile is set before launching so onActivityResult knows where the
	 * camera should have written.
	 */
	public void takePhoto() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH,
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		Uri imageUri = Uri.fromFile(picFile);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case TAKE_PICTURE:
			// Once MAXPIC paths are selected, any further capture is ignored.
			if (BitmapContainer.selectPicPathLst.size() >= BitmapContainer.MAXPIC) {
				return;
			}
			if (resultCode == RESULT_OK) {
				// Fallback when the camera did not write to picFile. It first takes the bitmap
				// from the "data" extra. Otherwise it queries the intent's URI, or the external
				// image store, for the most recently modified image and decodes that path. Either
				// bitmap is then written into picFile as a quality-100 JPEG.
				if (!picFile.exists() && intent != null) {// 如果选择了拍照;但是在保存时发生异常
					Bitmap cameraBitMapData = null;
					if (intent.hasExtra("data")) {// 先取 data 方式
						cameraBitMapData = intent.getParcelableExtra("data");
					} else {
						String DCIMPath = "";
						Uri uri_DCIM;
						if (intent.getData() != null) {
							uri_DCIM = intent.getData();
						} else {
							uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						}
						Cursor cr = getContentResolver().query(uri_DCIM,
								new String[] { MediaStore.Images.Media.DATA },
								null, null, MediaStore.Images.Media.DATE_MODIFIED
										+ " desc");
						if (cr != null) {
							if (cr.moveToFirst()) {
								int columnindex = cr
										.getColumnIndex(MediaStore.Images.Media.DATA);
								DCIMPath = cr.getString(columnindex);
							}
							cr.close();
						}

						cameraBitMapData = BitmapFactory
								.decodeFile(DCIMPath);
					}
					if (cameraBitMapData == null) {
						UIHelper.ToastMessage(PublishQuestionActivity.this,
								"拍照图片保存发生异常!");
						return;
					}

					try { // 将拍照图片保存到磁盘
						picFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(picFile);
						try {
							cameraBitMapData.compress(Bitmap.CompressFormat.JPEG,
									100, fos);
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (IOException e) {
						System.out.println(PublishQuestionActivity.this
								+ "=拍照图片保存发生异常!" + e);

						UIHelper.ToastMessage(PublishQuestionActivity.this,
								"拍照图片保存发生异常!");
						return;
					}

				} else if (!picFile.exists() && intent == null) {
					return;
				}
				// Only the path is stored here; the thumbnail is built by loadingData when the
				// screen resumes.
				BitmapContainer.selectPicPathLst.add(picFile.getAbsolutePath());
			}
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private boolean shape;// 选择的状态

		public boolean isShape() {
			return shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		// 设置选择
		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public int getCount() {
			return (BitmapContainer.bmpLst.size() >= BitmapContainer.MAXPIC) ? BitmapContainer.bmpLst
					.size() : BitmapContainer.bmpLst.size() + 1;
		}

		public Object getItem(int cnt) {
			return null;
		}

		public long getItemId(int cnt) {
			return 0;
		}

		public void setSelectedPosition(int cnt) {
			this.selectedPosition = cnt;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		private int selectedPosition = -1;

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.share_image_pub_griditem, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_pub_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == BitmapContainer.bmpLst.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						PublishQuestionActivity.this.getResources(),
						R.drawable.add_pic));
				if (position == BitmapContainer.MAXPIC) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(BitmapContainer.bmpLst.get(position));
			}
			// The add-tile label shows only on the visible add tile. It is set on every bind
			// because cells are recycled and may still carry an old state.
			convertView.findViewById(R.id.item_pub_word).setVisibility(position == BitmapContainer.bmpLst.size()
					&& holder.image.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
			return convertView;
		}

		/**
		 * what=1 appends the decoded bitmap, if any, and refreshes the grid; the final message of
		 * a load has a null obj and only refreshes. what=-1 toasts the error for a path that
		 * failed to decode.
		 */
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						BitmapContainer.bmpLst.add((Bitmap) msg.obj);
					}
					gridAdapter.notifyDataSetChanged();
					break;
				case -1:
					UIHelper.ToastMessage(PublishQuestionActivity.this,
							((AppException) msg.obj).getMessage());
					break;
				}
			}

		};

		/**
		 * The worker holds the BitmapContainer.class lock, so overlapping calls from repeated
		 * resumes cannot decode the same index twice. currBitmapCnt counts the paths already
		 * decoded, and the loop decodes from that index until it equals the list size. Example:
		 * three paths with a count of 1 post bitmaps for indexes 1 and 2, then a final refresh.
		 * Bitmaps are added to bmpLst later, on the UI thread.
		 */
		public void loadingData() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = null;
					synchronized (BitmapContainer.class) {
					while (true) {
						msg = handler.obtainMessage();
						if (BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst
								.size()) {
							msg.what = 1;
							handler.sendMessage(msg);
							return;
						}
						try {
							String path = BitmapContainer.selectPicPathLst
									.get(BitmapContainer.currBitmapCnt);
							Bitmap bm = BitmapManager
									.revitionImageSize(path);
							msg.obj = bm;
						} catch (IOException e) {
							// The failing path is removed and the count is not increased, so the
							// same index now points at the next path.
							BitmapContainer.selectPicPathLst
									.remove(BitmapContainer.currBitmapCnt);
							msg.what = -1;
							msg.obj = AppException.io(e);
							e.printStackTrace();
							handler.sendMessage(msg);
							continue;
						}
						msg.what = 1;
						BitmapContainer.currBitmapCnt++;
						handler.sendMessage(msg);
					}
					}
				}
			}).start();
		}

		/**
		 * Caches the cell's ImageView in the view's tag so a recycled cell skips findViewById.
		 */
		public class ViewHolder {
			public ImageView image;
		}
	}
}
