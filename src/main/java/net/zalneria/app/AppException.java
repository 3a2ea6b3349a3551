/*
 * Wraps network, socket, HTTP, JSON, I/O, charset and general run failures in one checked
 * exception tagged with a type byte. The constructor is private, so instances come only from the
 * static factory methods. Only the HTTP status factory stores a non-zero code, and it has no
 * cause; every other factory keeps the original exception as the cause with code 0. makeToast
 * later turns the type into a user-facing string resource through UIHelper, so callers can catch
 * one exception type and show one message.
 */
package net.zalneria.app;

import android.content.Context;

import org.json.JSONException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.zalneria.app.common.UIHelper;

/**
 * 应用程序异常：按类型记录网络、解析和运行错误，并能提示给用户
 */
@SuppressWarnings("serial")
public class AppException extends Exception {

	/**
	 * Each type is a distinct byte value, and makeToast switches on these values; a type with no
	 * case there falls through to the generic run-error message.
	 */
	public final static byte TYPE_NETWORK = 0x01;
	public final static byte TYPE_SOCKET = 0x02;
	public final static byte TYPE_HTTP_CODE = 0x03;
	public final static byte TYPE_HTTP_ERROR = 0x04;
	public final static byte TYPE_JSON = 0x05;
	public final static byte TYPE_IO = 0x06;
	public final static byte TYPE_RUN = 0x07;
	public final static byte TYPE_CHARSET = 0x08;

	private byte type;
	private int code;

	private AppException(byte type, int code, Exception excp) {
		super(excp);
		this.type = type;
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * 提示友好的错误信息
	 */
	public void makeToast(Context ctx) {
		switch (this.getType()) {
		case TYPE_HTTP_CODE:
			// The status code is passed to getString as a format argument for the resource text.
			UIHelper.ToastMessage(ctx, ctx.getString(R.string.http_status_code_error, this.getCode()));
			break;
		case TYPE_HTTP_ERROR:
			UIHelper.ToastMessage(ctx, R.string.http_exception_error);
			break;
		case TYPE_SOCKET:
			UIHelper.ToastMessage(ctx, R.string.socket_exception_error);
			break;
		case TYPE_NETWORK:
			UIHelper.ToastMessage(ctx, R.string.network_not_connected);
			break;
		case TYPE_JSON:
			UIHelper.ToastMessage(ctx, R.string.json_parser_failed);
			break;
		case TYPE_IO:
			UIHelper.ToastMessage(ctx, R.string.io_exception_error);
			break;
		case TYPE_CHARSET:
			UIHelper.ToastMessage(ctx, R.string.charset_exception_error);
			break;
		// TYPE_RUN has no case of its own and lands here.
		default:
			UIHelper.ToastMessage(ctx, R.string.app_run_code_error);
			break;
		}
	}

	public static AppException http(int code) {
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	public static AppException http(Exception e) {
		return new AppException(TYPE_HTTP_ERROR, 0, e);
	}

	public static AppException network(Exception e) {
		return new AppException(TYPE_NETWORK, 0, e);
	}

	public static AppException netread(Exception e) {
		return new AppException(TYPE_SOCKET, 0, e);
	}

	public static AppException json(JSONException e) {
		return new AppException(TYPE_JSON, 0, e);
	}

	public static AppException io(IOException e) {
		return new AppException(TYPE_IO, 0, e);
	}

	public static AppException charset(UnsupportedEncodingException e) {
		return new AppException(TYPE_CHARSET, 0, e);
	}

	public static AppException run(Exception e) {
		return new AppException(TYPE_RUN, 0, e);
	}
}
