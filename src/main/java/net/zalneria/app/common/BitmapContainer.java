/*
 * Shared static state for a picture picker: a selection limit, a running count, decoded bitmaps
 * and chosen file paths, all four of which init resets together.
 */
package net.zalneria.app.common;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布界面中已选图片的共享容器：图片路径、已加载的缩略图和最多可选张数
 */
public class BitmapContainer {

	public static int MAXPIC = 9;
	public static int currBitmapCnt = 0;
	public static List<Bitmap> bmpLst = new ArrayList<Bitmap>();
	public static List<String> selectPicPathLst = new ArrayList<String>();

	/**
	 * 清空已选图片，并设置最多可选张数
	 */
	public static void init(int maxPic) {
		MAXPIC = maxPic;
		currBitmapCnt = 0;
		bmpLst.clear();
		selectPicPathLst.clear();
	}
}
