package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 偏移信息报警子项
 */
public class AlarmOffsetEntry {

	/** 总的长度 **/
	public static final int TOTAL_LENGTH = 15;

	/**
	 * 转换为小端字节
	 */
	public byte[] array(){
		// Always 15 bytes: the alarm_id byte, then seven little-endian shorts written exactly as
		// held, with no divide or sign-bit conversion.
		ByteBuffer buffer = ByteBuffer.allocate(TOTAL_LENGTH);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(alarm_id);
		for(int i=0;i<OFFSET_LENGTH;i++){
			buffer.putShort(offset[i]);
		}
		return buffer.array();
	}
	
	
	/** 时间片的个数 **/
	public static final int OFFSET_LENGTH = 7;

	private byte alarm_id;
	private short[] offset = new short[OFFSET_LENGTH];

	/**
	 * @return the alarm_id
	 */
	public byte getAlarm_id() {
		return alarm_id;
	}

	/**
	 * @param alarm_id
	 *            the alarm_id to set
	 */
	public void setAlarm_id(byte alarm_id) {
		this.alarm_id = alarm_id;
	}

	/**
	 * @return the offset
	 */
	public short[] getOffset() {
		return offset;
	}

	/**
	 * @param offset
	 *            the offset to set
	 */
	public void setOffset(int idx, short offset) {
		// idx must be 0 to 6.
		this.offset[idx] = offset;
	}

}
