/*
 * Reuses Umeng's WBShareCallBackActivity unchanged, under this app's package.
 */
package net.zalneria.app;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
