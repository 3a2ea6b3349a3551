/*
 * Wraps the runCode and runMsg status pair at the head of each server reply; the list and detail
 * parsers call parse first and use OK() to decide whether to read their data.
 */
package net.zalneria.app.bean;

import net.zalneria.app.AppException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回结果
 * 
 */
public class Result extends Base {
	/**
	 * 当前请求的errorcode
	 */
	public static final String TOKEN_OUT_OF_DATE = "3101";		// Token失效
	public static final String ACCOUNT_LOGIN_OTHER_DEVICE = "3102"; // 账号在其他地方登录
	public static final String QUESTION_ANSWERED = "3003"; 				// 咨询已被解答
	public static final String CONTENT_NOT_EXISTS = "3001"; 				// 咨询已被删除
	

	/**
	 * 返回码，以0开头表示成功
	 */
	private String errorCode = "";
	/**
	 * 返回信息
	 */
	private String errorMessage = "";

	public boolean OK() {
		// The default empty code does not start with 0, so a fresh Result is not OK; for example 0
		// is OK and 3101 is not.
		return errorCode.startsWith("0");//0开头的返回码均为正常
	}
	
	public boolean isShouldReLogin() {
		// Only the two exact codes above ask for a new login.
		return errorCode.equals(TOKEN_OUT_OF_DATE) || errorCode.equals(ACCOUNT_LOGIN_OTHER_DEVICE);
	}

	/**
	 * Both overloads require runCode and runMsg; a missing key becomes an AppException.
	 */
	public static Result parse(String str) throws AppException {
		Result res = new Result();
		try {
			JSONObject jsonObject = new JSONObject(str);
			res.setErrorCode(jsonObject.getString("runCode"));
			res.setErrorMessage(jsonObject.getString("runMsg"));
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return res;
	}
	
	public static Result parse(JSONObject jobj) throws AppException {
		Result res = new Result();
		try {
			res.setErrorCode(jobj.getString("runCode"));
			res.setErrorMessage(jobj.getString("runMsg"));
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		return res;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * A null code would make OK() throw, since it calls startsWith.
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
	@Override
	public String toString() {
		return String.format("RESULT: CODE:%s,MSG:%s",errorCode,errorMessage);
	}
}
