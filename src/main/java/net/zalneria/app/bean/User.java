/*
 * Holds the logged-in user's profile and session values and moves them between three forms.
 * parseFromServerStr, also used by parseFromLogin, fills the user from a JSON response when the
 * status is OK. toProperties writes the user to Properties for local storage, and fromProperties
 * reads it back. The two Properties methods must agree on keys, and several keys differ from the
 * field names.
 */
package net.zalneria.app.bean;

import org.json.JSONException;
import org.json.JSONObject;

import net.zalneria.app.AppException;

/**
 * 登录用户实体类
 */
@SuppressWarnings("serial")
public class User extends Entity {
	private String account;
	private String address;
	/**
	 * The only numeric field. toProperties always writes it, and fromProperties parses it back
	 * with Double.parseDouble.
	 */
	private double amount;
	private String areaName;
	private String avatar;
	private String birthDate;
	private String creditsCount;
	private String department;
	private String diagnosisType;
	private String email;
	private String gender;
	private String motto;
	private String nation;
	private String nickName;
	private String occupation;
	/**
	 * Not read from the server response. Only setPassWd and fromProperties assign it, and
	 * toProperties stores it only when it is non-null.
	 */
	private String passWd;
	private String phoneNo;
	private String post;
	private String qrImage;
	private String realName;
	private String role;
	private String street;
	private String supervisorDoctor;
	private String supervisorHospital;
	private String tokenId;
	private String treatmentBegin;
	private String uid;

	//结果验证
	private Result validate;

	public String getAccount() {
		return account;
	}

	public String getAddress() {
		return address;
	}

	public double getAmount() {
		return amount;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getCreditsCount() {
		return creditsCount;
	}

	public String getDepartment() {
		return department;
	}

	public String getDiagnosisType() {
		return diagnosisType;
	}

	public String getEmail() {
		return email;
	}

	public String getGender() {
		return gender;
	}

	public String getMotto() {
		return motto;
	}

	public String getNation() {
		return nation;
	}

	public String getNickName() {
		return nickName;
	}

	public String getOccupation() {
		return occupation;
	}

	public String getPassWd() {
		return passWd;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getPost() {
		return post;
	}

	public String getQrImage() {
		return qrImage;
	}

	public String getRealName() {
		return realName;
	}

	public String getRole() {
		return role;
	}

	public String getStreet() {
		return street;
	}

	public String getSupervisorDoctor() {
		return supervisorDoctor;
	}

	public String getSupervisorHospital() {
		return supervisorHospital;
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getTreatmentBegin() {
		return treatmentBegin;
	}

	public String getUid() {
		return uid;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setPassWd(String passWd) {
		this.passWd = passWd;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public Result getValidate() {
		return validate;
	}

	/**
	 * 登录结果：data 为用户信息，其中 uid 和 tokenId 是会话凭证
	 */
	public static User parseFromLogin(String str) throws AppException {
		// Login responses have the same layout as other user responses, so this method just
		// delegates.
		return parseFromServerStr(str);
	}

	/**
	 * 解析服务器返回的用户信息；结果不成功时只带 validate
	 */
	public static User parseFromServerStr(String str) throws AppException {
		User user = new User();
		try {
			JSONObject jsonObject = new JSONObject(str);
			// Assigned first; none of the data reads below run when OK() returns false.
			user.validate = Result.parse(jsonObject);
			if (user.validate.OK()) {
				JSONObject data = jsonObject.getJSONObject("data");
				// optString gives an empty string for a missing key, so after a successful parse
				// these fields are never null. Every one of them is therefore written by
				// toProperties.
				user.account = data.optString("account");
				user.address = data.optString("address");
				// A missing or non-numeric amount becomes 0 through the explicit fallback.
				user.amount = data.optDouble("amount", 0);
				user.areaName = data.optString("areaName");
				user.avatar = data.optString("avatar");
				user.birthDate = data.optString("birthDate");
				user.creditsCount = data.optString("creditsCount");
				user.department = data.optString("department");
				user.diagnosisType = data.optString("diagnosisType");
				user.email = data.optString("email");
				user.gender = data.optString("gender");
				user.motto = data.optString("motto");
				user.nation = data.optString("nation");
				user.nickName = data.optString("nickName");
				user.occupation = data.optString("occupation");
				user.phoneNo = data.optString("phoneNo");
				user.post = data.optString("post");
				user.qrImage = data.optString("qrImage");
				user.realName = data.optString("realName");
				user.role = data.optString("role");
				user.street = data.optString("street");
				user.supervisorDoctor = data.optString("supervisorDoctor");
				user.supervisorHospital = data.optString("supervisorHospital");
				user.tokenId = data.optString("tokenId");
				user.treatmentBegin = data.optString("treatmentBegin");
				user.uid = data.optString("uid");
			}
		} catch (JSONException e) {
			// Malformed JSON, or an OK status without a data object, is rethrown as AppException.
			throw AppException.json(e);
		}
		return user;
	}

	/**
	 * 本地保存的登录信息还原为用户
	 */
	public static User fromProperties(java.util.Properties props) {
		// validate is never set here, so getValidate returns null for a user restored this way; id
		// also stays 0.
		User user = new User();
		user.account = props.getProperty("user.account");
		user.address = props.getProperty("user.address");
		// The default "0" covers a missing key. A value that is present but non-numeric makes
		// parseDouble throw NumberFormatException.
		user.amount = Double.parseDouble(props.getProperty("user.amount", "0"));
		user.areaName = props.getProperty("user.areaName");
		user.avatar = props.getProperty("user.avatar");
		// The stored key is user.birthday, not user.birthDate, and toProperties writes the same
		// key.
		user.birthDate = props.getProperty("user.birthday");
		user.creditsCount = props.getProperty("user.creditsCount");
		user.department = props.getProperty("user.department");
		user.diagnosisType = props.getProperty("user.diagnosisType");
		user.email = props.getProperty("user.email");
		user.gender = props.getProperty("user.gender");
		user.motto = props.getProperty("user.motto");
		user.nation = props.getProperty("user.nation");
		// The key is spelled user.nickname in lower case, matching toProperties.
		user.nickName = props.getProperty("user.nickname");
		user.occupation = props.getProperty("user.occupation");
		user.passWd = props.getProperty("user.passWd");
		user.phoneNo = props.getProperty("user.phoneNo");
		user.post = props.getProperty("user.post");
		user.qrImage = props.getProperty("user.qrImage");
		// realName is stored under user.name, matching toProperties.
		user.realName = props.getProperty("user.name");
		user.role = props.getProperty("user.role");
		user.street = props.getProperty("user.street");
		user.supervisorDoctor = props.getProperty("user.supervisorDoctor");
		user.supervisorHospital = props.getProperty("user.supervisorHospital");
		user.tokenId = props.getProperty("user.tokenId");
		user.treatmentBegin = props.getProperty("user.treatmentBegin");
		// Any missing key leaves its field null, unlike parseFromServerStr, which yields empty
		// strings.
		user.uid = props.getProperty("user.uid");
		return user;
	}

	/**
	 * 用户信息写入属性，以便本地保存
	 */
	public java.util.Properties toProperties() {
		java.util.Properties props = new java.util.Properties();
		// Each string field is skipped when null, because Properties is a Hashtable and rejects
		// null values with NullPointerException.
		if (account != null)
			props.setProperty("user.account", account);
		if (address != null)
			props.setProperty("user.address", address);
		// amount is a primitive, so it is always written. For example, 12.5 becomes "12.5", which
		// fromProperties parses back to 12.5; a default 0.0 is written as "0.0".
		props.setProperty("user.amount", String.valueOf(amount));
		if (areaName != null)
			props.setProperty("user.areaName", areaName);
		if (avatar != null)
			props.setProperty("user.avatar", avatar);
		if (birthDate != null)
			props.setProperty("user.birthday", birthDate);
		if (creditsCount != null)
			props.setProperty("user.creditsCount", creditsCount);
		if (department != null)
			props.setProperty("user.department", department);
		if (diagnosisType != null)
			props.setProperty("user.diagnosisType", diagnosisType);
		if (email != null)
			props.setProperty("user.email", email);
		if (gender != null)
			props.setProperty("user.gender", gender);
		if (motto != null)
			props.setProperty("user.motto", motto);
		if (nation != null)
			props.setProperty("user.nation", nation);
		if (nickName != null)
			props.setProperty("user.nickname", nickName);
		if (occupation != null)
			props.setProperty("user.occupation", occupation);
		if (passWd != null)
			props.setProperty("user.passWd", passWd);
		if (phoneNo != null)
			props.setProperty("user.phoneNo", phoneNo);
		if (post != null)
			props.setProperty("user.post", post);
		if (qrImage != null)
			props.setProperty("user.qrImage", qrImage);
		if (realName != null)
			props.setProperty("user.name", realName);
		if (role != null)
			props.setProperty("user.role", role);
		if (street != null)
			props.setProperty("user.street", street);
		if (supervisorDoctor != null)
			props.setProperty("user.supervisorDoctor", supervisorDoctor);
		if (supervisorHospital != null)
			props.setProperty("user.supervisorHospital", supervisorHospital);
		if (tokenId != null)
			props.setProperty("user.tokenId", tokenId);
		if (treatmentBegin != null)
			props.setProperty("user.treatmentBegin", treatmentBegin);
		if (uid != null)
			props.setProperty("user.uid", uid);
		// Contains neither validate nor id, so a round trip through fromProperties keeps only the
		// listed profile fields.
		return props;
	}
}
