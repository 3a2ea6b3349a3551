/*
 * Photo upload steps: open a picker for images, copy the chosen content URI into a temporary file,
 * and save a bitmap as a JPEG at quality 80. Failures return null instead of throwing.
 */
package com.jalrafen.sdk.utils.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalrafen.sdk.utils.common.io.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoUploadUtils {

    private static final int UPLOAD_QUALITY = 80;

    /**
     * 从相册选图，结果以 requestCode 返回
     */
    public static void getFromAlbum(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 把选中的图片复制到 tempFile 并返回其路径；读取失败返回 null
     */
    public static String getPathIfFail(Context context, Uri uri, File tempFile) {
        try {
            // A content URI may have no file path, so its bytes are copied into tempFile to get
            // one. A null stream, or an IOException such as FileNotFoundException, gives null.
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            FileHelper.copyTo(in, tempFile);
            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 以 JPEG 压缩保存到 dir/name，返回该文件；失败返回 null
     */
    public static File compressUploadPhoto(Bitmap photo, String dir, String name) {
        // The directory must already exist; otherwise FileOutputStream throws
        // FileNotFoundException and null is returned. An existing file with this name is
        // overwritten.
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // When compress reports failure, the possibly partial file stays on disk and null is
            // returned.
            if (!photo.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed in finally on every path, and a close error is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
