/*
 * Shows one image file, passed as the serializable "file" extra, in a full-width ImageView fitted
 * to the centre. ImageTouchListener pans the view with one finger and zooms it with two by setting
 * the view's translation and scale. Each gesture builds on the offset and scale saved when the
 * last finger lifted.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

public class SnapshotViewerActivity extends Activity {

    private static final String TAG = SnapshotViewerActivity.class.getSimpleName();

    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must hold a File; without one, the toString call below fails.
        File file = (File) getIntent().getSerializableExtra("file");
        Log.d(TAG, "get file = " + file.toString());

        image = new ImageView(this);
        setContentView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        image.setOnTouchListener(new ImageTouchListener());
        image.setImageURI(Uri.fromFile(file));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);

    }

    private class ImageTouchListener implements View.OnTouchListener {
        /**
         * Screen coordinates where a one-finger drag began.
         */
        float startTouchX, startTouchY;
        /**
         * Offset and scale saved at the end of the last gesture; each new move adds to them rather
         * than replacing them.
         */
        float curOffsetX, curOffsetY;
        float curImageScale = 1.0f;
        /**
         * Finger distance the pinch is measured against; 0 means it has not been set yet.
         */
        float startLength;

        /**
         * Set once two fingers are seen and cleared on lift, so a finger left down after a pinch
         * does not start a pan.
         */
        boolean twoPointerLock;

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // getAction keeps pointer index bits, so a second finger going down does not match
            // ACTION_DOWN. In that case the pinch baseline is taken in the MOVE branch when
            // startLength is still 0.
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (motionEvent.getPointerCount() > 1) {
                    float x1 = motionEvent.getX(0);
                    float y1 = motionEvent.getY(0);
                    float x2 = motionEvent.getX(1);
                    float y2 = motionEvent.getY(1);
                    startLength = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
                    twoPointerLock = true;
                } else {
                    // Raw screen coordinates are used because getX is relative to the view, which
                    // itself moves as its translation changes.
                    startTouchX = motionEvent.getRawX();
                    startTouchY = motionEvent.getRawY();
                }
            }else if (MotionEvent.ACTION_MOVE == action) {
                if (motionEvent.getPointerCount() > 1){
                    float x1 = motionEvent.getX(0);
                    float y1 = motionEvent.getY(0);
                    float x2 = motionEvent.getX(1);
                    float y2 = motionEvent.getY(1);
                    float length = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
                    if (startLength == 0) {
                        startLength = length;
                    }
                    // Scale is relative to the saved one. For example, fingers moving from 200 px
                    // to 300 px apart with curImageScale 1.0 give 1.5.
                    float scale = length / startLength;
                    float curScale = curImageScale * scale;
                    Log.e("ZoomDebug", "scale="+ curScale +" aspect=" + scale + " startLength=" + startLength + " length="+length);
                    // Zooming out stops at the original size; there is no upper limit.
                    if (curScale <= 1.0f) {
                        curScale = 1.0f;
                    }
                    image.setScaleX(curScale);
                    image.setScaleY(curScale);
                    twoPointerLock = true;
                } else if (!twoPointerLock) {
                    float draggedX = motionEvent.getRawX() - startTouchX;
                    float draggedY = motionEvent.getRawY() - startTouchY;
                    float setOffsetX = curOffsetX + draggedX;
                    float setOffsetY = curOffsetY + draggedY;
                    image.setTranslationX(setOffsetX);
                    image.setTranslationY(setOffsetY);
                }
            }else if (MotionEvent.ACTION_UP == action)
            {
                if (motionEvent.getPointerCount() <= 1) {
                    if (twoPointerLock) {
                        twoPointerLock = false;
                    }
                    // Translation and scale are read back from the view, so the next gesture
                    // continues from where this one ended.
                    curOffsetX = image.getTranslationX();
                    curOffsetY = image.getTranslationY();
                    curImageScale = image.getScaleX();
                }
                startLength = 0;
            }

            // Returning true claims the whole gesture, so the later MOVE and UP events keep
            // arriving here.
            return true;
        }

    }

}
