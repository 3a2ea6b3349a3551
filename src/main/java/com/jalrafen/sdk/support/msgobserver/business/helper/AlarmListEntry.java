package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 报警信息列表
 */
public class AlarmListEntry {

	private byte num;
	/**
	 * 字节长度
	 */
	private int len;
	/**
	 * 报警列表
	 */
	private ArrayList<AlarmEntry> alarmEntries;


	public byte[] array(){
		// The size comes from len, which is 0 until setLen runs; len must cover num * 9 + 1, so 2
		// entries need setLen(18), giving 19.
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(num);
		// Entries are written only when num is positive; num is set on its own, apart from the
		// list size.
		if(num>0){
			for(AlarmEntry info:alarmEntries){
				buffer.put(info.array());
			}
		}
		return buffer.array();
	}
	/**
	 * @return the num
	 */
	public byte getNum() {
		return num;
	}

	/**
	 * @param num
	 *            the num to set
	 */
	public void setNum(byte num) {
		this.num = num;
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
		this.len = len + 1;// 1个字节的num
	}

	/**
	 * @return the alarmEntries
	 */
	public ArrayList<AlarmEntry> getAlarmEntries() {
		return alarmEntries;
	}

	/**
	 * @param alarmEntries
	 *            the alarmEntries to set
	 */
	public void setAlarmEntries(ArrayList<AlarmEntry> alarmEntries) {
		this.alarmEntries = alarmEntries;
	}

	public void addAlarmEnry(AlarmEntry alarmEntry) {
		if (alarmEntries == null) {
			this.alarmEntries = new ArrayList<AlarmEntry>();
		}
		alarmEntries.add(alarmEntry);
	}

}
