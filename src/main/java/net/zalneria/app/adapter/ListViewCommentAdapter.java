/*
 * Binds a list of Comment objects to ListView rows and reuses inflated rows through a ViewHolder
 * kept in each row's tag. Each row shows an avatar, a nickname, a relative time, a praise count
 * with a gray or orange icon, and the content. The adapter does not act on clicks itself. A praise
 * tap sends a Message with what 1 and the clicked view, and a reply tap sends what 2 and the
 * Comment. Both go to the Handler passed to the constructor, and its owner decides what follows.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.bean.Comment;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.StringUtils;

public class ListViewCommentAdapter extends BaseAdapter {
	private Context context;// 运行上下文
	private List<Comment> listItems;// 数据集合
	private LayoutInflater listContainer;// 视图容器
	private int itemViewResource;// 自定义项视图源
	private AppContext appContext;
	private long targetId;
	private BitmapManager bmpManager;
	private WindowManager wm;
	private Handler mhandler;
	private Drawable drawableGrayFavor;
	private Drawable drawableOrangeFavor;
	/**
	 * Holds the child views of one inflated row, so findViewById runs only when a row is first
	 * created and not on every rebind.
	 */
	public class ViewHolder {
		public ImageView portrait;
		public TextView nickName;
		public TextView commentTime;
		public TextView commentContent;
		public TextView praiseNum;
		public TextView reply;

	}

	/**
	 * The list is kept by reference, so the owner can change it and call notifyDataSetChanged.
	 * Both favor drawables get their bounds set once here, because setCompoundDrawables draws only
	 * drawables whose bounds are already set.
	 */
	public ListViewCommentAdapter(Context context, long newsId,
			ListView lstView, List<Comment> data,
			int resource,Handler mhandler) {
		this.context = context;
		this.targetId=newsId;
		this.appContext = (AppContext) context.getApplicationContext();
		this.wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		this.listContainer = LayoutInflater.from(context);// 创建视图容器
		this.itemViewResource = resource;
		this.listItems = data;
		this.mhandler=mhandler;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
		drawableGrayFavor = context.getResources().getDrawable(R.drawable.favor_gray);
		drawableGrayFavor.setBounds(0, 0, drawableGrayFavor.getMinimumWidth(), drawableGrayFavor.getMinimumHeight());
		drawableOrangeFavor = context.getResources().getDrawable(R.drawable.favor_orange);
		drawableOrangeFavor.setBounds(0, 0, drawableOrangeFavor.getMinimumWidth(), drawableOrangeFavor.getMinimumHeight());
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder attached. Otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			viewHolder = new ViewHolder();
			viewHolder.portrait = (ImageView) convertView
					.findViewById(R.id.comment_user_portrait);
			viewHolder.nickName = (TextView) convertView
					.findViewById(R.id.user_nickname);
			viewHolder.commentTime = (TextView) convertView
					.findViewById(R.id.comment_time);
			viewHolder.commentContent = (TextView) convertView
					.findViewById(R.id.comment_content);
			viewHolder.praiseNum = (TextView) convertView
					.findViewById(R.id.praise_num);
			viewHolder.reply = (TextView) convertView.findViewById(R.id.reply);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Comment comm = listItems.get(position);
		// An avatar that is empty, or whose text ends in "null", gets the default icon. Setting it
		// explicitly also replaces an image a recycled row may still show from another comment.
		if (StringUtils.isEmpty(comm.getUserAvatar())||comm.getUserAvatar().endsWith("null")) {
			viewHolder.portrait.setImageResource(R.drawable.my_default_icon);
		} else {
			this.bmpManager.loadCircleBitmap(comm.getUserAvatar(),viewHolder.portrait);
		}
		viewHolder.nickName.setText(comm.getUserNickname());
		viewHolder.commentTime.setText(StringUtils.friendly_time(comm.getReTime()));
		viewHolder.praiseNum.setText(String.valueOf(comm.getRePraiseCount()));
		// A hasPraised value of 1 selects the orange icon, and any other value selects gray.
		// Padding is applied after setBackgroundResource in both branches, because a new
		// background can reset the view's padding; 8dp horizontal and 2dp vertical are converted
		// to pixels each time.
		if(comm.getHasPraised()==1){
			viewHolder.praiseNum.setCompoundDrawables(drawableOrangeFavor, null, null, null);
			viewHolder.praiseNum.setBackgroundResource(R.drawable.comment_opt_selector);
			viewHolder.praiseNum.setPadding(DisplayUtil.dip2px(context, 8), DisplayUtil.dip2px(context, 2), DisplayUtil.dip2px(context, 8), DisplayUtil.dip2px(context, 2));
		}else{
			viewHolder.praiseNum.setCompoundDrawables(drawableGrayFavor, null, null, null);
			viewHolder.praiseNum.setBackgroundResource(R.drawable.comment_opt_selector);
			viewHolder.praiseNum.setPadding(DisplayUtil.dip2px(context, 8), DisplayUtil.dip2px(context, 2), DisplayUtil.dip2px(context, 8), DisplayUtil.dip2px(context, 2));
		}
		// The Comment is stored on the praise view because the what 1 message carries the view,
		// not the comment, so the receiver reads it back from the tag.
		viewHolder.praiseNum.setTag(comm);
		// A fresh listener is attached on every bind. It reads nothing tied to this position, so a
		// recycled row always forwards whatever its views hold at click time.
		viewHolder.praiseNum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = mhandler.obtainMessage();
	            msg.what=1;
	            msg.obj=v;
	            mhandler.sendMessage(msg);
			}
		});
		// A positive reTargetReId marks a reply, so the text gets the 回复 prefix and the target's
		// nickname. For example, target "A" and content "ok" give "回复A:ok".
		if(comm.getReTargetReId()>0){
			viewHolder.commentContent.setText("回复"+comm.getReTargetNickname()+":"+comm.getReContent());
		}else{
			viewHolder.commentContent.setText(comm.getReContent());
		}
		// Unlike the praise click, the reply click sends the Comment itself, read from the tag
		// when the tap happens.
		viewHolder.reply.setTag(comm);
		viewHolder.reply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = mhandler.obtainMessage();
	            msg.what=2;
	            msg.obj=v.getTag();
	            mhandler.sendMessage(msg);
			}
		});
		return convertView;
	}

}
