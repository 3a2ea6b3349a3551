/*
 * Resolves and creates the directory for saved images, builds file paths inside it, and deletes
 * single files or whole directory trees.
 */
package com.jalrafen.sdk.utils.tools;

import com.jalrafen.sdk.core.app.BaseApplication;

import java.io.File;

public class FileUtils {

    private static final String IMAGE_DIR = "memo_image";

    /**
     * 图片（头像、药品照片）保存目录，文件名为其 MD5 的十六进制串
     */
    public static String getOutImagePath() {
        // getExternalFilesDir returns null when external storage is unavailable, and the image
        // folder then goes under internal storage instead.
        File dir = BaseApplication.getContext().getExternalFilesDir(IMAGE_DIR);
        if (dir == null) {
            dir = new File(BaseApplication.getContext().getFilesDir(), IMAGE_DIR);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Builds the path only; the named file is not created.
     */
    public static String getOutImageFilePath(String fileName) {
        return getOutImagePath() + File.separator + fileName;
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first because File.delete fails on a non-empty directory. The
        // return value reflects only the top-level delete.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }
}
