package com.google.zxing.client.android.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the zxing Barcode Scanner app's CameraManager: the phone's back camera
 * (android.hardware.Camera), its preview on the given surface and its preview frames.
 */
public final class CameraManager {

    private Camera mCamera;
    private boolean mPreviewing;
    private Handler mFrameHandler;
    private int mFrameWhat;

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (CameraManager.this) {
                if (mFrameHandler != null) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    mFrameHandler.obtainMessage(mFrameWhat, size.width, size.height, data).sendToTarget();
                    mFrameHandler = null;
                }
            }
        }
    };

    public CameraManager(Context context) {
    }

    /**
     * This stub sets no camera parameters, unlike the app, which sets up preview size, focus and
     * flash when it opens the camera.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("no back camera");
            }
        }
        mCamera.setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return mCamera != null;
    }

    public synchronized void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    /**
     * No autofocus is started here, while the app's startPreview also starts its autofocus
     * manager.
     */
    public synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
            mPreviewing = false;
            mFrameHandler = null;
        }
    }

    public synchronized void setTorch(boolean on) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null && modes.contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Sends the next preview frame to handler as message what: obj the NV21 data, arg1 and arg2
     * its width and height. Frames nobody asked for are dropped.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (mCamera != null && mPreviewing) {
            mFrameHandler = handler;
            mFrameWhat = what;
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }
}
