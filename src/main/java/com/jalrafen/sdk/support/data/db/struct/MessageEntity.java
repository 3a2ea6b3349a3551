/*
 * Holds one conversation message copied from a MemoBox.MsgInfo protocol message, plus local status
 * and rtime values. The table is unique on msg_seq with REPLACE on conflict, so saving a message
 * whose sequence is already stored replaces that row. Messages sort by msg_seq in ascending order.
 */
package com.jalrafen.sdk.support.data.db.struct;

import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.ConflictClause;
import com.jalrafen.sdk.support.data.db.basedata.Entity;
import com.jalrafen.sdk.support.data.db.basedata.ParcelableObject;
import com.jalrafen.sdk.support.data.db.basedata.uniqueConstraints;

/**
 * 会话消息
 */
@uniqueConstraints(clause = ConflictClause.REPLACE, columnNames = { "msg_seq" })
public class MessageEntity extends Entity implements java.lang.Comparable<MessageEntity> {
	// parcelable
	public static ParcelableObject.CreatorImpl<MessageEntity> CREATOR = new ParcelableObject.CreatorImpl<MessageEntity>(MessageEntity.class);

	@Override
	public ParcelableObject.CreatorImpl getCreator() {
		return CREATOR;
	}

	// fields
	public long msg_seq;
	public String from_accountid;
	public long from_uid;
	public String from_nickname;
	public byte[] from_head_portrait_md5;
	public String from_head_portrait_format;
	public long to_uid;
	public int sent_time;
	public int msg_type;
	public String msg_text;
	public String expand_text;
	public byte[] extra_info;

	// status
	public int status;

	public int rtime;

	// Optional head-portrait and extra-info fields are copied only when present (and, for the byte
	// fields, non-empty); otherwise they keep their previous values. status is reset to 0 and
	// rtime is left alone.
	public void parseFrom(MemoBox.MsgInfo msgInfo) {
		msg_type = msgInfo.getMsgType().getNumber();
		msg_seq = msgInfo.getMsgSeq();
		from_accountid = msgInfo.getFromAccountid();
		from_uid = msgInfo.getFromUid();
		from_nickname = msgInfo.getFromNickname();
		if (msgInfo.hasFromHeadPortraitMd5() && !msgInfo.getFromHeadPortraitMd5().isEmpty()) {
			from_head_portrait_md5 = msgInfo.getFromHeadPortraitMd5().toByteArray();
		}
		if (msgInfo.hasFromHeadPortraitFormat()) {
			from_head_portrait_format = msgInfo.getFromHeadPortraitFormat();
		}
		to_uid = msgInfo.getToUid();
		sent_time = msgInfo.getSentTime();
		msg_text = msgInfo.getMsgText();
		expand_text = msgInfo.getExpandText();

		if (msgInfo.hasExtraInfo() && !msgInfo.getExtraInfo().isEmpty()) {
			extra_info = msgInfo.getExtraInfo().toByteArray();
		}

		status = 0;
	}

	/**
	 * 将消息按 msg_seq 从小到大排序
	 */
	@Override
	public int compareTo(MessageEntity another) {
		// Compares instead of subtracting, since a long difference could overflow and cannot be
		// returned as an int; seq 5 against 9 gives -1.
		return this.msg_seq ==  another.msg_seq
				? 0 : this.msg_seq < another.msg_seq ? -1 : 1;
	}
	
	// Stored through the application's shared DB controller, subject to the msg_seq constraint
	// declared on the class.
	public void saveToDB()
	{
		BaseApplication.mQQCore.mDBDataController.addEntity(this);
	}
	
	// Resets both local fields, whereas parseFrom resets only status.
	public void clearStatus() {
		status = 0;
		rtime = 0;
	}
}
