/*
 * Lists the friend entries held by the app core's friend manager, one row per friend with a
 * nickname and an added or pending status, and opens a search screen for adding more. The list is
 * loaded once in initData and again only when the search screen returns a result code equal to
 * ADD_FAMILY. refreshData swaps in a fresh list and notifies MyAdapter, which reads the field on
 * every call. Tapping a row opens the settings screen for that friend by uid.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.constants.IntentCodes;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.ui.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FamilyListActivity extends BaseActivity {

    /**
     * Starts empty so the adapter reports zero rows before the first refresh; refreshData replaces
     * the whole reference rather than editing the list.
     */
    private List<FriendInfoEntity> mFriendInfoEntityList = new ArrayList<FriendInfoEntity>();
    private TextView family_managenment_none;
    private MyAdapter mMyAdapter;

    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_family_list);
    }

    @Override
    protected void setToolbarView() {
        mtitleCenter.setText(getString(R.string.management));
        mtitleLeft.setText(getString(R.string.back));
    }

    @Override
    protected void initView() {
        ListView mListView = (ListView) findViewById(R.id.listview);
        ViewGroup mSearch = (ViewGroup) findViewById(R.id.search);
        mSearch.setOnClickListener(this);
        family_managenment_none = (TextView) findViewById(R.id.family_managenment_none);
        family_managenment_none.setText(getString(R.string.family_none, getString(R.string.app_name)));
        // The adapter must exist before initData runs refreshData, which calls
        // notifyDataSetChanged on it.
        mMyAdapter = new MyAdapter();
        mListView.setAdapter(mMyAdapter);
    }

    @Override
    protected void initData() {
        refreshData();
    }

    @Override
    protected void onRightBtnClicked() {
        super.onRightBtnClicked();
    }

    @Override
    public void onDebounceClick(View v) {
        int vid = v.getId();
        if (vid == R.id.search) {// 搜索家人
            Intent intent = new Intent(FamilyListActivity.this, SearchActivity.class);
            // The request code lets onActivityResult recognise this screen's return and reload the
            // list.
            startActivityForResult(intent, IntentCodes.ADD_FAMILY);
        }
    }

    private void refreshData() {
        // MyAdapter reads mFriendInfoEntityList on every getCount and getView call, so assigning a
        // new list and notifying is enough to redraw.
        mFriendInfoEntityList = BaseApplication.mQQCore.mMemoBoxFriendManager.getFriendEntityList();
        mMyAdapter.notifyDataSetChanged();
    }

    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFriendInfoEntityList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Inflation and view lookups happen only for new rows; recycled rows reuse the holder
            // kept in their tag.
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(FamilyListActivity.this).inflate(R.layout.adapter_family_list, null);
                holder.avatar = (CircleImageView) v.findViewById(R.id.avatar);
                holder.name = (TextView) v.findViewById(R.id.title);
                holder.status = (TextView) v.findViewById(R.id.status);
                holder.lay = (ViewGroup) v.findViewById(R.id.item_lay);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();
            final FriendInfoEntity mFriendInfoEntity = mFriendInfoEntityList.get(position);
            holder.name.setText(mFriendInfoEntity.nick_name);
            // An added value of 0 shows the added label; any other value shows waiting for reply.
            holder.status.setText(getString(mFriendInfoEntity.added == 0 ? R.string.added : R.string.waiting_for_reply));
            holder.lay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FamilyListActivity.this, FamilySettingActivity.class);
                    // The settings screen receives only the friend's uid, under the key friend.
                    intent.putExtra("friend", mFriendInfoEntity.uid);
                    startActivity(intent);
                }
            });
            return v;
        }

    }

    class ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView status;
        ViewGroup lay;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the returned result code equals ADD_FAMILY itself, not RESULT_OK; any
        // other result leaves the list as it was.
        if (requestCode == IntentCodes.ADD_FAMILY && requestCode == resultCode) {
            refreshData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
