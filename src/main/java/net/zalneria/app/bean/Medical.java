/*
 * Holds one medical visit: visit, doctor, hospital and department text fields, a list of Recipes
 * and the server Result. parse fills it from a single reply, storing the Result first and reading
 * the "data" object only when that Result is OK. Within data, visitId and the "recipes" array are
 * required, and the other text fields default to empty strings. Each recipe element becomes one
 * Recipes appended in order, and any JSON error discards the partial object as AppException.
 */
package net.zalneria.app.bean;

import java.util.ArrayList;
import java.util.List;

import net.zalneria.app.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Medical extends Entity {
	private String visitId;
	private String visitTime;
	private String diagnosis;
	private String docName;
	private String docAvatar;
	private String hospitalName;
	private String deptName;
	private Result validate;
	
	/**
	 * Starts empty and is filled only by parse; getRecipesList returns this same list.
	 */
	private List<Recipes> rpLst = new ArrayList<Recipes>();
	
	public String getVisitId() {
		return visitId;
	}
	
	public void setVisitId(String visitId) {
		this.visitId = visitId;
	}

	public String getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(String visitTime) {
		this.visitTime = visitTime;
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getDocAvatar() {
		return docAvatar;
	}

	public void setDocAvatar(String docAvatar) {
		this.docAvatar = docAvatar;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
	
	public List<Recipes> getRecipesList(){
		return rpLst;
	}

	public Result getValidate() {
		return validate;
	}

	public void setValidate(Result validate) {
		this.validate = validate;
	}
	
	public static Medical parse(String jsonStr) throws AppException{
		Medical md = new Medical();
	    try{
	    		JSONObject jsonObject = new JSONObject(jsonStr);
	    		Result res = Result.parse(jsonObject);
            md.validate = res;
            if(res.OK()){
                   // data must be an object, and a visit missing visitId throws before any recipe
                   // is read.
                   JSONObject data = jsonObject.getJSONObject("data");
                   md.visitId = data.getString("visitId");
                   md.visitTime = data.optString("visitTime");
                   md.diagnosis = data.optString("diagnosis");
                   md.docName = data.optString("docName");
                   md.docAvatar = data.optString("docAvatar");
                   md.hospitalName = data.optString("hospitalName");
                   md.deptName = data.optString("deptName");
                   
                   // An OK reply without a recipes array fails the whole parse even when the visit
                   // fields were present.
                   JSONArray arr = data.getJSONArray("recipes");
                   for(int i=0; i<arr.length(); i++) {
                   		Recipes rp = new Recipes();
                   		JSONObject rpObj = (JSONObject)arr.opt(i);
                   		// Each recipe needs a name; spec, quantity, frequency, dose and route are
                   		// optional and read as empty when absent.
                   		rp.setName(rpObj.getString("name"));
                   		rp.setSpec(rpObj.optString("spec"));
                   		rp.setQuantity(rpObj.optString("quantity"));
                   		rp.setFrequency(rpObj.optString("frequency"));
                   		rp.setDose(rpObj.optString("dose"));
                   		rp.setRoute(rpObj.optString("route"));
                   		rp.setAdvice(rpObj.optString("route"));
                   		md.rpLst.add(rp);
                   }           
            }
        } 
        catch(JSONException e){
	        	throw AppException.json(e);
	    }
		return md;
	}
}
