/*
 * Shows the camera's SD card usage: the total size, the free space and a progress bar with the
 * used percentage. One SDCardQueryCommand is built in onCreate and sent again on every onResume,
 * so the figures refresh each time the screen comes back. Its wait dialog can be cancelled, which
 * finishes the activity. A failed query shows an error dialog whose OK also leaves the screen.
 */
package com.pritafen.easyipbattery.std.setup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.common.c2c.SDCardCommand;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.util.Locale;
import java.util.Random;

public class CameraStorageActivity extends Activity
{
	private static final String TAG = CameraStorageActivity.class.getSimpleName();

	private Peer            mPeer;
	private ProgressBar     mProgressBar;
	private TextView        mCapacity;
	private TextView        mTotal;
	/**
	 * Holds the original label of mTotal, so each refresh writes the label plus the size instead
	 * of adding to text already shown.
	 */
	private CharSequence    mTotalLabel;
	private SDCardQueryCommand mCommand;

	public void onBackButtonClick(View view)
	{
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mPeer = getIntent().getParcelableExtra("peer");
		setContentView(R.layout.cam_storage);
		mProgressBar = (ProgressBar)findViewById(R.id.cam_stroage_progress);
		mCapacity = (TextView)findViewById(R.id.cam_storage_msg);
		mTotal = (TextView)findViewById(R.id.cam_storage_total);
		mTotalLabel = mTotal.getText();

		// Built after mPeer is read from the intent, because the constructor passes mPeer to the
		// command.
		mCommand = new SDCardQueryCommand(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mCommand.send();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	private class SDCardQueryCommand extends SDCardCommand implements DialogInterface.OnCancelListener
	{
		private WaitDialog mProgressDialog;

		/**
		 * Set once the user cancels and never cleared; from then on both callbacks do nothing.
		 */
		private boolean mCancelled = false;

		public SDCardQueryCommand(Context context)
		{
			super(new Random().nextInt(1000), 0, CameraStorageActivity.this.mPeer, 0);

			mProgressDialog = new WaitDialog(context, R.string.Quering_Dot3);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(this);
		}

		@Override
		protected void onCommandSuccess(SDCardCommand command)
		{
			if (!mCancelled)
			{
				mProgressDialog.dismiss();
				int result = command.rspGetResult();
				double totalSpace = command.rspGetTotalSpace();
				double freeSpace = command.rspGetFreeSpace();
				// A result of 0 is treated as a failed query: a toast appears and the figures stay
				// unchanged.
				if(result == 0)
				{
					Toast.makeText(CameraStorageActivity.this,"Query Fail (Result 0)",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The used share is truncated to an int; for example, a total of 31457280 and
					// free space of 12582912 give 100 * 18874368 / 31457280 = 60.
					int percent = (int)(100 * (totalSpace - freeSpace) / totalSpace);
					// Both values are divided by 1048576 and printed with a " GB" suffix, so
					// 31457280 shows as 30.00 GB.
					totalSpace /= (1024 * 1024);
					freeSpace = freeSpace / (1024 * 1024);
					mTotal.setText(mTotalLabel + String.format(Locale.getDefault(), " : %.2f GB", totalSpace));
					String text = String.format(Locale.getDefault(), getResources().getString(R.string.Surplus) + " %.2f GB", freeSpace);
					mCapacity.setText(text);

					// Animates the bar from its current value to the new percentage over 250 ms,
					// slowing toward the end.
					ObjectAnimator va = ObjectAnimator.ofInt(mProgressBar, "progress", percent);
					va.setDuration(250);
					va.setInterpolator(new DecelerateInterpolator());
					va.start();
				}
			}
		}

		@Override
		protected void onCommandFail(int result)
		{
			if (!mCancelled)
			{
				mProgressDialog.dismiss();

				String strResult = String.valueOf(result);
				String strError;
				switch (result)
				{
					case C2C_UNAUTHORIZED:
						strError = getString(R.string.Unauthorized);
						break;
					default:
						// Unlike the unauthorized case, which shows no code, other codes are
						// appended directly to the Unknown_Reason text with no space between.
						strError = getString(R.string.Unknown_Reason) + strResult;
						break;
				}

				new AlertDialog.Builder(CameraStorageActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.Error)
						.setMessage(strError)
						.setCancelable(false)
						.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
								overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
							}
						})
						.show();
			}
		}

		synchronized public void send()
		{
			// A showing wait dialog means a query is still pending, so a resume during that time
			// sends nothing new.
			if (!mProgressDialog.isShowing())
			{
				mProgressDialog.show();

				boolean sendOk = C2CCommander.getInstance().send(this);
				if (!sendOk)
				{
					Log.e(TAG, "send SDCard query command fail");
					mProgressDialog.dismiss();
				}
			}
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			mCancelled = true;
			// Leaves the screen without the slide animation that the back handlers use.
			finish();
		}
	}
}
