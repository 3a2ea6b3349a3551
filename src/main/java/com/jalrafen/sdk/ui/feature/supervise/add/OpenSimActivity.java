/*
 * Shows the SIM state of the GSM entity passed in the "gsm_info" extra. The activity finishes at
 * once if that extra is missing. initData picks between a no-SIM panel and a panel that shows the
 * card's ICCID.
 */
package com.jalrafen.sdk.ui.feature.supervise.add;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.GSMInfoEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.StringUtils;

public class OpenSimActivity extends BaseActivity {

    private TextView btn_open;
    private GSMInfoEntity gsmInfoEntity;
    private TextView txt_iccid;
    private LinearLayout ll_no_sim;
    private LinearLayout ll_other_sim;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_sim_info);
    }

    @Override
    protected void setToolbarView() {
        setCenterTitle(R.string.sim);
        setLeftTitle(R.string.back);
    }

    @Override
    protected boolean getIntentBundle() {
        // Without this entity there is nothing to show, so the activity finishes and returns
        // false.
        gsmInfoEntity = getIntent().getParcelableExtra("gsm_info");
        if (gsmInfoEntity == null) {
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void initData() {

        // The two checks are independent and the later one wins. For example, an empty ICCID with
        // gsm_service 2 first shows the no-SIM panel, then switches to the other-SIM panel with an
        // empty ICCID. If neither check matches, the panels keep their layout defaults.
        if (StringUtils.isEmpty(gsmInfoEntity.iccid)) {
            ll_no_sim.setVisibility(View.VISIBLE);
            ll_other_sim.setVisibility(View.GONE);
        }
        // 2: the SIM still has to be opened
        if (gsmInfoEntity.gsm_service == 2) {
            ll_other_sim.setVisibility(View.VISIBLE);
            ll_no_sim.setVisibility(View.GONE);
            txt_iccid.setText(gsmInfoEntity.iccid);
        }
    }

    @Override
    protected void initView() {
        ll_other_sim = (LinearLayout) findViewById(R.id.ll_other_sim);
        ll_no_sim = (LinearLayout) findViewById(R.id.ll_no_sim);
        txt_iccid = (TextView) findViewById(R.id.txt_iccid);
        btn_open = (TextView) findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);
    }

    @Override
    public void onDebounceClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_open) {

        }
    }
}
