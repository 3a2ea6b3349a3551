/*
 * Shows a dialog built from the PushDialogEntry in the "push_dialog" extra, with a title, content,
 * an image loaded through ImageLoader, an action button and a close control. onCreate sets the
 * layout first. If the entry is missing, it finishes without binding; otherwise initView runs,
 * then initData. Touching outside never dismisses it. Close finishes it. The action button opens
 * the button URL through WebUtils and then finishes, but does nothing when the URL is empty.
 */
package com.jalrafen.sdk.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.push.PushDialogEntry;
import com.jalrafen.sdk.utils.tools.StringUtils;
import com.jalrafen.sdk.utils.tools.WebUtils;

public class PushDialogActivity extends Activity implements View.OnClickListener {
    private PushDialogEntry pushDialogEntry;
    private TextView title;
    private ImageView icon;
    private TextView content;
    private TextView button;
    private TextView closeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewCreate();
        // getIntentBundle finishes the activity itself when the entry is null. It returns false so
        // that nothing touches the null entry.
        if (getIntentBundle()) {
            setToolbarView();
            initView();
            initData();
        }

    }

    private void setContentViewCreate() {
        setContentView(R.layout.layout_pushdialog);
    }

    private boolean getIntentBundle() {
        pushDialogEntry = (PushDialogEntry) getIntent().getSerializableExtra("push_dialog");
        if (pushDialogEntry == null) {
            finish();
            return false;
        }
        return true;
    }

    private void setToolbarView() {

    }

    private void initView() {
        title = (TextView) findViewById(R.id.txt_title);
        icon = (ImageView) findViewById(R.id.img_icon);
        content = (TextView) findViewById(R.id.txt_content);
        button = (TextView) findViewById(R.id.txt_button);
        closeBtn = (TextView) findViewById(R.id.img_close);
        closeBtn.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    private void initData() {
        // Only the close or action button, or back, which finishes by default, closes this
        // activity.
        setFinishOnTouchOutside(false);
        title.setText(pushDialogEntry.getTitle());
        content.setText(pushDialogEntry.getContent());
        button.setText(pushDialogEntry.getButton_title());

        // Images are cached on disk with no post-processing, and no placeholder is set, so the
        // icon stays as laid out until the load completes.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .postProcessor(null)
                .build();
        ImageLoader.getInstance().displayImage(pushDialogEntry.getImage_url(), icon, options);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_close) {
            finish();
        } else if (id == R.id.txt_button) {
            // With an empty button URL, the press leaves the dialog open.
            if (!StringUtils.isEmpty(pushDialogEntry.getButton_url())) {
                WebUtils.viewUrl(this, pushDialogEntry.getButton_url());
                finish();
            }
        }
    }
}
