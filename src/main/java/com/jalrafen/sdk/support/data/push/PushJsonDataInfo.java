/*
 * Plain bean of four scalar fields plus a uid kept as a BigInteger but read and written as a long.
 */
package com.jalrafen.sdk.support.data.push;

import java.math.BigInteger;

public class PushJsonDataInfo {
	private int msg_type;
	private int send_time;
	private int cmd;
	private String channel_id;
	private BigInteger from_uid;

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public int getSend_time() {
		return send_time;
	}

	public void setSend_time(int send_time) {
		this.send_time = send_time;
	}

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	/**
	 * Subtracting 2^64 leaves the low 64 bits unchanged, so longValue returns what the setter
	 * stored: 5 becomes 5 - 2^64 and back to 5. Calling this before setFrom_uid throws
	 * NullPointerException.
	 */
	public long getFrom_uid() {
		BigInteger bi = BigInteger.valueOf(1).shiftLeft(64);
		return from_uid.subtract(bi).longValue();
	}

	public void setFrom_uid(long from_uid) {
		this.from_uid = BigInteger.valueOf(from_uid);
	}
}
