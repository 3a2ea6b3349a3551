/*
 * Binds StateMessage records to feed-style rows. Each row shows a portrait chosen by the message's
 * operation code, the sender's name, a praise icon or the message text, a relative send time, and
 * a shared picture or shared text. Network images go through one BitmapManager per adapter, which
 * is built with a default avatar icon, while defBmp is passed as the default for shared pictures.
 * Each row keeps its child views in a holder stored as the row's tag, so a recycled row skips the
 * lookups.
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
import net.zalneria.app.bean.StateMessage;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.StringUtils;

public class ListViewStateMessageAdapter extends BaseAdapter {
	private Context context;					// 运行上下文
	private List<StateMessage> listItems;			// 数据集合
	private LayoutInflater listContainer;	// 视图容器
	private int itemViewResource;				// 自定义项视图源 
	private BitmapManager bmpManager;			//加载网络图片
	/**
	 * Default image passed to loadBitmap for shared feed pictures; it is decoded once in the
	 * constructor and reused for every row.
	 */
	private Bitmap defBmp;

	static class ListItemView{				//自定义控件集合  
		public ImageView userPortrait;
		public TextView nicknameTxt;
		public ImageView praiseImage;
		public TextView msgTxt;
		public TextView publishTimeTxt;
		public ImageView sharePic;		// 分享的图片
		public TextView shareContent;	// 分享的文字
	}

	/**
	 * 实例化Adapter
	 * @param context
	 * @param data
	 * @param resource
	 */
	public ListViewStateMessageAdapter(Context context, List<StateMessage> data,int resource) {
		this.context = context;			
		this.listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.itemViewResource = resource;
		this.listItems = data;
		
		// Decoding both bitmaps once per adapter keeps getView from decoding resources for each
		// row it binds.
		bmpManager = new BitmapManager(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
		defBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic);
	}
	
	/**
	 * 获取数据集中列表项的总条数
	 */
	public int getCount() {
		return listItems.size();
	}
	
	/**
	 * 获取数据集中指定索引的数据项
	 */
	public Object getItem(int arg0) {
		return null;
	}

	/**
	 * 获取数据集中指定索引的数据项ID
	 */
	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//自定义视图
		ListItemView  listItemView = null;
		
		// Inflate the row and build its holder only when there is no recycled row; a recycled row
		// already carries its holder in its tag.
		if (convertView == null) {
			//获取列表项布局对象
			convertView = listContainer.inflate(this.itemViewResource, null);
			
			//获取控件对象
			listItemView = new ListItemView();
			listItemView.userPortrait = (ImageView)convertView
					.findViewById(R.id.user_portrait);
			listItemView.nicknameTxt = (TextView)convertView
					.findViewById(R.id.nickname_txt);
			listItemView.msgTxt = (TextView)convertView.findViewById(R.id.msg_txt);
			listItemView.praiseImage = (ImageView)convertView.findViewById(R.id.green_heart_img);
			listItemView.publishTimeTxt = (TextView)convertView.findViewById(R.id.publish_time);
			listItemView.sharePic = (ImageView)convertView.findViewById(R.id.share_pic);
			listItemView.shareContent = (TextView)convertView.findViewById(R.id.share_content);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}else {
			listItemView = (ListItemView)convertView.getTag();
		}

		//获取当前项
		StateMessage sm = listItems.get(position);
		
		//设置列表项的内容
		if (sm.getOperation().equals("1") || sm.getOperation().equals("2")
				|| sm.getOperation().equals("3") || sm.getOperation().equals("6")) {

			// 显示用户头像
			if (StringUtils.isEmpty(sm.getAvatarUrl())
					|| sm.getAvatarUrl().endsWith("null")) {
				// Reached for operation codes 1, 2, 3 and 6 when the avatar URL is empty or ends
				// with the text "null"; the default icon is set without any network fetch.
				listItemView.userPortrait.setImageResource(R.drawable.my_default_icon);
			} else {
				// Any other avatar URL is handed to bmpManager.loadCircleBitmap together with the
				// ImageView it should fill.
				bmpManager.loadCircleBitmap(sm.getAvatarUrl(),
						listItemView.userPortrait);
			}
		} else if (sm.getOperation().equals("4")) {	// 加关注消息
			listItemView.userPortrait.setImageResource(R.drawable.fans);
		} else if (sm.getOperation().equals("5")) {		// 系统消息
			listItemView.userPortrait.setImageResource(R.drawable.notice);
		}
		// The message is attached to the portrait so a handler on that view can recover the row's
		// record.
		listItemView.userPortrait.setTag(sm);
		
		// 显示用户昵称
		listItemView.nicknameTxt.setText(sm.getUserName());
		
		// For code 3 the praise icon takes the place of the message text. INVISIBLE rather than
		// GONE keeps the row's layout space the same whichever of the two is shown.
		if (sm.getOperation().equals("3")) {	// 加赞消息
			listItemView.praiseImage.setVisibility(View.VISIBLE);
			listItemView.msgTxt.setVisibility(View.INVISIBLE);
		} else {
			// 显示消息友情提示
			listItemView.praiseImage.setVisibility(View.INVISIBLE);
			// Both visibilities are set on every bind because a recycled row may still carry the
			// state of a praise row.
			listItemView.msgTxt.setText(sm.getMessage());
			listItemView.msgTxt.setVisibility(View.VISIBLE);
		}
		
		// 隔多少时间发布
		listItemView.publishTimeTxt.setText(StringUtils.friendly_time(sm.getSendTime()));
		
		// 显示被分享的Feed信息
		if (!StringUtils.isEmpty(sm.getFeedPicUrl())) {
			// A non-empty feed picture URL shows the picture, with defBmp as its default, and
			// hides the text; otherwise the feed text is shown. Both branches set both
			// visibilities for the same recycling reason.
			bmpManager.loadBitmap(sm.getFeedPicUrl(),
					listItemView.sharePic, defBmp);
			listItemView.sharePic.setVisibility(View.VISIBLE);
			listItemView.shareContent.setVisibility(View.INVISIBLE);
		} else {
			listItemView.sharePic.setVisibility(View.INVISIBLE);
			listItemView.shareContent.setText(sm.getFeedContent());
			listItemView.shareContent.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

}
