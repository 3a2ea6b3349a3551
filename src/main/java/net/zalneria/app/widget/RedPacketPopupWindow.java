/*
 * A full-screen popup that shows a message and a notice. It enters with a zoom-in animation and
 * leaves by shrinking and sliding onto the footer's main_footbar_me button before dismissing
 * itself. The constructor inflates the layout, fills both texts and wires the delete icon to
 * dismissRightBottom. The show method plays the entry animation and displays the window. The exit
 * animation's listener then closes the window once the animation ends.
 */
package net.zalneria.app.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.zalneria.app.R;

public class RedPacketPopupWindow extends PopupWindow {

	RelativeLayout ll_popup;
	Activity mContext;
	View view;
	
	public RedPacketPopupWindow(Activity context, String content, String notice) {
		super(context);
		this.mContext = context;
		view = View.inflate(context, R.layout.red_packet_popupwindows, null);
		ll_popup = (RelativeLayout) view.findViewById(R.id.ll_popup);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow needs a background drawable to handle outside touches and the back key on
        // older Android versions.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        
        this.setContentView(view);
        
        TextView red_packet_content = (TextView) view.findViewById(R.id.red_packet_content);
        red_packet_content.setText(content);
        
        TextView red_packet_notice = (TextView) view.findViewById(R.id.red_packet_notice);
        red_packet_notice.setText(notice);
        
        ImageView red_packet_delete = (ImageView) view.findViewById(R.id.red_packet_delete);
        red_packet_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dismissRightBottom();
            }
        });
        
        this.update();
	}

	public void show(View parent, int x, int y) {

		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.translucent_zoom_in);
		ll_popup.startAnimation(animation);

		// The window is placed at zero offset from the top, and its MATCH_PARENT size makes it
		// fill the screen.
		this.showAtLocation(parent, Gravity.TOP, 0, 0);
	}

	public void dismissRightBottom() {
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0f, 1.0f, 0f, ScaleAnimation.RELATIVE_TO_SELF,
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);

		// The host activity's window must contain main_footbar_me, or fbMe is null here.
		RadioButton fbMe=(RadioButton)mContext.getWindow().getDecorView().findViewById(R.id.main_footbar_me);

		int fbMeLocation[] = new int[2];
		fbMe.getLocationOnScreen(fbMeLocation);
		
		int popupLocation[] = new int[2];
		ll_popup.getLocationOnScreen(popupLocation);
		
		// The deltas move the popup's centre onto the button's centre. For example, a popup centre
		// of (540, 960) and a button centre of (900, 1850) give dx 360 and dy 890.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, fbMeLocation[0] + fbMe.getWidth() / 2 - (popupLocation[0] + ll_popup.getWidth() / 2), 0,
				fbMeLocation[1] + fbMe.getHeight() / 2 - (popupLocation[1] + ll_popup.getHeight() / 2));
		translateAnimation.setDuration(1000);

		// Passing true makes both animations share one interpolator, so the 1000 ms shrink and the
		// 1000 ms slide run in step.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);

		// Fill-after keeps the shrunken end state on screen until dismiss runs, so the full-size
		// popup does not flash back.
		animationSet.setFillAfter(true);
		animationSet.setFillBefore(false);
		animationSet.setFillEnabled(true);

		animationSet.setAnimationListener(animationListener);

		ll_popup.startAnimation(animationSet);
	}

	/**
	 * Dismisses the popup on message what 1. The dismissLater method sends that message after 5000
	 * ms.
	 */
	private Handler disHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				dismiss(); 
			} 
		};
	};
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posting defers dismiss until onAnimationEnd has returned, instead of removing the
			// window from inside the animation callback.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				} 
			});
		}
	};
	
	private void dismissLater() {
		new Thread() {
			public void run() {
				disHandler.sendEmptyMessageDelayed(1, 5000);
			};
		}.start();
	}

}
