/*
 * String helpers for a file's extension and name, plus a fixed temp folder path under external
 * storage.
 */
package net.zalneria.app.common;

import android.os.Environment;

/**
 * 文件操作工具
 */
public class FileUtils {

	/** 拍照、压缩图片的临时保存目录 */
	public static final String TEMP_IMAGE_SAVEPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/zalneria/temp/";

	/**
	 * 获取文件扩展名（不含点）
	 */
	public static String getFileFormat(String fileName) {
		if (StringUtils.isEmpty(fileName))
			return "";
		int point = fileName.lastIndexOf('.');
		// With no dot, lastIndexOf returns -1, so the whole name comes back; for example, "README"
		// gives "README".
		return fileName.substring(point + 1);
	}

	/**
	 * 从路径或地址中取文件名
	 */
	public static String getFileName(String filePath) {
		if (StringUtils.isEmpty(filePath))
			return "";
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}
}
