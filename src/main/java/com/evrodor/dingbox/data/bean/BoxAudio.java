/*
 * Describes one recorded prompt file of the box, named "<index>.pcm" in the app's audio directory,
 * with index 15 to 25. findAudio looks a file up by index, relocateFile points the object at that
 * directory and clears any file already there, and computeDuration estimates whole seconds from
 * the file size.
 */
package com.evrodor.dingbox.data.bean;

import android.content.Context;
import android.text.TextUtils;

import com.evrodor.dingbox.utils.StorageUtils;

import java.io.File;
import java.io.Serializable;

/**
 * dingbox语音
 */
public class BoxAudio implements Serializable {
  private int index;
  private String filePath;

  private int duration;

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }


  public String getFilePath() {
    return filePath;
  }


  /**
   * 删除该文件
   */
  public void deleteFile() {
    if (isFileExists()) {
      File file = new File(filePath);
      file.delete();
    }
  }


  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }


  /**
   * 搜索index对应的音频文件，index范围为15~25
   */
  public static BoxAudio findAudio(Context context, int index) {
    // Out-of-range indexes return null without touching storage; if no file has the matching name,
    // null is returned as well.
    if (index < 15 || index > 25) {
      return null;
    }

    File folder = StorageUtils.getAudioDir(context);
    File[] files = folder.listFiles();
    for (File file : files) {
      if ((index + ".pcm").equals(file.getName())) { // 找到该文件
        BoxAudio boxAudio = new BoxAudio();
        boxAudio.setIndex(index);
        boxAudio.setFilePath(file.getAbsolutePath());
        return boxAudio;
      }
    }
    return null;
  }

  public void relocateFile(Context context) {
    File localFolder = StorageUtils.getAudioDir(context);
    setFilePath(localFolder.getAbsolutePath() + File.separator + getIndex() + ".pcm");
    // Deletes whatever file already sits at the new path, so the path stays set but the file is
    // absent afterwards.
    deleteFile();
  }

  public boolean isFileExists() {
    return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
  }

  /**
   * 计算时长（返回整数，四舍五入）
   */
  public int computeDuration() {
    if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
      return duration;
    }
    // File size divided by 32000 and rounded: 48000 bytes gives 1.5, which rounds to 2. Sizes
    // below 16000 bytes round to 0 and are raised to 1. With no file, the last computed value is
    // returned, which is 0 if none was computed.
    duration = Math.round(new File(filePath).length() / 32000f);
    if (duration == 0) {
      duration = 1;
    }
    return duration;
  }
}
