/*
 * Holds one message's details plus the status of the response they came from. parseFromServer
 * builds it from a JSON string: it stores the status in validate and reads the data object only
 * when that status is OK.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageEle extends Entity {
	private String content;
	private long msgId;
	/**
	 * Read with optInt, so it is 0 when the key is missing.
	 */
	private int status;
	private String time;
	private String title;
	private String url;
	private Result validate;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Result getValidate() {
		return validate;
	}

	/**
	 * 解析消息详情
	 */
	public static MessageEle parseFromServer(String str) throws AppException {
		MessageEle me = new MessageEle();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			me.validate = res;
			if (res.OK()) {
				JSONObject msgJson = jsonObject.getJSONObject("data");
				// msgId is required: getLong throws JSONException when it is absent, which aborts
				// the whole parse. The other fields default to 0 or an empty string instead.
				me.msgId = msgJson.getLong("msgId");
				me.status = msgJson.optInt("status");
				me.title = msgJson.optString("title");
				me.content = msgJson.optString("content");
				me.time = msgJson.optString("time");
				me.url = msgJson.optString("url");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		// When the status is not OK, only validate is filled.
		return me;
	}
}
