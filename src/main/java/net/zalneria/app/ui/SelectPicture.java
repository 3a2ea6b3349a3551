/*
 * Lets the user pick a gallery image or take a photo, crops it to 8:5, uploads it, and makes it
 * the user's feed background. imageChooseItem prepares the original and crop file paths, then
 * starts the gallery (request 0) or the camera (request 1). onActivityResult sends either result
 * to the crop activity (request 2); after cropping it deletes the original and calls
 * uploadFeedBgImg. The upload runs on a worker thread that uploads the file, saves the returned
 * URL to the profile, then caches the image locally. It posts 1, 0 or -1 to a handler that reports
 * the outcome and, on success, broadcasts the URL and closes the screen.
 */
package net.zalneria.app.ui;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.FileUtils;
import net.zalneria.app.common.ImageUtils;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 用户选择背景图片
 */
public class SelectPicture extends BaseActivity{
	private AppContext appContext;
	private ImageButton backBtn;
	private RelativeLayout album_lay;
	private RelativeLayout camera_lay;
	private Bitmap imgBitmap;
	private BitmapManager bmpManager;
	private ProgressBar prgressBar1;
	
	/** 保存路径 */
	private static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tubcondoc/";
	/** 上传的图片文件 */
	private File uploadPicFile;
	private File uploadOriPicFile;
	private String uploadPicPath;
	private String uploadOriPicPath;
	private Uri origUri;
	private Uri cropUri;
	/**
	 * Crop output height in pixels; the width is derived from it as 600 * 8 / 5 = 960, keeping the
	 * 8:5 ratio.
	 */
	private final int CROP = 600;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_picture);
		appContext = (AppContext)getApplication();
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.default_pic_big));
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(UIHelper.finish(this));
		album_lay = (RelativeLayout)findViewById(R.id.album_lay);
		album_lay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				imageChooseItem(0);
			}
		
		});
		camera_lay = (RelativeLayout)findViewById(R.id.camera_lay);
		camera_lay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				imageChooseItem(1);
			}
		
		});
		
		prgressBar1 = (ProgressBar) findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(ProgressBar.INVISIBLE);
	}
	
	private void uploadFeedBgImg(){
		prgressBar1.setVisibility(ProgressBar.VISIBLE);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				prgressBar1.setVisibility(ProgressBar.GONE);
				// Success broadcasts the new image URL under the feed background action, then
				// toasts and closes the screen.
				if (msg.what == 1 && msg.obj != null) {
					UIHelper.sendBroadCastFeedBgImg(SelectPicture.this, "net.zalneria.app.action.feed_bg_img", (String) msg.obj);
					UIHelper.ToastMessage(SelectPicture.this, getString(R.string.modify_user_info_success));
					finish();
				} else if (msg.what == 0) {
					final Result rs = (Result) msg.obj;
					if (rs.isShouldReLogin()) {
						UIHelper.showShouldLoginDialog(SelectPicture.this, rs.getErrorMessage());
						// A result that requires a new login shows the login dialog instead of the
						// error toast.
						return;
					} else {
						UIHelper.ToastMessage(SelectPicture.this, rs.getErrorMessage());
					}
				} else if (msg.what == -1 && msg.obj != null) {
					((AppException) msg.obj).makeToast(SelectPicture.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Uploads the cropped file, giving the format derived from its path.
					FileUploadResult fures = appContext.uploadFile("07",
							uploadPicFile,FileUtils.getFileFormat(uploadPicPath));
					// The profile is changed only after the upload validated and returned a
					// non-empty URL.
					if (fures != null && fures.getValidate().OK() && !StringUtils.isEmpty(fures.getUrl())) {
						Result res = appContext.changeUserInfo("013",fures.getUrl());
						if (res.OK()) {
							appContext.setProperty("user.feedBgImgUrl", fures.getUrl());
							// The uploaded file is decoded again so it can be saved locally under
							// the URL's file name and cached in bmpManager keyed by that URL.
							imgBitmap = BitmapFactory.decodeFile(uploadPicFile.getPath());
							String filename = FileUtils.getFileName(fures.getUrl());
							ImageUtils.saveImage(SelectPicture.this, filename, imgBitmap);
							bmpManager.putBitmap(fures.getUrl(), imgBitmap);
							msg.what = 1;
							msg.obj = fures.getUrl();// 传递的数据
						} else {
							msg.what = 0;
							msg.obj = res;// 传递的数据
						}
					} else {
						msg.what = 0;
						msg.obj = fures.getValidate();// 传递的数据
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;// 传递的数据
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = -1;
					// The IOException is wrapped as an AppException so the handler's -1 branch can
					// cast every error obj the same way.
					msg.obj = AppException.io(e);// 传递的数据
				}
				handler.sendMessage(msg);
			};
		}.start();
	}
	
	/**
	 * 对选择图片来源进行监听
	 */
	public void imageChooseItem(int item){
		// Both files go to external storage, so nothing starts unless it is mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			UIHelper.ToastMessage(this,"SD卡未挂载,不能操作照片");
			return;
		}
		// 保存路径是否存在
		File savedir = new File(FILE_SAVEPATH);
		if (!savedir.exists()) {
		    savedir.mkdirs();
		}
		// 照片文件名
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
		String origFileName = "zalneria_" + timeStamp + ".jpg";
		String cropFileName = "zalneria_crop_" + timeStamp + ".jpg";
		uploadOriPicPath = FILE_SAVEPATH + origFileName;
		uploadOriPicFile = new File(uploadOriPicPath);
		uploadPicPath = FILE_SAVEPATH + cropFileName;
		uploadPicFile = new File(uploadPicPath);
		// These file URIs are the shared hand-off: the camera writes to origUri and the crop
		// activity writes to cropUri, which the result handling later checks through the matching
		// File fields.
		origUri = Uri.fromFile(uploadOriPicFile);
		cropUri = Uri.fromFile(uploadPicFile);
		
		if(item == 0){
			startImagePick();
		}else if(item == 1){
			startActionCamera();
		}
	}
	

	private void startImagePick() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Request code 0 sends the picked image to the crop step in onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "选择图片"),0);
	}

	 /**
	 * 拍照获取图片
	 */
	private void startActionCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera is asked to write the full photo to origUri; request code 1 handles the case
		// where it did not.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, origUri);
        startActivityForResult(intent, 1);
	}
	  
    /**
     * 裁剪图片方法实现
     * @param data
     */
    private void startActionCrop(Uri data) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra("output", cropUri); //save to crop path
        intent.putExtra("return-data", false);
        intent.putExtra("crop", "true");
        // The 8:5 aspect ratio and the 960x600 output are requested together, so the crop frame
        // and the output size agree.
        intent.putExtra("aspectX", 8); // on feed bg requested, must 8:5
        intent.putExtra("aspectY", 5);
        intent.putExtra("outputX", CROP*8/5); // feed bg default
        intent.putExtra("outputY", CROP);
        intent.putExtra("scale", true);//黑边
        intent.putExtra("scaleUpIfNeeded", true);//黑边
        startActivityForResult(intent,2);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored, and the prepared paths are left unused.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
					Uri pickUri = intent.getData();
					if (pickUri != null && pickUri.getPath() != null) {
						startActionCrop(intent.getData());// 选图后裁剪
					} else {
						UIHelper.ToastMessage(this,getString(R.string.selected_pic_err));
					}
					break;
				case 1:
					// 不存在照片文件且没有数据时，直接返回
					if (!uploadOriPicFile.exists() && intent == null) {
						break;
					}

					// 相机未写入照片文件时，从返回数据或媒体库取图
					if (!uploadOriPicFile.exists() && intent != null) {
						Bitmap bitmapData = null;
						// Without a written file, the image comes from the intent's "data" bitmap,
						// or else from the most recently modified media store image at the
						// returned URI or in external images.
						if (intent.hasExtra("data")) {
							bitmapData = intent.getParcelableExtra("data");
						} else {
							Uri uri_DCIM;
							if(intent.getData() != null){
								uri_DCIM = intent.getData();
							}else{
								uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							}
							String DCIMPath = "";
							Cursor cr = getContentResolver().query(uri_DCIM, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null,
									 MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
							
							// If the query returns no rows, no path is read from it.
							if (cr.moveToFirst()) {
								DCIMPath = cr.getString(cr.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							}
							cr.close();
	
							bitmapData = BitmapFactory.decodeFile(DCIMPath);
						}
	
						if (bitmapData != null) {
							try {
								// The recovered bitmap is written as a quality-100 JPEG to the
								// original file, so the crop step can read it through origUri.
								uploadOriPicFile.createNewFile();
								FileOutputStream fos = new FileOutputStream(uploadOriPicFile);
								bitmapData.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
								fos.close();
							} catch (IOException e) {
								System.out.println(this + "=拍照图片保存发生异常!" + e);
								UIHelper.ToastMessage(this,getString(R.string.selected_pic_err));
								break;
							}
						}
					}
			        startActionCrop(origUri);// 拍照后裁剪
					break;
				case 2:
					// The original is deleted once cropping returns, whether or not a cropped file
					// was produced.
					if (uploadOriPicFile.exists()) {
						uploadOriPicFile.delete();// 删除原图
					}
					// The upload runs only if the crop activity actually wrote the crop file.
					if (!uploadPicFile.exists()) {
						UIHelper.ToastMessage(this,getString(R.string.crop_pic_err));
						break;
					}
					this.uploadFeedBgImg();
					break;
				default:
			}
		}
	}
}
