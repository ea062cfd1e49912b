package com.google.zxing.client.android;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Stand-in for the zxing Barcode Scanner app's BeepManager: plays the given raw sound after a
 * scan.
 */
final class BeepManager {

    private final Activity mActivity;
    private final int mRawSound;
    private MediaPlayer mPlayer;

    BeepManager(Activity activity, int rawSound) {
        mActivity = activity;
        mRawSound = rawSound;
    }

    /** Prepares the player (there are no beep preferences here). */
    synchronized void updatePrefs() {
        if (mPlayer == null) {
            mPlayer = MediaPlayer.create(mActivity, mRawSound);
        }
    }

    synchronized void playBeepSound() {
        if (mPlayer != null) {
            mPlayer.seekTo(0);
            mPlayer.start();
        }
    }

    synchronized void close() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
