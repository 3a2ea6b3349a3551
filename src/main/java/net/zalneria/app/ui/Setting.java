/*
 * Settings screen that only wires rows to navigation: onCreate inflates the layout and then
 * attaches one click listener per row. Each listener hands off to a UIHelper call that closes this
 * screen, opens the password-change or about pages, shows help in an in-app web view, or exits the
 * app.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.bean.URLs;
import net.zalneria.app.common.UIHelper;

/**
 * 应用程序设置界面
 * 
 */
public class Setting extends BaseActivity {

	private ImageButton backBtn;
	private AppContext appContext;
    private ProgressBar prgressBar1;

    private RelativeLayout change_password_lay;
    private RelativeLayout help_lay;
    private RelativeLayout about_lay;

    private RelativeLayout exit_lay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		appContext = (AppContext) getApplication();
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		
		// UIHelper.finish supplies the listener, so the back button closes this activity without
		// any handler code here.
		backBtn.setOnClickListener(UIHelper.finish(this));

        change_password_lay = (RelativeLayout) findViewById(R.id.change_password_lay);
        change_password_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showChangePasswd(Setting.this);
            }
        });
		about_lay = (RelativeLayout) findViewById(R.id.about_lay);
		about_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showAboutUs(Setting.this);
			}
		});

		help_lay = (RelativeLayout) findViewById(R.id.help_lay);
		help_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The help row passes the clicked view's context, a fixed title and the
				// help-centre URL held in URLs.
				UIHelper.showInnerWebview(view.getContext(), "帮助中心", URLs.APP_HELP_CENTER);
			}
		});

		exit_lay = (RelativeLayout) findViewById(R.id.exit_lay);
		exit_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit is given this activity as its context.
				UIHelper.Exit(Setting.this);
			}
		});
	}

}
