/*
 * Describes one pill-box event: its type, alarm id, mode and alarm time, the medicines involved,
 * and the device's status.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 药盒事件，以Gson形式提交给服务器
 */
public class MemoBoxEvent extends Entity {

	/**
	 * 药品：名称和剂量
	 */
	public class Med {
		public String name;
		public String dosage;
	}

	/**
	 * 药盒设备信息
	 */
	public class DeviceInfo {
		public String name;
		public String version;
		/**
		 * Battery and connection state are kept as strings, not as numbers or booleans.
		 */
		public String battery;
		public String connected;
	}

	private String type;
	private String alarmId;
	private String mode;
	private String alarmTime;
	/**
	 * Public and created empty, so medicines are added to it directly. Med and DeviceInfo are
	 * inner, non-static classes, so creating one needs an enclosing MemoBoxEvent instance.
	 */
	public List<Med> medList = new ArrayList<Med>();
	private DeviceInfo deviceInfo;

	public void setType(String type) {
		this.type = type;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
