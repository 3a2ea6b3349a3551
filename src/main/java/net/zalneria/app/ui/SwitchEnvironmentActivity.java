/*
 * Screen for choosing between two URL environments. The radio group starts on the choice matching
 * URLs.DEBUG. Picking either option sets that flag, stores it in preferences, calls URLs.init()
 * and closes the screen.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import net.zalneria.app.R;
import net.zalneria.app.bean.URLs;
import net.zalneria.app.common.HomePreferencesUtil;

public class SwitchEnvironmentActivity extends BaseActivity {
    private RadioGroup radioGroup;
    private ImageButton btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_environment);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // The initial check is made before the listener is attached, so showing the current choice
        // neither saves anything nor finishes the activity.
        if (URLs.DEBUG) {
            radioGroup.check(R.id.radiobtn1);
        } else {
            radioGroup.check(R.id.radiobtn2);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // Each case updates the static flag, saves it through HomePreferencesUtil and then
                // calls URLs.init(). finish runs for any checked id, including ids that match no
                // case.
                switch (i) {
                    case R.id.radiobtn1: {
                        URLs.DEBUG = true;

                        HomePreferencesUtil.getInstance()
                                .putEnvironment(true);
                        URLs.init();
                    }
                    break;
                    case R.id.radiobtn2: {
                        URLs.DEBUG = false;

                        HomePreferencesUtil.getInstance()
                                .putEnvironment(false);
                        URLs.init();
                    }
                    break;
                }
                finish();
            }
        });
    }
}
