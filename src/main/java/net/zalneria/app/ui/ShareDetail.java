/*
 * Loads one share by the intent's shareId on a background thread. Back on the UI thread, through a
 * Handler, it fills in the author, the content, the time with an optional location, and a text
 * block of likers and comments. A refused result or an AppException becomes a toast instead.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.Result;
import net.zalneria.app.bean.Share;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 分享详情：作者、内容、时间、位置、赞的人和评论
 */
public class ShareDetail extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_detail);
		findViewById(R.id.share_detail_btn_back).setOnClickListener(UIHelper.finish(this));
		// A missing extra gives id 0, which is still sent in the request.
		final long shareId = getIntent().getLongExtra("shareId", 0);
		final TextView userTxt = (TextView) findViewById(R.id.share_detail_user);
		final TextView contentTxt = (TextView) findViewById(R.id.share_detail_content);
		final TextView timeTxt = (TextView) findViewById(R.id.share_detail_time);
		final TextView interactTxt = (TextView) findViewById(R.id.share_detail_interact);

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Share sh = (Share) msg.obj;
					userTxt.setText(sh.getShareUserNickName());
					contentTxt.setText(sh.getShareContent());
					timeTxt.setText(StringUtils.friendly_time(sh.getPushTime())
							+ (StringUtils.isEmpty(sh.getLocation()) ? "" : "  " + sh.getLocation()));
					StringBuilder sb = new StringBuilder();
					// Likers form one line: the first gets the heart prefix and the rest a
					// full-width comma, so likers A and B give "♥ A，B".
					for (Share.LikeUser lu : sh.getLikeUsersLst())
						sb.append(sb.length() == 0 ? "♥ " : "，").append(lu.userNickName);
					for (Share.UserComment uc : sh.getUserCommentsLst())
						sb.append('\n').append(uc.userNickName).append("：").append(uc.content);
					// trim drops the leading newline that the first comment adds when nobody liked
					// the share.
					interactTxt.setText(sb.toString().trim());
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(ShareDetail.this, ((Result) msg.obj).getErrorMessage());
				} else {
					((AppException) msg.obj).makeToast(ShareDetail.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					Share sh = ApiClient.getShareDetail(mAppContext, shareId);
					// The handler receives the Share itself when its validation passes, and
					// otherwise the validation Result for its error message.
					msg.what = sh.getValidate().OK() ? 1 : 0;
					msg.obj = sh.getValidate().OK() ? sh : sh.getValidate();
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
