/*
 * Shows the camera setup menu for one peer, passed in the "peer" extra, and opens the screens for
 * camera info, local media, Wi-Fi setup, sharing, notifications, camera settings and clips.
 * Notifications, camera settings and clips first query the camera's battery-camera parameters. The
 * click records its target in enterMode and sends a BCAMQueryCommand, and the reply opens the
 * screen that enterMode names, passing the reply on as "bcam.param". The Wi-Fi reset button asks
 * for confirmation and then sends a WiFiReset command. mDialog holds the confirmation or query
 * error dialog currently kept by the activity, and any showing one is dismissed before a new one
 * replaces it.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamCommand;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.common.c2c.WiFiResetCommand;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.v23.QRCodeGeneratorActivity;
import com.pritafen.easyipbattery.std.wifisetup.SmartEZLocalWiFiSelectActivity;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.util.Random;

public class CameraSetupActivity extends Activity
{
	private static final String TAG              = CameraSetupActivity.class.getSimpleName();
	/**
	 * Request code for the notification screen; onActivityResult takes back an updated peer only
	 * for this code together with RESULT_OK.
	 */
	private final        int    REQUEST_UPDATE_PARAM = 7000;

	private AlertDialog mDialog;
	private Activity    mActivity;
	private Peer        mPeer;

	/**
	 * Names the screen the pending query leads to: -1 none, 0 camera settings, 1 notifications, 2
	 * clips. A button sends a query only when enterMode is not already its own value, so repeated
	 * taps on the same button while its query or error dialog is up send nothing. The value read
	 * when a reply arrives decides the screen, so tapping a different button before the reply
	 * changes where that reply leads.
	 */
	private int         enterMode = -1;

	public void onCameraInfoButtonClick(View view)
	{
		startActivity(new Intent(this, CameraInfoActivity.class).putExtra("peer", (Parcelable) mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onLocalMediaButtonClick(View view)
	{
		startActivity(new Intent(this, LocalMediaActivity.class).putExtra("peer", (Parcelable) mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onNotificationButtonClick(View view)
	{
		if (enterMode != 1)
		{
			enterMode = 1;
			BCAMQueryCommand command = new BCAMQueryCommand(mPeer);
			command.send();
		}
	}

	public void onWiFiSetupButtonClick(View view)
	{
		Intent intent = new Intent(this, SmartEZLocalWiFiSelectActivity.class);
		startActivity(intent.putExtra("peer", (Parcelable)mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onWiFiResetButtonClick(View view)
	{
		// Only one dialog is kept in mDialog, so any one still showing is closed before the
		// confirmation replaces it.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.WiFi_Reset)
				.setMessage(R.string.Sure_to_reset_WiFi)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The reset is sent only after OK; Cancel just closes the confirmation.
						WiFiReset command = new WiFiReset(CameraSetupActivity.this);
						command.send();
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
	}

	public void onShareCameraButtonClick(View view)
	{
		Intent intent = new Intent(this, QRCodeGeneratorActivity.class);
		startActivity(intent.putExtra("peer", (Parcelable)mPeer));
		overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
	}

	public void onCameraSettingButtonClick(View view)
	{
		if (enterMode != 0)
		{
			enterMode = 0;
			BCAMQueryCommand command = new BCAMQueryCommand(mPeer);
			command.send();
		}
	}

	public void onCameraClipsButtonClick(View view)
	{
		if (enterMode != 2)
		{
			enterMode = 2;
			BCAMQueryCommand command = new BCAMQueryCommand(mPeer);
			command.send();
		}
	}

	public void onBackButtonClick(View view)
	{
		finish();
		// The left-slide animation is applied after finish() so that it plays as the return
		// transition.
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
		mActivity = this;

		setContentView(R.layout.std_camera_setup);

		mPeer = getIntent().getParcelableExtra("peer");
		// An isAdded() value of 1 hides the Wi-Fi setup, Wi-Fi reset, share and camera setting
		// rows along with their dividers; any other value keeps the full menu.
		if(mPeer.isAdded() == 1)
			initialSharedUI();
	}

	private void initialSharedUI()
	{
		RelativeLayout btn_wifi_setup = (RelativeLayout) findViewById(R.id.camera_setup_btn_wifi_setup);
		btn_wifi_setup.setVisibility(View.GONE);
		ImageView divider_wifi_setup = (ImageView) findViewById(R.id.camera_setup_divider_wifi_setup);
		divider_wifi_setup.setVisibility(View.GONE);

		RelativeLayout btn_wifi_reset = (RelativeLayout) findViewById(R.id.camera_setup_btn_wifi_reset);
		btn_wifi_reset.setVisibility(View.GONE);
		ImageView divider_wifi_reset = (ImageView) findViewById(R.id.camera_setup_divider_wifi_reset);
		divider_wifi_reset.setVisibility(View.GONE);

		RelativeLayout btn_share_camera = (RelativeLayout) findViewById(R.id.camera_setup_btn_share_camera);
		btn_share_camera.setVisibility(View.GONE);
		ImageView divider_share_camera = (ImageView) findViewById(R.id.camera_setup_divider_share_camera);
		divider_share_camera.setVisibility(View.GONE);

		RelativeLayout btn_camera_setting = (RelativeLayout) findViewById(R.id.camera_setup_btn_cam_setting);
		btn_camera_setting.setVisibility(View.GONE);
		ImageView divider_camera_setting = (ImageView) findViewById(R.id.camera_setup_divider_camera_setting);
		divider_camera_setting.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK && REQUEST_UPDATE_PARAM == requestCode)
		{
			// Replaces the peer used by later clicks with the one the notification screen
			// returned; queries already created keep the peer they were built with in
			// BCAMQueryCommand.mPeer.
			mPeer = data.getParcelableExtra("peer");
		}
	}

	/**
	 * Queries the camera's parameters behind a wait dialog the user can cancel and, on success,
	 * opens the screen chosen by enterMode. Its own mPeer field holds the peer given at
	 * construction, separate from the activity's field.
	 */
	private class BCAMQueryCommand extends BatteryCamCommand implements DialogInterface.OnCancelListener
	{
		private Peer       mPeer;
		private WaitDialog mProgressDialog;
		/**
		 * Set when the user cancels the wait dialog; both callbacks then do nothing, so a late
		 * reply neither opens a screen nor shows an error.
		 */
		private boolean    mCancelFlag = false;

		public BCAMQueryCommand(Peer peer)
		{
			// Query with PURPOSE_QUERY and an empty BatteryCamParam. The device's answer is forwarded
			// to the next screen as "bcam.param".
			super(new Random().nextInt(1000), 0, peer, new BatteryCamParam(), PURPOSE_QUERY);

			mPeer = peer;
			mProgressDialog = new WaitDialog(mActivity, R.string.Quering_Dot3);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(this);
		}

		@Override
		protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param)
		{
			if (!mCancelFlag)
			{
				mProgressDialog.dismiss();

				// Mode 2 opens the clips screen with an empty "path" extra. Mode 1 opens
				// notifications for a result under REQUEST_UPDATE_PARAM. Mode 0 opens camera
				// settings.
				if(enterMode == 2)
				{
					// enterMode is reset before the next screen starts, so the same button sends a
					// new query when the user comes back.
					enterMode = -1;
					startActivity(new Intent(mActivity, CameraRecordActivity.class)
							.putExtra("peer", (Parcelable) mPeer)
							.putExtra("bcam.param", param)
							.putExtra("path", ""));
					overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
				}
				else if (enterMode == 1)
				{
					enterMode = -1;
					startActivityForResult(new Intent(mActivity, NotificationActivity.class)
							.putExtra("peer", (Parcelable) mPeer)
							.putExtra("bcam.param", param),REQUEST_UPDATE_PARAM);

					overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
				}
				else if (enterMode == 0)
				{
					enterMode = -1;
					try
					{
						startActivity(new Intent(mActivity, CameraSettingActivity.class)
							.putExtra("peer", (Parcelable) mPeer)
							.putExtra("bcam.param", param));
						mActivity.overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
					}
					catch (NullPointerException e)
					{
						Log.e(TAG, "NullPointerException:" + e.toString());
					}
				}
			}
		}

		@Override
		protected void onCommandFail(int errorCode)
		{
			Log.e(TAG, "errorCode=" + errorCode);
			if (!mCancelFlag)
			{
				mProgressDialog.dismiss();
				if (mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				// The message is the Querying_Failed text followed by the code, so code 3 is
				// appended as " 3". enterMode stays set until OK is pressed, which keeps further
				// taps on the same button from querying again.
				mDialog = new AlertDialog.Builder(mActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.Error)
						.setMessage(getResources().getString(R.string.Querying_Failed) + " " + errorCode)
						.setCancelable(false)
						.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								enterMode = -1;
							}
						})
						.show();
			}
		}

		public void send()
		{
			// The wait dialog is shown before sending, so a failed send has to dismiss it again.
			mProgressDialog.show();

			boolean sendOk = C2CCommander.getInstance().send(this);
			if (!sendOk)
			{
				Log.e(TAG, "send BCAM command fail");
				mProgressDialog.dismiss();
				if (mDialog != null && mDialog.isShowing())
				{
					mDialog.dismiss();
				}
				// A send that fails before any reply is reported in the same form as a failed
				// reply, using the code -1.
				mDialog = new AlertDialog.Builder(mActivity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.Error)
						.setMessage(getResources().getString(R.string.Querying_Failed) + " -1")
						.setCancelable(false)
						.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								enterMode = -1;
							}
						})
						.show();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Clearing enterMode lets the next tap on any of the three query buttons send a fresh
			// query.
			mCancelFlag = true;
			enterMode = -1;
		}
	}

	/**
	 * Sends a Wi-Fi reset to the activity's current peer behind a wait dialog, then shows a toast
	 * on success or an error dialog on failure.
	 */
	private class WiFiReset extends WiFiResetCommand implements DialogInterface.OnCancelListener
	{
		private WaitDialog mProgressDialog;

		private boolean mCancelled = false;

		public WiFiReset(Context context)
		{
			super(new Random().nextInt(1000), 0, CameraSetupActivity.this.mPeer);

			mProgressDialog = new WaitDialog(context, R.string.SettingDot3);
			// Back and outside touches do not close this dialog, so mCancelled stays false unless
			// cancel() is called.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(this);
		}

		@Override
		protected void onCommandSuccess(WiFiResetCommand command)
		{
			if (!mCancelled)
			{
				mProgressDialog.dismiss();
				Toast.makeText(CameraSetupActivity.this, getResources().getString(R.string.Reset_done), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCommandFail(int result)
		{
			if (!mCancelled)
			{
				mProgressDialog.dismiss();

				String strResult = String.valueOf(result);
				String message;
				switch (result)
				{
					case C2C_TIMEOUT:
						// Only a C2C_TIMEOUT result shows its code after the Reset_Failed text;
						// every other code shows just the Reset_Fail text.
						message = getString(R.string.Reset_Failed) + " " + strResult;
						break;
					default:
						message = getString(R.string.Reset_Fail);
						break;
				}
				new AlertDialog.Builder(CameraSetupActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.Error)
						.setMessage(message)
						.setCancelable(false)
						.setNegativeButton(getResources().getString(R.string.OK), null)
						.show();
			}
		}

		public void send()
		{
			mProgressDialog.show();

			boolean sendOk = C2CCommander.getInstance().send(this);
			if (!sendOk)
			{
				Log.e(TAG, "send WiFi reset command fail");
				// A failed send only logs and closes the wait dialog; no message is shown to the
				// user.
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			mCancelled = true;
		}
	}
}
