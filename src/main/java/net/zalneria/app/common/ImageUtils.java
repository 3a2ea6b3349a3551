/*
 * Bitmap helpers that shrink a local photo and lower its JPEG quality until it fits a byte limit,
 * crop a bitmap to a centered circle, and save or load bitmaps in app-private files.
 */
package net.zalneria.app.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片操作工具
 */
public class ImageUtils {

	/**
	 * 压缩图片：按需缩小尺寸并降低JPEG质量，直到不大于maxSize字节，写到destPath
	 */
	public static void createCompressImage(Activity context, String srcPath, String destPath, long maxSize)
			throws IOException {
		Bitmap bm = BitmapManager.revitionImageSize(srcPath);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 90;
		bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		// Quality steps down 90, 80 and so on, stopping at 10, so the written file can still
		// exceed maxSize. A limit first met at quality 70 costs two re-encodes (80, then 70).
		while (bos.size() > maxSize && quality > 10) {
			bos.reset();
			quality -= 10;
			bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		File dest = new File(destPath);
		if (dest.getParentFile() != null && !dest.getParentFile().exists())
			dest.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			fos.write(bos.toByteArray());
		} finally {
			fos.close();
		}
	}

	/**
	 * 裁成圆形图片
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		// The square side is the shorter edge, and the source rect centers it; a 300x200 bitmap
		// uses columns 50 to 250.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap's pixels only where the circle was already painted, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 把图片保存到应用私有目录（openFileOutput）
	 */
	public static void saveImage(Context context, String fileName, Bitmap bitmap) throws IOException {
		if (bitmap == null || StringUtils.isEmpty(fileName))
			return;
		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		String format = FileUtils.getFileFormat(fileName).toLowerCase();
		// Only a name ending in png is saved as lossless PNG; any other name is written as JPEG at
		// quality 100.
		bitmap.compress("png".equals(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
	}

	/**
	 * 读取应用私有目录中保存的图片，没有则返回null
	 */
	public static Bitmap getBitmap(Context context, String fileName) {
		File f = context.getFileStreamPath(fileName);
		if (!f.exists())
			return null;
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}
}
