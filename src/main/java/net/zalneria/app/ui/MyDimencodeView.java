/*
 * Shows the user's profile card with avatar, nickname, motto and QR image, for a User passed in
 * the "net.zalneria.app.user" intent extra. onCreate builds the BitmapManager with the default
 * icon before initView, which needs it. Avatar and QR paths that are empty or end in "null" count
 * as missing: the avatar falls back to the default icon, while a missing QR only shows a toast.
 */
package net.zalneria.app.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 我的二维码界面
 *
 */
public class MyDimencodeView extends BaseActivity{
	AppContext appContext;
	private ImageButton dimencode_btn_back;
	private ImageView user_icon;
	private TextView user_name;
	private TextView user_motto;
	private ImageView app_dimen_view;
	private User user;
	BitmapManager bmpManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dimencode);
		
		appContext=(AppContext) getApplication();
		// The User extra must be present, since initView reads it with no null check.
		user=(User) getIntent().getSerializableExtra("net.zalneria.app.user");
		
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(getResources(), R.drawable.my_default_icon));
		initView();
		
	}

	
	/**
	 * 初始化相关控件
	 */
	private void initView(){
		dimencode_btn_back=(ImageButton) findViewById(R.id.dimencode_btn_back);
		dimencode_btn_back.setOnClickListener(UIHelper.finish(this));
		
		user_icon=(ImageView) findViewById(R.id.user_icon);
		if(!StringUtils.isEmpty(user.getAvatar()) && !user.getAvatar().endsWith("null"))
		{
			// A present avatar loads as a circular bitmap through the shared BitmapManager.
			bmpManager.loadCircleBitmap(user.getAvatar(), user_icon);
		}else
		{
			user_icon.setImageResource(R.drawable.my_default_icon);
		}
		
		user_name=(TextView) findViewById(R.id.user_name);
		user_name.setText(user.getNickName());
		
		user_motto=(TextView) findViewById(R.id.user_motto);
		user_motto.setText(user.getMotto());
		
		app_dimen_view=(ImageView) findViewById(R.id.app_dimen_view);
		if(!StringUtils.isEmpty(user.getQrImage()) && !user.getQrImage().endsWith("null"))
		{
			bmpManager.loadBitmap(user.getQrImage(),app_dimen_view,null);
		}else
		{
			// With no QR path the image view keeps whatever the layout gives it.
			UIHelper.ToastMessage(this,"获取二维码失败,请稍后重试");
		}
	}
	
}
