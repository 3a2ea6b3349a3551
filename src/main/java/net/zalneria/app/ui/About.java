/*
 * Shows contact rows (email, website, phone), a guide-page row and the installed version name. The
 * three contact rows share one listener that first opens a confirmation dialog; its message
 * depends on the clicked view id. On OK, the same id picks the intent: ACTION_SENDTO with a mailto
 * address, ACTION_VIEW on the web address, or ACTION_CALL on a tel number. Each address is read
 * from a string resource. The guide row opens the welcome pages directly, with no dialog.
 */
package net.zalneria.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.UIHelper;

/**
 * 关于我们，在这里可以看到TB网地址、客服邮箱/电话
 *
 */
public class About extends BaseActivity {

	private ImageButton backBtn;			//左上角返回按钮
	private RelativeLayout mailLay;			//客服邮箱
	private RelativeLayout webLay;			//官网地址
	private RelativeLayout phoneLay;		//热线电话
	private RelativeLayout guidePageLay;	//新手引导页
	private TextView version_txt;

	private AppContext appContext;//应用上下文

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		
		// Kept for reading package info and string resources in the listeners.
		appContext = (AppContext) getApplication();

		backBtn = (ImageButton) findViewById(R.id.about_us_btn_back);
		backBtn.setOnClickListener(UIHelper.finish(this));
		
		mailLay = (RelativeLayout) findViewById(R.id.mail_lay);
		webLay = (RelativeLayout) findViewById(R.id.web_lay);
		phoneLay = (RelativeLayout) findViewById(R.id.phone_lay);
		guidePageLay = (RelativeLayout) findViewById(R.id.guidepage_lay);
		// The listener field is initialised when the instance is constructed, before onCreate, so
		// it is non-null here.
		mailLay.setOnClickListener(listener);
		webLay.setOnClickListener(listener);
		phoneLay.setOnClickListener(listener);
		guidePageLay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showWelcomePageView(About.this);
			}
		});
		
		version_txt = (TextView) findViewById(R.id.version_txt);
		// Displays versionName from the app's package info.
		version_txt.setText(appContext.getPackageInfo().versionName);
	}

	/**
	 * 监听事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Final so the OK-button listener can switch on the same id later.
			final int id = v.getId();

			// 使用对话框对用户操作再次确认
			AlertDialog.Builder builder = MethodsCompat.getInfoAlertDialogBuilder(About.this);
			builder.setTitle("提示");

			// 根据不同事件监听，显示不同的操作信息
			switch (id) {
			case R.id.mail_lay:
				builder.setMessage("给结核医生发邮件？");
				break;

			case R.id.phone_lay:
				builder.setMessage("给结核医生打电话？");
				break;

			case R.id.web_lay:
				builder.setMessage("浏览结核医生网址？");
				break;

			// No message is set for other ids, leaving a dialog with only a title.
			default:
				break;

			}

			// 对话框确定按钮监听事件
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgInterface, int i) {
					switch (id) {
					case R.id.mail_lay:
						Uri uri = Uri.parse("mailto:" + appContext.getResources().getString(R.string.service_email));
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						// Without an app that handles mailto, a toast is shown instead of calling
						// startActivity, which would throw ActivityNotFoundException.
						if (it.resolveActivity(getPackageManager()) != null) {
							startActivity(it);
						} else {
							UIHelper.ToastMessageLong(About.this, R.string.no_email_app);
						}
						break;

					case R.id.web_lay:
						Uri uri2 = Uri.parse(appContext.getResources().getString(R.string.web_address));
						Intent it2 = new Intent(Intent.ACTION_VIEW, uri2);
						// Unlike the email case, no resolveActivity check is made before starting.
						startActivity(it2);
						break;

					case R.id.phone_lay:
						Uri uri3 = Uri.parse("tel:" + appContext.getResources().getString(R.string.service_phone));
						// ACTION_CALL places the call directly, which Android allows only when the
						// app holds the CALL_PHONE permission.
						Intent it3 = new Intent(Intent.ACTION_CALL, uri3);
						startActivity(it3);
						break;
					}

				}
			});
			// 取消事件监听
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlgInterface, int i) {
					dlgInterface.cancel();
				}
			});

			// Back key and outside touches cannot dismiss the dialog; only OK or Cancel closes it.
			builder.setCancelable(false);
			builder.create();
			builder.show();

		}
	};

}
