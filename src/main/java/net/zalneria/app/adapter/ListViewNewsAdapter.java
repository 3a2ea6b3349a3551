/*
 * Binds News items into a ListView whose first row is one fixed header holding an image carousel
 * of headline items, and whose other rows are recycled item views. Row 0 always maps to the header
 * and row n to listItems at n-1, which is why the count is one more than the list size. The
 * carousel takes the headline News objects as its images, and the inner Glide loader reads each
 * one's picUrl. Page changes write the current headline's title into a TextView shared with
 * getView. Item thumbnails go through BitmapManager, with a small default bitmap for items without
 * a picture URL.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.News;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

/**
 * 
 * @Description: 资讯Adapter
 */
public class ListViewNewsAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private List<News> listItems;// 数据集合
	/**
	 * Headline items for the carousel. A page click opens the item at the same index as the page.
	 */
	private List<News> headItems;
	/**
	 * Inflated once in the constructor with no parent and returned for every row 0. The header is
	 * never rebuilt from a convertView.
	 */
	private View newsHeadView;
	private RelativeLayout slideLayout;
	/**
	 * Set each time row 0 is bound and read by ImagePageChangeListener. The listener therefore
	 * depends on getView having bound the header first.
	 */
	private TextView mSlideTitle;
	private Bitmap bigBitmap;
	private BitmapManager bmpManager;
	private Bitmap smallBitmap;

	public ListViewNewsAdapter(Context context, List<News> heads,
			List<News> data, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.headItems = heads;
		this.listItems = data;
		this.newsHeadView = listContainer.inflate(
				R.layout.news_listitem_header, null);
		bmpManager = new BitmapManager();
		smallBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic);
		bigBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_pic_big);
	}

	@Override
	public int getCount() {
		// One extra row for the header. For example, 10 news items give 11 rows, and row 10 shows
		// listItems[9].
		return listItems.size() + 1;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each time the header row is bound, the Banner is configured again: loader, listeners,
		// images, then start.
		if (position == 0) {
			convertView = newsHeadView;
			slideLayout = (RelativeLayout) newsHeadView.findViewById(R.id.slide_layout);
			mSlideTitle = (TextView) newsHeadView.findViewById(R.id.tvSlideTitle);
			int nSize = headItems.size();
			// With no headline items, the banner is left unconfigured and the title TextView keeps
			// whatever text it had.
			if (nSize != 0) {
				Banner banner = (Banner) newsHeadView
						.findViewById(R.id.slide_pages);

				banner.setImageLoader(new GlideImageLoader());
				// 小圆点的位置
				banner.setIndicatorGravity(7);
				banner.setOnPageChangeListener(new ImagePageChangeListener());
				banner.setOnBannerListener(new OnBannerListener() {

					@Override
					public void OnBannerClick(int position) {
						UIHelper
								.showNewsDetail(context, headItems.get(position));
					}
				});
				// The images are the News objects themselves. GlideImageLoader unwraps each one to
				// its picUrl.
				banner.setImages(headItems);
				banner.start();
				// Shows the first page's title at once, because the page listener only fires when
				// the page changes.
				mSlideTitle.setText(headItems.size()>0?headItems.get(0).getTitle():"");
			}
		} else {
			ListItemView listItemView = null;
			// Reuses a view only if its tag is a ListItemView. The header view carries no such
			// tag, so if it comes back as convertView a fresh item view is inflated instead.
			if (convertView != null && convertView.getTag() instanceof ListItemView) {
				listItemView = (ListItemView) convertView.getTag();
			} else {
				// 获取list_item布局文件的视图
				convertView = listContainer.inflate(itemViewResource, null);
				// 获取控件对象
				listItemView = new ListItemView();
				listItemView.titleTxt = (TextView) convertView
						.findViewById(R.id.news_title);
				listItemView.contentTxt = (TextView) convertView
						.findViewById(R.id.news_content);
				listItemView.pubTime = (TextView) convertView
						.findViewById(R.id.pub_time);
				listItemView.readTimes = (TextView) convertView
						.findViewById(R.id.read_times);
				listItemView.newsImage = (ImageView) convertView
						.findViewById(R.id.news_pic);
				// 设置控件集到convertView
				convertView.setTag(listItemView);
			}

			// Shifts by one because row 0 is the header. Row 1 reads listItems[0].
			News news = listItems.get(position - 1);

			listItemView.titleTxt.setText(news.getTitle());
			// Keeps the bound News on the title view, so anything reading the row gets the item
			// currently shown.
			listItemView.titleTxt.setTag(news);
			listItemView.contentTxt.setText(news.getContent());
			listItemView.pubTime.setText(news.getPubTime());
			// A count above zero shows as, for example, "25阅读". Zero or less clears the text, so a
			// recycled row does not keep another item's count.
			if (news.getReadCount() > 0) {
				listItemView.readTimes.setText(news.getReadCount() + "阅读");
			} else {
				listItemView.readTimes.setText("");
			}
			
			// Sets the small default bitmap before every bind, so getDefaultBmp in the next line
			// returns it.
			bmpManager.setDefaultBmp(smallBitmap);
			if (StringUtils.isEmpty(news.getPicUrl())) {
				listItemView.newsImage.setImageBitmap(bmpManager.getDefaultBmp());
			} else {
				// 绑定数据
				bmpManager.loadBitmap(news.getPicUrl(), listItemView.newsImage);
			}

		}
		return convertView; 
	}

	/**
	 * Builds one 8dp square indicator dot. Only position 0 gets the focused drawable; every other
	 * position gets the plain one.
	 */
	public ImageView getCircleImageLayout(int position) {
		ImageView mImageView = new ImageView(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				DisplayUtil.dip2px(context, 8.0f), DisplayUtil.dip2px(context, 8.0f));
		mImageView.setLayoutParams(layoutParams);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		if (position == 0) {
			mImageView
					.setBackgroundResource(R.drawable.page_indicator_focused);
		} else {
			mImageView.setBackgroundResource(R.drawable.page_indicator);
		}
		return mImageView;
	}

	/**
	 * Wraps the view in a LinearLayout with weight 1.0 at the given size, with 2px padding on the
	 * left and right.
	 */
	public View getLinearLayout(View view, int width, int height) {
		LinearLayout linerLayout = new LinearLayout(context);
		LinearLayout.LayoutParams linerLayoutParames = new LinearLayout.LayoutParams(
				width, height, 1.0f);
		linerLayout.setPadding(2, 0, 2, 0);
		linerLayout.addView(view, linerLayoutParames);

		return linerLayout;
	}

	static class ListItemView {
		public TextView titleTxt;// 文字描述
		public TextView contentTxt;// 文字描述
		public TextView pubTime;// 发布时间
		public TextView readTimes;// 阅读次数
		public ImageView newsImage;// 文档图片
	}

	/**
	 * Keeps the shared title TextView in step with the carousel. The selected index is used as an
	 * index into headItems.
	 */
	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}

		@Override
		public void onPageSelected(int index) {
			mSlideTitle.setText(headItems.get(index).getTitle());
		}
		
	}

	/**
	 * Image loader for the Banner. A path that is not a News is ignored, and its ImageView is left
	 * unchanged.
	 */
	class GlideImageLoader extends ImageLoader {

		@Override
		public void displayImage(Context context, Object path, ImageView imageView) {
			//Glide 加载图片简单用法
			if(path instanceof News) {
				News news=(News)path;
				Glide.with(context).load(news.getPicUrl()).into(imageView);
			}
		}

		@Override
		public ImageView createImageView(Context context) {
			return new ImageView(context);
		}
	}
}
