package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * alarminfo结构体
 */
public class AlarmEntry {

	/**
	 * 字节长度
	 */
	// 4字节开始时间+4结束时间+1字节周期
	public static final int AlarmEntrySize = 9;
	/**
	 * 传感器开始时间
	 */
	private int mStartTime;
	/**
	 * 报警开始时间
	 */
	private int mEndTime;
	/**
	 * 报警重复类型
	 */
	private byte mRepeatType;

	/**
	 * Nine little-endian bytes: mStartTime int, mEndTime int, then the repeat byte.
	 */
	public byte[] array(){
		ByteBuffer buffer = ByteBuffer.allocate(AlarmEntrySize);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(mStartTime);
		buffer.putInt(mEndTime);
		buffer.put(mRepeatType);
		return buffer.array();
	}
	
	public void parseFrom(byte[] bytes, int start, int end) {
		// At least 9 bytes must follow start, or the reads underflow.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, start, end);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// The TimeSenseBeg accessors map to mStartTime (first int); the TimeAlarmBeg accessors map
		// to mEndTime (second int).
		this.mStartTime = buffer.getInt();
		this.mEndTime = buffer.getInt();
		this.mRepeatType = buffer.get();
	}

	/**
	 * @return the mEndTime
	 */
	public int getTimeAlarmBeg() {
		return mEndTime;
	}

	/**
	 * 报警的开始时间
	 * 
	 * @param endTime
	 */
	public void setTimeAlarmBeg(int endTime) {
		this.mEndTime = endTime;
	}

	/**
	 * 报警的重复周期
	 * 
	 * @return the mRepeatType
	 */
	public byte getRepeatType() {
		return mRepeatType;
	}

	/**
	 * 设置报警重复周期
	 * 
	 * @param repeatType
	 *            the repeatType to set
	 */
	public void setRepeatType(byte repeatType) {
		this.mRepeatType = repeatType;
	}

	/**
	 * @return the mStartTime
	 */
	public int getTimeSenseBeg() {
		return mStartTime;
	}

	/**
	 * 报警传感器开始时间
	 * 
	 * @param startTime
	 *            the mStartTime to set
	 */
	public void setTimeSenseBeg(int startTime) {
		this.mStartTime = startTime;
	}



}
