/*
 * Holds one doctor's profile plus the outcome of the request that produced it. parseFromServer
 * turns a JSON response string into a Doctor. It first records the response status in validate,
 * and it fills the profile fields from the data object only when that status is OK. Callers should
 * therefore check getValidate before trusting the other fields.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class Doctor extends Entity {
	private String avatar;
	private String department;
	private long docId;
	private String hospitalName;
	private String introduction;
	private String name;
	private String postTitle;
	/**
	 * Read with optInt, so it is 0 when the key is absent.
	 */
	private int showChat;
	private long sortId;
	/**
	 * Set only by parseFromServer; it is null on a Doctor made with new.
	 */
	private Result validate;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public long getDocId() {
		return docId;
	}

	public void setDocId(long docId) {
		this.docId = docId;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPostTitle() {
		return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public int getShowChat() {
		return showChat;
	}

	public void setShowChat(int showChat) {
		this.showChat = showChat;
	}

	public long getSortId() {
		return sortId;
	}

	public void setSortId(long sortId) {
		this.sortId = sortId;
	}

	public Result getValidate() {
		return validate;
	}

	/**
	 * 解析医生详情
	 */
	public static Doctor parseFromServer(String str) throws AppException {
		Doctor doc = new Doctor();
		try {
			// A malformed string throws JSONException here, and the catch below rethrows it
			// wrapped as AppException.
			JSONObject jsonObject = new JSONObject(str);
			Result res = Result.parse(jsonObject);
			doc.validate = res;
			if (res.OK()) {
				JSONObject docJson = jsonObject.getJSONObject("data");
				// docId is mandatory: getLong throws if the key is missing. The opt reads below
				// instead fall back to 0 or an empty string.
				doc.docId = docJson.getLong("docId");
				doc.sortId = docJson.optLong("sortId");
				doc.avatar = docJson.optString("avatar");
				doc.name = docJson.optString("name");
				doc.hospitalName = docJson.optString("hospitalName");
				doc.department = docJson.optString("department");
				doc.postTitle = docJson.optString("postTitle");
				doc.introduction = docJson.optString("introduction");
				doc.showChat = docJson.optInt("showChat");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		// Returned even when the status is not OK; in that case only validate is filled.
		return doc;
	}
}
