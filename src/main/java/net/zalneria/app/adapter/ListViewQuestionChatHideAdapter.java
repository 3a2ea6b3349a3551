/*
 * Builds chat rows for a question conversation in a read-only form. "A" messages use the
 * other-party layout and the rest use the own-message layout, each showing text, a friendly
 * timestamp and tappable image thumbnails. Avatars are only made visible, never loaded or made
 * clickable, and the first row gets no extra margin. A fresh row is inflated on each call, and the
 * row's views sit in fields that are overwritten each time.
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
import android.widget.TextView;

import java.util.List;

import net.zalneria.app.R;
import net.zalneria.app.bean.PictureUrlList;
import net.zalneria.app.bean.QuestionChat;
import net.zalneria.app.common.BitmapManager;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.MethodsCompat;
import net.zalneria.app.common.StringUtils;
import net.zalneria.app.common.UIHelper;

public class ListViewQuestionChatHideAdapter extends BaseAdapter {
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
	private WindowManager wm;
	private LinearLayout imageLay1;
	private LinearLayout imageLay2;
	private BitmapManager bmpManager;
	private Bitmap defPic;

	public ListViewQuestionChatHideAdapter(Context context,
			List<QuestionChat> entitys) {
		ctx = context;
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.entitys = entitys;
		// The manager starts with the avatar icon as its default, but each getView switches it to
		// defPic before any thumbnail load.
		bmpManager = new BitmapManager(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.my_default_icon));
		defPic = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.default_pic);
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
		// equals is called on optType, so it must not be null; anything other than "A" is treated
		// as an own message.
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
			// Only visibility is set here; the image shown is whatever the layout itself declares.
			userImage.setVisibility(View.VISIBLE);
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
			userImage.setVisibility(View.VISIBLE);
			break;
		}
		time = (TextView) view.findViewById(R.id.talk_time);
		time.setText(StringUtils.friendlyChatTime(entity.getOptTime()));
		imageLay1.removeAllViews();
		imageLay2.removeAllViews();
		bmpManager.setDefaultBmp(defPic);
		final List<QuestionChat.QuestionImage> imageLst = entity.getImageLst();
		if (imageLst != null && imageLst.size() > 0) {
			// One image gets two thirds of allWidth, and several get half each. On a 720 px
			// display, allWidth is 432, giving a 288 px square for one image or 216 px squares
			// otherwise.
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
				MethodsCompat.setCompatCropToPadding(iv);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bmpManager.loadBitmap(image.thumbUrl, iv);
				// Final copy of the index, so the click listener knows which image was tapped.
				final int beginPos = i;
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The viewer receives every image of this message as [thumbnail, original]
						// pairs and opens at the tapped index.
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
				// Images 0 and 1 fill the first layout, and index 2 and above all go into
				// imageLay2.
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
