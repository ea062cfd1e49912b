/*
 * Keeps the camera's battery-camera parameters for the settings screen and sends them to the
 * device through the shared C2CCommander. postSetting stores the new parameters in mParam before
 * it builds a BCAMCommand, and the constructor reads the controller's current mPeer and mParam, so
 * that order decides what is sent. A wait dialog that the user cannot cancel stays up while the
 * command runs. On success the controller keeps the device's returned parameters and finishes the
 * activity; on failure an error dialog appears whose OK also finishes it; if the send itself
 * fails, a toast appears and the wait dialog closes.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamCommand;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.util.Random;

class CameraSettingController implements DialogInterface.OnCancelListener
{
	private static final String TAG = CameraSettingController.class.getSimpleName();

	private CameraSettingActivity mActivity;
	private Peer                  mPeer;
	private BatteryCamParam       mParam;

	public CameraSettingController(CameraSettingActivity activity, Peer peer, BatteryCamParam param)
	{
		mActivity = activity;
		mPeer     = peer;
		mParam    = param;
	}

	public BatteryCamParam getBatteryCamParam()
	{
		return mParam;
	}

	public void updateBatteryCamParam(BatteryCamParam param)
	{
		mParam = param;
	}

	/**
	 * Only commands built after this call use the new peer, because each BCAMCommand reads mPeer
	 * in its constructor.
	 */
	public void updatePeer(Peer peer)
	{
		mPeer = peer;
	}

	private void sendCommand(BCAMCommand command)
	{
		boolean sendOk = C2CCommander.getInstance().send(command);

		if (!sendOk)
		{
			Log.e(TAG, "send BCAM command fail");
			// a query, anything else a setting
			int strId = (command.mPurpose == BatteryCamCommand.PURPOSE_QUERY)
					? R.string.Querying_Failed
					: R.string.Setting_Failed;
			Toast.makeText(mActivity, strId, Toast.LENGTH_SHORT).show();
			// Closes the wait dialog that postSetting opened before sending; the user cannot
			// cancel that dialog, so without this it would stay on screen.
			command.stopProgress();
		}
	}

	public void postSetting(BatteryCamParam param)
	{
		mParam = param;
		BCAMCommand command = new BCAMCommand(BatteryCamCommand.PURPOSE_SETTING);
		command.startProgress();
		sendCommand(command);
	}

	private class BCAMCommand extends BatteryCamCommand
	{
		private WaitDialog mProgressDialog;
		private int        mPurpose;

		public BCAMCommand(int purpose)
		{
			super(new Random().nextInt(1000), 0, CameraSettingController.this.mPeer,
					CameraSettingController.this.mParam, purpose);

			mPurpose = purpose;

			int strId = (purpose == PURPOSE_QUERY) ? R.string.Quering_Dot3 : R.string.SettingDot3;
			mProgressDialog = new WaitDialog(mActivity, strId);
			// Because the dialog is not cancelable, it closes only through dismiss() in the two
			// callbacks or through stopProgress.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param)
		{
			mProgressDialog.dismiss();
			// Stores the device's reply as the controller's parameters, so getBatteryCamParam
			// returns the reply from then on.
			CameraSettingController.this.mParam = param;
			mActivity.finishActivity();
		}

		@Override
		protected void onCommandFail(int result)
		{
			mProgressDialog.dismiss();

			String strResult = String.valueOf(result);
			String strError;

			switch (result)
			{
			case C2C_UNAUTHORIZED:
				strError = mActivity.getString(R.string.Unauthorized) + " " + strResult;
				break;
			default:
				// For example, an unlisted code 5 gives the Unknown_Reason text followed by " 5".
				// C2C_UNAUTHORIZED gets the Unauthorized text with its code appended the same way.
				strError = mActivity.getString(R.string.Unknown_Reason) + " " + strResult;
				break;
			}

			new AlertDialog.Builder(mActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.Error)
					.setMessage(strError)
					.setCancelable(false)
					.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							mActivity.finishActivity();
						}
					})
					.show();
		}

		public void startProgress()
		{
			mProgressDialog.show();
		}

		public void stopProgress()
		{
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
	}
}
