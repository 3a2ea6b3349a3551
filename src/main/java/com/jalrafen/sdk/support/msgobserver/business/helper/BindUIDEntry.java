package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 绑定UID信息
 */
public class BindUIDEntry {

	/**
	 * 字节长度
	 */
	private int len = 12;

	/**
	 * 转换为小端字节
	 */
	public byte[] array() {
		// Eight bytes of owner_id, then four of write_key, little-endian; a len below 12 makes
		// these puts overflow, and a larger one leaves trailing zero bytes.
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(owner_id);
		buffer.putInt(write_key);
		return buffer.array();
	}
	
	/**
	 * @return the len
	 */
	public int getLen() {
		return len;
	}

	/**
	 * @param len
	 *            the len to set
	 */
	public void setLen(int len) {
		this.len = len;
	}

	/**
	 * 设备拥有者
	 */
	private long owner_id;

	/**
	 * 写秘钥
	 */
	private int write_key;

	/**
	 * @return the owner_id
	 */
	public long getOwner_id() {
		return owner_id;
	}

	/**
	 * @param owner_id
	 *            the owner_id to set
	 */
	public void setOwner_id(long owner_id) {
		this.owner_id = owner_id;
	}

	/**
	 * @return the write_key
	 */
	public int getWrite_key() {
		return write_key;
	}

	/**
	 * @param write_key
	 *            the write_key to set
	 */
	public void setWrite_key(int write_key) {
		this.write_key = write_key;
	}

}
