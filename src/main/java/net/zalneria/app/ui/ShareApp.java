/*
 * Screen that shares a download link for the app through a social share library. onCreate binds
 * the back button and a share row, and tapping the row calls setShare. setShare builds the web
 * card and opens the library's share panel, with umShareListener as its callback. onActivityResult
 * forwards results to UMShareAPI, because the chosen target app reports back through this
 * activity.
 */
package net.zalneria.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.Log;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.common.UIHelper;

public class ShareApp extends BaseActivity {
	private ImageButton backBtn;
	private RelativeLayout shareToLay;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_app);
		final AppContext ac = (AppContext)getApplicationContext(); 
		backBtn = (ImageButton)findViewById(R.id.share_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		
		shareToLay = (RelativeLayout) findViewById(R.id.share_to_lay);
		shareToLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShare();
            }
        });
		
	}


    /**
     * Builds the shared card from a fixed link, a remote thumbnail, a title and a description,
     * then opens a picker offering seven targets. The outcome is reported later to
     * umShareListener.
     */
    private void setShare(){
        UMImage localImage = new UMImage(this, "http://images.example/resources/article/pat80r.png");
        UMWeb web = new UMWeb("http://a.app.qq.com/o/simple.jsp?pkgname=net.zalneria.app");
        web.setThumb(localImage);//web的缩略图
        web.setDescription("TB助手是疾控结核病临床中心推出旨在帮助结核患者康复的手机应用。");//描述
        web.setTitle("TB助手");
        new ShareAction(this)
                .setDisplayList(SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.SINA,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.SMS,
                        SHARE_MEDIA.EMAIL).withMedia(
                        web).setCallback(umShareListener).open();
    }

    /**
     * These callbacks only log outcomes under the UMengShare tag. onStart does nothing, and no
     * feedback is shown on screen.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }
        @Override
        public void onResult(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("UMengShare", "platform:"+platform);
            // A favourite-save result is told apart by the enum constant's name and gets its own
            // log line, separate from an ordinary share.
            if(platform.name().equals("WEIXIN_FAVORITE")){
                com.umeng.socialize.utils.Log.d("UMengShare", "微信收藏成功");
            }else{
                com.umeng.socialize.utils.Log.d("UMengShare", "分享成功啦");
            }
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            com.umeng.socialize.utils.Log.d("UMengShare", "分享失败啦");
            // The throwable is null-checked before its message is logged.
            if(t!=null){com.umeng.socialize.utils.Log.d("UMengShare", "throw:"+t.getMessage());}
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            com.umeng.socialize.utils.Log.d("UMengShare", "分享取消了");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this hand-off the share library never learns the outcome of target apps it
        // launched for a result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Log.d("result", "onActivityResult");
    }
}
