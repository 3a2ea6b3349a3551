/*
 * Screen for a supervised box that has gone offline: it finds the friend from the "memobox_id"
 * extra and offers either a reset request or deleting the friend. Replies come back through a
 * UICallbackObserver registered in onCreate and removed in onDestroy. A delete reply closes the
 * screen; a supervise reply is saved as waiting and opens WatiAcceptGPRSActivity with its serial
 * number.
 */
package com.jalrafen.sdk.ui.feature.supervise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AppConstants;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.support.data.db.struct.SuperviseMemoBoxEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.base.UICallbackListener;
import com.jalrafen.sdk.ui.base.UICallbackObserver;
import com.jalrafen.sdk.ui.feature.supervise.add.WatiAcceptGPRSActivity;
import com.jalrafen.sdk.ui.widget.DialogProgress;

/**
 * 盒子已下线
 */
public class SuperviseUnavailableActivity extends BaseActivity implements UICallbackListener{
    private TextView txt_prompt;
    private TextView btn_restart_accept;
    private TextView btn_delect_supervise;
    /**
     * Shown when a request is sent and dismissed on any success or failure reply.
     */
    private DialogProgress dialog;
    private FriendInfoEntity entity;
    private UICallbackObserver uiCallbackObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is the listener, so replies reach onSuccess and onFailure.
        uiCallbackObserver = new UICallbackObserver(this, this);
        BaseApplication.app.registerObserver(uiCallbackObserver.getSUIObserver());
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.layout_box_unavailable);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.add_sim_box));
        setLeftTitle(R.string.tab_more);
    }

    @Override
    protected void initData() {
        dialog = new DialogProgress(this);
        // Without a matching friend the screen closes and returns early, before the prompt text
        // would read from a null entity.
        entity = BaseApplication.mQQCore.mMemoBoxSuperviseManager.findFriendWithID(getIntent().getStringExtra("memobox_id"));
        if(entity == null){
            //如果这个关爱没了 就关了这个界面吧
            finish();
            return;
        }
        // The first format argument is an empty string and the second the friend's name.
        txt_prompt.setText(  String.format(getString(R.string.box_unavailable_prompt1),"", entity.getName()));
    }

    @Override
    protected void initView() {
        txt_prompt = (TextView) findViewById(R.id.txt_prompt);
        btn_restart_accept = (TextView) findViewById(R.id.btn_restart_accept);
        btn_restart_accept.setOnClickListener(this);

        btn_delect_supervise = (TextView) findViewById(R.id.btn_delect_supervise);
        btn_delect_supervise.setOnClickListener(this);
    }

    @Override
    public void onDebounceClick(View v) {
        int idd = v.getId();
        if(idd == R.id.btn_restart_accept){
            dialog.show();
            //重启
            BaseApplication.mQQCore.mBusinessManager.sendSuperviseMemoBoxReset(entity.getVirtualAccountid(),true,null,entity.uid);

        }else if(idd == R.id.btn_delect_supervise){
            dialog.show();
            //删除关爱
            BaseApplication.mQQCore.mMemoBoxFriendManager.tryDeleteFriend(entity);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.app.unRegisterObserver(uiCallbackObserver.getSUIObserver());
    }

    @Override
    public boolean onSuccess(int reqCode, Object obj, String className) {
        dialog.dismiss();
        // Only the delete and supervise commands are acted on; other replies just dismiss the
        // dialog.
        switch (reqCode){
            case JalrafenMessageCommon.Command.TN_CMD_DEL_FRIEND:
                finish();
                break;
            case JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_MEMOBOX:
                SuperviseMemoBoxEntity rspEntity = (SuperviseMemoBoxEntity) obj;
                // The type is set before saving so the stored entity is already marked as waiting.
                rspEntity.setType(AppConstants.Supervise.TYPE_GPRS_WAITING);
                rspEntity.saveToDB();
                //进入待接受界面
                BaseApplication.mQQCore.mMemoBoxSuperviseManager.addSuperviseEntity(rspEntity);
                Intent intent = new Intent(this , WatiAcceptGPRSActivity.class);
                intent.putExtra("serial_num",rspEntity.getID());
                startActivity(intent);
                finish();
                break;
        }
        // Returns false for every reply.
        return false;
    }

    @Override
    public boolean onFailure(int reqCode, int errCode, Object obj, String className) {
        dialog.dismiss();
        return false;
    }
}
