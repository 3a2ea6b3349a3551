/*
 * Stand-in for the phone's camera (android.hardware.Camera) as the pill-box SDK's photo screen
 * (CameraCaptureActivity) uses it, behind Robolectric's camera shadow: the camera offers one picture
 * size and one preview size, focuses at once when asked and takes a JPEG picture of what it sees, a
 * plain lit table (Robolectric's own camera has no sizes and hands over an empty picture).
 * Tests turn it on with @Config(shadows = PhoneCamera.class).
 */
package com.jalrafen.stub;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    /** The colour of the scene in front of the lens */
    public static final int SCENE_COLOR = 0xFFD8C8A8;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("picture-size-values", "1280x960");
        parameters.set("preview-size-values", "640x480");
        return parameters;
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        invokeAutoFocusCallback(true, camera);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        scene.eraseColor(SCENE_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        scene.recycle();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
