/*
 * Holds one dated reminder occurrence that links back to its source event, and derives a short
 * all-day hint from it.
 */
package net.zalneria.app.bean;

import net.zalneria.app.common.StringUtils;

public class RemindPoint extends Entity {
	private long pointId; //提醒点ID
	private String remindDate;//提醒点所在日期
	private String remindTime;//提醒点时刻
	private int remindType; //提醒类型：1. 用药；2. 检查；3. 复诊；4. 自定义
	private String remindMsg;//提醒详情 
	private String notes; //备注说明
	/**
	 * Filled by RemindPointList with optInt, so a point without remindStatus reads as 0.
	 */
	private int remindStatus;//提醒点状态
	private long eventId;//提醒事件ID，证明该提醒点来自哪个提醒事件
	
	private Result validate;

	public long getPointId() {
		return pointId;
	}

	public void setPointId(long pointId) {
		this.pointId = pointId;
	}

	public String getRemindDate() {
		return remindDate;
	}

	public void setRemindDate(String remindDate) {
		this.remindDate = remindDate;
	}

	public String getRemindTime() {
		return remindTime;
	}

	public void setRemindTime(String remindTime) {
		this.remindTime = remindTime;
	}

	public int getRemindType() {
		return remindType;
	}

	public void setRemindType(int remindType) {
		this.remindType = remindType;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getRemindMsg() {
		return remindMsg;
	}

	public void setRemindMsg(String remindMsg) {
		this.remindMsg = remindMsg;
	}

	public int getRemindStatus() {
		return remindStatus;
	}

	public void setRemindStatus(int remindStatus) {
		this.remindStatus = remindStatus;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	} 
	/**
	 * For type 2 or 3 it returns the message when StringUtils.isEmpty says it has text, else a
	 * fixed label, e.g. type 3 with an empty message gives 复诊; null or any other type gives the
	 * empty string.
	 */
	public static String getFullDayHint(RemindPoint rp){
		// Starts empty so every unmatched case returns an empty string rather than null.
		String tip="";
		if(rp==null)
			return tip;
		if(rp!=null && rp.getRemindType()==2)
			tip=!StringUtils.isEmpty(rp.getRemindMsg())?rp.getRemindMsg():"检查";//检查
		else if(rp!=null && rp.getRemindType()==3)
			tip=!StringUtils.isEmpty(rp.getRemindMsg())?rp.getRemindMsg():"复诊";//复诊
		return tip;
	}
	
}
