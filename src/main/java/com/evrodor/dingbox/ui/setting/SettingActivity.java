/*
 * Hosts the settings screens in one container, and the "flag" extra picks which fragment fills it.
 * Flag 0 shows the main settings, 1 and 3 show web pages, and 2 shows a version screen built from
 * intent extras. A back press is first offered to the attached fragments. A web fragment that
 * handles its own back, or a version fragment that is updating, keeps the activity open.
 */
package com.evrodor.dingbox.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.StatusBarUtil;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.bean.UpdateVersion;
import com.evrodor.dingbox.ui.base.BaseBLEActivity;

import java.util.List;

public class SettingActivity extends BaseBLEActivity {

  @Override public int getLayoutId() {
    return R.layout.ding_activity_setting;
  }

  @Override public void initView() {
    StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.ding_grey));
  }

  @Override public void initData() {
    Intent intent = getIntent();
    // A missing flag reads as 0. Any value other than 0 to 3 leaves the container empty.
    int flag = intent.getIntExtra("flag", 0);
    if (flag == 0) {
      replaceFragment(R.id.ding_activity_setting, SettingFragment.newInstance());
    } else if(flag == 1){
      replaceFragment(R.id.ding_activity_setting, DisplayWebFragment.newInstanceWithFlag
          ("guide"));
    } else if (flag == 2) {
      // These extras come only from the caller's intent. startWithFlag adds just "flag", so this
      // branch is reached through startWithIntent with a prepared intent.
      BoxInfo boxInfo = (BoxInfo) intent.getSerializableExtra("boxinfo");
      UpdateVersion updateVersion =
          (UpdateVersion) intent.getSerializableExtra("updateversion");

      replaceFragment(R.id.ding_activity_setting,
          VersionFragment.newInstance(updateVersion, boxInfo));
    } else if (flag == 3) {
      replaceFragment(R.id.ding_activity_setting, DisplayWebFragment.newInstanceWithFlag
          ("med_record_history"));
    }
  }

  public static void start(Context context) {
    Intent starter = new Intent(context, SettingActivity.class);

    context.startActivity(starter);
  }

  public static void startWithFlag(Context context, int flag) {
    Intent starter = new Intent(context, SettingActivity.class);
    starter.putExtra("flag", flag);

    context.startActivity(starter);
  }

  /**
   * The given intent is started as is, so its target and extras are set by the caller.
   */
  public static void startWithIntent(Context context, Intent activityIntent) {
    context.startActivity(activityIntent);
  }

  @Override public void onBackPressed() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    // Fragments are checked in list order, and the first one that takes the back press ends the
    // method.
    for (Fragment fragment : fragments) {
      if (fragment instanceof DisplayWebFragment
          && ((DisplayWebFragment) fragment).goBack()) {
        return;
      }
      if (fragment instanceof VersionFragment) {
        if (((VersionFragment) fragment).isUpdating()) {
          return;
        }
      }
    }

    // Default back handling runs only when no fragment took the press.
    super.onBackPressed();
  }
}
