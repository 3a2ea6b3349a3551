/*
 * ListView adapter for BoxAlarmDescEntity rows, each showing a thumbnail, a name, an amount and a
 * divider. update replaces the list and refreshes the view. getView reuses rows through a
 * ViewHolder kept in the view's tag, so it resets every property that differs between rows.
 * Thumbnails load from a local file path built from the hex form of thumbnail_md5. Tapping a
 * thumbnail opens PictureActivity with the hex form of image_md5.
 */
package com.jalrafen.sdk.ui.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.support.data.db.struct.BoxAlarmDescEntity;
import com.jalrafen.sdk.ui.feature.alarm.camera.PictureActivity;
import com.jalrafen.sdk.ui.widget.PillImageView;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.ImageLoaderUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 药品列表的适配器
 *
 */
public class MyPillAdapter extends BaseAdapter {
    Context mContext;
    /**
     * The adapter's own list: update copies entries into it, so later edits to the caller's list
     * show only after another update.
     */
    List<BoxAlarmDescEntity> mlist = new ArrayList<>();
    private DisplayImageOptions mOptions;
    private ImageLoader mImageloader;

    public MyPillAdapter(Context context) {
        this.mContext = context;
        mImageloader = ImageLoader.getInstance();
        // Display options that use the default pill image.
        mOptions = ImageLoaderUtils.getDisplayImageOptions(R.drawable.image_pills_default);
    }

    public void update(List<BoxAlarmDescEntity> list) {
        mlist.clear();
        if (list != null) {
            mlist.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        boolean isGroupLastIndex;

        BoxAlarmDescEntity alarmdesc = mlist.get(position);
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.alarm_main_item_pills, null);
            vh.pillimg = (PillImageView) convertView.findViewById(R.id.detail_pill_img);
            vh.pillname = (TextView) convertView.findViewById(R.id.detail_pill_name);
            vh.pillcount = (TextView) convertView.findViewById(R.id.detail_pill_num);
            vh.seprate = convertView.findViewById(R.id.alarm_pills_item_devider);
            vh.pillRootLayout = (ViewGroup) convertView.findViewById(R.id.pill_data_lay);
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // The background is reset on every bind because recycled rows keep their previous state.
        vh.pillRootLayout.setBackgroundResource(R.color.basic_white);
        if (!StringUtils.isEmpty(alarmdesc.thumbnail_md5)) {
            String imgurl = "file://" + FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(alarmdesc.thumbnail_md5));
            mImageloader.displayImage(imgurl, vh.pillimg.getImageView(), mOptions, null);

            // Each bind sets a new listener that replaces the old one. It reads mlist at click
            // time, so it sees the list as it is then, not as it was at bind.
            vh.pillimg.getImageView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PictureActivity.class);
                    // Without image_md5, PictureActivity starts with no "image" extra.
                    if (!StringUtils.isEmpty(mlist.get(position).image_md5))
                        intent.putExtra("image", MD5Generator.byteToHexString(mlist.get(position).image_md5));
                    mContext.startActivity(intent);
                }
            });

        } else {
            // Cancelling stops a pending load from the row's previous use, which could otherwise
            // overwrite the default image. Clearing the listener makes a tap do nothing.
            mImageloader.cancelDisplayTask(vh.pillimg.getImageView());
            vh.pillimg.getImageView().setImageResource(R.drawable.image_pills_default);
            vh.pillimg.getImageView().setOnClickListener(null);
        }
        vh.pillname.setText(alarmdesc.desc);
        // Amounts below 1.0 always show "0.5". From 1.0 up, the value is truncated: 2.7 shows "2"
        // and 0.25 shows "0.5". The result fills the pill_amount string.
        String pillCount="0.5";
        if (alarmdesc.pills_num >= 1.0f) {
            pillCount =  (int) alarmdesc.pills_num + "";
        }
        vh.pillcount.setText(mContext.getString(R.string.pill_amount, pillCount));
        // The divider is hidden only on the final row.
        if (position == mlist.size() - 1) {
            isGroupLastIndex = true;
        } else {
            isGroupLastIndex = false;
        }

        if (isGroupLastIndex) {
            vh.seprate.setVisibility(View.GONE);
        } else {
            vh.seprate.setVisibility(View.VISIBLE);
        }
        return convertView;
    }


    /**
     * Holds the views found once at inflation so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public PillImageView pillimg;
        public TextView pillname;
        public TextView pillcount;
        public ViewGroup pillRootLayout;
        public View seprate;

    }
}
