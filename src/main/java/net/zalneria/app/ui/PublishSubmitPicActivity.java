/*
 * An Android screen where the user writes text, picks photos with the camera or the picture
 * picker, sees them in a grid, and submits them. All picture state lives in static BitmapContainer
 * fields: selectPicPathLst holds chosen paths, bmpLst holds decoded bitmaps for the grid, and
 * currBitmapCnt counts the paths already decoded. A camera result appends a path in
 * onActivityResult, then onResume calls loadingData, which decodes new paths on a worker thread
 * and hands each bitmap to a main-thread Handler that fills bmpLst. Submitting compresses each
 * path to a temporary JPEG, uploads it, collects the returned URLs and publishes them with the
 * text.
 */
package net.zalneria.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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

public class PublishSubmitPicActivity extends BaseActivity{
	/**
	 * Request code passed to startActivityForResult by takePhoto and matched in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called with 5 on every creation, including re-creation, before the adapter or the loader
		// reads the static lists.
		BitmapContainer.init(5);
		// The activity can be destroyed while the camera app is in front. Without restoring
		// picFile here, onActivityResult would call exists() on null.
		if (savedInstanceState != null && savedInstanceState.getString("picFile") != null) {
			picFile = new File(savedInstanceState.getString("picFile"));
		}
		// Used by the submit thread for uploadFile and publishExamination.
		this.appContext = (AppContext)this.getApplicationContext();
		this.setContentView(R.layout.publish_submit_pic);
		initView();//加载布局
	}
	
	/**
	 * Creating an instance is enough to show it, because the constructor calls showAtLocation at
	 * the bottom of parent. The camera and album buttons each check that external storage is
	 * mounted and create TEMP_IMAGE_SAVEPATH before going on. Otherwise they only show a toast.
	 */
	public class PopupWindows extends PopupWindow{  
		   
        @SuppressWarnings("deprecation")
		public PopupWindows(Context mContext,View parent){  
            super(mContext);
            View view = View.inflate(mContext, R.layout.share_img_popupwindows, null);   
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));   
            LinearLayout ll_popup = (LinearLayout)view.findViewById(R.id.ll_popup);   
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_quickly));   
            setWidth(ViewGroup.LayoutParams.FILL_PARENT);   
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);   
            // An empty background drawable lets the outside-touch dismissal set just below take
            // effect on older platform versions.
            setBackgroundDrawable(new BitmapDrawable());  
            setFocusable(true);
            setOutsideTouchable(true);   
            setContentView(view);   
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);   
            update();   
            Button bt1 = (Button) view .findViewById(R.id.item_popupwindows_camera); 
            Button bt2 = (Button) view .findViewById(R.id.item_popupwindows_Photo); 
            Button bt3 = (Button) view .findViewById(R.id.item_popupwindows_cancel); 
            bt1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						// takePhoto picks picFile before the camera starts. The result comes back
						// later through onActivityResult.
						takePhoto();
						dismiss();
					} else {
						UIHelper.ToastMessage(PublishSubmitPicActivity.this, "SD卡未挂载,不能操作照片");
					}
				}  
            }); 
            
            bt2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
						if (!savedir.exists()) {
							savedir.mkdirs();
						}
						UIHelper.showPictureSelect(PublishSubmitPicActivity.this);
						dismiss();
					} else {
						UIHelper.ToastMessage(PublishSubmitPicActivity.this, "SD卡未挂载,不能操作照片");
					}
				}  
           }); 
            
            
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {   
                    dismiss();   
                }   
            });    
        }   
	}  
	

	
	/**
	 * Adapter for the picture grid. It shows one cell per decoded bitmap, plus a trailing add
	 * tile. It also owns the loader thread and its Handler.
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public boolean isShape() {
			return shape;
		}
		
		public void setShape(boolean shape) {
			this.shape = shape;
		}
		private boolean shape;

		public int getCount() {
			// Reserves one extra cell for the add tile until bmpLst reaches MAXPIC. For example,
			// with 2 bitmaps below the limit the count is 3, and position 2 is the add tile.
			return BitmapContainer.bmpLst.size() >= BitmapContainer.MAXPIC?BitmapContainer.bmpLst.size():BitmapContainer.bmpLst.size() + 1;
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

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_image_pub_griditem,parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_pub_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The index just past the last bitmap is the add tile. The click listener in initView
			// uses the same test.
			if (position == BitmapContainer.bmpLst.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(PublishSubmitPicActivity.this.getResources(),R.drawable.add_pic));
				if (position == BitmapContainer.MAXPIC) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(BitmapContainer.bmpLst.get(position));
			}
			// The caption under the image shows only on the add tile, and only while its image is
			// visible.
			convertView.findViewById(R.id.item_pub_word).setVisibility(position == BitmapContainer.bmpLst.size()
					&& holder.image.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}
		
		/**
		 * Created while the adapter is built in initView on the main thread, so bmpLst and the
		 * grid are only touched there. A completion message with a null obj adds nothing and only
		 * refreshes the grid.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						BitmapContainer.bmpLst.add((Bitmap) msg.obj);
					}
					gridAdapter.notifyDataSetChanged();
					break;
				case -1:
					UIHelper.ToastMessage(PublishSubmitPicActivity.this,((AppException) msg.obj).getMessage());
					break;
				}
			}
		};

		/**
		 * Decodes every path from currBitmapCnt to the end of selectPicPathLst and sends one
		 * message per bitmap, then a final what=1 with no bitmap. Locking on BitmapContainer.class
		 * stops two loaders, for example from repeated onResume calls, from decoding the same
		 * index. On IOException the failing path is removed and the count is not advanced, so the
		 * next path moves into that index. For example, paths [a,b,c] with count 1 where b fails
		 * become [a,c], then c is decoded and the count becomes 2, ending the loop.
		 */
		public void loadingData() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (BitmapContainer.class) {
					while (true) {
						// A fresh Message is needed each pass because a sent Message cannot be
						// sent again.
						Message msg = handler.obtainMessage();
						if (BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst.size()) {
							msg.what = 1;
							handler.sendMessage(msg);
							break;
						} else {
							Bitmap bm;
							try {
								String path = BitmapContainer.selectPicPathLst.get(BitmapContainer.currBitmapCnt);
								bm = BitmapManager.revitionImageSize(path);
								msg.obj = bm;
							} catch (IOException e) {
								BitmapContainer.selectPicPathLst.remove(BitmapContainer.currBitmapCnt);
								msg.what = -1;
								msg.obj = AppException.io(e);
								e.printStackTrace();
								handler.sendMessage(msg);
								continue;
							}
							BitmapContainer.currBitmapCnt++;
							msg.what = 1;
							handler.sendMessage(msg);
						}
					}
					}
				}
			}).start();
		}
	}
	private GridAdapter gridAdapter;
	private GridViewForScrollView selectedPicGridview;
	private ImageButton backBtn;
	private EditText contentTxt;
	private TextView commitTxt;
	private ProgressBar prgressBar1;
	private AppContext appContext;
	
	/**
	 * Binds views and listeners. It must run before onResume, which uses gridAdapter.
	 */
	public void initView(){
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentTxt.getWindowToken(), 0);//隐藏键盘
				finish();
			}
		});
		contentTxt = (EditText)findViewById(R.id.exam_content_txt);
		selectedPicGridview = (GridViewForScrollView) findViewById(R.id.selected_pic_gridview);
		gridAdapter = new GridAdapter(PublishSubmitPicActivity.this);
		selectedPicGridview.setAdapter(gridAdapter);
		selectedPicGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentTxt.getWindowToken(), 0);  	//隐藏键盘
				// A click on the add tile opens the source popup, and any other cell opens the
				// viewer at that index.
				if (position == BitmapContainer.bmpLst.size()) {		//如果点的是加号图片
					new PopupWindows(PublishSubmitPicActivity.this, selectedPicGridview);
				} else {											//点的是其他选中的图片
					UIHelper.showPictureViewer(PublishSubmitPicActivity.this, position);
				}
			}
		});
		
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);		//初始化为隐藏
		
		commitTxt = (TextView)findViewById(R.id.commit_txt);
		commitTxt.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v) {

				// Submitting needs at least one selected path, otherwise a toast asks for a photo.
				if(BitmapContainer.selectPicPathLst.size() > 0 ){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(contentTxt.getWindowToken(), 0);//隐藏键盘
					// The visible progress bar guards against double submission. The result
					// handler hides it again whenever it receives a message.
					if (prgressBar1.getVisibility() == View.VISIBLE) {
						return;
					}
					prgressBar1.setVisibility(View.VISIBLE);
					// Created inside the click, on the main thread, so its callbacks can update
					// views. what=1 clears the text and pictures, 0 shows the failure detail in
					// obj, and -1 expects an AppException in obj.
					final Handler handler = new Handler(){
						public void handleMessage(Message msg) {
							prgressBar1.setVisibility(View.GONE);
							if(msg.what ==1){
								contentTxt.setText("");
								BitmapContainer.init(5);
								gridAdapter.notifyDataSetChanged();
								UIHelper.ToastMessage(PublishSubmitPicActivity.this, getString(R.string.commit_success));
							}else if(msg.what == 0){
								UIHelper.ToastMessage(PublishSubmitPicActivity.this, getString(R.string.commit_fail)+msg.obj);
							}else if(msg.what == -1){
								((AppException)msg.obj).makeToast(PublishSubmitPicActivity.this);
							}
						}
						
					};
					new Thread(){
						public void run() {
							Message msg = handler.obtainMessage();
							try {
								//图片压缩处理
								List<String> fileNames= new ArrayList<String>();
								// Works through the paths in selection order, so fileNames keeps
								// that order. If no file exists at compressFilePath after
								// compression, that picture is skipped and publishing goes on with
								// the rest.
								for(int i=0;i<BitmapContainer.selectPicPathLst.size();i++){
									// The text between the last "/" and the last "." becomes the
									// upload name, with a .jpg extension. For example,
									// ".../DCIM/a.png" becomes TEMP_IMAGE_SAVEPATH + "a.jpg". A name
									// with no "." is taken whole.
									String fileName = FileUtils.getFileName(BitmapContainer.selectPicPathLst.get(i));
									if (fileName.lastIndexOf(".") >= 0) fileName = fileName.substring(0, fileName.lastIndexOf("."));
									String compressFilePath = FileUtils.TEMP_IMAGE_SAVEPATH + fileName + ".jpg";
									// The size limit is 2*1024*1024 = 2,097,152.
									ImageUtils.createCompressImage(PublishSubmitPicActivity.this, BitmapContainer.selectPicPathLst.get(i), compressFilePath,2*1024*1024);  //2M以内
									File f = new File(compressFilePath);
									if(f.exists()){
										//文件上传
										FileUploadResult fures = appContext.uploadFile("06",f,FileUtils.getFileFormat(compressFilePath));
										//文件上传成功，发表检查
										if(fures.getValidate().OK()){ 
											fileNames.add(fures.getUrl());
										}else{
											// The first failed upload ends the whole submission,
											// and no publish request is made. Each path sends
											// exactly one message.
											msg.what = 0;
											msg.obj = fures.getValidate();
											handler.sendMessage(msg);
											return;
										}
									}
								}
								// fileNames may hold fewer URLs than selectPicPathLst when a
								// compressed file was missing.
								Result rs = appContext.publishExamination(contentTxt.getText().toString(), 1,fileNames);//提交检查
								if(rs.OK()){
									msg.what = 1;	//提交成功
								}else{
									msg.what = 0;	//提交失败
									msg.obj = rs.getErrorMessage();
								}
							}catch (IOException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = AppException.io(e);
								handler.sendMessage(msg);
								return;
							}catch (AppException e) {
								e.printStackTrace();
								msg.what = -1;
								msg.obj = e;
								handler.sendMessage(msg);
								return;
							} 
							// Sends the success or publish-failure message. The early returns
							// above have already sent their own.
							handler.sendMessage(msg);
						}
					}.start();
				}else{
					UIHelper.ToastMessage(PublishSubmitPicActivity.this, "请至少提交一张检查照片!");
				}
			
			}
			
		});
		
	}
	
	@Override
	protected void onResume() {		//返回到此界面时触发
		// onActivityResult runs before onResume, so a path added there is decoded here. Paths
		// already decoded are skipped because loadingData starts at currBitmapCnt.
		gridAdapter.loadingData();		//刷新数据
		super.onResume();
	}
	
	
	/**
	 * Target file for the camera output. It is set by takePhoto, kept across re-creation through
	 * the saved state, and read in onActivityResult.
	 */
	private File picFile = null;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same "picFile" key that onCreate reads back.
		if (picFile != null) {
			outState.putString("picFile", picFile.getAbsolutePath());
		}
	}
	/**
	 * 跳转手机照相机
	 */
	public void takePhoto(){
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name comes from the current time in milliseconds, so each capture gets a new file in
		// the temporary folder.
		picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH,String.valueOf(System.currentTimeMillis()) + ".jpg");
		Uri imageUri = Uri.fromFile(picFile);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);		//输出图片的保存路径
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}
	
	/**
	 * Activity通过调用系统的方法返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		//拍照
		 case TAKE_PICTURE:
			// A result counts only while fewer than MAXPIC paths are chosen and the camera reports
			// RESULT_OK. On success the absolute path of picFile is appended to selectPicPathLst.
			// Decoding waits for onResume.
			if(BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC && resultCode == Activity.RESULT_OK){
				Bitmap takebm = null;
				// If the camera did not write to EXTRA_OUTPUT, the returned thumbnail or the newest
				// image in MediaStore (ordered by date_modified) is re-saved as JPEG at quality 100
				// into picFile.
				if(!picFile.exists() && intent !=null){
					// The "data" extra holds the small bitmap that the camera returns directly.
					if(intent.hasExtra("data")){
						takebm = (Bitmap) intent.getParcelableExtra("data");
					}else{
						//获取相册照片的真实地址
						Uri uri = null;
						if(intent.getData()!=null ){
							uri = intent.getData();
						}else{
							// With no returned Uri, the whole external images table is queried.
							// Sorting by date_modified descending makes the first row the newest
							// image.
							uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						}
						// If the cursor is null or has no rows, the path stays empty. decodeFile
						// then yields null, which leads to the toast below.
						String DCIMPath = "";			
						Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, "date_modified desc");
						if(cursor != null){
							if(cursor.moveToFirst()){
								DCIMPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							}
							cursor.close();
						}
						//解析图片成Btimap对象
						takebm = BitmapFactory.decodeFile(DCIMPath);
					}
					if (takebm == null) {
						UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
						break;
					}
					try {
						// Writes to the exact path the later add records. The stream is closed in
						// finally even if compress or flush fails.
						picFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(picFile);  
						try {
							//压缩亚索并保存保存路径picFile
							takebm.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
							fos.flush();  
						} finally {
							fos.close();
						}
					} catch (IOException e) {
						System.out.println(this+"=拍照图片保存发生异常!"+e);
						UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
						break;
					}
				}else if(!picFile.exists() && intent ==null){
					// With no file written and no intent returned, nothing is recorded.
					break;
				}
				//选择图片路径
				BitmapContainer.selectPicPathLst.add(picFile.getAbsolutePath());
			}
			break;
		
		default:
			break;
					
		}
	}
}
