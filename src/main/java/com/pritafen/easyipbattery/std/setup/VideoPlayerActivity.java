/*
 * Plays the video file passed in the "file" extra in a full-screen VideoView with a
 * MediaController. changeVideoViewScreenSize sizes the view to 16:9 once in onCreate for the
 * current orientation. It runs again from onConfigurationChanged whenever the orientation turns
 * portrait or landscape.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class VideoPlayerActivity extends Activity {
	private static String TAG = VideoPlayerActivity.class.getSimpleName();

	private VideoView mVideoView;

	/**
	 * Sizes in whole pixels with integer division: a 1080-pixel-wide portrait screen gives 1080 by
	 * 607, and a 1080-pixel-high landscape screen gives 1920 by 1080.
	 */
	private void changeVideoViewScreenSize( VideoView video_view, int orientation) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video_view.getLayoutParams();

		// 16:9 view, full width in portrait, full height in landscape
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			lp.width = dm.widthPixels;
			lp.height = lp.width * 9 / 16;
			lp.gravity = Gravity.CENTER;
		} else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			lp.height = dm.heightPixels;
			lp.width = lp.height * 16 / 9;
			lp.gravity = Gravity.CENTER;
		} else {
			Log.e( TAG, "change video view screen size fail, orientation is not accepted!");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The caller must put a File under "file", because the log line below dereferences it.
		File file = (File) intent.getSerializableExtra("file");
		Log.d(TAG, "get file = " + file.toString());

		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		mVideoView.setVideoURI(Uri.fromFile(file));

		mVideoView.setMediaController(new MediaController(this));
		// Runs after setContentView, which attaches the view and gives it the layout params that
		// the cast in changeVideoViewScreenSize relies on.
		changeVideoViewScreenSize( mVideoView, getResources().getConfiguration().orientation);

		mVideoView.start();
		Log.i(TAG, "start play meida file");
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any other orientation value leaves the view at its last size.
		int orientation = newConfig.orientation;
		if( (Configuration.ORIENTATION_PORTRAIT == orientation)
				|| (Configuration.ORIENTATION_LANDSCAPE	== orientation)) {
			changeVideoViewScreenSize( mVideoView, orientation);
		}

		super.onConfigurationChanged(newConfig);
	}
}
