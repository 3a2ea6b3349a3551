/*
 * Renders a user's share feed in one ListView. Position 0 is a cached header view with a
 * background, avatar and name; each later position shows listItems at position minus one. getView
 * builds share rows in code, keeps each row's ViewHolder as its tag, and fills the row, passing
 * the likes and comments to bindInteract. The interact button opens the shared TitlePopup, and
 * each comment line sends message 2 to the parent handler with its y position. viewHandler lets
 * other code redraw one row's likes and comments by sending that row's view.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.Share;
import net.zalneria.app.bean.ShareHeader;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.widget.TitlePopup;

/**
 * 用户动态列表适配器：第0项是头部（背景图、头像、昵称），之后每项一条分享
 * （头像、昵称、内容、图片、时间、赞/评论按钮、赞的人、评论）
 */
public class ListViewUserShareAdapter extends BaseAdapter {

	private Context context;
	private ListView listView;
	private String userId;						// 被查看的用户
	private ShareHeader header;
	private List<Share> listItems;				// 数据集合
	private int itemViewResource;
	private TitlePopup titlePopup;
	private Handler parentHandler;				// 界面的Handler（打开评论栏）
	/**
	 * The single header view is built on first request and reused for position 0.
	 */
	private View shHeadBgView;
	private BitmapManager bmpManager;
	private Handler viewHandler;

	/**
	 * 分享项的控件集合
	 */
	public static class ViewHolder {
		public ImageView userIcon;
		public TextView userName;
		public TextView shareContent;
		public LinearLayout pics;
		public TextView time;
		public ImageButton interactBtn;
		public TextView likeUsers;
		public LinearLayout comments;
	}

	public ListViewUserShareAdapter(Context context, ListView listView, String userId, ShareHeader header,
			List<Share> data, int resource, TitlePopup titlePopup, Handler handler) {
		this.context = context;
		this.listView = listView;
		this.userId = userId;
		this.header = header;
		this.listItems = data;
		this.itemViewResource = resource;
		this.titlePopup = titlePopup;
		this.parentHandler = handler;
		this.bmpManager = new BitmapManager(BitmapFactory.decodeResource(context.getResources(), R.drawable.my_default_icon));
		// what 1：赞已变化，what 2：评论已变化；obj 为对应的分享项View，重新显示该项
		this.viewHandler = new Handler() {
			public void handleMessage(Message msg) {
				View view = (View) msg.obj;
				// Messages whose view is not a share row, such as the header, are ignored.
				if (view == null || !(view.getTag() instanceof ViewHolder))
					return;
				ViewHolder holder = (ViewHolder) view.getTag();
				// The stored index is checked against the current list size, because the list may
				// have shrunk since the row was bound.
				Integer index = (Integer) holder.shareContent.getTag(R.id.share_content);
				if (index != null && index < listItems.size())
					bindInteract(view, holder, listItems.get(index));
			}
		};
	}

	public View getShHeadBgView() {
		return shHeadBgView;
	}

	public Handler getViewHandler() {
		return viewHandler;
	}

	public int getCount() {
		// The extra position is the header, so an empty list still shows one row.
		return listItems.size() + 1;
	}

	public Object getItem(int position) {
		return position == 0 ? header : listItems.get(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep the header out of the share rows' recycling pool. Type 0 is the
		// header and type 1 is a share row.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The header ignores convertView and always returns the same cached view.
		if (position == 0)
			return getHeadView();

		ViewHolder holder;
		// A recycled view without a ViewHolder tag is also replaced with a newly built row.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = createItemView();
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The header takes position 0, so position 1 maps to listItems index 0.
		final int index = position - 1;
		Share sh = listItems.get(index);
		bmpManager.loadCircleBitmap(sh.getUserAvatar(), holder.userIcon);
		holder.userName.setText(sh.getShareUserNickName());
		holder.shareContent.setText(sh.getShareContent());
		// Both tags are rewritten on each bind, so a recycled row never reports its previous share
		// or index.
		holder.shareContent.setTag(sh);
		holder.shareContent.setTag(R.id.share_content, index);
		holder.time.setText(StringUtils.friendly_time(sh.getPushTime())
				+ (StringUtils.isEmpty(sh.getLocation()) ? "" : "  " + sh.getLocation()));
		// Picture views are rebuilt on every bind: one 80dp square per picture, converted to
		// pixels for this screen, with a 4-pixel right margin.
		holder.pics.removeAllViews();
		int size = DisplayUtil.dip2px(context, 80);
		for (Share.SharePic pic : sh.getSharePicsLst()) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = 4;
			holder.pics.addView(iv, lp);
			bmpManager.loadBitmap(pic.thumbUrl, iv);
		}
		holder.pics.setVisibility(sh.getSharePicsLst().isEmpty() ? View.GONE : View.VISIBLE);
		// The button's keyed tag holds the list index for its click handler, and its plain tag
		// holds the row view.
		holder.interactBtn.setTag(R.id.interact_button, index);
		holder.interactBtn.setTag(convertView);
		bindInteract(convertView, holder, sh);
		return convertView;
	}

	/**
	 * 显示赞的人和评论
	 */
	private void bindInteract(View itemView, ViewHolder holder, Share sh) {
		// Nicknames are joined with full-width commas; for example, likers A and B give "♥ A，B".
		StringBuilder likes = new StringBuilder();
		for (Share.LikeUser lu : sh.getLikeUsersLst()) {
			if (likes.length() > 0)
				likes.append("，");
			likes.append(lu.userNickName);
		}
		holder.likeUsers.setText("♥ " + likes);
		// The line is hidden when nobody liked the share, so a lone heart is never shown.
		holder.likeUsers.setVisibility(likes.length() == 0 ? View.GONE : View.VISIBLE);
		// Comment lines are rebuilt on every bind, so a recycled row never keeps lines from its
		// previous share.
		holder.comments.removeAllViews();
		for (final Share.UserComment uc : sh.getUserCommentsLst()) {
			TextView tv = new TextView(context);
			// For example, A replying to B with "hi" gives "A回复B：hi"; without a replyUser it gives
			// "A：hi".
			String text = uc.userNickName
					+ (uc.replyUser != null ? "回复" + uc.replyUser.userNickName : "") + "：" + uc.content;
			tv.setText(text);
			// The plain tag is the row view and key R.id.comments holds the comment, so whoever
			// handles message 2 can reach both from the clicked view.
			tv.setTag(itemView);
			tv.setTag(R.id.comments, uc);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Message msg = parentHandler.obtainMessage();
					msg.what = 2;
					msg.obj = v;
					int[] location = new int[2];
					v.getLocationInWindow(location);
					// arg1 is the window y coordinate of the comment line's bottom edge, found
					// from its on-screen location plus its height.
					msg.arg1 = location[1] + v.getHeight();
					parentHandler.sendMessage(msg);
				}
			});
			holder.comments.addView(tv);
		}
		holder.comments.setVisibility(sh.getUserCommentsLst().isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds a share row in code: the avatar on the left, and a column with the name, content,
	 * pictures, a time-and-interact bar, likers and comments. The holder is set as the row tag
	 * before the row is returned.
	 */
	private View createItemView() {
		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.HORIZONTAL);
		int pad = DisplayUtil.dip2px(context, 8);
		item.setPadding(pad, pad, pad, pad);
		final ViewHolder holder = new ViewHolder();
		holder.userIcon = new ImageView(context);
		int icon = DisplayUtil.dip2px(context, 40);
		item.addView(holder.userIcon, new LinearLayout.LayoutParams(icon, icon));
		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(pad, 0, 0, 0);
		// Zero width with weight 1 lets the body take all the width left after the avatar.
		item.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		holder.userName = new TextView(context);
		holder.userName.setTextColor(Color.parseColor("#576B95"));
		body.addView(holder.userName);
		holder.shareContent = new TextView(context);
		holder.shareContent.setId(R.id.share_content);
		body.addView(holder.shareContent);
		holder.pics = new LinearLayout(context);
		body.addView(holder.pics);
		LinearLayout bar = new LinearLayout(context);
		holder.time = new TextView(context);
		holder.time.setTextColor(Color.GRAY);
		bar.addView(holder.time, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		holder.interactBtn = new ImageButton(context);
		holder.interactBtn.setId(R.id.interact_button);
		holder.interactBtn.setImageResource(R.drawable.comment_icon);
		// The button is not focusable, so the row can still receive list item clicks.
		holder.interactBtn.setFocusable(false);
		holder.interactBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The index is read at click time, so a recycled button acts on the share it
				// currently shows.
				Integer index = (Integer) v.getTag(R.id.interact_button);
				Share sh = listItems.get(index);
				Share.LikeUser me = new Share.LikeUser();
				me.userId = currentUid();
				// 已赞过的分享，第一项为“取消”
				titlePopup.setActionTitle(0, sh.getLikeUsersLst().contains(me) ? "取消" : "赞");
				// The popup keeps the clicked button as its tag, and the button carries both the
				// row index and the row view.
				titlePopup.setTag(v);
				titlePopup.show(v);
			}
		});
		holder.interactBtn.setBackgroundResource(R.drawable.comment_icon);
		holder.interactBtn.setContentDescription("评论");
		FrameLayout interact = new FrameLayout(context);
		int btn = DisplayUtil.dip2px(context, 48);
		interact.addView(holder.interactBtn, new FrameLayout.LayoutParams(btn, btn));
		TextView word = new TextView(context);
		word.setText("评论");
		word.setTextColor(Color.parseColor("#333333"));
		// The label overlays the button, so it is hidden from accessibility; the button's content
		// description already gives the same word.
		word.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		interact.addView(word, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		bar.addView(interact);
		body.addView(bar);
		holder.likeUsers = new TextView(context);
		holder.likeUsers.setTextColor(Color.parseColor("#576B95"));
		body.addView(holder.likeUsers);
		holder.comments = new LinearLayout(context);
		holder.comments.setOrientation(LinearLayout.VERTICAL);
		body.addView(holder.comments);
		item.setTag(holder);
		return item;
	}

	private String currentUid() {
		net.zalneria.app.bean.User user = ((net.zalneria.app.AppContext) context.getApplicationContext()).getLoginInfo();
		// The result is an empty string when no login info exists.
		return user == null ? "" : user.getUid();
	}

	/**
	 * 头部：背景图、头像、昵称
	 */
	private View getHeadView() {
		// The header is built once; later calls only reload the images and the name into the
		// cached views.
		if (shHeadBgView == null) {
			FrameLayout head = new FrameLayout(context);
			head.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtil.dip2px(context, 220)));
			ImageView bg = new ImageView(context);
			bg.setId(R.id.share_head_bg_view);
			bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// 自己的动态页：点击背景图更换背景
			if (userId != null && userId.equals(currentUid())) {
				bg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.startActivity(new android.content.Intent(context, net.zalneria.app.ui.SelectPicture.class));
					}
				});
			}
			head.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					DisplayUtil.dip2px(context, 190)));
			ImageView icon = new ImageView(context);
			icon.setId(R.id.share_head_icon);
			int size = DisplayUtil.dip2px(context, 64);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
			// The 64dp avatar sits at the bottom right of the 220dp header, so it spans 156dp to
			// 220dp and overlaps the lower edge of the 190dp background.
			lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT;
			lp.rightMargin = DisplayUtil.dip2px(context, 12);
			head.addView(icon, lp);
			TextView name = new TextView(context);
			name.setId(R.id.share_list_title);
			name.setTextColor(Color.WHITE);
			FrameLayout.LayoutParams lpName = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lpName.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT;
			// The 84dp right margin clears the avatar's 64dp plus its 12dp margin, leaving 8dp.
			// The 36dp bottom margin puts the name's bottom at 184dp, still over the background.
			lpName.rightMargin = DisplayUtil.dip2px(context, 84);
			lpName.bottomMargin = DisplayUtil.dip2px(context, 36);
			head.addView(name, lpName);
			shHeadBgView = head;
		}
		// The images and the name are reloaded on every call, so header changes appear whenever
		// position 0 is redrawn.
		ImageView bg = (ImageView) shHeadBgView.findViewById(R.id.share_head_bg_view);
		bmpManager.loadBitmap(header.getFeedBgImgUrl(), bg,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic_big));
		bmpManager.loadCircleBitmap(header.getAvatar(), (ImageView) shHeadBgView.findViewById(R.id.share_head_icon));
		((TextView) shHeadBgView.findViewById(R.id.share_list_title)).setText(header.getUserName());
		return shHeadBgView;
	}
}
