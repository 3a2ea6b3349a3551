/*
 * Opens the gallery picker on create, loads the chosen image as a Bitmap and decodes a QR code
 * from its pixels with zxing. A background thread then sends the text to the server. With an
 * optFlag extra the text goes to putQrText, and a successful reply opens its URL in an in-app web
 * view; without it the text is used to add a doctor. A Handler brings the outcome back to the UI
 * thread, and every path ends in finish().
 */
package net.zalneria.app.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.InputStream;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.zalneria.app.AppException;
import net.zalneria.app.R;
import net.zalneria.app.api.ApiClient;
import net.zalneria.app.bean.QrTextResult;
import net.zalneria.app.bean.Result;
import net.zalneria.app.common.UIHelper;

/**
 * 扫描二维码：从相册选一张二维码图片解码。
 * 网页传来操作标识（optFlag）时把内容交给服务器并打开返回的页面，否则按二维码添加医生。
 */
public class CaptureActivity extends BaseActivity {

	/**
	 * Request code matched in onActivityResult to recognise the picker's reply.
	 */
	private static final int PICK = 1;
	private String optFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when started without the extra, which selects the add-doctor branch in handle.
		optFlag = getIntent().getStringExtra("optFlag");
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, a different request or a missing URI simply closes the screen
		// without decoding.
		if (requestCode != PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
			finish();
			return;
		}
		Bitmap bmp = load(data.getData());
		String text = bmp == null ? null : decode(bmp);
		if (text == null) {
			UIHelper.ToastMessage(this, R.string.qr_not_found);
			finish();
			return;
		}
		handle(text);
	}

	private Bitmap load(Uri uri) {
		try {
			// First route streams the content URI. If that throws, the catch looks up the
			// MediaStore DATA path and decodes the file instead. Either route can give null, which
			// onActivityResult reports as no QR code found.
			InputStream in = getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				if (in != null)
					in.close();
			}
		} catch (Exception e) {
			String path = null;
			Cursor cur = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst())
					path = cur.getString(0);
				cur.close();
			}
			return path == null ? null : BitmapFactory.decodeFile(path);
		}
	}

	/**
	 * 用 zxing 解出图片中的二维码内容，没有时返回null
	 */
	static String decode(Bitmap bmp) {
		// Copies all w*h ARGB pixels into one array with row stride w; a 400x300 image gives
		// 120000 ints. HybridBinarizer turns them into black and white, and any of the three zxing
		// failures is reported as null.
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		try {
			return new QRCodeReader().decode(bb).getText();
		} catch (NotFoundException e) {
			return null;
		} catch (ChecksumException e) {
			return null;
		} catch (FormatException e) {
			return null;
		}
	}

	private void handle(final String text) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// what 1 means success, 0 a server rejection with a Result in obj, and -1 an
				// AppException. obj is a QrTextResult only on a successful optFlag request.
				// setResult(RESULT_OK) is set only on success.
				if (msg.what == 1) {
					if (msg.obj instanceof QrTextResult) {
						QrTextResult qr = (QrTextResult) msg.obj;
						UIHelper.showInnerWebview(CaptureActivity.this, "", qr.getUrl());
					} else {
						UIHelper.ToastMessage(CaptureActivity.this, R.string.add_doctor_success);
					}
					setResult(RESULT_OK);
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(CaptureActivity.this, ((Result) msg.obj).getErrorMessage());
				} else {
					((AppException) msg.obj).makeToast(CaptureActivity.this);
				}
				finish();
			}
		};
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					if (optFlag != null) {
						QrTextResult qr = ApiClient.putQrText(mAppContext, text, optFlag);
						// On rejection the Result from getValidate is sent rather than the
						// QrTextResult, so the what==0 branch can cast obj to Result.
						msg.what = qr.getValidate().OK() ? 1 : 0;
						msg.obj = qr.getValidate().OK() ? qr : qr.getValidate();
					} else {
						Result res = ApiClient.addDoctor(mAppContext, text, "");
						msg.what = res.OK() ? 1 : 0;
						msg.obj = res;
					}
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
