/*
 * Holds the images for a picture viewer and the index to start at. getImages returns the live
 * list, so callers fill it directly.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览列表：每项为 [缩略图地址, 原图地址]，以及开始显示的位置
 */
public class PictureUrlList extends Entity {

	private List<String[]> images = new ArrayList<String[]>();
	private int beginPosition;

	public List<String[]> getImages() {
		return images;
	}

	public int getBeginPosition() {
		return beginPosition;
	}

	public void setBeginPosition(int beginPosition) {
		this.beginPosition = beginPosition;
	}
}
