/*
 * Screen for composing a text share with up to a capped number of pictures and an optional place,
 * then uploading it. Picked or captured picture paths go into the shared lists of BitmapContainer;
 * each resume decodes any new paths into bitmaps on a worker thread, and the grid adapter shows
 * them plus an add cell. On commit, a second worker thread compresses and uploads each picture,
 * then publishes the text, the returned URLs and the chosen PoiInfo. Handlers bring each result
 * back to the UI thread.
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.bean.FileUploadResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.BitmapContainer;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.FileUtils;
import net.zalneria.app.common.ImageUtils;
import net.zalneria.app.common.UIHelper;

public class PublishShareActivity extends BaseActivity {
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * camera result from a place-picker result.
	 */
	private final static int TAKE_PICTURE = 0;
	private final static int TAKE_LOCACTION = 1;
	private GridView selectedPicGridview;
	private ImageButton backBtn;
	private EditText shareContentTxt;
	private GridAdapter gridAdapter;
	/**
	 * Target file handed to the camera; kept across activity recreation through the saved instance
	 * state so onActivityResult can still find it.
	 */
	private File picFile = null;
	/**
	 * Place chosen in the map picker, or null for none; sent to the picker as its starting value
	 * and to publishShare on commit.
	 */
	private PoiInfo poiInfo;
	private TextView commitTxt;
	private RelativeLayout locationLay;
	private ProgressBar prgressBar1;
	private TextView location_hint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera target path written by onSaveInstanceState, so a camera result that
		// arrives after the activity was recreated still points at the right file.
		if (savedInstanceState != null && savedInstanceState.getString("picFile") != null) {
			picFile = new File(savedInstanceState.getString("picFile"));
		}
		// Sets up the shared picture container with the same argument used again after a
		// successful publish.
		BitmapContainer.init(9);
		setContentView(R.layout.publish_share);
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (picFile != null) {
			outState.putString("picFile", picFile.getAbsolutePath());
		}
	}
	
	public void initView(){
		backBtn = (ImageButton)findViewById(R.id.pub_share_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) PublishShareActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(shareContentTxt.getWindowToken(), 0);
				finish();
				
			}
		});
		prgressBar1 = (ProgressBar)findViewById(R.id.prgressBar1);
		prgressBar1.setVisibility(View.GONE);
		shareContentTxt = (EditText)findViewById(R.id.share_content_txt);
		selectedPicGridview = (GridView)findViewById(R.id.selected_pic_gridview);
		gridAdapter = new GridAdapter(this);
		selectedPicGridview.setAdapter(gridAdapter);
		selectedPicGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				InputMethodManager imm = (InputMethodManager) PublishShareActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(shareContentTxt.getWindowToken(), 0);

				// The grid has one extra cell after the bitmaps while below the cap, so a click on
				// index bmpLst.size() is the add button; lower indexes open the viewer at that
				// picture.
				if (position == BitmapContainer.bmpLst.size()) {// 添加图片
					new PopupWindows(PublishShareActivity.this, selectedPicGridview);
				}else{
					UIHelper.showPictureViewer(PublishShareActivity.this, position);
				}
				
			}
			
		});
		locationLay = (RelativeLayout)findViewById(R.id.location_lay);
		locationLay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The picker opens only when the app already has a location fix; otherwise a toast
				// tells the user to check location settings.
				BDLocation location = mAppContext.getLocation();
				if(location == null){
					UIHelper.ToastMessage(PublishShareActivity.this, "未能获取您的位置，请检查手机定位设置");
				}else{
					Intent openLocIntent = new Intent(PublishShareActivity.this, MapLocationSelectView.class);
					openLocIntent.putExtra("poiInfo", poiInfo);
					startActivityForResult(openLocIntent, TAKE_LOCACTION);
				}
			}
		});
		
		location_hint = (TextView)findViewById(R.id.location_hint);
		location_hint.setText("所在位置");
		commitTxt = (TextView)findViewById(R.id.commit_txt);
		commitTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(shareContentTxt.getText().toString().length() == 0){
					UIHelper.ToastMessage(PublishShareActivity.this, "请输入分享内容");
				}else{
					InputMethodManager imm = (InputMethodManager) PublishShareActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(shareContentTxt.getWindowToken(), 0);
					// The visible progress bar doubles as an in-flight flag, so a second tap while
					// a publish runs does nothing.
					if (prgressBar1.getVisibility() == View.VISIBLE) {
						return;
					}
					prgressBar1.setVisibility(View.VISIBLE);
					
					// Result codes: 1 clears the form, broadcasts the share change and closes; 0
					// shows the failure text with msg.obj appended; -1 shows the AppException's
					// own toast.
					final Handler handler = new Handler(){

						@Override
						public void handleMessage(Message msg) {
							prgressBar1.setVisibility(View.GONE);
							if(msg.what == 1){
								shareContentTxt.setText("");
								BitmapContainer.init(9);
								gridAdapter.notifyDataSetChanged();
								UIHelper.sendBroadCastUpload(mAppContext,"net.zalneria.app.action.share_change");
								UIHelper.ToastMessage(PublishShareActivity.this, getString(R.string.publish_share_success));
								finish();
							}else if(msg.what==0){
								UIHelper.ToastMessage(PublishShareActivity.this, getString(R.string.publish_share_fail)+msg.obj);
							} else if(msg.what==-1){
								((AppException)msg.obj).makeToast(PublishShareActivity.this);
				            }
						}
						
					};
				new Thread(){
					public void run(){
						Message msg = handler.obtainMessage();
						try {
							List<String> selectPicLst = new ArrayList<String>();
							
							// For each selected path the extension is dropped and ".jpg" added
							// under the temp folder, e.g. "IMG_1.png" becomes TEMP_IMAGE_SAVEPATH
							// + "IMG_1.jpg"; a name with no dot is kept whole.
							for(int i=0;i<BitmapContainer.selectPicPathLst.size();i++){
								String fileName = null;
								fileName = FileUtils.getFileName(BitmapContainer.selectPicPathLst.get(i));
								if (fileName.lastIndexOf(".") >= 0) fileName = fileName.substring(0, fileName.lastIndexOf("."));
								String compressFilePath = FileUtils.TEMP_IMAGE_SAVEPATH+fileName+".jpg";
								
								ImageUtils.createCompressImage(PublishShareActivity.this, 
										BitmapContainer.selectPicPathLst.get(i), compressFilePath,2097152L);	
									
								File f = new File(compressFilePath);
								
								// A picture whose compressed file was not written is skipped and
								// not counted as a failure; the share still goes out with the
								// remaining URLs.
								if(f.exists()){
									FileUploadResult fures = mAppContext.uploadFile("03", f,FileUtils.getFileFormat(compressFilePath));
									// The first failed upload stops the loop and reports what=0
									// with the validation object; publishShare is then never
									// called.
									if(!fures.getValidate().OK()){
										msg.what = 0;
										msg.obj = fures.getValidate();
										handler.sendMessage(msg);
										return;
									}
									selectPicLst.add(fures.getUrl());
								}
							}
							// Runs only after every picture was handled, so selectPicLst holds the
							// uploaded URLs in the same order as selectPicPathLst.
							Result rs = mAppContext.publishShare(shareContentTxt.getText().toString(),selectPicLst,poiInfo);
							
							if(rs.OK()){
								msg.what = 1;
							}else{
								msg.what = 0;
								msg.obj = rs.getErrorMessage();
							}							
						} catch (IOException e) {
							e.printStackTrace();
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
						handler.sendMessage(msg);
					}
				}.start();	
				}
			}
		});
	}
	

    @Override
	protected void onResume() {
    	// onActivityResult runs before onResume, so a path just added by the camera is decoded
    	// here on the same return to the screen.
    	gridAdapter.loadingData();
		super.onResume();
	}

	/**
     * 拍照
     */
    public void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 这样就将文件的存储方式和uri指定到了Camera应用中
        picFile = new File(FileUtils.TEMP_IMAGE_SAVEPATH,
                String.valueOf(System.currentTimeMillis()) + ".jpg");

        Uri imageUri = Uri.fromFile(picFile);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled camera or picker leaves the picture list and the chosen place unchanged.
		if (resultCode != RESULT_OK){ 
	        return;
		}
		Bitmap bitmap;
	     switch (requestCode) {
	     case TAKE_PICTURE:{// 拍照
	    	    // The picture is taken in only while fewer than MAXPIC paths are selected; a
	    	    // result over the cap is dropped without a message.
	    	    if (BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC && resultCode == RESULT_OK) {

					// 检查如果没有拍照保存
					if (!picFile.exists() && intent != null) {// 直接获取缩略图
						if (intent.hasExtra("data")) {
							bitmap = intent.getParcelableExtra("data");
						}
						else { // 有些机型跟原生不兼容，得到null
							Uri uri_DCIM;
							// Without a Uri in the result, the newest image in external storage is
							// used, found by sorting on date_modified descending and reading the
							// first row's DATA column.
							if (intent.getData() != null) {
								uri_DCIM = intent.getData();
							}else {
								uri_DCIM = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							}
							String DCIMPath = "";
							Cursor cr = getContentResolver().query(uri_DCIM,new String[]{MediaStore.Images.ImageColumns.DATA},null,null,"date_modified desc");
							if(cr != null){
								if(cr.moveToFirst()){
									DCIMPath = cr.getString(cr.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
								}
								cr.close();
							}
							// If the cursor was null or empty, DCIMPath stays "" and the decode is
							// expected to give a null bitmap, which the check below turns into a
							// toast.
							bitmap = BitmapFactory.decodeFile(DCIMPath);
						}
						// The picture is re-saved into picFile as JPEG at quality 100, so
						// the path added below points to a file in the temp folder.
						if (bitmap == null) {
							UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
							break;
						}
						try {
							picFile.createNewFile();
							FileOutputStream fos = new FileOutputStream(picFile);
							try {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100,fos);
								fos.flush();
							} finally {
								fos.close();
							}
						} catch (IOException e) {
							System.out.println(this+"=拍照图片保存发生异常!"+e);
							UIHelper.ToastMessage(this, "拍照图片保存发生异常!");
							break;
						}
					} else if(!picFile.exists() && intent == null){
						break;
					}
					// Only the path is stored here; the bitmap is decoded later by loadingData
					// from onResume.
					BitmapContainer.selectPicPathLst.add(picFile.getAbsolutePath());
				}
	           break;
	     }
	     case TAKE_LOCACTION:{
	    	 // A null place from the picker is kept as null, meaning no location is sent with the
	    	 // share, and the hint text changes to say so.
	    	 poiInfo = intent.getParcelableExtra("poiInfo");
	    	 if(poiInfo!=null){
	    		 location_hint.setText(poiInfo.name);
	    	 }else{
	    		 location_hint.setText("不显示位置");
	    	 }
	    	 break;
	     }
	     default:{
	        
	       }
	     }
		
	}

	/**
	 * 弹出图片选择窗口
	 */

    public class PopupWindows extends PopupWindow {

        /**
         * The constructor shows the window at once at the bottom of parent, so callers only
         * construct it.
         */
        public PopupWindows(Context mContext, View parent) {
            super(mContext);

            View view = View.inflate(mContext, R.layout.share_img_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));

            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_quickly));
            
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background together with outside-touchable and focusable lets a touch outside the
            // window or the back key dismiss it.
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
                public void onClick(View view) {
                    // Both the camera and album buttons need mounted external storage and create
                    // the temp image folder first, since takePhoto and later compression write
                    // files there.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        UIHelper.ToastMessage(PublishShareActivity.this, "SD卡未挂载,不能操作照片");
                    } else {
                    	
                    	File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
                    	if (!savedir.exists()) {
                    		savedir.mkdirs();
                    	}
                        takePhoto();
                        PopupWindows.this.dismiss();
                    }
                }
            });
            bt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        UIHelper.ToastMessage(PublishShareActivity.this, "SD卡未挂载,不能操作照片");
                    } else {
                    	File savedir = new File(FileUtils.TEMP_IMAGE_SAVEPATH);
                    	if (!savedir.exists()) {
                    		savedir.mkdirs();
                    	}
                        UIHelper.showPictureSelect(PublishShareActivity.this);
                        PopupWindows.this.dismiss();
                    }
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	PopupWindows.this.dismiss();
                }
            });

        }

    }
    

	/**
	 * 适配器
	 * 
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		/**
		 * Adapter over the static BitmapContainer lists instead of its own data; it keeps no copy,
		 * so notifyDataSetChanged is enough after those lists change.
		 */
		private LayoutInflater inflater;
		private int selectedPosition = -1;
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

		@Override
		public int getCount() {
			// While below MAXPIC one extra cell is counted for the add button, e.g. 3 bitmaps give
			// 4 cells with the add image at index 3; at the cap only the bitmaps are shown.
			return (BitmapContainer.bmpLst.size() >= BitmapContainer.MAXPIC) ? BitmapContainer.bmpLst.size()
					: BitmapContainer.bmpLst.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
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
		 * ListView Item设置
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard holder reuse: a recycled cell keeps its ImageView in the tag, so only new
			// cells are inflated.
			ViewHolder holder = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.share_image_pub_griditem, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.item_pub_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The cell just past the last bitmap shows the add image, hidden when its index equals
			// MAXPIC.
			if (position == BitmapContainer.bmpLst.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.add_pic));
				if (position == BitmapContainer.MAXPIC) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(BitmapContainer.bmpLst.get(position));
			}

			// The label under a cell is shown only on the add cell and only while its image is
			// visible.
			convertView.findViewById(R.id.item_pub_word).setVisibility(position == BitmapContainer.bmpLst.size()
					&& holder.image.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
			return convertView;
		}

		public class ViewHolder {

			public ImageView image;
		}
		
		/**
		 * Runs on the UI thread, so bmpLst is only appended here, in the same order loadingData
		 * decoded the paths.
		 */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The final message of a load carries no bitmap and only refreshes the grid.
					if (msg.obj != null) {
						BitmapContainer.bmpLst.add((Bitmap) msg.obj);
					}
					gridAdapter.notifyDataSetChanged();
					break;
				case -1: {
					UIHelper.ToastMessage(PublishShareActivity.this, ((AppException) msg.obj).getMessage());
					break;
				}
				default:
				}
			}
		};
		@SuppressWarnings("unused")
		public void loadingData() {
			
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			      synchronized (BitmapContainer.class) {
			        while(true){
	                    Message msg = handler.obtainMessage();
	                    // The loop ends when the counter catches up with the path list, sending
	                    // one last what=1 message to refresh the grid.
	                    if(BitmapContainer.currBitmapCnt == BitmapContainer.selectPicPathLst.size()){
	                        msg.what = 1;
	                        handler.sendMessage(msg);
	                        break;
	                    }
			            Bitmap bm = null;
			            try {
			                String path =BitmapContainer.selectPicPathLst.get(BitmapContainer.currBitmapCnt);
			                bm = BitmapManager.revitionImageSize(path);
			                msg.obj = bm;
			            } catch (IOException e) {
			                // A path that fails to decode is removed at the current index without
			                // advancing the counter, so the next path slides into that slot, e.g.
			                // paths [a,b,c] with b failing become [a,c] and c is decoded next.
			                BitmapContainer.selectPicPathLst.remove(BitmapContainer.currBitmapCnt);
			                msg.what = -1;
			                msg.obj = AppException.io(e);
			                e.printStackTrace();
			                handler.sendMessage(msg);
			                continue;
			            }
			            // The counter rises only after a successful decode, keeping it equal to
			            // the number of bitmaps sent to the handler.
			            BitmapContainer.currBitmapCnt ++ ;
			            msg.what = 1;
			            handler.sendMessage(msg);
			        }
			      }
			    }
			}).start();
		}
	}
}
