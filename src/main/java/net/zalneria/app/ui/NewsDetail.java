/*
 * Shows one news item taken from the launching intent: the article page loads in a WebView while a
 * background thread fetches its interaction counts, which fill the bottom bar of favor, unfavor
 * and reply counts and then reveal it. The interaction, favor and collect calls each run on a new
 * Thread and hand their outcome to a Handler created on the UI thread. In that message, what > 0
 * means success, 0 carries a server Result refusal and -1 carries an AppException. The shared news
 * object holds the counts and the user's action, and each handler updates it before the views.
 * Broadcasts on the news_option action keep counts in step with other screens, and a bottom popup
 * offers sharing through the Umeng share SDK and collecting.
 */
package net.zalneria.app.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import net.zalneria.app.AppContext;
import net.zalneria.app.AppException;
import net.zalneria.app.AppManager;
import net.zalneria.app.R;
import net.zalneria.app.bean.News;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;

/**
 * 资讯详情界面
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class NewsDetail extends BaseActivity {

    /**
     * Renders the article from the news item's detail URL; its client keeps link navigation inside
     * this view.
     */
    private WebView mWebView;
    /**
     * Bottom-bar labels whose text mirrors the counts held in news; the favor and unfavor labels
     * also carry an orange or gray icon for the user's current action.
     */
    private TextView newsTitle, favorCount, unfavorCount, replyCount;
    private LinearLayout newsBottomLay;
    private ProgressBar prgressBar;
    private RelativeLayout titleLay;
    private ImageButton backBtn;
    private ImageButton exportBtn;
    /**
     * Reassigned on every tap of the export button, so it holds only the latest popup.
     */
    private PopupWindows popupWindows;


    /**
     * Application object that performs the network calls and supplies drawable resources.
     */
    AppContext appContext;

    /**
     * Read from the intent's "news" extra in initData; every click handler, handler and the
     * receiver dereference it, so they rely on initData having run.
     */
    private News news;
    private boolean isFullScreen;
    private GestureDetector gd;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registers.
     */
    private DataChangeReceiver dataChangeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail);
        appContext = (AppContext) getApplication();
        //注册数据变更接受器
        dataChangeReceiver = new DataChangeReceiver();
        // Listens for the same action this activity broadcasts; the receiver reacts only to type
        // 3, so the type 1 and type 2 broadcasts sent from here change nothing on this screen.
        IntentFilter data = new IntentFilter();
        data.addAction("net.zalneria.app.action.news_option");
        registerReceiver(dataChangeReceiver, data);

        // initView must run first, because initData writes to the title, progress bar, WebView and
        // bottom bar that initView looks up.
        initView();
        initData();
    }

    private void initView() {
        titleLay = (RelativeLayout) findViewById(R.id.news_dtl_title_layout);
        newsTitle = (TextView) findViewById(R.id.news_dtl_title);

        backBtn = (ImageButton) findViewById(R.id.news_dtl_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With other activities beneath this one in the AppManager stack, finishing
                // returns to them; when this is the only one, the home screen is opened instead.
                if (AppManager.getAppManager().getAcitivitySize() > 1) {
                    NewsDetail.this.finish();
                } else {
                    UIHelper.showHome(NewsDetail.this);
                }

            }
        });

        prgressBar = (ProgressBar) findViewById(R.id.prgressBar1);
        mWebView = (WebView) findViewById(R.id.news_detail_webview);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDefaultFontSize(15);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 提高渲染的优先级
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Without a client the WebView hands link taps to another app; this client loads them in
        // the same view.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // Returning true tells the WebView the host already handled the URL, so it is not
                // loaded a second time.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                prgressBar.setVisibility(View.INVISIBLE);
                // onPageFinished runs on the UI thread, so the view statistic goes to a plain
                // thread; it fires again for every page reached through links, posting the
                // statistic each time. Failures are only logged, never shown.
                new Thread() {
                    public void run() {
                        try {
                            // Type 0 sends code "10"; any other type sends "31".
                            Result res = appContext.addCountStatistics(news.getType() == 0 ? "10" : "31", news.getId());
                            if (!res.OK()) {
                                Log.i(NewsDetail.class.getSimpleName(), res.getErrorMessage());
                            }
                        } catch (AppException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

        });

        exportBtn = (ImageButton) findViewById(R.id.export_btn);
        exportBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The PopupWindows constructor shows the popup itself, so constructing it is the
                // whole action.
                popupWindows = new PopupWindows(NewsDetail.this, exportBtn);
            }
        });

        //底部布局元素
        newsBottomLay = (LinearLayout) findViewById(R.id.news_bottom_lay);
        unfavorCount = (TextView) findViewById(R.id.unfavor_count);
        unfavorCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Skipped when the recorded action is already "0", so repeated taps can't count
                // twice; any other action switches to unfavor.
                if (!news.getUserAction().equals("0")) {
                    setNewsFavar("0");
                }
            }
        });
        favorCount = (TextView) findViewById(R.id.favor_count);
        favorCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same guard for favor: no call when the action is already "1".
                if (!news.getUserAction().equals("1")) {
                    setNewsFavar("1");
                }
            }
        });

        replyCount = (TextView) findViewById(R.id.reply_count);
        replyCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reply count changes reach this screen only through a type-3 broadcast handled by
                // DataChangeReceiver.
                UIHelper.showNewsCommentListView(view.getContext(), news.getId());
            }
        });

    }


    private void initData() {
        // The launching intent must carry a Serializable News under "news"; the next line
        // dereferences it directly.
        news = (News) this.getIntent().getSerializableExtra("news");
        newsTitle.setText(news.getTitle());
        prgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(news.getDetailUrl());
        // The bar stays hidden until loadNewsInteractionInfo succeeds, so counts carried by the
        // intent are never shown.
        newsBottomLay.setVisibility(View.GONE);
        loadNewsInteractionInfo();
    }

    /**
     * 加載資料交互資訊
     */
    private void loadNewsInteractionInfo() {
        // The page load and this request share one progress bar, and whichever finishes first
        // hides it.
        prgressBar.setVisibility(View.VISIBLE);
        // Created on the UI thread, so handleMessage runs there and may touch views; the worker
        // thread only posts to it.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                prgressBar.setVisibility(View.INVISIBLE);
                if (msg.what > 0) {
                    News ns = (News) msg.obj;
                    //更新资讯信息
                    news.setReadCount(ns.getReadCount());
                    news.setReplyCount(ns.getReplyCount());
                    news.setFavorCount(ns.getFavorCount());
                    news.setUnFavorCount(ns.getUnFavorCount());
                    news.setUserAction(ns.getUserAction());

                    unfavorCount.setText(String.valueOf(news.getUnFavorCount()));
                    favorCount.setText(String.valueOf(news.getFavorCount()));
                    replyCount.setText(String.valueOf(news.getReplyCount()));
                    //设置用户喜欢状态
                    if (news.getUserAction().equals("0")) {
                        Drawable draw = appContext.getResources().getDrawable(R.drawable.unfavor_orange);
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        unfavorCount.setCompoundDrawables(draw, null, null, null);
                    } else if (news.getUserAction().equals("1")) {
                        Drawable draw = appContext.getResources().getDrawable(R.drawable.favor_orange);
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        favorCount.setCompoundDrawables(draw, null, null, null);
                    }
                    newsBottomLay.setVisibility(View.VISIBLE);
                    //同时发送会主界面广播动作
                    UIHelper.sendBroadCastNewsAction(NewsDetail.this, "net.zalneria.app.action.news_option", news.getId(), 2, 1);
                } else if (msg.what == 0) {
                    Result rs = (Result) msg.obj;
                    // A refusal that needs a fresh login opens the login dialog; any other refusal
                    // is only toasted.
                    if (rs.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(NewsDetail.this, rs.getErrorMessage());
                    } else {
                        UIHelper.ToastMessage(NewsDetail.this, rs.getErrorMessage());
                    }
                } else if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(NewsDetail.this);
                }
            }
        };

        new Thread() {
            public void run() {
                // what starts at 0 and each path overwrites it: 1 with the News, 0 with its
                // validate Result, or -1 with the AppException.
                Message msg = new Message();
                msg.what = 0;
                try {
                    News ns = appContext.getNewsInteractInfo(news.getId());
                    if (ns.getValidate().OK()) {
                        msg.what = 1;
                        msg.obj = ns;
                    } else {
                        msg.what = 0;
                        msg.obj = ns.getValidate();
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                //发送消息到handler
                handler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * 设置喜欢/不喜欢操作
     *
     * @param optType
     */
    private void setNewsFavar(final String optType) {
        // Counts and icons change only after the server returns OK, so a failed call leaves the
        // screen as it was.
        prgressBar.setVisibility(View.VISIBLE);
        final Handler favorHandler = new Handler() {
            public void handleMessage(Message msg) {
                prgressBar.setVisibility(View.INVISIBLE);
                if (msg.what > 0) {
                    // Example: favor 5, unfavor 2, action "1"; choosing "0" gives unfavor 3 with
                    // an orange icon, favor 4 with a gray icon, and action "0". From any action
                    // other than "1" only the unfavor side changes.
                    if (optType.equals("0")) {
                        news.setUnFavorCount(news.getUnFavorCount() + 1);
                        unfavorCount.setText(String.valueOf(news.getUnFavorCount()));
                        Drawable draw = appContext.getResources().getDrawable(R.drawable.unfavor_orange);
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        unfavorCount.setCompoundDrawables(draw, null, null, null);

                        if (news.getUserAction().equals("1")) {
                            news.setFavorCount(news.getFavorCount() - 1);
                            favorCount.setText(String.valueOf(news.getFavorCount()));
                            draw = appContext.getResources().getDrawable(R.drawable.favor_gray);
                            draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                            favorCount.setCompoundDrawables(draw, null, null, null);
                        }
                        // Set last because the check above needs the previous action.
                        news.setUserAction(optType);
                    } else if (optType.equals("1")) {
                        news.setFavorCount(news.getFavorCount() + 1);
                        favorCount.setText(String.valueOf(news.getFavorCount()));
                        Drawable draw = appContext.getResources().getDrawable(R.drawable.favor_orange);
                        draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                        favorCount.setCompoundDrawables(draw, null, null, null);

                        // Mirror case: leaving a prior unfavor lowers that count by one and grays
                        // its icon.
                        if (news.getUserAction().equals("0")) {
                            news.setUnFavorCount(news.getUnFavorCount() - 1);
                            unfavorCount.setText(String.valueOf(news.getUnFavorCount()));
                            draw = appContext.getResources().getDrawable(R.drawable.unfavor_gray);
                            draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
                            unfavorCount.setCompoundDrawables(draw, null, null, null);
                        }
                        news.setUserAction(optType);
                    }
                } else if (msg.what == 0) {
                    Result rs = (Result) msg.obj;
                    if (rs.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(NewsDetail.this, rs.getErrorMessage());
                    } else {
                        UIHelper.ToastMessage(NewsDetail.this, rs.getErrorMessage());
                    }
                } else if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(NewsDetail.this);
                }
            }
        };

        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                try {
                    Result res = appContext.setFavor("INFO", String.valueOf(news.getId()), "", optType);
                    if (res.OK()) {
                        msg.what = 1;
                    } else {
                        msg.what = 0;
                        msg.obj = res;
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                favorHandler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * 设置收藏还是取消收藏
     *
     * @param optType
     */
    private void setNewsCollect(final int optType) {
        prgressBar.setVisibility(View.VISIBLE);
        final Handler newHandler = new Handler() {
            public void handleMessage(Message msg) {
                prgressBar.setVisibility(View.INVISIBLE);
                if (msg.what > 0) {
                    // optType 1 sets the flag to 1; any other value sets 0.
                    news.setFavoriteFlag(optType == 1 ? 1 : 0);
                    //发送广播通知更新收藏状态
                    UIHelper.sendBroadCastNewsAction(NewsDetail.this, "net.zalneria.app.action.news_option", news.getId(), 1, news.getFavoriteFlag());

                    UIHelper.ToastMessage(NewsDetail.this, optType == 1 ? "收藏成功" : "取消成功");
                } else if (msg.what == 0) {
                    Result rs = (Result) msg.obj;
                    if (rs.isShouldReLogin()) {
                        UIHelper.showShouldLoginDialog(NewsDetail.this, rs.getErrorMessage());
                    } else {
                        UIHelper.ToastMessage(NewsDetail.this, rs.getErrorMessage());
                    }
                } else if (msg.what == -1) {
                    ((AppException) msg.obj).makeToast(NewsDetail.this);
                }
            }
        };

        new Thread() {
            public void run() {
                Message msg = new Message();
                msg.what = 0;
                try {
                    Result res = appContext.setCollect("10", String.valueOf(news.getId()), String.valueOf(optType));
                    if (res.OK()) {
                        msg.what = 1;
                    } else {
                        msg.what = 0;
                        msg.obj = res;
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    msg.what = -1;
                    msg.obj = e;
                }
                newHandler.sendMessage(msg);
            }
        }.start();

    }


    /**
     * 交互数据接收器
     */
    public class DataChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches case-insensitively; the filter from onCreate already limits delivery to this
            // action.
            if (intent.getAction().equalsIgnoreCase("net.zalneria.app.action.news_option")) {
                // Missing extras default to 0, so a broadcast without a type changes nothing.
                long newsId = intent.getLongExtra("newsId", 0);
                int type = intent.getIntExtra("type", 0);
                int value = intent.getIntExtra("value", 0);

                if (type == 3) {//评论数更新
                    // value is added as a change, not a new total: 4 replies plus value 1 shows 5.
                    news.setReplyCount(news.getReplyCount() + value);
                    replyCount.setText(String.valueOf(news.getReplyCount()));
                }

            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this must stay paired with registerReceiver in onCreate.
        if (dataChangeReceiver != null) {
            unregisterReceiver(dataChangeReceiver);
        }
    }

    public class PopupWindows extends PopupWindow {
        public PopupWindows(Context mContext, View parent) {
            super(mContext);
            View view = View
                    .inflate(mContext, R.layout.share_popupwindows, null);
            // The whole view fades in while the inner panel slides up from the bottom.
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view
                    .findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_quickly));
            setWidth(LayoutParams.FILL_PARENT);
            setHeight(LayoutParams.WRAP_CONTENT);
            // A background drawable is set so the outside-touch setting can dismiss the popup when
            // the user touches beyond it.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            // Shown full width along the bottom of the parent's window while still inside the
            // constructor; update applies the settings above.
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            Button bt1 = (Button) view
                    .findViewById(R.id.item_popupwindows_share);
            Button bt2 = (Button) view
                    .findViewById(R.id.item_popupwindows_collect);
            // Flag 1 offers uncollecting; any other flag offers collecting.
            if(news.getFavoriteFlag() == 1){
                bt2.setText("取消收藏");
            }else{
                bt2.setText("收藏");
            }

            Button bt3 = (Button) view
                    .findViewById(R.id.item_popupwindows_cancel);
            bt1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    setShare();
                    dismiss();
                }
            });
            bt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Flag 0 requests collect (1), any other flag requests uncollect (0); the
                    // popup closes at once, before the request finishes.
                    if (news.getFavoriteFlag() == 0) {
                        setNewsCollect(1);
                    } else {
                        setNewsCollect(0);
                    }
                    dismiss();
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });

        }
    }

    //<-----------------------------友盟分享- S------------------------------>

    private void setShare() {
        UMImage localImage = new UMImage(this, "http://share.example/resources/article/pat80r.png");
        // The extra parameter is joined with "&", so the detail URL is expected to already hold a
        // query string.
        UMWeb web = new UMWeb(news.getDetailUrl() + "&isApp=12");
        // The share card uses a fixed title and thumbnail, with the news title as its description.
        web.setThumb(localImage);
        web.setTitle("结核助手");
        web.setDescription(news.getTitle());

        // Opens the share panel limited to these seven targets; results arrive at umShareListener.
        new ShareAction(this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL)
                .withMedia(web)
                .setCallback(umShareListener).open();
    }

    //分享回调
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("UMengShare", "platform:" + platform);
            // Every callback only logs; a WEIXIN_FAVORITE result is logged apart from other
            // successes.
            if (platform.name().equals("WEIXIN_FAVORITE")) {
                Log.d("UMengShare", "微信收藏成功");
            } else {
                Log.d("UMengShare", "分享成功啦");
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Log.d("UMengShare", "分享失败啦");
            // The throwable may be null, so its message is logged only when present.
            if (t != null) {
                Log.d("UMengShare", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Log.d("UMengShare", "分享取消了");
        }
    };


    /**
     * 处理返回消息的Handler
     */
    final Handler mHandler = new Handler() {
        // Expects what > 0 with an HTML string, rendered with no base URL, or -1 and -2 for the
        // two error toasts; any other value leaves the progress bar as it is.
        public void handleMessage(Message msg) {
            if (msg.what > 0) {
                String htm = (String) msg.obj;
                mWebView.loadDataWithBaseURL(null, htm, "text/html", "utf-8", null);
                prgressBar.setVisibility(View.INVISIBLE);
            } else if (msg.what == -1) {
                UIHelper.ToastMessage(NewsDetail.this, "资讯链接地址不正确");
                prgressBar.setVisibility(View.INVISIBLE);
            } else if (msg.what == -2) {
                UIHelper.ToastMessage(NewsDetail.this, "下载资讯信息失败");
                prgressBar.setVisibility(View.INVISIBLE);
            }
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards results to the share SDK so it can finish share flows that return through
        // another app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        Log.d("result", "onActivityResult");
    }

//<-----------------------------友盟分享- E------------------------------>

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key always opens the home screen, unlike the title back button, which
        // finishes when other activities are stacked; other keys return false without calling
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UIHelper.showHome(this);
            return true;
        } else {
            return false;
        }
    }

}
