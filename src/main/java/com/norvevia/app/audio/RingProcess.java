/*
 * Rings the default ringtone or vibrates on a background thread until stopped, choosing each pass
 * from the current ringer mode. start launches one thread that runs mRingLoop; stop clears
 * mIsLooping, interrupts the thread and joins it.
 */
package com.norvevia.app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

public class RingProcess {
	
	private final String TAG = RingProcess.class.getSimpleName();
	private final boolean DEBUG = false;
	
	private void trace(String trace){
		if (DEBUG) {
			Log.d(TAG, trace);
		}
	}
	
	private AudioManager mAudioManager;
	private Ringtone mRingtone;
	private Vibrator mVibrator;
	
	public RingProcess(Context ctx) {
		mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		Uri defaultRingetoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mRingtone = RingtoneManager.getRingtone(ctx, defaultRingetoneUri);
		mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	private Thread mRingThread;
	private boolean mIsLooping = false;
	private Runnable mRingLoop = new Runnable() {
		@Override
		public void run() {
			// Each pass rechecks the ringer mode, so a mode change takes effect within one
			// 2-second cycle; in vibrate mode that gives 1 s of buzzing then 1 s of rest.
			while (mIsLooping) {
				trace("whlie looping.");
				switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					mVibrator.vibrate(1000); // just vibrate for 1 seconds
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					// Replaying only when not already playing lets a long ringtone finish instead
					// of restarting every 2 seconds.
					if (!mRingtone.isPlaying())
						mRingtone.play();
					break;
				}
				msleep(2000);
			}
			// Runs once the flag clears, so neither sound nor vibration outlives the loop.
			mRingtone.stop();
			mVibrator.cancel();
		}
	};
	
	public void start(){
		// Repeated calls while ringing do not create a second thread.
		if (!mIsLooping) {
			mIsLooping = true;
			mRingThread = new Thread(mRingLoop);
			mRingThread.start();
		}
	}
	
	public void stop(){
		if (mIsLooping) {
			mIsLooping = false;
			// Interrupt cuts short the 2-second sleep, so the loop sees the cleared flag at once
			// and the join below does not wait up to 2 s.
			mRingThread.interrupt();
			waitRingThreadTerminate();
			mRingThread = null;
		}
	}
	
	private void msleep(int milliSeconds) {
		try {
			// An interrupt is swallowed here; the loop exits only through mIsLooping.
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) { }
	}
	
	private void waitRingThreadTerminate(){
		try {
			mRingThread.join();
		} catch (InterruptedException e) { }
	}
}
