/*
 * Read-only holder for a pushed dialog's data with no setters, so a reflective parser must fill it
 * by field name, which means the field names have to match the JSON keys; being Serializable, it
 * can travel in an Intent extra.
 */
package com.jalrafen.sdk.support.data.push;

import java.io.Serializable;

/**
 * 服务器推送的弹框（消息类型 1 的 extra_info，JSON）
 */
public class PushDialogEntry implements Serializable {
	private int subtype;
	private String title;
	private String content;
	private String image_url;
	private String button_title;
	private String button_url;

	public int getSubtype() {
		return subtype;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getButton_title() {
		return button_title;
	}

	public String getButton_url() {
		return button_url;
	}
}
