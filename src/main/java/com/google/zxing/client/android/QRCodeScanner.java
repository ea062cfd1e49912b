/*
 * Shows a barcode-scanning camera preview inside a container that the caller supplies. start()
 * builds a fresh CameraManager and SurfaceView and puts the surface and the viewfinder overlay
 * into the container. It then opens the camera either at once or when surfaceCreated reports the
 * surface, and a CaptureActivityHandler is created once the camera driver opens. handleDecode
 * takes a decoded Result, beeps and vibrates as configured, and hides the viewfinder; scan() posts
 * restart_preview to resume scanning. stop() quits the handler, closes the beep player and the
 * camera, and detaches both views, while isStarted makes repeated start or stop calls do nothing.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.client.android.result.ResultHandlerFactory;

import java.io.IOException;

/**
 * This scanner opens the camera and does the actual scanning on a background thread. It draws a viewfinder to help the user place the barcode correctly
 * inside the given container.
 */
public class QRCodeScanner implements SurfaceHolder.Callback {

  /**
   * Vibration length in milliseconds, passed to Vibrator.vibrate after each decode when vibrate is
   * on.
   */
  private static final long VIBRATE_DURATION = 200L;

  private static final String TAG = QRCodeScanner.class.getSimpleName();

  /**
   * Set true in surfaceCreated and false in surfaceDestroyed; start uses it to choose between
   * opening the camera now and waiting for the callback, and stop uses it to decide whether the
   * callback must be removed.
   */
  private boolean hasSurface;
  private BeepManager beepManager;
  /**
   * Stays null until initCamera opens the camera; start and stop clear it, so each start gets a
   * new handler bound to that start's CameraManager.
   */
  private CaptureActivityHandler handler;
  private ViewfinderView viewfinderView;
  private boolean vibrate;
  private CameraManager cameraManager;
  private Activity activity;
  private ViewGroup container;
  /**
   * Guards start, stop, scan and setTorch, so calls made out of order are ignored.
   */
  private boolean isStarted;

  private SurfaceView surfaceView;

  public QRCodeScanner(Activity activity, ViewGroup container) {
    this.activity = activity;
    this.container = container;
    this.hasSurface = false;
    // Created once and reused, so the same overlay is detached by stop and added to the container
    // again by each start.
    this.viewfinderView = new ViewfinderView(this.activity);
  }

  public void setVibrate(boolean vibrate) {
    this.vibrate = vibrate;
  }

  public void setBeepResource(int resource) {
    // Without this call beepManager stays null and every beep step is skipped.
    this.beepManager = new BeepManager(this.activity, resource);
  }

  public synchronized void start() {
    if (!isStarted) {
      Application application = this.activity.getApplication();
      cameraManager = new CameraManager(application);

      // 处理关闭repeat -> scan -> stop -> repeat..的重新开启摄像头
      viewfinderView.setCameraManager(cameraManager);
      // Clearing the handler lets initCamera build a new one for the new CameraManager.
      handler = null;
      resetStatusView();

      // 创建新的SurfaceView
      surfaceView = new SurfaceView(this.activity);
      // Every existing child of the container is removed; the surface is added before the
      // viewfinder, so the overlay is drawn on top of the preview.
      container.removeAllViews();
      container.addView(surfaceView);
      container.addView(viewfinderView);

      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      if (hasSurface) {
        // The surface still exists, so surfaceCreated() won't be called; init the camera here.
        initCamera(surfaceHolder);
      } else {
        // Install the callback and wait for surfaceCreated() to init the camera.
        surfaceHolder.addCallback(this);
      }

      if (this.beepManager != null) {
        this.beepManager.updatePrefs();
      }
      isStarted = true;
    }
  }

  public synchronized void stop() {
    if (isStarted) {
      if (handler != null) {
        // The handler is quit and cleared before the camera driver closes; the next start creates
        // a new one.
        handler.quitSynchronously();
        handler = null;
      }
      if (beepManager != null) {
        beepManager.close();
      }
      cameraManager.closeDriver();
      // While the surface is still pending, removing the callback keeps a late surfaceCreated from
      // opening the camera after stop.
      if (!hasSurface) {
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.removeCallback(this);
      }

      // 关闭之前移除surfaceView
      ((ViewGroup)surfaceView.getParent()).removeView(surfaceView);
      ((ViewGroup)viewfinderView.getParent()).removeView(viewfinderView);

      isStarted = false;
    }
  }

  public synchronized void scan() {
    if (this.isStarted) {
      // A zero delay posts restart_preview right away and makes the viewfinder visible again.
      restartPreviewAfterDelay(0L);
    }
  }

  public void setTorch(boolean newSetting) {
    if(this.isStarted) {
      cameraManager.setTorch(newSetting);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Ignores a null holder and repeated calls while a surface is already known, so the camera is
    // opened only once per surface.
    if (!hasSurface && holder != null) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only the flag is cleared; the camera is released in stop.
    hasSurface = false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  /**
   * A valid barcode has been found, so give an indication of success.
   *
   * @param rawResult   The contents of the barcode.
   * @param scaleFactor amount by which thumbnail was scaled
   * @param barcode     A greyscale bitmap of the camera data which was decoded.
   */
  void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
    // The handler returned by the factory is not kept.
    ResultHandlerFactory.makeResultHandler(this, rawResult);
    // A null bitmap means the result did not come from the live preview, so no beep plays;
    // vibration still depends only on the vibrate flag.
    boolean fromLiveScan = barcode != null;
    Log.e("Rowan", "handleDecode fromLiveScan = " + fromLiveScan);
    if (fromLiveScan) {
      if (beepManager != null) {
        beepManager.playBeepSound();
      }
    }
    if (vibrate) {
      Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(VIBRATE_DURATION);
    }

    // The viewfinder stays hidden until resetStatusView shows it again from scan or start.
    viewfinderView.setVisibility(View.GONE);
  }

  private void initCamera(SurfaceHolder surfaceHolder) {
    Log.e("Rowan", "initCamera");

    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    // If the camera is already open, it returns without creating a handler.
    if (cameraManager.isOpen()) {
      Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
      return;
    }
    try {
      cameraManager.openDriver(surfaceHolder);
      // start nulls the handler, so only one is created for each start.
      if (handler == null) {
        handler = new CaptureActivityHandler(this, null, null, null, cameraManager);
      }
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
    } catch (RuntimeException e) {
      Log.w(TAG, "Unexpected error initializing camera", e);
    }
  }

  void restartPreviewAfterDelay(long delayMS) {
    Log.e("Rowan", "restartPreviewAfterDelay");

    if (handler != null) {
      // The restart_preview message arrives after delayMS, but the viewfinder is shown at once
      // whether or not a handler exists.
      handler.sendEmptyMessageDelayed(Ids.restart_preview, delayMS);
    }
    resetStatusView();
  }

  private void resetStatusView() {
    Log.e("Rowan", "resetStatusView");
    viewfinderView.setVisibility(View.VISIBLE);
  }

  void drawViewfinder() {
    Log.e("Rowan", "drawViewfinder");
    viewfinderView.drawViewfinder();
  }

  ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  Handler getHandler() {
    return handler;
  }

  CameraManager getCameraManager() {
    return cameraManager;
  }

  @Override
  protected void finalize() throws Throwable {
    // If the scanner is still started when collected, stop() runs first to release the camera and
    // views.
    if(this.isStarted) {
      this.stop();
    }
    super.finalize();
  }
}
