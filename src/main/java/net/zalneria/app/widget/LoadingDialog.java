/*
 * A dialog in the Dialog style that shows an inflated loading layout whose text can be changed.
 */
package net.zalneria.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.zalneria.app.R;

/**
 * 加载中对话框（带提示文字）
 */
public class LoadingDialog extends Dialog {

	private TextView loadtext;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		View vLoadingPanel = LayoutInflater.from(context).inflate(R.layout.loadingdialognobg, null);
		loadtext = (TextView) vLoadingPanel.findViewById(R.id.loading_text);
		setContentView(vLoadingPanel);
		// Neither the back key nor taps outside close it, so the caller has to dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setLoadText(String text) {
		loadtext.setText(text);
	}
}
