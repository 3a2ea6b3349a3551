/*
 * Shows the requests held by the core message manager, one row each, and lets the user accept the
 * ones still pending with an "add" button. mMsgList is a copy of the manager's list. It is
 * refilled from getMessageList() at start, on every MessageDataChangedEvent from the bus, and
 * after certain add-friend or supervise answers reach the observer; each refill is followed by
 * notifyDataSetChanged. Pull-to-refresh asks the manager for a remote load, and the observer stops
 * the refresh when the get-message answer arrives. An "add" click records its time and shows a
 * progress dialog, which the observer dismisses before sending an analytics event with the result.
 */
package com.jalrafen.sdk.ui.feature.message;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.jalrafen.protocol.base.JalrafenMessageCommon;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.AnaliticsEvents;
import com.jalrafen.sdk.core.constants.Constants;
import com.jalrafen.sdk.support.data.db.struct.MessageEntity;
import com.jalrafen.sdk.support.eventbus.EventBus;
import com.jalrafen.sdk.support.eventbus.event.MessageDataChangedEvent;
import com.jalrafen.sdk.support.msgobserver.business.observer.CommonsObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.SUIObserver;
import com.jalrafen.sdk.support.msgobserver.business.observer.UIMessage;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.CircleImageView;
import com.jalrafen.sdk.ui.widget.DialogProgress;
import com.jalrafen.sdk.ui.widget.waterdroplistview.view.WaterDropListView;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.ScreenUtils;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity {

    private WaterDropListView mMsgListView;
    private MessageAdapter mMsgAdapter;
    /**
     * Backing list for MessageAdapter. Each refill clears it and then copies the manager's current
     * list, so rows are never edited one by one.
     */
    List<MessageEntity> mMsgList = new ArrayList<>();

    ImageView mMessgaeNone;
    ViewGroup mNoneLayout;

    DialogProgress mLoading;

    /**
     * Time of the last "add" click, in milliseconds. The observer turns it into elapsed whole
     * seconds: a click at 10,000 and an answer at 13,500 give 3500/1000 = 3.
     */
    long mEnterTime;

    /**
     * One analytics map reused for every add attempt. Keys are overwritten and never cleared, so
     * ATTR_ENTRY stays at 1 from the first click onward.
     */
    Map<String, Object> addFriendAttributes = new HashMap<>();
    /**
     * Receives command results from the core. All list and view work is posted with runOnUiThread,
     * because the adapter and the widgets must only be touched on the UI thread.
     */
    private SUIObserver mSUIObserver = new CommonsObserver() {
        @Override
        public void onUpdate(int code, final UIMessage msg) {
            super.onUpdate(code, msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismissed for every update, whatever the command, so any answer closes the
                    // dialog shown by an "add" click.
                    mLoading.dismiss();
                    if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_GET_MSG) {
                        mMsgListView.stopRefresh();
                    }

                    // A code of 0 means success. Only add-friend and supervise successes reload
                    // the list; other successful commands leave it as it is.
                    if (msg.code == 0) {
                        if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_ADD_FRIEND
                                || msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_USER) {
                            mMsgList.clear();
                            mMsgList.addAll(BaseApplication.mQQCore.mMemoBoxMessageManager
                                    .getMessageList());
                            mMsgAdapter.notifyDataSetChanged();
                            addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, 0);
                        }
                    } else {
                        addFriendAttributes.put(AnaliticsEvents.ATTR_RESULT, msg.code);
                        // For "already friend", msg.obj carries the request id as a Long. The
                        // manager is told that request is finished and the list is reloaded from
                        // it; a null id skips both steps.
                        if (msg.code == JalrafenMessageCommon.RetCode.TN_RT_IS_ALREADY_FRIEND) {
                            Long msgreq = (Long) msg.obj;
                            if (msgreq != null) {
                                BaseApplication.mQQCore.mMemoBoxMessageManager.finishedMessage(msgreq);

                                mMsgList.clear();
                                mMsgList.addAll(BaseApplication.mQQCore.mMemoBoxMessageManager
                                        .getMessageList());
                                mMsgAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    // Sent for add-friend and supervise answers whether they succeed or fail.
                    // ATTR_RESULT was set above to 0 or to the error code.
                    if (msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_ADD_FRIEND
                            || msg.mCmdCode == JalrafenMessageCommon.Command.TN_CMD_SUPERVISE_USER) {
                        addFriendAttributes.put(AnaliticsEvents.ATTR_ELAPSETIME,
                                (System.currentTimeMillis() - mEnterTime)/1000);
                        AnaliticsEvents.trackEvent(AnaliticsEvents.ADD_DRIEND, addFriendAttributes);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister calls in onDestroy, so the observer and the bus subscriber
        // live exactly as long as the activity.
        BaseApplication.mQQCore.mObserverManger.registerObserver(mSUIObserver);
        EventBus.defaultBus().register(this);
    }

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_message);
    }

    @Override
    protected void setToolbarView() {
        setCenterTitle(getString(R.string.message));
        mtitleLeft.setText(getString(R.string.tab_more));
    }

    @Override
    protected void initView() {
        mMessgaeNone = (ImageView) findViewById(R.id.message_none);
        mNoneLayout = (ViewGroup) findViewById(R.id.none_layout);
        mMsgListView = (WaterDropListView) findViewById(R.id.show_message);
    }

    @Override
    protected void initData() {
        mMsgAdapter = new MessageAdapter();
        mMsgListView.setAdapter(mMsgAdapter);
        // Only pull-to-refresh is used. Load-more is disabled, and onLoadMore just stops the
        // spinner at once.
        mMsgListView.setPullLoadEnable(false);
        mMsgListView.setWaterDropListViewListener(
                new WaterDropListView.IWaterDropListViewListener() {
                    @Override
                    public void onRefresh() {
                        // Starts a remote load only. The refresh spinner is stopped later, when
                        // the observer receives the TN_CMD_GET_MSG answer.
                        BaseApplication.mQQCore.mMemoBoxMessageManager.loadRemote();
                    }

                    public void onLoadMore() {
                        mMsgListView.stopLoadMore();
                    }
                });
        mMsgList.addAll(BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList());
        mMsgAdapter.notifyDataSetChanged();
        mLoading = new DialogProgress(this);

        // Size the empty-state image to 20% of the screen width, keeping its aspect ratio
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
        // allocates no bitmap.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.message_none, opts);
        int width = (int) (ScreenUtils.screenDisplayMetrics(this).widthPixels * 0.2);

        mMessgaeNone.getLayoutParams().width = width;
        // Height keeps the image's ratio. On a 1080 px wide screen, width = 216; an image of
        // 300×200 gives 200*216/300 = 144.
        mMessgaeNone.getLayoutParams().height = opts.outHeight * width / opts.outWidth;
        mMessgaeNone.requestLayout();

        // Marks the messages as read once they have been loaded into the list.
        BaseApplication.mQQCore.mMemoBoxMessageManager.setMessageRead();
    }

    @Override
    public void onDebounceClick(View v) {

    }

    @Override
    protected void onDestroy() {
        BaseApplication.mQQCore.mObserverManger.unRegisterObserver(mSUIObserver);
        EventBus.defaultBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Bus callback that reloads the whole list from the manager whenever its data changes.
     */
    @Subscribe
    public void on(MessageDataChangedEvent event) {
        mMsgList.clear();
        mMsgList.addAll(BaseApplication.mQQCore.mMemoBoxMessageManager.getMessageList());
        mMsgAdapter.notifyDataSetChanged();
    }

    public class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // getCount also sets the list's visibility: GONE when there are no messages, VISIBLE
            // otherwise. It runs on every data change.
            mMsgListView.setVisibility(mMsgList.size() > 0 ? View.VISIBLE : View.GONE);
            return mMsgList.size();
        }

        @Override
        public Object getItem(int i) {
            return mMsgList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(MessageActivity.this)
                        .inflate(R.layout.adapter_message, null);
                vh.name = (TextView) convertView.findViewById(R.id.name);
                vh.comment = (TextView) convertView.findViewById(R.id.comment);
                vh.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
                vh.avatarText = (TextView) convertView.findViewById(R.id.avatar_text);
                vh.options = (TextView) convertView.findViewById(R.id.options);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final MessageEntity entity = mMsgList.get(position);

            vh.name.setText(entity.from_nickname);
            vh.comment.setText(R.string.text_req_add_famliy);
            vh.comment.setVisibility(View.VISIBLE);


            // Avatar choice: if the portrait hash is set and the image file already exists, that
            // file is decoded. If the file is missing, the coloured default is shown and a
            // download is requested. With no hash, only the default is shown.
            if(entity.from_head_portrait_md5 != null){
                File file = new File(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.from_head_portrait_md5)));
                if(file.exists()) {
                    vh.avatarText.setText("");
                    vh.avatar.setImageBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(entity.from_head_portrait_md5))));
                }else {
                    showDefaultAvatar(vh, entity.from_uid, entity.from_nickname);

                    // Requested with a null callback. The row keeps the default avatar until it is
                    // rebound after the file exists.
                    BaseApplication.mQQCore.mMemoBoxResourceManager
                            .tryGetImageDownloadUrl(entity.from_head_portrait_md5, null);
                }
            }else {
                showDefaultAvatar(vh, entity.from_uid, entity.from_nickname);
            }


            // Recycled rows may still hold the listener of a previous entry, so it is cleared
            // before the branches below set one or not.
            vh.options.setOnClickListener(null);
            // Only a pending request (status 0) of type 3 or 15 gets the white, clickable "add"
            // button. Type 15 also switches the comment to the supervise text.
            if (entity.status == 0
                    && (entity.msg_type == 3
                    || entity.msg_type == 15)) {
                vh.options.setVisibility(View.VISIBLE);
                vh.options.setText(MessageActivity.this.getString(R.string.add));
                vh.options.setTextColor(0xFFFFFFFF);
                if (entity.msg_type == 15) {
                    vh.comment.setText(R.string.text_req_add_supervise);
                }
                vh.options.setBackgroundResource(R.drawable.xlj_selector_add_family);
                vh.options.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Timestamp and entry attribute are set before the request is sent. The
                        // observer later reads them to finish the analytics event.
                        mEnterTime = System.currentTimeMillis();
                        addFriendAttributes.put(AnaliticsEvents.ATTR_ENTRY, 1);
                        if (entity.msg_type == 15) {
                            BaseApplication.mQQCore.mMemoBoxMessageManager
                                    .handleSuperviseMessageClick(entity);
                        } else {
                            BaseApplication.mQQCore.mMemoBoxMessageManager
                                    .handleMessageClick(entity);
                        }
                        mLoading.show();
                    }
                });
            } else if (entity.msg_type != 3 && entity.msg_type != 15) {
                // Other types show no option; 4 and 16 also get a grey option and an accepted-style
                // comment.
                vh.options.setBackgroundResource(0);
                // The text and the background are cleared so that a recycled row shows no button
                // label for these types.
                vh.options.setText("");
                if (entity.msg_type == 4 || entity.msg_type == 16) {
                    vh.options.setBackgroundResource(0);
                    vh.options.setTextColor(MessageActivity.this.getResources()
                            .getColor(R.color.basic_gray));
                    vh.options.setText("");
                    vh.comment.setVisibility(View.VISIBLE);
                    if (entity.msg_type == 16) {
                        vh.comment.setText(R.string.is_accept);
                    } else {
                        vh.comment.setText(MessageActivity.this.getString(R.string.accepted));
                    }
                }
            } else {
                // Left over: type 3 or 15 with a non-zero status. It shows a grey "added" label,
                // with no click listener since that was cleared above.
                vh.options.setVisibility(View.VISIBLE);
                vh.options.setTextColor(MessageActivity.this.getResources()
                        .getColor(R.color.basic_gray));
                vh.options.setBackgroundResource(0);

                if (entity.msg_type == 15) {
                    vh.comment.setText(R.string.text_req_add_supervise);
                }

                vh.options.setText(MessageActivity.this.getString(R.string.added));
            }

            return convertView;
        }

        /**
         * The colour comes from the uid, so the same sender always gets the same colour. The text
         * over it is the nickname passed through StringUtils.getStringSX.
         */
        private void showDefaultAvatar(ViewHolder vh, long id, String nick_name){
            int color = Constants.getDefaultAvatarColor(id);

            vh.avatar.setImageBitmap(BitmapUtils.getColorBitmap(color));
            vh.avatarText.setText(StringUtils.getStringSX(nick_name));
        }

        /**
         * Caches the row's child views in the view tag, so recycled rows skip the findViewById
         * calls.
         */
        class ViewHolder {
            TextView name;
            TextView comment;
            TextView options;
            TextView avatarText;
            CircleImageView avatar;
        }
    }
}
