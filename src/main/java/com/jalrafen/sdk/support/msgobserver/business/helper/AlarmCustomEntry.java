/*
 * Encodes and decodes lists of little-endian offset records. Each record is 15 bytes: one lstidx
 * byte, then seven 16-bit slots holding the offset divided by 60 in sign-and-magnitude form, with
 * the top bit marking a negative value. A list is a count byte followed by the records back to
 * back, and Utils hands each record to OffsetInfo.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义报警偏移信息的小端字节编解码
 */
public class AlarmCustomEntry {

	public static class OffsetInfo {
		/** 总的长度 **/
		public static final int TOTAL_LENGTH = 15;

		/**
		 * 转换为小端字节
		 */
		public byte[] toByteArray() {
			ByteBuffer buffer = ByteBuffer.allocate(TOTAL_LENGTH);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(lstidx);
			for (int i = 0; i < OFFSET_LENGTH; i++) {
				// Integer division truncates toward zero, so -150 becomes -2 and is stored as 2
				// with bit 15 set (0x8002); decoding gives -120, so values that are not multiples
				// of 60 come back rounded toward zero.
				short temp = (short) (offset[i] / 60);
				if (temp < 0) {
					temp = (short) -temp;
					temp |= 0x8000;// toSigned bit--负数
					buffer.putShort(temp);
				} else {
					buffer.putShort(temp);
				}
			}
			return buffer.array();
		}

		/** 时间片的个数 **/
		public static final int OFFSET_LENGTH = 7;

		private byte lstidx;
		/**
		 * 时间片
		 */
		private short offset[] = new short[OFFSET_LENGTH];

		/**
		 * @return the lstidx
		 */
		public byte getLstidx() {
			return lstidx;
		}

		/**
		 * @param lstidx
		 *            the lstidx to set
		 */
		public void setLstidx(byte lstidx) {
			this.lstidx = lstidx;
		}

		/**
		 * @return the offset
		 */
		public short[] getOffset() {
			return offset;
		}

		/**
		 * 设置时间片
		 * 
		 * @param idx
		 * @param value
		 */
		public void setOffset(int idx, short value) {
			offset[idx] = value;
		}

		public void parseFrom(byte[] bytes, int start, int end) {
			// ByteBuffer.wrap takes a length, not an end index; with start 0, as in
			// Utils.parseFrom, the two are the same.
			ByteBuffer buffer = ByteBuffer.wrap(bytes, start, end);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			this.lstidx = buffer.get();
			for (int i = 0; i < OFFSET_LENGTH; i++) {
				// Offsets are read back from magnitude plus top bit and multiplied by 60.
				short temp = buffer.getShort();
				if ((temp & 0x8000) != 0) {
					temp = (short) -(temp & 0x7FFF);
				}
				this.offset[i] = (short) (temp * 60);
			}
		}
	}

	public static class Utils {

		public byte[] toByteArray(List<OffsetInfo> msgs) {
			int length = msgs.size();
			ByteBuffer buffer = ByteBuffer.allocate(length * OffsetInfo.TOTAL_LENGTH + 1);// 1个字节记录数据集的个数
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// 先写入个数
			buffer.put((byte) length);
			for (int i = 0; i < length; i++) {
				buffer.put(msgs.get(i).toByteArray());
			}
			return buffer.array();
		}

		public List<OffsetInfo> parseFrom(byte[] bytes, int start, int end) {

			ByteBuffer buffer = ByteBuffer.wrap(bytes, start, end);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int length = buffer.get();
			List<OffsetInfo> listInfo = new ArrayList<OffsetInfo>(length);

			byte[] temp = new byte[OffsetInfo.TOTAL_LENGTH];

			for (int i = 0; i < length; i++) {
				// Copies the next 15 bytes into a reused scratch array; each record is parsed
				// before the next copy overwrites it.
				buffer.get(temp);
				OffsetInfo offsetInfo = new OffsetInfo();
				offsetInfo.parseFrom(temp, 0, temp.length);
				listInfo.add(offsetInfo);
			}

			return listInfo;
		}

	}

}
