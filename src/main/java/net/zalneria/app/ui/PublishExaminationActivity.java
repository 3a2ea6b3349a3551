/*
 * A screen for publishing an examination: the user writes text, picks up to five photos from the
 * camera or the picture picker, and submits them. Selected paths and decoded bitmaps live in
 * static lists on BitmapContainer, which the grid adapter, the loader thread, the camera result
 * and the publish thread all read and change. After a camera shot or a pick, the path is recorded
 * and, once the activity resumes, loadingData decodes it into a bitmap for the grid. On submit, a
 * worker thread compresses and uploads each photo in order, then publishes the text with the
 * returned URLs and reports back through a main-thread Handler.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.BitmapContainer;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.FileUtils;
import net.zalneria.app.common.ImageUtils;
import net.zalneria.app.common.UIHelper;
import net.zalneria.app.widget.GridViewForScrollView;

/**
 * 发布检查界面
 */
public class PublishExaminationActivity extends BaseActivity {

	private ImageButton backBtn;
	private EditText contentTxt;
	private TextView commitTxt;
    // 相册选择及拍照
    private GridViewForScrollView selectedPicGridview;
    private GridAdapter gridAdapter;
	/**
	 * Request code used to match the camera result in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * Target file of the latest camera shot; it is set before the camera starts and persisted in
	 * onSaveInstanceState so it survives the activity being recreated while the camera is open.
	 */
	private File picFile = null;
	private ProgressBar prgressBar1;
	private AppContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target; without it picFile would be null in onActivityResult after
        // recreation and picFile.exists() would throw.
        if (savedInstanceState != null && savedInstanceState.getString("picFile") != null) {
            picFile = new File(savedInstanceState.getString("picFile"));
        }
        // Resets the shared photo container on every creation, so a new screen starts with no
        // selected photos.
        BitmapContainer.init(5);  //最多选择五张照片
		appContext = (AppContext) getApplicationContext();
		setContentView(R.layout.publish_examination);
		initView();
	}

	/**
	 * 初始化UI
	 * */
	public void initView() {

		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentTxt.getWindowToken(), 0);
				finish();
			}
		});

		contentTxt = (EditText) findViewById(R.id.exam_content_txt);

        selectedPicGridview = (GridViewForScrollView) findViewById(R.id.selected_pic_gridview);
        gridAdapter = new GridAdapter(this);
        selectedPicGridview.setAdapter(gridAdapter);
        selectedPicGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
				//隐藏键盘
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentTxt.getWindowToken(), 0);
				// The grid has one extra trailing cell while fewer than MAXPIC bitmaps exist, so a
				// position equal to the bitmap count is that add cell; any lower position is an
				// existing photo.
				if(position == BitmapContainer.bmpLst.size()){  //点击是加号
					//启动popupwindow对话框来获取图片
					new PopupWindows(PublishExaminationActivity.this, selectedPicGridview);
				}else{
					UIHelper.showPictureViewer(PublishExaminationActivity.this, position);
				}
            }
        });

		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);

		commitTxt = (TextView) findViewById(R.id.commit_txt);
		commitTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//先检查是否选择了检查照片
				if (BitmapContainer.selectPicPathLst.size() <= 0) {
					UIHelper.ToastMessage(PublishExaminationActivity.this, "请至少提交一张检查照片!");
					return;
				}
				//隐藏键盘
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentTxt.getWindowToken(), 0);

				// A visible progress bar means a publish thread is already running, so further
				// taps are ignored until the Handler hides it.
				if (prgressBar1.getVisibility() == View.VISIBLE) {
					return;
				}
				//先显示进度条等待
				prgressBar1.setVisibility(View.VISIBLE);
				// 异步发布检查
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						// 先隐藏进度条
						prgressBar1.setVisibility(View.GONE);
						// Only success clears the text and the photo container; on failure
						// everything stays so the user can resubmit.
						if (msg.what == 1) {
							// 提示成功,复位
							contentTxt.setText("");
							BitmapContainer.init(5);  //初始化上传图片容器
							gridAdapter.notifyDataSetChanged();
							UIHelper.ToastMessage(PublishExaminationActivity.this,
									getString(R.string.commit_success));
						} else if (msg.what == 0) {  //失败
							UIHelper.ToastMessage(PublishExaminationActivity.this,
									getString(R.string.commit_fail) + msg.obj);
						} else if (msg.what == -1) {
							((AppException) msg.obj)
									.makeToast(PublishExaminationActivity.this);
						}
					}
				};
				// 启动线程来发布检查
				new Thread() {
					public void run() {
						// A single Message is used per run; each exit path sends it exactly once
						// and then returns, since a Message must not be sent twice.
						Message msg = handler.obtainMessage();
						try {
							//处理压缩图片
							List<String> fileResources = new ArrayList<String>();
							// Photos are compressed and uploaded one at a time in selection order,
							// so fileResources keeps that order; a compressed file that does not
							// exist is skipped without error and its photo is left out.
							for (int i = 0; i < BitmapContainer.selectPicPathLst.size(); i++) {
								// The file name is taken between the last slash and the last dot.
								// For example "/a/b/IMG_01.png" gives "IMG_01", which is
								// compressed to TEMP_IMAGE_SAVEPATH + "IMG_01.jpg". With no dot
								// after the last slash the whole name is taken.
								int start = BitmapContainer.selectPicPathLst.get(i).lastIndexOf("/") + 1;
								int end = BitmapContainer.selectPicPathLst.get(i).lastIndexOf(".");
								if (end < start) end = BitmapContainer.selectPicPathLst.get(i).length();
								String fileName = BitmapContainer.selectPicPathLst.get(i).substring(start, end);
								String compressFilePath = FileUtils.TEMP_IMAGE_SAVEPATH + fileName + ".jpg";
								//压缩图片到临时路径之下
								ImageUtils.createCompressImage(PublishExaminationActivity.this,
										BitmapContainer.selectPicPathLst.get(i), compressFilePath, 2097152L);
								File f = new File(compressFilePath);
								if (f.exists()) {
									// 发帖带图片
									FileUploadResult fures = appContext
											.uploadFile("06", f, FileUtils.getFileFormat(compressFilePath));
									//如果上传文件出错，返回Validate的错误信息
									if (!fures.getValidate().OK()) {
										// The first rejected upload aborts the whole publish, and
										// URLs from earlier successful uploads are not used.
										msg.what = 0;
										msg.obj = fures.getValidate();
										handler.sendMessage(msg);
										return;
									}
									fileResources.add(fures.getUrl());
								}
							}
							// Runs only after all uploads finished, so the publish carries every
							// URL gathered above; the EditText is read here on the worker thread.
							Result rs = appContext.publishExamination(contentTxt.getText().toString(), 0, fileResources);
							if (rs.OK()) {
								msg.what = 1;// 成功
							} else {
								msg.what = 0;// 失败
								msg.obj = rs.getErrorMessage();
							}
						} catch (IOException e) {
							e.printStackTrace();
							// IOException is wrapped with AppException.io so the Handler can treat
							// both failure kinds through the same -1 branch.
							msg.what = -1;
							msg.obj = AppException.io(e);
							handler.sendMessage(msg);
							return;
						}catch (AppException e){
							e.printStackTrace();
							msg.what = -1;
							msg.obj = e;
							handler.sendMessage(msg);
							return;
						}
						// Reached only by the success and server-failure paths; the early-return
						// paths have already sent the message.
						handler.sendMessage(msg);
					}
				}.start();
			}
		});


    }

    @SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater; // 视图容器
        private int selectedPosition = -1;// 选中的位置
        private boolean shape;

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Once the bitmap count reaches MAXPIC the add cell is dropped; for example two bitmaps
         * give three cells and five give five.
         */
        public int getCount() {
            return (BitmapContainer.bmpLst.size() >= BitmapContainer.MAXPIC) ? BitmapContainer.bmpLst.size() : BitmapContainer.bmpLst.size() + 1;
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * GridView Item设置
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.share_image_pub_griditem, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_pub_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The add cell shows the add_pic resource; every other position shows the decoded
            // bitmap at the same index in bmpLst.
            if(position == BitmapContainer.bmpLst.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(PublishExaminationActivity.this.getResources(),
                        R.drawable.add_pic));
                if(position == BitmapContainer.MAXPIC) {
                    holder.image.setVisibility(View.GONE);
                }
            }else{
                holder.image.setImageBitmap(BitmapContainer.bmpLst.get(position));
            }

            // The caption under the image is visible only on the add cell, and only while its
            // image is visible.
            convertView.findViewById(R.id.item_pub_word).setVisibility(position == BitmapContainer.bmpLst.size()
                    && holder.image.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            return convertView;
        }

		/**
		 * Created with the adapter on the UI thread, so bitmaps are added to bmpLst and the grid
		 * refreshed only on the main thread, while the loader thread only decodes.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case -1:
						UIHelper.ToastMessage(PublishExaminationActivity.this, ((AppException) msg.obj).getMessage());
						break;
					case 1:
						// The final message of a load run has what 1 and no bitmap; it just
						// refreshes the grid.
						if (msg.obj != null) {
							BitmapContainer.bmpLst.add((Bitmap) msg.obj);
						}
						gridAdapter.notifyDataSetChanged();
						break;
					default:

						break;
				}
			}
		};

		/**
		 * Decodes every path from index currBitmapCnt to the end of selectPicPathLst, sending one
		 * message per path plus a final one. Locking on BitmapContainer.class makes runs from
		 * repeated onResume calls take turns, so each path is decoded once per run; bmpLst catches
		 * up later as the Handler processes messages.
		 */
		public void loadingData() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (BitmapContainer.class) {
					while (true) {
						Message msg = handler.obtainMessage();
						// Equality means every selected path has been decoded, which also ends a
						// run started when nothing new was chosen.
						if (BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst.size()) {
							msg.what = 1;
							handler.sendMessage(msg);
							break;
						}else{
							// On a failed decode the path is removed and the counter is not
							// advanced, so the next path shifts into the same index; for example
							// with paths [a, b, c] and the counter at 1, a failure on b leaves [a,
							// c] and the next pass decodes c.
							try {
								String path = BitmapContainer.selectPicPathLst.get(BitmapContainer.currBitmapCnt);
								Bitmap bm = BitmapManager.revitionImageSize(path);
								msg.obj = bm;
							} catch (IOException e) {
								//移除出错的图片
								BitmapContainer.selectPicPathLst.remove(BitmapContainer.currBitmapCnt);
								msg.what = -1;
								msg.obj = AppException.io(e);
								e.printStackTrace();
								handler.sendMessage(msg);
								continue;
							}
							// Advanced on the worker thread as soon as decoding succeeds, ahead of
							// the bitmap reaching bmpLst through the Handler.
							BitmapContainer.currBitmapCnt++;
                            msg.what = 1;
							handler.sendMessage(msg);
						}
					}
					}
				}
			}).start();
		}

        public class ViewHolder {
            public ImageView image;
        }
    }

    @Override
    protected void onResume() {
        // Returning from the camera or the picture picker resumes the activity. This decodes any
        // paths that have no bitmap yet. Each call starts a new thread.
        gridAdapter.loadingData();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a shot has been started, matching the null check on restore in onCreate.
        if (picFile != null) {
            outState.putString("picFile", picFile.getAbsolutePath());
        }
    }

    public void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 下面这句指定调用相机拍照后的照片存储的路径
        picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH, String.valueOf(System
                .currentTimeMillis()) + ".jpg");
        // The camera is told to write the full image straight to picFile; the file name comes from
        // the current time in milliseconds.
        Uri imageUri = Uri.fromFile(picFile);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case TAKE_PICTURE:
                // Shots that arrive after the limit is reached, or that were cancelled, are
                // dropped without adding a path.
                if (BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC && resultCode == RESULT_OK) {
                    // If the camera did not write to picFile, the returned thumbnail or the newest
                    // media store image is re-encoded into picFile instead.
                    if (!picFile.exists() && intent != null) {
                        Bitmap cameraBitMapData = null;
                        // Some cameras return only a thumbnail under the "data" extra; otherwise
                        // the newest image is found by querying the returned URI or the external
                        // image store, sorted newest first.
                        if (intent.hasExtra("data")) {
                            cameraBitMapData = (Bitmap) intent.getParcelableExtra("data");
                        } else {// 部分厂商调用系统拍照事在.onActivityResult不直接返回图片data，需要用文件路径寻址
                            Cursor cr;
                            Uri uri_DCIM;
                            if (intent.getData() != null) {
                                uri_DCIM = intent.getData();
                            } else {
                                uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            }
                            String DCIMPath = "";
                            cr = this.getContentResolver().query(uri_DCIM,
                                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                                    "date_modified desc");
                            if (cr != null) {
                                if (cr.moveToFirst()) {
                                    DCIMPath = cr.getString(cr.getColumnIndex(MediaStore.Images.Media.DATA));
                                }
                                cr.close();
                            }
                            // 取出最新的拍照图片并保存到指定的文件
                            cameraBitMapData = BitmapFactory.decodeFile(DCIMPath);
                        }
                        // With no bitmap from either source nothing is written and no path is
                        // added.
                        if (cameraBitMapData == null) {
                            UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
                            break;
                        }
                        try {
                            picFile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(picFile);
                            // The inner finally closes the stream even when compress or flush
                            // throws; the outer catch then reports the failure without adding a
                            // path.
                            try {
                                cameraBitMapData.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                            } finally {
                                fos.close();
                            }
                        } catch (IOException e) {
                            System.out.println(this + "=拍照图片保存发生异常!" + e);
                            UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
                            break;
                        }
                    } else if (!picFile.exists() && intent == null) {
                        break;
                    }
                    // Only the path is recorded here; the bitmap is decoded when onResume then
                    // calls loadingData, which runs after this result has been delivered.
                    BitmapContainer.selectPicPathLst.add(picFile.getAbsolutePath());
                }
                break;
        }
    }

    /**
     * Building an instance shows it at once at the bottom of the parent view, offering camera,
     * gallery and cancel.
     */
    public class PopupWindows extends PopupWindow {

        public PopupWindows(Context mContext, View parent) {
            super(mContext);
            View view = View
                    .inflate(mContext, R.layout.share_img_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_quickly));

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable together with outside-touchable lets a tap outside the popup
            // dismiss it.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
            Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            bt1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        UIHelper.ToastMessage(PublishExaminationActivity.this, "SD卡未挂载,不能操作照片");
                    } else {
                        // The temporary image directory is created before the camera starts,
                        // because takePhoto puts picFile inside it.
                        File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
                        if (!savedir.exists()) {
                            savedir.mkdirs();
                        }
                        // The popup is dismissed only after the camera intent has been launched;
                        // when external storage is not mounted it stays open and just shows a
                        // toast.
                        takePhoto();
                        PopupWindows.this.dismiss();
                    }
                }
            });
            bt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        UIHelper.ToastMessage(PublishExaminationActivity.this, "SD卡未挂载,不能操作照片");
                    } else {
                        File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
                        if (!savedir.exists()) {
                            savedir.mkdirs();
                        }
                        UIHelper.showPictureSelect(PublishExaminationActivity.this);
                        PopupWindows.this.dismiss();
                    }
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupWindows.this.dismiss();
                }
            });

        }
    }
}
