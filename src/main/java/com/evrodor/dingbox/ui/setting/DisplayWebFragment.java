/*
 * Shows one of several server web pages in a WebView, chosen by a page flag that the factory
 * methods store in the fragment arguments. initViews wires the header, the WebView and its two
 * clients, and initData must run after it because it uses those views: it reads the flag, builds
 * the URL (often from the box address with its colons removed), sets the title and loads the page
 * with the user's token as a request header. The WebViewClient switches between the progress bar,
 * the page and the failure layout as loads start, finish or fail, and tapping the failure layout
 * reloads. tel: links ask for confirmation before placing a call, and the back button either
 * finishes the activity or pops the back stack, depending on the flag.
 */
package com.evrodor.dingbox.ui.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrodor.dingbox.R;
import com.evrodor.dingbox.common.LocalConfig;
import com.evrodor.dingbox.config.DingBoxConfig;
import com.evrodor.dingbox.data.bean.BoxInfo;
import com.evrodor.dingbox.data.db.BoxDBController;
import com.evrodor.dingbox.data.response.ResFamily;
import com.evrodor.dingbox.ui.base.BaseDialogFragment;
import com.evrodor.dingbox.ui.base.BaseFragment;
import com.evrodor.dingbox.ui.dialog.DingAlertDialog;
import com.evrodor.dingbox.ui.record.RecordFamilySettingFragment;
import com.evrodor.dingbox.ui.record.RecordListActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * desc - WebView展示界面
 */
public class DisplayWebFragment extends BaseFragment {
  /**
   * Argument key for the page flag. initData matches it against faq, feedback, guide,
   * med_record_history, med_details, record_details and sim.
   */
  public static final String PAGE_FLAG = "page_flag";
  public static final String MEDICINE_ID_KEY = "medicineId";

  private WebView webView;
  private ProgressBar progressBar;
  private View failLayout;
  private ImageView backButton;
  private TextView titleView;
  private TextView nextButton;

  private BoxInfo boxInfo;
  private String url;
  /**
   * Starts as empty rather than null, so equals checks made before initData assigns it do not
   * throw.
   */
  private String pageFlag = "";

  public static DisplayWebFragment newInstanceWithFlag(String flag) {
    DisplayWebFragment fragment = new DisplayWebFragment();
    Bundle args = new Bundle();
    args.putString(PAGE_FLAG, flag);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds the medicine-details page. initData appends the id to the medicine detail base URL, so
   * id 42 gives medicineDetailUrl + "42"; a missing id reads as 0.
   */
  public static DisplayWebFragment newMedicineInstance(int medicineId) {
    DisplayWebFragment fragment = new DisplayWebFragment();
    Bundle args = new Bundle();
    args.putString(PAGE_FLAG, "med_details");
    args.putInt(MEDICINE_ID_KEY, medicineId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds a family record page. The serialized family supplies the title's profile name, the
   * URL's member user id and the target of the extra header button.
   */
  public static DisplayWebFragment newRecordInstance(ResFamily family) {
    DisplayWebFragment fragment = new DisplayWebFragment();
    Bundle args = new Bundle();
    args.putString(PAGE_FLAG, "record_details");
    args.putSerializable("resFamily", family);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public int getLayoutId() {
    return R.layout.ding_fragment_web;
  }

  @Override public void initViews(View view) {
    backButton = (ImageView) view.findViewById(R.id.iv_back);
    titleView = (TextView) view.findViewById(R.id.tv_title);
    nextButton = (TextView) view.findViewById(R.id.tv_next);
    // Hidden by default; only the record_details branch of initData shows it.
    nextButton.setVisibility(View.GONE);

    webView = (WebView) view.findViewById(R.id.frag_web_webview);
    progressBar = (ProgressBar) view.findViewById(R.id.frag_web_progress);
    failLayout = view.findViewById(R.id.frag_web_fail_layout);
    setListeners();
    // Pages load with JavaScript on and the cache bypassed, so every load goes to the network.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Only a tel: URL that splits into exactly two parts on ':' counts as a phone link, e.g.
        // tel:12345. Its number part is shown in the dialog, and any other URL is loaded in this
        // same WebView.
        if (url.startsWith("tel:") && url.split(":").length == 2) {
          DingAlertDialog.DialogListener dl = new DingAlertDialog.DialogListener() {
            @Override public void onConfirm(BaseDialogFragment fragment) {
              fragment.dismissSafely();
              // The call is placed only after the user confirms; the cancel callback does nothing
              // here.
              Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }

            @Override public void onCancel(BaseDialogFragment fragment) {
            }
          };
          DingAlertDialog.createWithButtons(true, url.split(":")[1], getString(R.string.ding_cancel),
                                            "呼叫", dl).show(getActivity().getSupportFragmentManager());
        }
        else {
          // On the "sim" page the title follows each URL loaded: a URL containing "/sim/charge"
          // gets the buy title, and any other URL gets the plain sim title back.
          if (pageFlag.equals("sim") && getActivity() != null) {
            //Set title
            if (url.contains("/sim/charge")) {
              // Title changes are posted through the activity's UI thread, which is why the
              // getActivity null check comes first.
              getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                  titleView.setText(getString(R.string.ding_webview_title_sim_buy));
                }
              });
            }
            else {
              getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                  titleView.setText(getString(R.string.ding_webview_title_sim));
                }
              });
            }
          }

          // Returning true after loading the URL here keeps every link inside this WebView. These
          // follow-up loads are sent without the extra headers.
          view.loadUrl(url);
        }
        return true;
      }

      // Each load begins by showing only the progress bar, which also clears any earlier failure
      // state.
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
      }

      @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
        // The page is revealed only if onReceivedError has not shown the failure layout, so a
        // failed load stays on the failure view.
        if (failLayout.getVisibility() != View.VISIBLE && webView != null) {
          webView.setVisibility(View.VISIBLE);
        }
      }

      @Override public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
        // onDestroyView nulls webView, so this check skips callbacks that arrive after teardown.
        if (webView != null) {
          webView.setVisibility(View.GONE);
          failLayout.setVisibility(View.VISIBLE);
        }
      }

    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress below 100 moves the bar, e.g. 40 sets it to 40, while 100 hides it.
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        }
        else {
          progressBar.setProgress(newProgress);
        }
      }
    });
  }

  /**
   * Reads the saved box info and the flag, then picks the title and URL. An unmatched flag leaves
   * both unset.
   */
  @SuppressLint("JavascriptInterface") @Override public void initData() {
    boxInfo = BoxDBController.getInstance(getActivity()).getBoxInfo();
    pageFlag = getArguments().getString(PAGE_FLAG, "");
    String title = "";
    Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
    //请求头加上用户token
    additionalHttpHeaders.put("Token", LocalConfig.getStringPref("localconfig_token_user"));
    if (pageFlag.equals("faq")) {
      title = getString(R.string.ding_faq);
      //去掉boxAddress里的":"
      String stringAddress = boxInfo.getBoxAddress().replaceAll(":", "");
      // For example, an address AA:BB:CC becomes AABBCC, giving faqUrl + "AABBCC".
      url = DingBoxConfig.faqUrl + stringAddress;
    }
    else if (pageFlag.equals("feedback")) {
      title = getString(R.string.ding_feedback);
      url = DingBoxConfig.feedbackUrl;
    }
    else if (pageFlag.equals("guide")) {
      title = getString(R.string.ding_guide);
      //去掉boxAddress里的":"
      String stringAddress = boxInfo.getBoxAddress().replaceAll(":", "");
      url = DingBoxConfig.suggestionUrl + stringAddress;
    }
    else if (pageFlag.equals("med_record_history")) {
      title = getString(R.string.ding_history);
      //去掉boxAddress里的":"
      String stringAddress = boxInfo.getBoxAddress().replaceAll(":", "");
      url = DingBoxConfig.planUrl + stringAddress;
    }
    else if (pageFlag.equals("med_details")) {
      title = getString(R.string.ding_med_details);
      url = DingBoxConfig.medicineDetailUrl + getArguments().getInt(MEDICINE_ID_KEY, 0);
    }
    else if (pageFlag.equals("record_details")) {
      final ResFamily family = (ResFamily) getArguments().getSerializable("resFamily");
      // The title resource takes the family's profile name as its format argument.
      title = getString(R.string.ding_record_details_title, family.getProfileName());
      nextButton.setText(R.string.ding_record_details_set);
      nextButton.setVisibility(View.VISIBLE);
      // The set button swaps in the family setting screen, and the cast requires the host activity
      // to be a RecordListActivity.
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          RecordFamilySettingFragment fragment =
              new RecordFamilySettingFragment();
          fragment.setFamily(family);
          ((RecordListActivity) getActivity()).switchFragment(fragment);
        }
      });
      url = DingBoxConfig.familyMemberUrl + family.getMemberUserId();
    }
    else if (pageFlag.equals("sim")) {
      title = getString(R.string.ding_webview_title_sim);
      String stringAddress = boxInfo.getBoxAddress().replaceAll(":", "");
      url = DingBoxConfig.simUrl + stringAddress;
    }
    titleView.setText(title);
    // Only this first request carries the Token header.
    webView.loadUrl(url, additionalHttpHeaders);
  }

  private void setListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The guide and history pages close the host activity; every other flag pops the fragment
        // back stack.
        if (pageFlag.equals("guide") || pageFlag.equals("med_record_history")) {
          getActivity().finish();
        }
        else {
          getActivity().getSupportFragmentManager().popBackStack();
        }
      }
    });
    failLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Tapping the failure layout retries the load, and onPageStarted then hides the layout
        // again.
        webView.reload();
      }
    });
  }

  /*
   *返回true表示处理了返回键。
   */
  public boolean goBack() {
    // Pages back through the WebView's own history while there is any. It returns false once the
    // history is at its first entry.
    if (webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Stops and destroys the WebView and drops the reference that the client callbacks check for
    // null.
    if (webView != null) {
      webView.stopLoading();
      webView.destroy();
      webView.removeAllViews();
      webView = null;
    }
  }
}
