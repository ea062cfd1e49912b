package com.pritafen.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows decoded video. Each I420 frame given to drawImage (on the decoder's thread) becomes a
 * bitmap drawn scaled over the whole surface. The last frame is kept for the thumbnail and the
 * snapshot, also after drawBlack; while paused, frames are ignored.
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback {

    /** Guards the frame, the pause flag and drawing on the surface. */
    private final Object mLock = new Object();
    private Bitmap mFrame;
    private int[] mPixels;
    private boolean mPaused;
    private boolean mSurfaceReady;

    public StreamView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Called once for every frame drawn, on the thread that called drawImage.
     */
    protected void onDrawImage(SurfaceHolder holder) {
    }

    public void drawImage(byte[] data, int dataLen, int width, int height) {
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        synchronized (mLock) {
            if (mPaused || width <= 0 || height <= 0 || dataLen < width * height + 2 * chroma) {
                return;
            }
            if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height) {
                mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mPixels = new int[width * height];
            }
            toArgb(data, width, height, chroma, mPixels);
            mFrame.setPixels(mPixels, 0, width, 0, 0, width, height);
            drawOnSurface(mFrame);
        }
        onDrawImage(getHolder());
    }

    public void setPause(boolean pause) {
        synchronized (mLock) {
            mPaused = pause;
        }
    }

    /** Clears the surface; the last frame is kept. */
    public void drawBlack() {
        synchronized (mLock) {
            drawOnSurface(null);
        }
    }

    /** The last frame scaled to width x height, as a new bitmap the caller owns; null before the first frame. */
    public Bitmap getImage(int width, int height) {
        synchronized (mLock) {
            if (mFrame == null) {
                return null;
            }
            Bitmap image = Bitmap.createScaledBitmap(mFrame, width, height, true);
            return image == mFrame ? mFrame.copy(Bitmap.Config.ARGB_8888, false) : image;
        }
    }

    /** A copy of the last frame; null before the first frame. */
    public Bitmap getBitmap() {
        synchronized (mLock) {
            return mFrame == null ? null : mFrame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mLock) {
            mSurfaceReady = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLock) {
            mSurfaceReady = false;
        }
    }

    /** Draws the frame over the whole surface, or black for null; only while the surface exists. */
    private void drawOnSurface(Bitmap frame) {
        if (!mSurfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            if (frame == null) {
                canvas.drawColor(Color.BLACK);
            } else {
                canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** BT.601 video-range YUV to ARGB. */
    private static void toArgb(byte[] i420, int width, int height, int chroma, int[] argb) {
        int chromaWidth = (width + 1) / 2;
        int u = width * height;
        int v = u + chroma;
        for (int row = 0, i = 0; row < height; row++) {
            for (int col = 0; col < width; col++, i++) {
                int c = (row / 2) * chromaWidth + col / 2;
                int y = 298 * ((i420[i] & 0xff) - 16) + 128;
                int d = (i420[u + c] & 0xff) - 128;
                int e = (i420[v + c] & 0xff) - 128;
                argb[i] = 0xff000000 | clamp(y + 409 * e) << 16 | clamp(y - 100 * d - 208 * e) << 8 | clamp(y + 516 * d);
            }
        }
    }

    private static int clamp(int value) {
        value >>= 8;
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
