/*
 * Holds a news item, covering both its list fields (title, picture, type, flags) and its
 * interaction counts. parseNewsInteractInfo reads only the interaction part of a server response:
 * the read, reply, favor and unfavor counts plus the user's action. It fills these only when the
 * response status is OK. Every other field on the returned object, including id, stays at its
 * default of null or 0.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class News extends Entity {
	private String content;
	private String detailUrl;
	private int favoriteFlag;
	private String picUrl;
	private String pubTime;
	private int readCount;
	private String title;
	private int topFlag;
	/**
	 * Item type is kept as an int, and this class defines no meaning for its values.
	 */
	private int type;
	/**
	 * Taken from userAction as-is. It is an empty string when the key is missing, because
	 * optString falls back to "".
	 */
	private String userAction;
	private int favorCount;
	private int replyCount;
	private int unFavorCount;
	private Result validate;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public int getFavoriteFlag() {
		return favoriteFlag;
	}

	public void setFavoriteFlag(int favoriteFlag) {
		this.favoriteFlag = favoriteFlag;
	}

	/**
	 * Returns the same value as Entity.getId. It is paired with the setId below, a setter that
	 * Entity itself lacks.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getPubTime() {
		return pubTime;
	}

	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTopFlag(int topFlag) {
		this.topFlag = topFlag;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUserAction() {
		return userAction;
	}

	public void setUserAction(String userAction) {
		this.userAction = userAction;
	}

	public int getFavorCount() {
		return favorCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public int getUnFavorCount() {
		return unFavorCount;
	}

	public Result getValidate() {
		return validate;
	}

	public void setFavorCount(int favorCount) {
		this.favorCount = favorCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public void setUnFavorCount(int unFavorCount) {
		this.unFavorCount = unFavorCount;
	}

	/**
	 * 解析资讯交互信息（阅读数、评论数、喜欢/不喜欢数及当前用户的选择）
	 */
	public static News parseNewsInteractInfo(String str) throws AppException {
		// Always a new object, so no existing News instance is updated by this call.
		News ns = new News();
		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			ns.validate = res;
			if (res.OK()) {
				JSONObject dataObj = jsonObject.getJSONObject("data");
				// All counts use optInt, so a missing or non-numeric count becomes 0 rather than
				// failing the parse.
				ns.readCount = dataObj.optInt("readCount");
				ns.replyCount = dataObj.optInt("replyCount");
				ns.favorCount = dataObj.optInt("favorCount");
				ns.unFavorCount = dataObj.optInt("unFavorCount");
				ns.userAction = dataObj.optString("userAction");
			}
		} catch (JSONException e) {
			// Reached on malformed JSON, or when an OK response has no data object; either case is
			// rethrown as AppException.
			throw AppException.json(e);
		}
		return ns;
	}
}
