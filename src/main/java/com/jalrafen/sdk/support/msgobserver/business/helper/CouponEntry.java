/*
 * Holds coupon sharing settings read from a JSON object as strings, and keeps that object so
 * toString can return its text.
 */
package com.jalrafen.sdk.support.msgobserver.business.helper;

import org.json.JSONObject;

public class CouponEntry {


    public String ver ="";
    public  String share_text_en ="";
    public  String share_text_zh ="";
    public  String accpeted_dis ="5";
    public  String invited_dis ="20";
    public  String totoal_dis ="50";
    public  String special ="0";


    JSONObject jsonObject;


    public CouponEntry(){}

    public CouponEntry(JSONObject js ) {
        // A null object leaves the field defaults in place, and toString then returns an empty
        // string.
        if(js!=null) {
            jsonObject =js;
            // Missing keys fall back to the same defaults as the fields, except ver, which becomes
            // "1" here but stays "" with the no-arg constructor.
            ver = js.optString("ver","1");
            share_text_en = js.optString("share_text_en", "");
            share_text_zh = js.optString("share_text_zh", "");
            accpeted_dis = js.optString("accpeted_dis", "5");
            invited_dis  = js.optString("invited_dis", "20");
            totoal_dis = js.optString("totoal_dis", "50");
            special =   js.optString("special", "0");
        }

    }

    @Override
    public String toString() {
        return jsonObject!=null?jsonObject.toString():"";
    }
}
