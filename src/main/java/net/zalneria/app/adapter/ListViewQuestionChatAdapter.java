/*
 * Builds the chat rows of a question conversation. A message whose optType is "A" uses the
 * other-party layout and any other uses the own-message layout; then the text, avatar, a friendly
 * timestamp and any image thumbnails are filled in. A new row view is inflated on every getView
 * call, and the current row's views are held in fields that each call overwrites. One
 * BitmapManager serves both avatars and thumbnails, so its default bitmap is switched before each
 * kind of load. Tapping an avatar opens a profile screen, and tapping a thumbnail opens a picture
 * viewer at that image.
 */
package net.zalneria.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.AppContext;
import net.zalneria.app.R;
import net.zalneria.app.bean.PictureUrlList;
import net.zalneria.app.bean.QuestionChat;
import net.zalneria.app.bean.User;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

public class ListViewQuestionChatAdapter extends BaseAdapter {
	private static final String FILE_SAVEPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/zalneria/";
	private Context ctx;
	public static boolean isClick = false;
	private TextView time;
	private ImageView talkImage;
	private ImageView talkImages;
	private Bitmap bmpDefaultPics;
	private ImageView userImage; // 头像
	private TextView tvName, tvText, tvDate;
	private Button voiceBtn;// 语音按钮
	private Button locationBtn;
	private List<QuestionChat> entitys;
	private QuestionChat entity;
	private View view;
	private User user;
	private WindowManager wm;
	private LinearLayout imageLay1;
	private LinearLayout imageLay2;
	private Bitmap icon;
	private Bitmap defPic;
	private BitmapManager bmpManager;

	public ListViewQuestionChatAdapter(Context context,
			List<QuestionChat> entitys) {
		ctx = context;
		user = ((AppContext) ctx.getApplicationContext()).getLoginInfo();
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.entitys = entitys;

		// Decoded once and reused for every row: icon as the avatar default and defPic as the
		// thumbnail default.
		icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.my_default_icon);
		defPic = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_pic);
		bmpManager = new BitmapManager();
	}

	public int getCount() {
		return entitys.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		entity = entitys.get(position);
		// equals is called on optType, so it must not be null; any value other than "A" selects
		// the own-message layout.
		int type = entity.getOptType().equals("A") ? 1 : 0;

		switch (type) {
		/** 我说话内容 **/
		case 0:
			view = LayoutInflater.from(ctx).inflate(
					R.layout.list_say_me_item, null);
			view.setFocusable(true);
			tvText = (TextView) view
					.findViewById(R.id.messagedetail_row_text);
			tvText.setText(entity.getContent());
			imageLay1 = (LinearLayout) view
					.findViewById(R.id.image_linearlay1);
			imageLay2 = (LinearLayout) view
					.findViewById(R.id.image_linearlay2);
			userImage = (ImageView) view
					.findViewById(R.id.messagegedetail_rov_icon);
			 // An empty avatar URL shows the bundled icon directly; otherwise icon is set as the
			 // manager's default bitmap before the circular avatar is loaded.
			 if(StringUtils.isEmpty((entity.getUserAvatar()))){
				 userImage.setImageResource(R.drawable.my_default_icon);
			 }else{
				 bmpManager.setDefaultBmp(icon);
				 bmpManager.loadCircleBitmap(entity.getUserAvatar(), userImage);
			 }
			 userImage.setTag(entity.getUserId());
			 userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String uid = (String) v.getTag();
						UIHelper.showUserInfo(ctx);
					}
				});
			break;
		/** 对方说话内容 **/
		case 1:
			view = LayoutInflater.from(ctx).inflate(
					R.layout.list_say_he_item, null);
			view.setFocusable(true);
			tvText = (TextView) view
					.findViewById(R.id.messagedetail_row_text);
			tvText.setText(entity.getContent());
			imageLay1 = (LinearLayout) view
					.findViewById(R.id.image_linearlay1);
			imageLay2 = (LinearLayout) view
					.findViewById(R.id.image_linearlay2);
			userImage = (ImageView) view
					.findViewById(R.id.messagegedetail_rov_icon);
			 if(StringUtils.isEmpty((entity.getUserAvatar()))){
				 userImage.setImageResource(R.drawable.my_default_icon);
			 }else{
				 bmpManager.setDefaultBmp(icon);
				 bmpManager.loadCircleBitmap(entity.getUserAvatar(), userImage);
			 }
			 // The sender id travels in the view's tag, and the listener reads it back to pass to
			 // showDoctorDetail.
			 userImage.setTag(entity.getUserId());
			 userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String uid = (String) v.getTag();
						UIHelper.showDoctorDetail(ctx,uid);
					}
				});
			break;
		}
		time = (TextView) view.findViewById(R.id.talk_time);
		time.setText(StringUtils.friendlyChatTime(entity.getOptTime()));
		// Only the first row gets an extra 30dp top margin on its time label, converted to pixels
		// for the layout params.
		if (position == 0) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) time
					.getLayoutParams();
			params.setMargins(0, DisplayUtil.dip2px(ctx, 30), 0, 0);
			time.setLayoutParams(params);
		}
		imageLay1.removeAllViews();
		imageLay2.removeAllViews();
		// Switched after the avatar load, so thumbnails fall back to defPic rather than the avatar
		// icon.
		bmpManager.setDefaultBmp(defPic);
		final List<QuestionChat.QuestionImage> imageLst = entity.getImageLst();
		if (imageLst != null && imageLst.size() > 0) {
			// Thumbnails share three fifths of the display width. One image takes two thirds of
			// that width; several images take half each. On a 1080 px display, allWidth is 648, so
			// a single image is 432 px square and multiple images are 324 px square, two per row.
			int allWidth = wm.getDefaultDisplay().getWidth() * 3 / 5;
			int imgSize = 0;
			if (imageLst.size() == 1) {
				imgSize = allWidth * 2/3;
			} else {
				imgSize = allWidth / 2;// caculate the picture width
			}

			for (int i = 0; i < imageLst.size(); i++) {
				final QuestionChat.QuestionImage image = imageLst.get(i);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						imgSize, imgSize);
				final ImageView iv = new ImageView(ctx);
				iv.setPadding(DisplayUtil.dip2px(ctx, 1),
						DisplayUtil.dip2px(ctx, 1),
						DisplayUtil.dip2px(ctx, 1),
						DisplayUtil.dip2px(ctx, 1));
				// A 1dp padding frames each thumbnail, and CENTER_CROP fills the square by
				// cropping the bitmap instead of stretching it.
				MethodsCompat.setCompatCropToPadding(iv);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bmpManager.loadBitmap(image.thumbUrl, iv);
				// Final copy of the loop index, so the click listener can capture which image was
				// tapped.
				final int beginPos = i;
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each click rebuilds the full list of [thumbnail, original] URL pairs for
						// this message, so the viewer can page through all of them starting from
						// the tapped one.
						PictureUrlList pUrlLst = new PictureUrlList();
						for (QuestionChat.QuestionImage quesImg : imageLst) {
							String[] urls = new String[2];
							urls[0] = quesImg.thumbUrl;
							urls[1] = quesImg.originalUrl;
							pUrlLst.getImages().add(urls);
						}

						pUrlLst.setBeginPosition(beginPos);
						UIHelper.showScalePictureFragmentView(ctx,pUrlLst);
					}
				});
				// The first two images go into imageLay1 and every later one into imageLay2; with
				// five images, that is two above and three below.
				if (i < 2) {
					imageLay1.addView(iv, param);
				} else {
					imageLay2.addView(iv, param);
				}

			}
		}
		return view;
	}
}
