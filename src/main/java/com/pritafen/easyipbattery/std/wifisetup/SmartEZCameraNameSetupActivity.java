/*
 * Runs the camera-name step of the Wi-Fi setup flow. It reads the Wi-Fi credentials and the new
 * camera password from the launching intent, prefills a camera name, and hands everything to a
 * SmartEZSetupTask. The base onCreate builds the view and, through dynamic dispatch, calls this
 * class's getIntentInfo. This onCreate then reads the intent again and creates the task, and the
 * base onStart later calls resetView, which needs mRemoteSSID to be set by then. The task's
 * listener sends a result to the done screen or a cancel to the error screen, forwarding the
 * collected values, and this activity then finishes.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.utils.SmartEZSetupTask;

public class SmartEZCameraNameSetupActivity extends SmartEZLocalWiFiPwdSelectActivity
{
	private static final String TAG = SmartEZCameraNameSetupActivity.class.getSimpleName();

	private static final boolean DEBUG = true;

	// user local password tag
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";

	// user remote ssid tag
	public static final String REMOTE_SSID_TAG = "remote_ssid";

	// user remote password tag
	public static final String REMOTE_PASSWORD_TAG = "remote_password";

	// user new auth password tag
	public static final String NEW_AUTH_PASSWORD_TAG = "new_auth_password";

	// setup values passed between the setup steps
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";
	public String mRemotePassword = "";
	/**
	 * These fields are filled by getIntentInfo. getStringExtra returns null for a missing key, so
	 * an absent extra turns the "" default into null.
	 */
	public String mNewAuthPassword = "";

	private SmartEZSetupTask mSmartEZSetupTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This is the second run. super.onCreate already reached this override once, after
		// initialView.
		getIntentInfo();

		// The task is created after the intent has been read. Its listener reads mTitleFragment
		// only when a callback fires, long after initialView has built it.
		initialSmartEZSetupTask();
	}

	@Override
	public void getIntentInfo()
	{
		if (DEBUG) Log.d(TAG, "getIntentInfo()");
		// The SSID is read under the base class key "local_ssid", the same key the earlier steps
		// write.
		mLocalSSID = getIntent().getStringExtra(SmartEZLocalWiFiPwdSelectActivity.LOCAL_SSID_TAG);
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		mLocalPassWord = getIntent().getStringExtra(SmartEZCameraNameSetupActivity.LOCAL_PASSWORD_TAG);
		mRemoteSSID = getIntent().getStringExtra(SmartEZCameraNameSetupActivity.REMOTE_SSID_TAG);
		if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		mRemotePassword = getIntent().getStringExtra(SmartEZCameraNameSetupActivity.REMOTE_PASSWORD_TAG);
		mNewAuthPassword = getIntent().getStringExtra(SmartEZCameraNameSetupActivity.NEW_AUTH_PASSWORD_TAG);
		// mPeer is inherited from the base class. It stays null when the intent carries no "peer"
		// extra.
		mPeer = getIntent().getParcelableExtra(PEER_TAG);
	}

	private void initialSmartEZSetupTask()
	{
		mSmartEZSetupTask = new SmartEZSetupTask(mContext, new SmartEZSetupTask.Listener()
		{
			@Override
			public void onTaskResult(String peerId, String peerAcc, String peerPwd, int devType, String devNickName)
			{
				// The name typed at callback time wins over the device's own nickname. For
				// example, if the field holds "AB12", "AB12" becomes peer_description. If the
				// field was cleared and the user confirmed, the task's devNickName is used
				// instead.
				if (mTitleFragment.getInputText().isEmpty())
				{
					smartEZSetupSuccessAction(peerId, peerAcc, peerPwd, devType, devNickName);
				}
				else
				{
					smartEZSetupSuccessAction(peerId, peerAcc, peerPwd, devType, mTitleFragment.getInputText());
				}
			}

			@Override
			public void onTaskCancel(int error)
			{
				smartEZSetupFailAction(error);
			}
		});
	}

	private void smartEZSetupSuccessAction(String peerId, String peerAcc, String peerPwd, int devType, String devNickName)
	{
		if (DEBUG) Log.d(TAG, "smartEZSetupSuccessAction()");

		Intent intent = new Intent(mContext, SmartEZSetupDoneActivity.class);
		intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
		intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
		if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		// These keys are literal strings, not the class tags; for example "remote_pwd" differs
		// from REMOTE_PASSWORD_TAG. The receiving screen must read these exact strings.
		intent.putExtra("remote_pwd", mRemotePassword);
		intent.putExtra("peer_id", peerId);
		if (DEBUG) Log.d(TAG, "peerId = " + peerId);
		intent.putExtra("peer_account", peerAcc);
		if (DEBUG) Log.d(TAG, "peerAcc = " + peerAcc);
		intent.putExtra("peer_pwd", peerPwd);
		intent.putExtra("peer_description", devNickName);
		intent.putExtra(PEER_TAG, (Parcelable) mPeer);

		// putExtra with an existing key replaces the earlier value. When a peer was passed in, its
		// id overrides the peerId reported by the task.
		if (mPeer != null)
		{
			intent.putExtra("peer_id", mPeer.getPeerId());
		}

		SmartEZSetupDoneActivity.startActivity(mContext, true, intent);
		finish();
	}

	public void smartEZSetupFailAction(int error)
	{
		if (DEBUG) Log.d(TAG, "smartEZSetupFailAction()");

		// Besides the Wi-Fi values, the error screen gets the new camera password, the typed name
		// under "description", and the task's error code.
		Intent intent = new Intent(mContext, SmartEZSetupErrorActivity.class);
		intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
		intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
		if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		intent.putExtra("remote_pwd", mRemotePassword);
		if (DEBUG) Log.d(TAG, "mRemotePassword = " + mTitleFragment.getInputText());
		intent.putExtra("new_auth_pwd", mNewAuthPassword);
		if (DEBUG) Log.d(TAG, "mNewAuthPassword = " + mTitleFragment.getInputText());
		intent.putExtra("description", mTitleFragment.getInputText());
		intent.putExtra("error_code", error);
		if (DEBUG) Log.d(TAG, "error = " + error);
		intent.putExtra(PEER_TAG, (Parcelable) mPeer);

		SmartEZSetupErrorActivity.startActivity(mContext, true, intent);

		finish();
	}

	/**
	 * The single button calls this through the listener wired in the base initialFragment. An
	 * empty name does not start setup directly; it first asks for confirmation.
	 */
	@Override
	public void continueOrNextAction()
	{
		// if a camera name was entered
		if (!mTitleFragment.getInputText().isEmpty())
		{
			// start setup
			startSetupCommand();
		}
		else
		{
			//  ignore enter camera name
			ignoreEnterCamName();
		}
	}

	/**
	 * The OK button has a null listener, so pressing it only dismisses the dialog.
	 */
	private void dialogErrorMsg(String msg)
	{
		new AlertDialog.Builder(SmartEZCameraNameSetupActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Error)
				.setMessage(msg).setPositiveButton(R.string.OK, null).show();
	}

	/**
	 * The arguments must follow the parameter order of SmartEZSetupTask.start. The name may be
	 * empty here when the user confirmed skipping it in ignoreEnterCamName.
	 */
	private void startSetupCommand()
	{
		mSmartEZSetupTask.start(
				mLocalSSID, mLocalPassWord,
				mRemoteSSID, mRemotePassword,
				C2CProcess.getInstance().getRegisterUid(),
				mTitleFragment.getInputText(), mNewAuthPassword);
	}

	/**
	 * The button labelled "No" has no listener and only closes the dialog. The one labelled
	 * continue starts setup with an empty name, and onTaskResult then falls back to the device
	 * nickname.
	 */
	private void ignoreEnterCamName()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SmartEZCameraNameSetupActivity.this);

		builder.setMessage(this.getResources().getString(R.string.wifisetup_cameraname_setup_ignore_tips)).setPositiveButton(
				R.string.No, null).setNegativeButton(
				R.string.button_wifisetup_continue,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Start setup
						startSetupCommand();
					}
				}).show();
	}

	/**
	 * The base onCreate calls this before the intent is read, so it must not use the intent
	 * fields. It commits both fragments into their layout containers and wires the back and exit
	 * buttons.
	 */
	@Override
	public void initialView()
	{
		initialFragment();
		mTranscation = getSupportFragmentManager().beginTransaction();
		mTranscation.add(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
		mTranscation.add(R.id.empty_wifisetup_title, mTitleFragment).commit();

		mBackBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backAction();
			}
		});

		mExitBt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		setCenterImage(this.getResources().getDrawable(R.drawable.ic_wifi_cam_name_big));
	}

	/**
	 * This runs at each onStart, after onCreate has filled mRemoteSSID. The name is prefilled with
	 * the part of the remote SSID after its last '_'. For example, "Cam_AB12" gives "AB12". With
	 * no '_', lastIndexOf returns -1, so the start index is 0 and the whole SSID is used.
	 */
	@Override
	public void resetView()
	{
		// disable center fragment
		mTitleFragment.enableContent(false);
		// enable Input fragment
		mTitleFragment.enableInput(true);
		// Set input type
		mTitleFragment.getInput().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		// set camera name as the part of the SSID after the last '_'
		mTitleFragment.getInput().setText(mRemoteSSID.substring(mRemoteSSID.lastIndexOf("_") + 1, mRemoteSSID.length()));
		// limit input width
		mTitleFragment.getInput().setMaxEms(20);
		// select all words
		mTitleFragment.getInput().selectAll();
		// Disable input confirm view
		mTitleFragment.enableInputConfirm(false);
		// Disable visible password button
		mTitleFragment.enableShowPasswordView(false);
		// Disable wifi spinner view
		mTitleFragment.enableWiFiSpinner(false);
		// set center description text
		mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_cameraname_setup_tips));
		// set bottom single button text
		mSingleButtonFragment.setSingleButtonText(getResources().getString(R.string.button_wifisetup_next));

		// input text listener
		mTitleFragment.getInput().addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// An empty name disables Next, so the confirmation path in continueOrNextAction is
				// reached only when the button is enabled by other means.
				String name = s.toString();
				// enable the button only when the input is not empty
				if (name.length() > 0)
				{
					mSingleButtonFragment.enableSingleButton(true);
				}
				else
				{
					mSingleButtonFragment.enableSingleButton(false);
				}
			}
		});
	}

	/**
	 * isLeftToRight chooses between Application.startActivityWithAnime and
	 * startActivityWithInverseAnime. The flags are set on the given intent before it is started.
	 */
	public static void startActivity(Activity context, boolean isLeftToRight, Intent intent)
	{
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isLeftToRight)
		{
			Application.startActivityWithAnime(context, intent);
		}
		else
		{
			Application.startActivityWithInverseAnime(context, intent);
		}
	}

	/**
	 * Returns to the camera-password step with the Wi-Fi values and the peer. The new camera
	 * password is not included in the intent.
	 */
	@Override
	public void backAction()
	{
		Intent intent = new Intent(mContext, SmartEZCameraPwdSetupActivity.class);
		intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
		intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
		intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
		intent.putExtra(REMOTE_PASSWORD_TAG, mRemotePassword);
		intent.putExtra(PEER_TAG, (Parcelable) mPeer);

		SmartEZCameraPwdSetupActivity.startActivity(mContext, false, intent);
		finish();
	}
}
