/*
 * Holds one static Context; only the first init call sets it, and later calls are ignored.
 */
package com.evrodor.dingbox;

import android.content.Context;

public class DingApplication {

  private static Context context;

  public static void init(Context contxt) {
    if (context == null) {
      context = contxt;
    }
  }

  public static Context getContext() {
    return context;
  }
}
