/*
 * Parses one server reply holding a target user's profile summary and a page of shares. validate
 * always receives the parsed Result. Only when it is OK is data.targetDetail read into the profile
 * fields and data.shareList turned into Share objects. Each share uses nearly the same field
 * mapping as Share.parseFromServer, with three differences: userId and userNickName are required
 * here, userAvatar is optional, and feedBgImgUrl is not read per share.
 */
package net.zalneria.app.bean;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zalneria.app.AppException;
import net.zalneria.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareList extends Entity {
	private String userName;
	private String avatar;
	private String feedBgImgUrl;
	/**
	 * catalog stays 0 because nothing in this class assigns it.
	 */
	private int catalog = 0;
	private int follower;
	private int fans;
	private int follow;
	private String tip;
	/**
	 * Counts the shares appended by parseFromServer, so it matches the size of sharelist after a
	 * successful parse.
	 */
	private int pageSize = 0;
	private List<Share> sharelist = new ArrayList<Share>();
	private Result validate = new Result();

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getFeedBgImgUrl() {
		return feedBgImgUrl;
	}

	public void setFeedBgImgUrl(String feedBgImgUrl) {
		this.feedBgImgUrl = feedBgImgUrl;
	}

	public int getCatalog() {
		return catalog;
	}

	public int getFollower() {
		return follower;
	}

	public void setFollower(int follower) {
		this.follower = follower;
	}

	public int getFans() {
		return fans;
	}

	public void setFans(int fans) {
		this.fans = fans;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public int getFollow() {
		return follow;
	}

	public void setFollow(int follow) {
		this.follow = follow;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Returns the live list, so changes made by callers affect this object.
	 */
	public List<Share> getShareList() {
		return sharelist;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}

	public static ShareList parseFromServer(String str) throws AppException {
		ShareList slist = new ShareList();

		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			slist.validate = res;

			if (res.OK()) {

				JSONObject dataObj = jsonObject.getJSONObject("data");
				// targetDetail is required once the reply is OK. The counters use optInt and
				// default to 0 when missing.
				JSONObject tdJson = dataObj.getJSONObject("targetDetail");
				slist.feedBgImgUrl = tdJson.optString("feedBgImgUrl");
				slist.userName = tdJson.optString("userName");
				slist.avatar = tdJson.optString("avatar");
				
				slist.follower = tdJson.optInt("follower");
				slist.fans = tdJson.optInt("fans");
				slist.tip = tdJson.optString("tip");
				slist.follow = tdJson.optInt("follow");

				// shareList is required; an empty array leaves the list empty and pageSize at 0.
				JSONArray jsonArray = dataObj.getJSONArray("shareList");

				for (int j = 0; j < jsonArray.length(); j++) {
					Share sh = new Share();
					JSONObject shareJson = (JSONObject) jsonArray.opt(j);
					sh.setShareId(shareJson.getLong("shareId"));
					sh.setShareContent(shareJson.getString("content"));
					sh.setPushTime(shareJson.getString("time"));
					// Unlike Share.parseFromServer, userId and userNickName are mandatory here, so
					// a share missing either aborts the whole parse.
					sh.setShareUserId(shareJson.getString("userId"));
					sh.setShareUserNickName(shareJson.getString("userNickName"));
					sh.setUserAvatar(shareJson.optString("userAvatar"));
					sh.setTip(shareJson.optString("tip"));
					sh.setLongitude(shareJson.optString("longitude"));
					sh.setLatitude(shareJson.optString("latitude"));
					sh.setLocation(shareJson.optString("location"));

					JSONArray jsonInnerArray = shareJson.optJSONArray("images");
					if (jsonInnerArray != null) {
						JSONObject urlJson = null;
						for (int i = 0; i < jsonInnerArray.length(); i++) {
							urlJson = (JSONObject) jsonInnerArray.opt(i);
							Share.SharePic sp = new Share.SharePic();
							sp.thumbUrl = urlJson.getString("thumbUrl");
							sp.originalUrl = urlJson.getString("originalUrl");
							sh.getSharePicsLst().add(sp);
						}
					}

					jsonInnerArray = shareJson.optJSONArray("likeUsers");
					if (jsonInnerArray != null) {
						JSONObject likeJson = null;
						for (int i = 0; i < jsonInnerArray.length(); i++) {
							likeJson = (JSONObject) jsonInnerArray.opt(i);
							Share.LikeUser lu = new Share.LikeUser();
							lu.userId = likeJson.getString("userId");
							lu.userNickName = likeJson.getString("userNickName");
							sh.getLikeUsersLst().add(lu);
						}
					}
					
					jsonInnerArray = shareJson.optJSONArray("comments");
					if (jsonInnerArray != null) {
						JSONObject commentJson = null;
						for (int i = 0; i < jsonInnerArray.length(); i++) {
							commentJson = (JSONObject) jsonInnerArray.opt(i);
							Share.UserComment uc = new Share.UserComment();
							
							// Uses the shareId set at the top of this iteration, so that setter
							// must stay first.
							uc.shareId = sh.getShareId();
							uc.commentId = commentJson.getLong("commentId");
							uc.userId = commentJson.getString("userId");
							uc.userNickName = commentJson.getString("userNickName");
							uc.content = commentJson.getString("content");
							
							JSONObject replyObj = commentJson.optJSONObject("replyUser");
							if (replyObj != null) {
								Share.ReplyUser replyUser = new Share.ReplyUser();
								replyUser.userId = replyObj.getString("userId");
								replyUser.userNickName = replyObj.getString("userNickName");
								uc.replyUser = replyUser;
							}
							sh.getUserCommentsLst().add(uc);
						}
					}

					// Any JSONException thrown earlier skips both the append and the count, and
					// escapes the method, so no partial list is returned.
					slist.sharelist.add(sh);
					slist.pageSize++;
				}

				// Logs the completion time only when the reply was OK.
				Log.i("SHARETEST", "return:" + StringUtils.toDatetimeString(new Date()));
			}

		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return slist;
	}

}
