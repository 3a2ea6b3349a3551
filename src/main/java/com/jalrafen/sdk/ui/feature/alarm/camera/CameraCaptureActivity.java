/*
 * Runs a full-screen camera screen: onStart opens the camera, fits its picture and preview sizes
 * to the screen and attaches a CameraPreview to mLayout, and onStop releases the camera again. A
 * capture tap autofocuses and then takes a picture. The JPEG reaches mPicture, which decodes it,
 * turns it upright, scales it to the screen and writes a main image and a smaller square crop.
 * Each file gets a path built from the MD5 hex of its own bytes. A result intent then carries both
 * names, both digests, an error code and the caller's item index, and the activity finishes. The
 * static isCaptureActivity flag, tied to one instance through sCaptureOwner, decides whether
 * capture taps do anything.
 */
package com.jalrafen.sdk.ui.feature.alarm.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.ui.base.BaseActivity;
import com.jalrafen.sdk.utils.tools.BitmapUtils;
import com.jalrafen.sdk.utils.tools.FileUtils;
import com.jalrafen.sdk.utils.tools.MD5Generator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraCaptureActivity extends BaseActivity {

    /**
     * Error codes returned under CAMERA_RESULT; onPictureTaken only ever sends ERROR_NONE or
     * ERROR_WRITE_FILE.
     */
    static final int ERROR_NONE = 0;
    static final int ERROR_INSUFFICIENT_STORAGE = 1;
    static final int ERROR_WRITE_FILE = 2;

    /**
     * Result intent keys: the PATH keys carry the MD5 hex strings that name the saved files, and
     * the MD5 keys carry the raw digest bytes.
     */
    public static final String CAMERA_IMG_PATH = "CAMERA_IMG_PATH";
    public static final String CAMERA_IMG_MD5 = "CAMERA_IMG_MD5";

    public static final String THUMNAIL_IMG_PATH = "THUMNAIL_IMG_PATH";
    public static final String THUMNAIL_IMG_MD5 = "THUMNAIL_IMG_MD5";

    /**
     * Key for the caller's item index, read from the launching intent and returned unchanged with
     * the result.
     */
    public static final String CAMERA_ITEM_POS = "CAMERA_ITEM_INDEX";

    public static final String CAMERA_RESULT = "CAMERA_RESULT";
    /**
     * Set to true in initData and back to false in onDestroy of the screen that set it last. A
     * capture tap is ignored while it is false.
     */
    public static boolean isCaptureActivity = false;

    /**
     * Last instance to run initData; onDestroy clears isCaptureActivity only while this is still
     * the owner, so destroying an older screen does not disable a newer one.
     */
    private static CameraCaptureActivity sCaptureOwner;

    protected static final String TAG = "CameraCaptureActivity";
    // 照片的JPEG压缩质量
    static final int IMAGE_QUALITY = 70;
    // 缩略图的JPEG压缩质量
    static final int THUMBNAIL_QUALITY = 30;

    private View mCameraSwitcher;
    private ImageView mCaptureButton;
    private Button mCancelButton;
    private View mOperationArea;
    /**
     * Measured height of the control bar, read once after the first layout and zero before that;
     * generateThumnail subtracts it so the crop centres on the area above the controls.
     */
    private int mOperationHeight;
    /**
     * Reset to 1 in onStart whenever the camera is reopened, and otherwise changed only by the
     * camera-switch button.
     */
    int cameraPosition = 1; // 0为前置，1为后置
    TextView mTip;
    private FrameLayout mLayout;

    /**
     * Screen size in pixels from the display metrics; used both to pick camera sizes and as the
     * exact size the saved image is scaled to.
     */
    private int mscreenWidth;

    private int mscreenHeight;

    /**
     * Item index from the CAMERA_ITEM_POS extra; stays 0 when the launching intent has no extras.
     */
    private int mindex;
    @Override
    protected void setContentViewCreate() {
        setContentView(R.layout.activity_camera_capature);
    }

    @Override
    protected void setToolbarView() {
    }

    @Override
    protected void initView() {
        mCameraSwitcher = findViewById(R.id.camera_switcher);
        mCaptureButton = (ImageView) findViewById(R.id.take_capture);
        mCancelButton = (Button) findViewById(R.id.cancel_capture);
        mOperationArea = findViewById(R.id.camera_operation_area);
        mTip = (TextView) findViewById(R.id.photo_tip);
        mLayout = (FrameLayout) findViewById(R.id.camera_preview);
        mCaptureButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        mCameraSwitcher.setOnClickListener(this);
        mHeaderStatusView.setVisibility(View.GONE);
        mTitleLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        // Claim the capture flag and record this instance as its owner; see onDestroy.
        isCaptureActivity = true;
        sCaptureOwner = this;
        int cameracount = Camera.getNumberOfCameras();
        // With one camera or none there is nothing to switch to, so the switch button is hidden.
        if(cameracount <= 1){
            mCameraSwitcher.setVisibility(View.GONE);
        }

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The tip shows by default; only an explicit false in the extras hides it.
                boolean isShowTip = bundle.getBoolean("show_camera_tip", true);
                mTip.setVisibility(isShowTip ? View.VISIBLE : View.GONE);
                mindex = getIntent().getIntExtra(CAMERA_ITEM_POS, 0);
            }
        }
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        mscreenWidth = metrics.widthPixels;
        mscreenHeight = metrics.heightPixels;

        // The control bar's height is only known after layout, so it is read in a global layout
        // listener that runs once.
        ViewTreeObserver vto = mOperationArea.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16, and older releases only have
                // the removeGlobalOnLayoutListener name. Removing the listener keeps the height
                // from being read again on every later layout pass.
                if (Build.VERSION.SDK_INT >= 16) {
                    mOperationArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mOperationArea.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                mOperationHeight = mOperationArea.getMeasuredHeight();
            }
        });

    }

    @Override
    public void onDebounceClick(View v) {
        // Focus first, then shoot from the callback. If mCamera is null or the camera rejects the
        // call, the exception is swallowed and the tap does nothing.
        if (v.getId() == mCaptureButton.getId()) {
            if (isCaptureActivity) {
                try {
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {

                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // A failed focus still shoots on the front camera (cameraPosition 0).
                            // On the rear camera the picture is skipped and the user has to tap
                            // again.
                            if (success) {
                                mCamera.takePicture(null, null, mPicture);
                            } else {
                                if (cameraPosition == 0) {
                                    mCamera.takePicture(null, null, mPicture);
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                }

            }

        } else if (v.getId() == mCancelButton.getId()) {
            onBackPressed();
        } else if (v.getId() == mCameraSwitcher.getId()) {
            // Scan camera ids for the first one facing the other way. On that id, release the
            // current camera, then open, size, orient and restart the preview. If no camera faces
            // the other way, nothing changes.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraPosition == 1) {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 现在是后置
                        // ，变更为前置
                        releaseCamera();
                        mCamera = Camera.open(i);
                        // Height goes in as the width argument, matching the 90-degree display
                        // orientation set on the next line.
                        setCameraSize(mscreenHeight, mscreenWidth);
                        mCamera.setDisplayOrientation(90);
                        try {
                            mCamera.setPreviewDisplay(mPreview.getHolder());
                        } catch (IOException e) {
                            LogUtils.e(TAG, e);
                        }
                        mCamera.startPreview();
                        cameraPosition = 0;
                        break;
                    }
                } else {
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        // 现在是前置， 变更为后置
                        releaseCamera();
                        mCamera = Camera.open(i);
                        setCameraSize(mscreenHeight, mscreenWidth);
                        mCamera.setDisplayOrientation(90);
                        try {
                            mCamera.setPreviewDisplay(mPreview.getHolder());
                        } catch (IOException e) {
                            LogUtils.e(TAG, e);
                        }
                        mCamera.startPreview();
                        cameraPosition = 1;
                        break;
                    }
                }

            }

        }
    }

    @Override
    protected void onDestroy() {
        if (sCaptureOwner == this) {
            isCaptureActivity = false;
            sCaptureOwner = null;
        }
        super.onDestroy();
    }

    private Camera mCamera;
    private CameraPreview mPreview;

    @Override
    protected void onStart() {
        super.onStart();
        // Each start reopens camera id 0 and resets cameraPosition to 1, so a switch made before
        // onStop is not kept.
        mCamera = getCameraInstance();
        cameraPosition = 1;
        if (mCamera == null) {
            // No camera could be opened, so the screen closes without setting a result.
            this.finish();
        } else {
            setCameraSize(mscreenHeight, mscreenWidth);

            // The preview view is created and added only once; later starts hand it the newly
            // opened camera.
            if (mPreview == null) {
                mPreview = new CameraPreview(this, mCamera);
                mLayout.addView(mPreview);
            } else {
                mPreview.setCamera(mCamera);
            }
        }
    }

    private boolean isFrontCamera() {
        if (cameraPosition == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the size closest to w by h. A candidate replaces the current best only when neither
     * its width gap nor its height gap is larger, and an exact match stops the scan. For
     * 1920x1080, 1280x720 (gaps 640,360) is taken first, then 1920x1080 (0,0) replaces it and ends
     * the loop. After 1900x1100 (20,20), a later 1920x1200 (0,120) would not win, because its
     * height gap grew. The first entry is always accepted, and an empty list throws on get(0).
     */
    private Camera.Size chooseSize(int w, int h, List<Camera.Size> lsize) {
        int minW = Integer.MAX_VALUE, minH = Integer.MAX_VALUE;
        int targetI = 0;
        for (int i = 0; i < lsize.size(); i++) {
            Camera.Size size = lsize.get(i);
            LogUtils.d(TAG, "camera size:" + size.width + "|" + size.height);
            int tempW = Math.abs(size.width - w);
            int tempH = Math.abs(size.height - h);
            if (tempW <= minW && tempH <= minH) {
                minW = tempW;
                minH = tempH;
                targetI = i;
                if (minW == 0 && minH == 0) {
                    break;
                }
            }

        }

        return lsize.get(targetI);
    }

    /**
     * Applies the closest supported picture size and the closest preview size in one setParameters
     * call; mCamera must already be open.
     */
    private void setCameraSize(int w, int h) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> lsize = parameters.getSupportedPictureSizes();
        Camera.Size target = chooseSize(w, h, lsize);

        LogUtils.i(TAG, "setCameraSize:" + target.width + "|" + target.height);
        parameters.setPictureSize(target.width, target.height);

        List<Camera.Size> psize = parameters.getSupportedPreviewSizes();
        target = chooseSize(w, h, psize);

        LogUtils.i(TAG, "setPreviewSize:" + target.width + "|" + target.height);
        parameters.setPreviewSize(target.width, target.height);

        mCamera.setParameters(parameters);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on stop frees the camera for other apps; onStart opens it again.
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops focus and preview before release; setting mCamera to null makes repeated calls do
     * nothing.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * Opens camera id 0 and returns null instead of throwing when it cannot be opened.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(0); // attempt to get a Camera instance

        } catch (Exception e) {

            e.printStackTrace();
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            int result = ERROR_NONE;
            Camera.Size size = camera.getParameters().getPictureSize();

            byte[] md5 = null, thumnailmd5 = null;
            String md5String = null, thumnailmd5String = null;

            try {
                long start1 = System.currentTimeMillis();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // compress writes the screen-sized JPEG into baos and returns the cropped bitmap
                // used for the thumbnail.
                Bitmap thumnail = compress(data, baos, size);
                byte[] compressdata;
                // For the front camera the crop is rotated 180 degrees. The main image bytes are
                // then re-encoded from that rotated crop at quality 100, replacing what compress
                // wrote into baos.
                if (isFrontCamera()) {
                    // 前置摄像头的图像旋转180度
                    thumnail = BitmapUtils.rotateImage(thumnail, 180);
                    baos = new ByteArrayOutputStream();
                    thumnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    compressdata = baos.toByteArray();
                } else {
                    compressdata = baos.toByteArray();
                }
                // Each file is named by the hex MD5 of its own bytes, so identical output maps to
                // the same path.
                md5 = MD5Generator.getMD5(compressdata);
                md5String = MD5Generator.byteToHexString(md5);
                File pictureFile = new File(FileUtils.getOutImageFilePath(md5String));
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(compressdata);
                } finally {
                    fos.close();
                }
                baos.close();

                // The thumbnail comes from the same crop, already rotated for the front camera,
                // encoded at THUMBNAIL_QUALITY.
                ByteArrayOutputStream thumnailaos = new ByteArrayOutputStream();
                thumnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, thumnailaos);
                byte[] thumnaildata = thumnailaos.toByteArray();
                thumnailmd5 = MD5Generator.getMD5(thumnaildata);
                thumnailmd5String = MD5Generator.byteToHexString(thumnailmd5);
                File thumnailFile = new File(FileUtils.getOutImageFilePath(thumnailmd5String));
                FileOutputStream thumanilfos = new FileOutputStream(thumnailFile);
                try {
                    thumanilfos.write(thumnailaos.toByteArray());
                } finally {
                    thumanilfos.close();
                }
                thumnailaos.close();
                // The crop is recycled only after both encodings have used it.
                thumnail.recycle();

                long durate = System.currentTimeMillis();
                LogUtils.d(TAG,
                        "Succeed :" + pictureFile.getPath() + "|" + thumnailFile.getPath() + " TIME: "
                                + (durate - start1) + "thread requestId:" + Thread.currentThread().getId());
            } catch (FileNotFoundException e) {
                // A failed open or write sets ERROR_WRITE_FILE and skips the remaining saves.
                LogUtils.d(TAG, "File not found: " + e.getMessage());
                result = ERROR_WRITE_FILE;
            } catch (IOException e) {
                result = ERROR_WRITE_FILE;
                LogUtils.d(TAG, "Error accessing file: " + e.getMessage());
            }

            // The result goes back as RESULT_OK in every case, so callers tell failure by
            // CAMERA_RESULT. Any name or digest not reached before an exception is sent as null.
            Intent i = new Intent();
            i.putExtra(CAMERA_IMG_PATH, md5String);
            i.putExtra(CAMERA_IMG_MD5, md5);
            i.putExtra(THUMNAIL_IMG_PATH, thumnailmd5String);
            i.putExtra(THUMNAIL_IMG_MD5, thumnailmd5);
            i.putExtra(CAMERA_RESULT, result);
            i.putExtra(CAMERA_ITEM_POS, mindex);
            setResult(RESULT_OK, i);
            finish();
        }

        // Crops a square of side 2r, centred horizontally on the screen and vertically on the area
        // above the control bar. Width or height is trimmed only where the square runs past the
        // right or bottom edge. Example: a 1080x1920 screen, a 320 control bar and r 300 give
        // centre (540, 800), origin (240, 500) and a 600x600 crop.
        private Bitmap generateThumnail(Bitmap src) {
            int centerx = mscreenWidth / 2;
            int centery = (mscreenHeight - mOperationHeight) / 2;
            int r = getResources().getDimensionPixelSize(R.dimen.dimen_camera_circle_radius);
            int x = centerx - r;
            int y = centery - r;

            int width = r * 2;
            int height = r * 2;
            if (x + width > src.getWidth()) {
                width = src.getWidth() - x;
            }

            if (y + height > src.getHeight()) {
                height = src.getHeight() - y;
            }

            return Bitmap.createBitmap(src, x, y, width, height);
        }

        // Decodes the capture at full size in RGB_565 and rotates it 90 degrees to portrait. It
        // then scales each axis separately to exactly the screen size, so the aspect ratio follows
        // the screen. Example: a 1920x1080 capture becomes 1080x1920 and, on a 1080x1920 screen,
        // is scaled by 1 on both axes. The screen-sized JPEG goes into baos at IMAGE_QUALITY. Each
        // intermediate bitmap is recycled once the next one has been made from it.
        private Bitmap compress(byte[] data, ByteArrayOutputStream baos, Camera.Size size) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inPurgeable = true;
            opts.inSampleSize = 1;
            Bitmap org = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int orgwidth = org.getWidth();
            int orgHeight = org.getHeight();
            LogUtils.i(TAG, "width:" + org.getWidth() + ",Height:" + org.getHeight());

            Bitmap rotateBitmap = BitmapUtils.rotateImage(org, 90);

            org.recycle();
            float rW = rotateBitmap.getWidth();
            float rH = rotateBitmap.getHeight();

            Matrix matrix = new Matrix();
            //计算缩放比例
            matrix.postScale(mscreenWidth / rW, mscreenHeight / rH);
            Bitmap screenBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, (int) rW, (int) rH, matrix, true);
            rotateBitmap.recycle();
            int quality = IMAGE_QUALITY;

            LogUtils.i(TAG, "width:" + screenBitmap.getWidth() + ",Height:" + screenBitmap.getHeight());
            screenBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

            Bitmap thumnail = generateThumnail(screenBitmap);
            screenBitmap.recycle();
            LogUtils.d(TAG, "bmp org:" + orgwidth + "|" + orgHeight);

            return thumnail;
        }
    };
}
