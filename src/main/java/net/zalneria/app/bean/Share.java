/*
 * Holds one feed post (a share) with its author, text, time, location, pictures, likes and
 * comments, built from a server JSON reply. It also works out on-screen thumbnail sizes.
 * parseFromServer always stores the parsed Result in validate, and fills the fields and the three
 * lists only when that Result is OK. getSharePicScreenDimen calls getSharePicsDimensionArray,
 * which reads two numbers from each thumbnail file name. It then lays the pictures out in rows of
 * three and scales one picture to its share of its row's width. Shares, pictures, like users and
 * comments are each compared by one key field.
 */
package net.zalneria.app.bean;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.zalneria.app.AppException;
import net.zalneria.app.common.DisplayUtil;
import net.zalneria.app.common.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share extends Entity {
	public final static int SHARETYPE_ALL = 0;
	public final static int SHARETYPE_USER = 1;
	
	/**
	 * SHAREINTERACT_ALL (3) equals SHAREINTERACT_LIKE | SHAREINTERACT_COMMENT (1 | 2).
	 */
	public static final int SHAREINTERACT_LIKE = 1; 
	public static final int SHAREINTERACT_COMMENT = 2;
	public static final int SHAREINTERACT_ALL = 3;
	
	public static class SharePic implements Serializable {
		public String thumbUrl;
		public String originalUrl;

		/**
		 * Two pictures are equal when their thumbUrl values match, and originalUrl is ignored; the
		 * receiver's thumbUrl must be non-null.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof SharePic) {
				return thumbUrl.equals(((SharePic) obj).thumbUrl);
			}
			return false;
		}
	}

	public static class LikeUser implements Serializable {
		public String userId;
		public String userNickName;

		/**
		 * Like users are identified by userId alone, so one user with two nicknames still counts
		 * once.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof LikeUser) {
				return userId.equals(((LikeUser) obj).userId);
			}
			return false;
		}
	}
	
	public static class UserComment implements Serializable {
		public long shareId;
		public long commentId;
		public String userId;
		public String userNickName;
		public String content;
		public ReplyUser replyUser;

		/**
		 * Comments are identified by commentId alone; text, author and shareId are not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof UserComment) {
				return commentId == ((UserComment) obj).commentId;
			}
			return false;
		}
	}
	
	/**
	 * Has no equals override, so two ReplyUser objects are equal only if they are the same
	 * instance.
	 */
	public static class ReplyUser implements Serializable {
		public String userId;
		public String userNickName;
	}

	private long shareId;
	private String shareUserId;
	private String shareUserNickName;
	private String userAvatar;
	private String shareContent;
	private String tip;
	private String pushTime;
	private String role;
	/**
	 * The lists start empty so parseFromServer can append to them directly; the setters replace
	 * the list object itself.
	 */
	private List<SharePic> sharePicsLst = new ArrayList<SharePic>();
	private List<LikeUser> likeUsersLst = new ArrayList<LikeUser>();
	private List<UserComment> userCommentsLst = new ArrayList<UserComment>();
	private Result validate = new Result();
	
	private String longitude;
	private String latitude;
	private String location;
	private String feedBgImgUrl;

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public long getShareId() {
		return shareId;
	}

	public void setShareId(long shareId) {
		this.shareId = shareId;
	}

	public String getShareUserId() {
		return shareUserId;
	}

	public void setShareUserId(String shareUserId) {
		this.shareUserId = shareUserId;
	}

	public String getShareUserNickName() {
		return shareUserNickName;
	}

	public void setShareUserNickName(String shareUserNickName) {
		this.shareUserNickName = shareUserNickName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public String getFeedBgImgUrl() {
		return feedBgImgUrl;
	}

	public void setFeedBgImgUrl(String feedBgImgUrl) {
		this.feedBgImgUrl = feedBgImgUrl;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getPushTime() {
		return pushTime;
	}

	public void setPushTime(String pushTime) {
		this.pushTime = pushTime;
	}

	public List<SharePic> getSharePicsLst() {
		return sharePicsLst;
	}

	public void setSharePicsLst(List<SharePic> sharePicsLst) {
		this.sharePicsLst = sharePicsLst;
	}

	public List<LikeUser> getLikeUsersLst() {
		return likeUsersLst;
	}

	public void setLikeUsersLst(List<LikeUser> likeUsersLst) {
		this.likeUsersLst = likeUsersLst;
	}
	
	public List<UserComment> getUserCommentsLst() {
		return userCommentsLst;
	}

	public void setUserCommentsLst(List<UserComment> userCommentsLst) {
		this.userCommentsLst = userCommentsLst;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Maps each thumbUrl, in list order, to {third, second} underscore field of its file name. For
	 * example, ".../a_200_300.jpg" gives "a_200_300", which splits into {"a","200","300"}, so the
	 * entry is {300, 200}. A null list gives an empty map. A repeated URL keeps its first position
	 * but takes the later value.
	 */
	public LinkedHashMap<String, int[]> getSharePicsDimensionArray(List<SharePic> sharePics) {
		LinkedHashMap<String, int[]> dimenMap = new LinkedHashMap<String, int[]>();
		if (sharePics != null) {
			int[] dimen = null;
			for (int i = 0; i < sharePics.size(); i++) {
				dimen = null;
				String thumUrl = sharePics.get(i).thumbUrl;
				if (!StringUtils.isEmpty(thumUrl)) {
					// With no slash, lastIndexOf returns -1, so +1 keeps the whole string as the
					// file name.
					String thumFile = thumUrl.substring(thumUrl.lastIndexOf("/")+1);
					if (!StringUtils.isEmpty(thumFile) && thumFile.lastIndexOf(".") >= 0) {
						String thumFileName = thumFile.substring(0, thumFile.lastIndexOf("."));
						if (!StringUtils.isEmpty(thumFileName)) {
							String[] dimenStr = thumFileName.split("_");
							// Only names with exactly three underscore parts are read; any other
							// shape, no dot, or a non-numeric part falls back to {100, 100}.
							if (dimenStr != null && dimenStr.length == 3) {
								try {
									dimen = new int[] {Integer.parseInt(dimenStr[2]), Integer.parseInt(dimenStr[1])};
								} catch (NumberFormatException e) {
									Log.e("SHARE", e.getMessage());
									dimen = new int[] {100, 100};
								}
								
							}
						}
					}
				}
				if (dimen == null) {
					dimen = new int[] {100, 100};
				}
				dimenMap.put(thumUrl, dimen);
			}
		}
		return dimenMap;
	}
	
	/**
	 * thumUrl must be one of the thumbnails in sharePics; otherwise row stays 0 and
	 * thisRelativeWidth stays 0, which the final height division needs to be non-zero. dimen[0] is
	 * treated as the relative width and dimen[1] as the relative height.
	 */
	public int[] getSharePicScreenDimen(Context ctx, int allWidth, List<SharePic> sharePics, String thumUrl) {
		int thisWidth;
		int thisHeight;
		int row = 0;
		int theRowRelativeWidth = 0;
		int thisRelativeWidth = 0;
		int thisRelativeHeight = 0;
		
		LinkedHashMap<String, int[]> dimens = getSharePicsDimensionArray(sharePics);
		int i = 0;
		Iterator<String> it = dimens.keySet().iterator();
		
		// The map keeps insertion order, so the key's position i gives its grid row as i / 3
		// (indexes 0–2 are row 0, 3–5 are row 1).
		while (it.hasNext()) {
			String key = it.next();
			if (thumUrl.equals(key)) {
				row = i / 3;
				break;
			}
			i++;
		}
		int j = 0;
		it = dimens.keySet().iterator();
		i = 0;
		// Sums the relative widths of every picture in the target row and counts them in j,
		// stopping once a later row begins.
		while (it.hasNext()) {
			String key = it.next();
			if (row == i / 3) {
				j++;
				int[] dimen = dimens.get(key);
				theRowRelativeWidth += dimen[0];
				if (key.equals(thumUrl)) {
					thisRelativeWidth = dimen[0];
					thisRelativeHeight = dimen[1];
				}
			} else if (i / 3 > row) {
				break;
			}
			i++;
		}
		
		// Adds 2 dp of spacing per picture in the row. With three 300-wide pictures and a factor
		// of 1, the row width is 900 + 6 = 906.
		theRowRelativeWidth += DisplayUtil.dip2px(ctx, j * 2);
		// Multiplies before dividing to keep integer precision. With allWidth 600, this gives 600
		// * 300 / 906 = 198.
		thisWidth = allWidth * thisRelativeWidth / theRowRelativeWidth;
		
		// Caps the width at the picture's own relative width, so small thumbnails are never scaled
		// up. Three 100-wide defaults at 600 would give 196 before being capped to 100.
		if (thisWidth > thisRelativeWidth) {
			thisWidth = thisRelativeWidth;
		}
		
		// Keeps the aspect ratio. For example, 198 * 200 / 300 gives a height of 132.
		thisHeight =  thisWidth * thisRelativeHeight / thisRelativeWidth;
		
		return new int[] {thisWidth, thisHeight};
	}
	

	/**
	 * parse JSON data to Share bean
	 * 
	 * @param str
	 *            json data
	 * @return Share bean
	 * @throws AppException
	 */
	public static Share parseFromServer(String str) throws AppException {
		// Keys read with get* (shareId, content, time, userAvatar and each nested field) must be
		// present, or the JSONException becomes an AppException. opt* keys default to an empty
		// string when missing.
		Share sh = new Share();

		try {
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			// validate is set before the OK check so callers can read the failure status even when
			// no data was parsed.
			sh.validate = res;

			if (res.OK()) {

				JSONObject shObj = jsonObject.getJSONObject("data");
				sh.shareId = shObj.getLong("shareId");
				sh.shareContent = shObj.getString("content");				
				sh.pushTime = shObj.getString("time");
				sh.shareUserId = shObj.optString("userId");
				sh.shareUserNickName = shObj.optString("userNickName");
				sh.userAvatar = shObj.getString("userAvatar");
				sh.feedBgImgUrl = shObj.optString("feedBgImgUrl");
				sh.tip = shObj.optString("tip");
				sh.longitude = shObj.optString("longitude");
				sh.latitude = shObj.optString("latitude");
				sh.location = shObj.optString("location");

				JSONArray jsonInnerArray = shObj.optJSONArray("images");
				if (jsonInnerArray != null) {
					JSONObject urlJson = null;
					for (int i = 0; i < jsonInnerArray.length(); i++) {
						// Each array element is cast to JSONObject, so every element is expected
						// to be an object.
						urlJson = (JSONObject) jsonInnerArray.opt(i);
						SharePic sp = new SharePic();
						sp.thumbUrl = urlJson.getString("thumbUrl");
						sp.originalUrl = urlJson.getString("originalUrl");
						sh.getSharePicsLst().add(sp);
					}
				}
				
				jsonInnerArray = shObj.optJSONArray("likeUsers");
				if (jsonInnerArray != null) {
					JSONObject likeJson = null;
					for (int i = 0; i < jsonInnerArray.length(); i++) {
						likeJson = (JSONObject) jsonInnerArray.opt(i);
						LikeUser lu = new LikeUser();
						lu.userId = likeJson.getString("userId");
						lu.userNickName = likeJson.getString("userNickName");
						sh.getLikeUsersLst().add(lu);
					}
				}
				
				jsonInnerArray = shObj.optJSONArray("comments");
				if (jsonInnerArray != null) {
					JSONObject commentJson = null;
					for (int i = 0; i < jsonInnerArray.length(); i++) {
						commentJson = (JSONObject) jsonInnerArray.opt(i);
						UserComment uc = new UserComment();
						
						// Relies on shareId having been parsed above; each comment copies its
						// parent's id.
						uc.shareId = sh.getShareId();
						uc.commentId = commentJson.getLong("commentId");
						uc.userId = commentJson.getString("userId");
						uc.userNickName = commentJson.getString("userNickName");
						uc.content = commentJson.getString("content");
						
						JSONObject replyObj = commentJson.optJSONObject("replyUser");
						if (replyObj != null) {
							ReplyUser replyUser = new ReplyUser();
							replyUser.userId = replyObj.getString("userId");
							replyUser.userNickName = replyObj.getString("userNickName");
							uc.replyUser = replyUser;
						}
						sh.getUserCommentsLst().add(uc);
					}
				}
			}

		} catch (JSONException e) {
			throw AppException.json(e);
		}

		return sh;
	}
	
	/**
	 * Shares are equal when their shareId values match; all other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Share) {
			return shareId == ((Share) obj).shareId;
		}
		return false;
	}
	

}
