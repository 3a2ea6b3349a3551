/*
 * A loading dialog that shows a text label centred on the screen, with no dimming behind it, and
 * that the user cannot cancel. The constructor inflates the layout and keeps both the label and
 * the window attributes, so setLoadText and resetLoadFrameWidth can change them later.
 */
package net.zalneria.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import net.zalneria.app.R;

public class LoadingDialogNoBg extends Dialog{

	private Context	mContext;
	private LayoutInflater inflater;
	private TextView loadtext;
	private WindowManager.LayoutParams lp;
	public LoadingDialogNoBg(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View vLoadingPanel = inflater.inflate(R.layout.loadingdialognobg, null);
		loadtext=(TextView)vLoadingPanel.findViewById(R.id.loading_text);
		setContentView(vLoadingPanel);
		
		// Kept in lp so resetLoadFrameWidth can change the width on the same attributes object.
		lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		// A dim amount of zero leaves the screen behind the dialog undarkened.
		lp.dimAmount = 0f;
		lp.alpha=1.0f;
		getWindow().setAttributes(lp);
		// Neither the back key nor an outside touch closes the dialog, so the caller must call
		// dismiss.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setLoadText(String text)
	{
		loadtext.setText(text);
	}

	/**
	 * Takes a width in pixels or a LayoutParams constant such as MATCH_PARENT, and the new width
	 * applies at once.
	 */
	public void resetLoadFrameWidth(int width) {
		if (lp != null) {
			lp.width = width;
			getWindow().setAttributes(lp);
		}
	}
}
