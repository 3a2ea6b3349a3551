/*
 * Binds a list of ShareMessage objects to the rows of a ListView. Each new row is inflated from
 * the given layout, and recycled rows are reused through a holder stored in the row's tag. For
 * each row, getView loads the avatar as a circular image and the feed picture through one shared
 * BitmapManager. It then switches which view of each pair is visible, based on the message's
 * fields.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.ShareMessage;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;

public class ListViewShareMessageAdapter extends BaseAdapter
{
	private List<ShareMessage> listItems;// 数据集合  
	private LayoutInflater listContainer;// 视图容器  
	private int itemViewResource;// 自定义项视图源  
	private Context context;

	/**
	 * Loads remote images into the row views. It is built with the bundled default avatar bitmap.
	 */
	private BitmapManager bmpManager;
	/**
	 * Bitmap passed as the default when loading a feed picture.
	 */
	private Bitmap defBmp;
	
	/**
	 * Keeps a row's child views so that findViewById runs only when a row is first inflated.
	 */
	static class ListItemView
	{
		public ImageView userPortrait;
		public TextView nicknameTxt;
		public TextView msgTxt;
		public ImageView praiseImage;
		public TextView publishTimeTxt;
		public ImageView sharePic;
		public TextView shareContent;
	}

	public ListViewShareMessageAdapter(Context context, List<ShareMessage> data,int resource)
	{
		this.context = context;
		this.listContainer = LayoutInflater.from(this.context);
		this.itemViewResource = resource;
		this.listItems = data;
		
		bmpManager= new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
		defBmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_pic);
	}
	
	/**
	 * The row count follows the list given to the constructor. That list is held by reference, not
	 * copied.
	 */
	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
//		样式创建
		ListItemView listItemView = null;
		// A null convertView means the ListView has no recycled row to offer, so a new row is
		// inflated and its holder is built once.
		if (convertView == null)
		{
			// 获取list_item布局文件的视图  
			convertView = listContainer.inflate(this.itemViewResource, null);
			listItemView = new ListItemView();

			listItemView.userPortrait = (ImageView) convertView.findViewById(R.id.user_portrait);
			listItemView.nicknameTxt = (TextView) convertView.findViewById(R.id.nickname_txt);
			listItemView.msgTxt = (TextView) convertView.findViewById(R.id.msg_txt);
			listItemView.praiseImage = (ImageView) convertView.findViewById(R.id.green_heart_img);
			listItemView.publishTimeTxt = (TextView) convertView.findViewById(R.id.publish_time);
			listItemView.sharePic = (ImageView) convertView.findViewById(R.id.share_pic);
			listItemView.shareContent = (TextView) convertView.findViewById(R.id.share_content);

			// 设置控件集到convertView 
			convertView.setTag(listItemView);
		}
		else 
		{
			listItemView = (ListItemView) convertView.getTag();
		}
		ShareMessage sm = listItems.get(position);
		
		// An avatar URL that is empty, or that ends with the text null, counts as missing, and the
		// bundled default icon is shown instead.
		if(!StringUtils.isEmpty(sm.getAvatarUrl())&&!sm.getAvatarUrl().endsWith("null")){
			bmpManager.loadCircleBitmap(sm.getAvatarUrl(), listItemView.userPortrait);
		}
		else{
			
			listItemView.userPortrait.setImageResource(R.drawable.my_default_icon);
		}
		
		// Tags the portrait view with its row's message, so the message can be read back from that
		// view.
		listItemView.userPortrait.setTag(sm);
		listItemView.nicknameTxt.setText(sm.getUserName());
		
		// Both branches set the visibility of both views, because a recycled row still carries the
		// state of the row it showed before. INVISIBLE keeps each view's space in the layout. When
		// operation is "3", the heart image takes the place of the message text.
		if(sm.getOperation().equals("3"))
		{
			listItemView.praiseImage.setVisibility(View.VISIBLE);
			listItemView.msgTxt.setVisibility(View.INVISIBLE);
		} else
		{
			listItemView.praiseImage.setVisibility(View.INVISIBLE);
			
			listItemView.msgTxt.setText(sm.getMessage());
			listItemView.msgTxt.setVisibility(View.VISIBLE);
		}

		listItemView.publishTimeTxt.setText(StringUtils.friendly_time(sm.getSendTime()));

		// Rows with a feed picture URL show the picture, passing defBmp as the default, and hide
		// the feed text. Otherwise the text is shown and the picture hidden.
		if(!StringUtils.isEmpty(sm.getFeedPicUrl()))
		{
			bmpManager.loadBitmap(sm.getFeedPicUrl(), listItemView.sharePic, defBmp);
			listItemView.sharePic.setVisibility(View.VISIBLE);
			listItemView.shareContent.setVisibility(View.INVISIBLE);
			
		} else 
		{
			listItemView.sharePic.setVisibility(View.INVISIBLE);
			
			listItemView.shareContent.setText(sm.getFeedContent());
			listItemView.shareContent.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
}
