/*
 * Holds one doctor group: its id, title, source and member count. groupPerNum and groupSource can
 * be set, but this class has no getters for them.
 */
package net.zalneria.app.bean;

public class DoctorGroup extends Entity {
	private String groupId;
	private int groupPerNum;
	private String groupSource;
	private String groupTitle;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupPerNum(int groupPerNum) {
		this.groupPerNum = groupPerNum;
	}

	public void setGroupSource(String groupSource) {
		this.groupSource = groupSource;
	}

	public String getGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(String groupTitle) {
		this.groupTitle = groupTitle;
	}
}
