/*
 * Pager adapter that shows friends' avatars as pages in a loop. getCount reports a fixed number of
 * virtual pages when there are two or more friends, and getRealPosition maps each virtual page
 * back to an index in mData. instantiateItem inflates a page and draws the avatar from a local
 * file named by its MD5. If that file is missing, it draws a default head and, when a URL exists,
 * loads the image with ImageLoader. Taps are passed to an optional OnItemClickListener.
 */
package com.jalrafen.sdk.ui.feature.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.struct.FriendInfoEntity;
import com.jalrafen.sdk.ui.widget.DefaultCircleHeadView;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;
import com.jalrafen.sdk.utils.tools.ScreenUtils;

import java.util.List;

public class FriendPagerAdapter extends PagerAdapter  {
    private LayoutInflater inflater;
    public Context mContext;
    private final int width;
    /**
     * Stays null until setOnItemClickListener is called; while it is null, taps are ignored.
     */
    OnItemClickListener mOnItemClickListener;
    public List<FriendInfoEntity> mData;

    public FriendPagerAdapter(Context context, List<FriendInfoEntity> data) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mData = data;
        width = ScreenUtils.dip2px(context, 80);
    }

    @Override
    public int getCount() {
        // Returns 0 when there is no data and 1 for a single friend. For two or more friends it
        // returns 200 pages that cycle through mData, so the pager can keep scrolling.
        if (mData == null || mData.size() == 0) {
            return 0;
        } else {
            return mData.size() == 1 ? 1 : 200; // 虚拟页数
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so a
        // changed friend list is shown.
        return getCount() > 0 ? POSITION_NONE : super.getItemPosition(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The view is inflated without a parent and added to the container by hand, before it is
        // returned as the page key.
        View view = inflater.inflate(R.layout.test_item, null);
        view.setTag(Integer.valueOf(position));
        final RelativeLayout cardView = (RelativeLayout) view.findViewById(R.id.avatar_layout);
        final DefaultCircleHeadView mIcon = (DefaultCircleHeadView) view.findViewById(R.id.avatar);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // The listener gets the virtual position; callers map it through
                    // getRealPosition to reach mData.
                    mOnItemClickListener.onClick(position);
                }
            }
        });
        FriendInfoEntity friendInfoEntity = mData.get(getRealPosition(position));
        // The local avatar file is named by the hex form of head_portrait_md5. Without that file,
        // a default head is drawn from the uid and name first.
        if (!BaseApplication.mQQCore.mMemoBoxResourceManager.isResourceExists(friendInfoEntity.head_portrait_md5)) {
            mIcon.setUid(friendInfoEntity.uid).setName(friendInfoEntity.getName()).draw();
            if (friendInfoEntity.head_portrait_url != null) {
                // The disk cache lets the downloaded URL image be reused; the listener callbacks
                // do nothing.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true)
                        .postProcessor(null)
                        .build();
                ImageLoader.getInstance().displayImage(friendInfoEntity.head_portrait_url, mIcon, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        } else {
            mIcon.setImageBitmap(BitmapUtils.secureDecodeFile(FileUtils.getOutImageFilePath(MD5Generator.byteToHexString(friendInfoEntity.head_portrait_md5))));
        }
        container.addView(view);
        return view;
    }

    public int getRealPosition(int position) {
        // Virtual pages wrap by modulo. With three friends, position 7 maps to 7 % 3 = 1, and a
        // single friend always maps to 0.
        return mData == null || mData.size() != 1 ? position % mData.size() : 0;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem.
        container.removeView((View) object);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
