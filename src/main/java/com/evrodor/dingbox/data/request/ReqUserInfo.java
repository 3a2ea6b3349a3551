/*
 * Request body holding an app user id and an app secret. Both are stored as given and written
 * under their field names.
 */
package com.evrodor.dingbox.data.request;

import com.evrodor.dingbox.common.NotProguard;

@NotProguard
public class ReqUserInfo {

    private String appSecret;
    private String appUserId;

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }
}
