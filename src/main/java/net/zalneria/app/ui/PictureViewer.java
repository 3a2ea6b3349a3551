/*
 * Shows one picture from the shared BitmapContainer lists, chosen by the intent's position, and
 * lets the user delete it. Deleting removes the same index from both the bitmap and path lists and
 * lowers the shared count before the screen closes.
 */
package net.zalneria.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.zalneria.app.R;
import net.zalneria.app.common.BitmapContainer;
import net.zalneria.app.common.UIHelper;

/**
 * 查看已选的一张图片，可从已选图片中删除
 */
public class PictureViewer extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_viewer);
		final int position = getIntent().getIntExtra("position", 0);
		ImageView iv = (ImageView) findViewById(R.id.picture_viewer_img);
		// An out-of-range position leaves the image empty instead of throwing.
		if (position < BitmapContainer.bmpLst.size())
			iv.setImageBitmap(BitmapContainer.bmpLst.get(position));
		findViewById(R.id.picture_viewer_btn_back).setOnClickListener(UIHelper.finish(this));
		Button deleteBtn = (Button) findViewById(R.id.picture_viewer_delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked again at click time; if the position is out of range, nothing is removed
				// and the screen just closes.
				if (position < BitmapContainer.bmpLst.size()) {
					BitmapContainer.bmpLst.remove(position);
					BitmapContainer.selectPicPathLst.remove(position);
					BitmapContainer.currBitmapCnt--;
				}
				finish();
			}
		});
	}
}
