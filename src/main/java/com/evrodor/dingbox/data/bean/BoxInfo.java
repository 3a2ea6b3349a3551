/*
 * Holds one box's name, token, status, extra BoxConfigInfo and a colon-separated address. The
 * address can be set from a 12-character digit string and read back without its colons.
 */
package com.evrodor.dingbox.data.bean;

import android.text.TextUtils;

import com.evrodor.boxble.modle.BoxConfigInfo;

import java.io.Serializable;

/**
 * dingbox信息
 */

public class BoxInfo implements Serializable {

  /**
   * 盒子状态信息
   */
  private int status;
  private BoxConfigInfo extraInfo;
  private String boxName;
  private String boxToken;
  private String boxAddress;

  public String getBoxName() {
    return boxName;
  }

  public void setBoxName(String boxName) {
    this.boxName = boxName;
  }

  public String getBoxAddress() {
    return boxAddress;
  }

  /**
   * Reverses the colon form: "A1:B2:C3:D4:E5:F6" gives "A1B2C3D4E5F6".
   */
  public String getAddressWithoutColons() {
    return boxAddress.replace(":", "");
  }

  /**
   * digitAddress为盒子地址digits形式
   */
  public void setAddressFromDigits(String digitAddress) {
    // Needs at least 12 characters; any extra ones are ignored, and shorter or empty input leaves
    // boxAddress unchanged. Example: "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
    if (!TextUtils.isEmpty(digitAddress) && digitAddress.length() >= 12) {
      boxAddress = digitAddress.substring(0, 2)
          + ':' + digitAddress.substring(2, 4)
          + ':' + digitAddress.substring(4, 6)
          + ':' + digitAddress.substring(6, 8)
          + ':' + digitAddress.substring(8, 10)
          + ':' + digitAddress.substring(10, 12);
    }
  }

  public void setBoxAddress(String boxAddress) {
    this.boxAddress = boxAddress;
  }

  public String getBoxToken() {
    return boxToken;
  }

  public void setBoxToken(String boxToken) {
    this.boxToken = boxToken;
  }

  public BoxConfigInfo getExtraInfo() {
    return extraInfo;
  }

  public void setExtraInfo(BoxConfigInfo extraInfo) {
    this.extraInfo = extraInfo;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override public String toString() {
    return "BoxInfo{" +
        "status=" + status +
        ", extraInfo=" + extraInfo +
        ", boxToken='" + boxToken + '\'' +
        ", boxAddress='" + boxAddress + '\'' +
        ", boxName='" + boxName + '\'' +
        '}';
  }
}
