/*
 * Shows one device row on an upgrade screen: a box name plus a status text or a progress bar.
 * initView inflates the row layout once and caps the bar at IUpgrader.UPGRADE_PROGRESS_MAX.
 * setConnectstatus takes one of UpgradeViewGroup's status codes and switches which of the two
 * widgets is visible. setProgress moves the bar while an upgrade runs. UpgradeViewGroup creates
 * these rows and updates them by device id.
 */
package com.jalrafen.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.memobox.bledevice.upgrade.IUpgrader;

public class UpgradeView extends LinearLayout {
    private TextView boxname;
    private TextView connectstatus;
    private MyProgressBar progressbar;

    public UpgradeView(Context context) {
        super(context);
        initView(context);

    }

    public UpgradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private void initView(Context context) {

        // The row layout is inflated without a parent and then added as this view's only child.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_upgrade_view, null);
        boxname = (TextView) view.findViewById(R.id.boxname);
        connectstatus = (TextView) view.findViewById(R.id.connectstatus);
        progressbar = (MyProgressBar) view.findViewById(R.id.progressbar);
        progressbar.setMax(IUpgrader.UPGRADE_PROGRESS_MAX);
        addView(view);

    }

    public void setBoxname(String name) {
        if (boxname != null)
            boxname.setText(name);

    }

    /**
     * Each known status shows either the text or the bar and hides the other, while an unknown
     * code changes nothing. CONNECTED shows the bar and hides the text, even though it still sets
     * the connected string.
     */
    public void setConnectstatus(int status) {
        if (connectstatus != null) {
            if (status == UpgradeViewGroup.CONNECTING) {
                progressbar.setVisibility(View.GONE);
                connectstatus.setVisibility(View.VISIBLE);
                connectstatus.setText(getResources().getString(R.string.connecting));
            } else if(status == UpgradeViewGroup.ALREADY_UPGRADED){
                progressbar.setVisibility(View.GONE);
                connectstatus.setVisibility(View.VISIBLE);
                connectstatus.setText(getResources().getString(R.string.already_upgraded));
            }
            else if(status == UpgradeViewGroup.WAITING){
                progressbar.setVisibility(View.GONE);
                connectstatus.setVisibility(View.VISIBLE);
                connectstatus.setText(getResources().getString(R.string.waiting_upgrade));
            }
            else if (status == UpgradeViewGroup.CONNECTED) {
                progressbar.setVisibility(View.VISIBLE);
                connectstatus.setVisibility(View.GONE);
                connectstatus.setText(getResources().getString(R.string.connected));
            } else if (status == UpgradeViewGroup.DISCONNECT) {
                progressbar.setVisibility(View.GONE);
                connectstatus.setVisibility(View.VISIBLE);
                connectstatus.setText(getResources().getString(R.string.disconnected));
            } else if (status == UpgradeViewGroup.UPGRAD_ERROR) {
                progressbar.setVisibility(View.GONE);
                connectstatus.setVisibility(View.VISIBLE);
                connectstatus.setText(getResources().getString(R.string.upgrade_error));
            } else if (status == UpgradeViewGroup.CONNECT_ERROR) {
                progressbar.setVisibility(View.GONE);
                connectstatus.setVisibility(View.VISIBLE);
                connectstatus.setText(getResources().getString(R.string.connect_error));
            } else if (status == UpgradeViewGroup.UPGRAD_FINISH) {
                progressbar.setVisibility(View.VISIBLE);
                // Finishing fills the bar to its max, so it reads complete whatever progress was
                // last reported.
                progressbar.setProgress(IUpgrader.UPGRADE_PROGRESS_MAX);
                connectstatus.setVisibility(View.GONE);
                connectstatus.setText(getResources().getString(R.string.connected));
            }
        }

    }

    public void setProgress(int progress) {
        if (progressbar != null) {
            // Only positive progress switches from the status text to the bar. A value of 0 just
            // sets the bar, so a waiting row keeps showing its text until the first progress above
            // 0.
            if(progress>0){
                progressbar.setVisibility(View.VISIBLE);
                connectstatus.setVisibility(View.GONE);
            }
            progressbar.setProgress(progress);
        }
    }


}
