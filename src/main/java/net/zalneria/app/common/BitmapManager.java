/*
 * Loads remote images into ImageView widgets. A cache hit is shown at once. Otherwise a
 * placeholder is shown, and a three-thread pool downloads the image, stores a soft reference in a
 * static cache and posts the result to the main thread. A static weak map records the last URL
 * requested for each view, so a late download is dropped if the view has since been given another
 * URL. It also decodes local files downsampled so that neither side exceeds 1000 pixels.
 */
package net.zalneria.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zalneria.app.AppException;
import net.zalneria.app.api.ApiClient;

/**
 * 异步加载网络图片，内存缓存，下载期间显示默认图片
 */
public class BitmapManager {

	/**
	 * Soft references let the runtime reclaim bitmaps under memory pressure, and a reclaimed entry
	 * reads as a miss in getCached; every access synchronizes on this map.
	 */
	private static final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys keep this map from holding discarded views alive.
	 */
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private Bitmap defaultBmp;

	public BitmapManager() {
	}

	public BitmapManager(Bitmap def) {
		this.defaultBmp = def;
	}

	public void setDefaultBmp(Bitmap bmp) {
		defaultBmp = bmp;
	}

	public Bitmap getDefaultBmp() {
		return defaultBmp;
	}

	public void loadBitmap(String url, ImageView imageView) {
		load(url, imageView, defaultBmp, false);
	}

	public void loadBitmap(String url, ImageView imageView, Bitmap defBmp) {
		load(url, imageView, defBmp, false);
	}

	public void loadCircleBitmap(String url, ImageView imageView) {
		load(url, imageView, defaultBmp, true);
	}

	public void loadCircleBitmap(String url, ImageView imageView, Bitmap defBmp) {
		load(url, imageView, defBmp, true);
	}

	/**
	 * 放入缓存
	 */
	public void putBitmap(String url, Bitmap bitmap) {
		synchronized (cache) {
			cache.put(url, new SoftReference<Bitmap>(bitmap));
		}
	}

	private static Bitmap getCached(String url) {
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(url);
			return ref == null ? null : ref.get();
		}
	}

	private void load(final String url, final ImageView imageView, final Bitmap defBmp, final boolean circle) {
		// This is recorded before any early return, so a pending download for a different URL no
		// longer applies to this view; a null URL is stored as an empty string.
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = StringUtils.isEmpty(url) ? null : getCached(url);
		if (bitmap != null) {
			imageView.setImageBitmap(circle ? ImageUtils.getCircleBitmap(bitmap) : bitmap);
			return;
		}
		if (defBmp != null)
			imageView.setImageBitmap(circle ? ImageUtils.getCircleBitmap(defBmp) : defBmp);
		if (StringUtils.isEmpty(url))
			return;
		pool.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = ApiClient.getNetBitmap(url);
				} catch (AppException e) {
					e.printStackTrace();
				}
				// A failed download leaves the placeholder in place and caches nothing.
				if (bmp == null)
					return;
				putBitmap(url, bmp);
				// The cache keeps the uncropped bitmap, so square and circular callers share one
				// entry.
				final Bitmap shown = circle ? ImageUtils.getCircleBitmap(bmp) : bmp;
				uiHandler.post(new Runnable() {
					public void run() {
						// 视图已被复用显示别的图片时不再设置
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(shown);
					}
				});
			}
		});
	}

	/**
	 * 从流中解码图片
	 */
	public static Bitmap revitionBitmapStream(InputStream in) throws IOException {
		return BitmapFactory.decodeStream(in);
	}

	/**
	 * 按比例缩小读入本地图片，长边不超过1000像素
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			throw new IOException("cannot decode " + path);
		int i = 0;
		// This finds the smallest shift that brings both sides to 1000 or less. For example,
		// 4032x3024 needs i=3 (504x378), which gives an inSampleSize of 8.
		while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
			i++;
		}
		options.inSampleSize = 1 << i;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, options);
		if (bm == null)
			throw new IOException("cannot decode " + path);
		return bm;
	}
}
