package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;
import com.norvevia.core.IViewFinder;

/**
 * Stand-in for the zxing Barcode Scanner app's ViewfinderView, as the project's IViewFinder: the
 * framing rectangle over the preview (square if asked), with the dimmed mask, border and laser
 * line it is told to draw.
 */
final class ViewfinderView extends View implements IViewFinder {

    private final Paint mPaint = new Paint();
    private CameraManager mCameraManager;
    private boolean mLaser = true;
    private boolean mSquare;
    private boolean mMask = true;
    private boolean mBorder = true;

    ViewfinderView(Context context) {
        super(context);
    }

    void setCameraManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    void drawViewfinder() {
        invalidate();
    }

    /** Five eighths of the view, centred; null before layout. */
    @Override
    public Rect getFramingRect() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        if (mSquare) {
            width = height = Math.min(width, height);
        }
        int left = (getWidth() - width * 5 / 8) / 2;
        int top = (getHeight() - height * 5 / 8) / 2;
        return new Rect(left, top, left + width * 5 / 8, top + height * 5 / 8);
    }

    @Override
    public void setupViewFinder() {
        invalidate();
    }

    @Override
    public void enableDrawLaser(boolean enable) {
        mLaser = enable;
    }

    @Override
    public void enableSquareViewFinder(boolean enable) {
        mSquare = enable;
    }

    @Override
    public void enableDrawMask(boolean enable) {
        mMask = enable;
    }

    @Override
    public void enableDrawBorder(boolean enable) {
        mBorder = enable;
    }

    /**
     * Draws one still frame for each invalidate; the app's view redraws itself after a short delay
     * to animate the laser and the result points it has found.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        if (frame == null || mCameraManager == null || !mCameraManager.isOpen()) {
            return;
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (mMask) {
            mPaint.setColor(0x60000000);
            canvas.drawRect(0, 0, getWidth(), frame.top, mPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mPaint);
        }
        if (mLaser) {
            mPaint.setColor(Color.RED);
            canvas.drawRect(frame.left, frame.centerY() - 1, frame.right, frame.centerY() + 1, mPaint);
        }
        if (mBorder) {
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(frame, mPaint);
        }
    }
}
