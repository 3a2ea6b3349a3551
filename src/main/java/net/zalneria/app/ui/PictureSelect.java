/*
 * Launches the gallery picker on create. On the result it appends the chosen file path to the
 * static BitmapContainer.selectPicPathLst, then finishes in every case without setting a result.
 */
package net.zalneria.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import net.zalneria.app.common.BitmapContainer;

/**
 * 选择图片：打开系统相册，选中图片的路径加入 BitmapContainer.selectPicPathLst 后返回
 */
public class PictureSelect extends BaseActivity {

	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Adds only while the list holds fewer than MAXPIC paths; at the limit the pick is
		// silently dropped.
		if (requestCode == PICK && resultCode == RESULT_OK && data != null && data.getData() != null
				&& BitmapContainer.selectPicPathLst.size() < BitmapContainer.MAXPIC) {
			String path = getPath(data.getData());
			if (path != null)
				BitmapContainer.selectPicPathLst.add(path);
		}
		finish();
	}

	private String getPath(Uri uri) {
		// file URIs give their path directly; others go through the MediaStore DATA column, and a
		// null or empty cursor yields null, so nothing is added.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cur = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cur == null)
			return null;
		try {
			return cur.moveToFirst() ? cur.getString(0) : null;
		} finally {
			cur.close();
		}
	}
}
