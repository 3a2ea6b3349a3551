/*
 * Builds fixed API and web base URLs and device description strings once, at class load. Each host
 * comes from the first entry of its array.
 */
package com.evrodor.dingbox.config;

import android.os.Build;

public class DingBoxConfig {

    /**
     * Only index 0 is picked below, so moving to another host means changing that index and
     * rebuilding.
     */
    private static final String[] apiHosts =
            new String[]{"https://sdk-api.pillbox.example", "https://sdk-api.stage.pillbox.example",
                    "http://sdk-api.test.pillbox.example"};
    public static final String apiHost = apiHosts[0];
    /**
     * Every API path is placed under /1.5/ on the chosen host.
     */
    public static final String apiBaseUrl = apiHost + "/1.5/";
    public static final String deviceModel = Build.MODEL;
    public static final String osVersion = Build.VERSION.RELEASE;
    /**
     * Wraps the OS release string in delimiters, in the form ";Android/<release>;".
     */
    public static final String osInfo = ";Android/" + osVersion + ";";
    public static final String deviceInfo = "/" + deviceModel;

    private static final String[] webHosts =
            new String[]{"https://sdk-web.pillbox.example", "https://sdk-web.stage.pillbox.example",
                    "http://sdk-web.test.pillbox.example"};

    public static final String webBaseUrl = webHosts[0] + "/1.5/";
    /**
     * URLs ending in a query key such as hwid= or medicineId= expect the caller to append the
     * value.
     */
    public static final String faqUrl = webBaseUrl + "faq?hwid=";
    public static final String feedbackUrl = webBaseUrl + "mdct-feedback";
    public static final String suggestionUrl = webBaseUrl + "mbox/suggestion?hwid=";
    public static final String planUrl = webBaseUrl + "mplan?hwid=";
    public static final String medicineDetailUrl = webBaseUrl + "medicine/detail?medicineId=";
    public static final String familyMemberUrl = webBaseUrl + "family-member?memberUserId=";
    public static final String simUrl = webBaseUrl + "sim?hwid=";

}
