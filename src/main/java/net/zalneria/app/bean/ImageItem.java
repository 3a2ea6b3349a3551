/*
 * Serializable holder for one image's id, its paths and its selection state, which starts
 * unselected.
 */
package net.zalneria.app.bean;

import java.io.Serializable;

public class ImageItem implements Serializable{
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
