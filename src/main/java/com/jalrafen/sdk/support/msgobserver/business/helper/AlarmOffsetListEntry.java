package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 偏移信息列表
 */
public class AlarmOffsetListEntry {

	/**
	 * 偏移报警的个数
	 */
	private byte num;
	/**
	 * 这个数据的长度
	 */
	private int len;

	/**
	 * 偏移报警信息
	 */
	private ArrayList<AlarmOffsetEntry> offsetEntries;

	
	
	public byte[] array(){
		// The size comes from len, which is 0 until setLen runs and includes one count byte; for
		// example, 2 entries need setLen(30), giving 31.
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(num);
		// offsetEntries is read only when num is positive, so a null list with num 0 writes just
		// the count byte.
		if(num>0){
			for(AlarmOffsetEntry info:offsetEntries){
				buffer.put(info.array());
			}
		}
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
		this.len = len + 1;// 1字节保存offset的num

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
	 * @return the offsetEntries
	 */
	public ArrayList<AlarmOffsetEntry> getOffsetEntries() {
		return offsetEntries;
	}

	/**
	 * @param offsetEntries
	 *            the offsetEntries to set
	 */
	public void setOffsetEntries(ArrayList<AlarmOffsetEntry> offsetEntries) {
		this.offsetEntries = offsetEntries;
	}

	public void addOffsetEntry(AlarmOffsetEntry offsetEntry) {
		if (offsetEntries == null) {
			this.offsetEntries = new ArrayList<AlarmOffsetEntry>();
		}
		offsetEntries.add(offsetEntry);
	}

}
