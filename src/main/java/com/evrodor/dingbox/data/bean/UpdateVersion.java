/*
 * Serializable bean describing an available app version: name, download location, description, MD5
 * checksum and release date, all strings with getters and setters. It has no SerializedName
 * annotations, so when Gson fills it the JSON keys must match the field names exactly. Every field
 * stays null until it is set.
 */
package com.evrodor.dingbox.data.bean;

import java.io.Serializable;

public class UpdateVersion implements Serializable {
    /** 版本信息 */
    private String versionName;
    /** 下载地址 */
    private String downloadUrl;
    /** 版本描述信息 */
    private String updateContent;
    /** md5校验码 */
    private String md5;
    /** 发布日期 */
    private String releaseDate;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }
}
