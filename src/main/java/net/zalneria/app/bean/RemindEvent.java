/*
 * Holds one reminder event with defaults filled in when it is built, and fills it from a server
 * reply through parseFromServer. Two static tables translate between short codes and display names
 * for dose frequency and weekday: code-to-name is a direct map read, name-to-code scans the
 * values. The parser stores the reply status in validate first and copies data fields only when
 * that status is OK, so callers should check getValidate() before trusting the rest.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.zalneria.app.AppException;
import net.zalneria.app.common.LocalDateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户提醒事件类型pojo
 */
public class RemindEvent extends Entity {
	/**
	 * Static, so one reference is shared by every caller in the process rather than one per event.
	 */
	public static RemindEvent globalRemind;
	
	private long eventId;//事件ID，标识唯一的提醒事件
	private int eventType = 1;//事件类型
	private String eventTitle;//事件标题
	private String eventDesc;//事件描述
	/**
	 * These defaults are evaluated each time an instance is constructed, so an event built today
	 * gets today's dates; an OK reply in parseFromServer overwrites them.
	 */
	private String occurDate =LocalDateUtil.computeDateByDay(LocalDateUtil.getCurrDateStr(), 1);//事件发生日期，默认明天
	private String occurTime = LocalDateUtil.getCurrHHMM();//事件发生时间
	private String startDate = LocalDateUtil.getCurrDateStr();//事件的开始时间 
	private String endDate = LocalDateUtil.computeDateByDay(LocalDateUtil.getCurrDateStr(), 30);//事件的结束时间
	private int intervalDay =1;//提醒的间隔天数
	/**
	 * The three default times match the default frequency tid, three times a day; each instance
	 * gets its own mutable list.
	 */
	private List<String> alertTimes = new ArrayList<String>(Arrays.asList("07:00","12:00","19:00"));//提醒的用药时间列表
	private String frequency ="tid";//提醒的吃药频率编码，见frequencyMap
		
	private List<String> alertWeeks = new ArrayList<String>(Arrays.asList("2","4"));//提醒的每周的重复日，1周日，2周一，以此类推
	private int isPush;//提醒状态，0：关闭；1：开启
	private String notes= "";//备注

	/**频率码表：编码 -> 显示名称*/
	private static Map<String,String> frequencyMap= new HashMap<String,String> ();
	
	/**星期码表：编码 -> 显示名称*/
	private static Map<String,String> weeksMap;
	
	static{
		frequencyMap.put("qw", "每周一次") ;
		frequencyMap.put("biw", "每周两次") ;
		frequencyMap.put("tiw", "每周三次") ;
		frequencyMap.put("qd", "每天一次") ;
		frequencyMap.put("bid", "每天两次") ;
		frequencyMap.put("tid", "每天三次") ;
		frequencyMap.put("qm", "每早一次") ;
		frequencyMap.put("qn", "每晚一次") ;
		frequencyMap.put("hs", "睡前一次") ;
		frequencyMap.put("qod", "隔天一次") ;
		
		weeksMap= new HashMap<String,String> ();
		weeksMap.put("1","周日");
		weeksMap.put("2","周一");
		weeksMap.put("3","周二");
		weeksMap.put("4","周三");
		weeksMap.put("5","周四");
		weeksMap.put("6","周五");
		weeksMap.put("7","周六");
	}
	
	
	/**
	 * Package-private so parseFromServer can assign the reply status directly; it stays null until
	 * parsing or setValidate.
	 */
	Result validate;
	
	public long getEventId() {
		return eventId;
	}
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	public int getEventType() {
		return eventType;
	}
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}
	public String getEventTitle() {
		return eventTitle;
	}
	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public String getEventDesc() {
		return eventDesc;
	}
	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}
	public String getOccurDate() {
		return occurDate;
	}
	public void setOccurDate(String occurDate) {
		this.occurDate = occurDate;
	}

	public String getOccurTime() {
		return occurTime;
	}
	public void setOccurTime(String occurTime) {
		this.occurTime = occurTime;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public int getIntervalDay() {
		return intervalDay;
	}
	public void setIntervalDay(int intervalDay) {
		this.intervalDay = intervalDay;
	}
	public List<String> getAlertTimes() {
		return alertTimes;
	}
	public void setAlertTimes(List<String> alertTimes) {
		this.alertTimes = alertTimes;
	}
	public String getFrequency() {
		return frequency;
	}
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	public List<String> getAlertWeeks() {
		return alertWeeks;
	}
	public void setAlertWeeks(List<String> alertWeeks) {
		this.alertWeeks = alertWeeks;
	}
	public int getIsPush() {
		return isPush;
	}
	public void setIsPush(int isPush) {
		this.isPush = isPush;
	}
	public Result getValidate() {
		return validate;
	}
	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	/**
	 * Returns the shared static table itself, so any change a caller makes is seen by every later
	 * lookup.
	 */
	public static Map<String, String> getFrequencyMap() {
		return frequencyMap;
	}
	/**
	 * 根据频率编码来获取显示名称
	 * @param frequency
	 * @return
	 */
	public static String getFrequencyName(String frequency){
		return frequencyMap.get(frequency);
	}
	/**
	 * 根据频率名称来获取编码
	 * @param freName
	 * @return
	 */
	public static String getFrequencyCode(String freName){
		// Display names are all distinct, so at most one key matches, e.g. 每天三次 gives tid; a null
		// or unknown name falls through to an empty string, whereas getFrequencyName returns null
		// for an unknown code.
		for(Entry<String,String> entry:frequencyMap.entrySet()){
			if(entry.getValue().equals(freName))
				return entry.getKey();
		}
		return "";
	}
	/**
	 * Same reverse scan over the weekday table, e.g. 周一 gives 2; no match gives an empty string,
	 * while getWeekName returns null.
	 */
	public static String getWeekCode(String weekName){
		for(Entry<String,String> entry:weeksMap.entrySet()){
			if(entry.getValue().equals(weekName))
				return entry.getKey();
		}
		return "";
	}
	public static String getWeekName(String weekCode){
		return weeksMap.get(weekCode);
	}
	
	/**
	 * Any JSONException becomes an AppException, including a missing runCode or runMsg or, on an
	 * OK status, a missing data object.
	 */
	public static RemindEvent parseFromServer(String str) throws AppException {
		RemindEvent re = new RemindEvent();
		try {
			JSONObject jsonObj = new JSONObject(str);
			Result res = Result.parse(jsonObj);
			re.validate =res;
			// When the status is not OK the returned event keeps every constructor default, with
			// only validate set.
			if(res.OK()){
				JSONObject dataObj = jsonObj.getJSONObject("data");
				// The opt readers do not fail on a missing key; they yield 0 or an empty string
				// that replaces the default, e.g. a reply without intervalDay leaves 0, not 1.
				re.eventId = dataObj.optLong("eventId");
				re.eventType = dataObj.optInt("eventType");
				re.occurDate = dataObj.optString("occurDate");
				re.occurTime = dataObj.optString("occurTime");
				re.startDate = dataObj.optString("startDate");
				re.endDate = dataObj.optString("endDate");
				re.intervalDay = dataObj.optInt("intervalDay");
				
				// A missing alertTimes array yields an empty list rather than the three defaults;
				// alertWeeks below works the same way.
				List<String> listTimes = new ArrayList<String>();
				JSONArray arr = dataObj.optJSONArray("alertTimes");
				if(arr!=null){
					for(int i=0;i<arr.length();i++){
						listTimes.add(arr.getString(i));
					}
				}
				re.alertTimes =listTimes;
				
				re.frequency = dataObj.optString("frequency");
				
				List<String> listWeeks = new ArrayList<String>();
				arr =dataObj.optJSONArray("alertWeeks");
				if(arr!=null){
					for(int i=0;i<arr.length();i++){
						listWeeks.add(arr.getString(i));
					}
				}
				re.alertWeeks = listWeeks;
				
				// eventTitle, eventDesc and isPush are not read here, so they stay null, null and
				// 0.
				re.notes = dataObj.optString("notes");
			}
		} catch (JSONException e) {
			throw AppException.json(e);
		}
		
		return re;
	}
	
}
