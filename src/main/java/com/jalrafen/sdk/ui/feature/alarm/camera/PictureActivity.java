/*
 * Shows one stored image full screen. The "image" extra names it, initData loads the file at the
 * path FileUtils builds from that name through the shared ImageLoader, and a tap on the image
 * closes the screen.
 */
package com.jalrafen.sdk.ui.feature.alarm.camera;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class PictureActivity extends BaseActivity {

    private String md5Str;
    private ImageView mImageView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view exists, so the no-title and
        // fullscreen settings come ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override protected void setContentViewCreate() {
        setContentView(R.layout.activity_picture, false);
    }

    @Override protected void setToolbarView() {

    }

    /**
     * A missing "image" value becomes an empty string, which makes initData skip loading.
     */
    @Override protected boolean getIntentBundle() {
        md5Str = getIntent().getExtras().getString("image");
        if (md5Str == null) {
            md5Str = "";
        }
        return true;
    }

    @Override protected void initView() {
        mImageView = (ImageView) findViewById(R.id.image);
        mHeaderStatusView.setVisibility(View.GONE);
        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    @Override protected void initData() {
        ImageLoader mImageloader = ImageLoader.getInstance();
        // The take-photo drawable shows while loading, for an empty address and on failure; loaded
        // images are cached in memory.
        DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.image_take_photo)
                .showImageForEmptyUri(R.drawable.image_take_photo)
                .showImageOnFail(R.drawable.image_take_photo).build();
        // With an empty name nothing is loaded into the view.
        if (!StringUtils.isEmpty(md5Str)) {
            String imgurl = "file://" + FileUtils.getOutImageFilePath(md5Str);
            mImageloader.displayImage(imgurl, mImageView, mOptions, null);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public void onDebounceClick(View v) {

    }

}
