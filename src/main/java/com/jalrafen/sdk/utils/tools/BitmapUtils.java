/*
 * Bitmap helpers: file decoding that turns out-of-memory into null, solid-colour and circular
 * images, default avatars with centred initials, drawable-to-bitmap rendering and rotation. None
 * of them recycles the bitmaps it is given.
 */
package com.jalrafen.sdk.utils.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalrafen.sdk.core.constants.Constants;

public class BitmapUtils {

    private static final int COLOR_BITMAP_SIZE = 96;

    /**
     * 解码图片文件；文件不存在、无法解码或内存不足时返回 null
     */
    public static Bitmap secureDecodeFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            // decodeFile itself returns null when the file is missing or cannot be decoded, so
            // only OutOfMemoryError needs catching here.
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * 纯色方图（默认头像底色）
     */
    public static Bitmap getColorBitmap(int color) {
        // ARGB_8888 at a fixed 96 by 96 pixels, whatever size the image is later shown at.
        Bitmap bitmap = Bitmap.createBitmap(COLOR_BITMAP_SIZE, COLOR_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * 圆形图片；source 为 null 时返回 null
     */
    public static Bitmap getCircleBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        // The source is centre-cropped to a square of its shorter side: a 200×100 source gives
        // size 100, left 50 and top 0, so columns 50 to 149 are used.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle must be drawn first. SRC_IN then keeps source pixels only where the
        // circle already has alpha, so the corners stay transparent; with the steps swapped the
        // whole square would show.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * 默认头像：按 uid 取底色的圆，中间写名字缩写
     */
    public static Bitmap getDefaultHeadBitmap(long uid, int width, int height, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Constants.getDefaultAvatarColor(uid));
        // The radius is half the shorter side, so the circle fits a non-square bitmap.
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        if (text != null && text.length() > 0) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(Math.min(width, height) / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative and descent is positive, so subtracting their mean from the
            // centre puts the middle of the glyphs on the bitmap centre rather than the baseline.
            canvas.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2, paint);
        }
        return bitmap;
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the bitmap held by the drawable itself instead of drawing a new one.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, as a ColorDrawable does, so the size is
        // clamped to at least 1 pixel because createBitmap rejects zero or negative sizes.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap rotateImage(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter is true for smoother output. For angles that are not a multiple of 90 the result
        // is larger than the source, to hold the rotated corners.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
