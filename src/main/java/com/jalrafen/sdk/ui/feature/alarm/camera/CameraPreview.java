/*
 * SurfaceView that drives a Camera supplied from outside through its holder callbacks. Creating
 * the surface binds and starts the preview, a change stops and restarts it on the same holder, and
 * destruction stops it. The view never opens or releases the camera. setCamera swaps the instance
 * that later callbacks use, and a null camera turns every callback into a no-op.
 */
package com.jalrafen.sdk.ui.feature.alarm.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalrafen.sdk.core.sdk.utils.LogUtils;

import java.io.IOException;

/**
 * Surface showing the camera preview; it starts when the surface exists and stops when it goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();
    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    /**
     * Does not restart the preview; the new camera is first used at the next surface callback.
     */
    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            // Stopping a preview that is not running may throw, so any error is swallowed before
            // the restart.
            mCamera.stopPreview();
        } catch (Exception ignored) {
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            LogUtils.e(TAG, e);
        }
    }
}
