/*
 * Runs the camera-password step of the setup flow. It reads the Wi-Fi values from the intent,
 * shows a password field with a confirmation field, and on Next forwards the matching password to
 * the camera-name step as the new auth password. Back goes to either the remote Wi-Fi list or the
 * remote Wi-Fi password screen, depending on whether a remote password arrived. Lifecycle order
 * comes from the base class: initialView, getIntentInfo and then getIntentInfo again in onCreate,
 * with resetView at each onStart.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;

public class SmartEZCameraPwdSetupActivity extends SmartEZLocalWiFiPwdSelectActivity
{
	private static final String TAG = SmartEZCameraPwdSetupActivity.class.getSimpleName();

	private static final boolean DEBUG = true;

	// user local password tag
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";

	// user remote ssid tag
	public static final String REMOTE_SSID_TAG = "remote_ssid";

	// user remote password tag
	public static final String REMOTE_PASSWORD_TAG = "remote_password";

	// setup values passed between the setup steps
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";
	/**
	 * A missing extra leaves these fields null, not "", because getStringExtra returns null for an
	 * absent key.
	 */
	public String mRemotePassword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This repeats the read that super.onCreate already dispatched to this override.
		getIntentInfo();
	}

	@Override
	public void getIntentInfo()
	{
		if (DEBUG) Log.d(TAG, "getIntentInfo()");
		mLocalSSID = getIntent().getStringExtra(SmartEZLocalWiFiPwdSelectActivity.LOCAL_SSID_TAG);
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		mLocalPassWord = getIntent().getStringExtra(SmartEZCameraPwdSetupActivity.LOCAL_PASSWORD_TAG);
		mRemoteSSID = getIntent().getStringExtra(SmartEZCameraPwdSetupActivity.REMOTE_SSID_TAG);
		if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		mRemotePassword = getIntent().getStringExtra(SmartEZCameraPwdSetupActivity.REMOTE_PASSWORD_TAG);
		// mPeer stays null when no "peer" extra was passed.
		mPeer = getIntent().getParcelableExtra(PEER_TAG);
	}

	/**
	 * Both fields must be non-empty and equal before the step moves on. For example, "abc" and
	 * "abd" show the not-match dialog, and an empty value in either field shows the not-entered
	 * dialog.
	 */
	@Override
	public void continueOrNextAction()
	{
		// both password inputs must be filled in
		if (!mTitleFragment.getInputText().isEmpty() && !mTitleFragment.getInputConfirmText().isEmpty())
		{
			// if password and confirmation match
			if (TextUtils.equals(mTitleFragment.getInputText(), mTitleFragment.getInputConfirmText()))
			{
				// The tag strings in both classes have the same values ("local_pwd",
				// "remote_ssid", "remote_password"), so the name screen reads back what is written
				// here.
				Intent intent = new Intent(mContext, SmartEZCameraNameSetupActivity.class);
				intent.putExtra(SmartEZCameraNameSetupActivity.LOCAL_SSID_TAG, mLocalSSID);
				intent.putExtra(SmartEZCameraNameSetupActivity.LOCAL_PASSWORD_TAG, mLocalPassWord);
				intent.putExtra(SmartEZCameraNameSetupActivity.REMOTE_SSID_TAG, mRemoteSSID);
				intent.putExtra(SmartEZCameraNameSetupActivity.REMOTE_PASSWORD_TAG, mRemotePassword);
				// The confirmed text becomes the new auth password that the name step passes to
				// SmartEZSetupTask.start.
				intent.putExtra(SmartEZCameraNameSetupActivity.NEW_AUTH_PASSWORD_TAG, mTitleFragment.getInputText());
				intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.PEER_TAG, (Parcelable) mPeer);

				// This unqualified call resolves to this class's static startActivity; true
				// selects the forward animation.
				startActivity(mContext, true, intent);

				finish();
			}
			else
			{
				dialogErrorMsg(this.getResources().getString(R.string.wifisetup_camerapwd_setup_warn_pwd_notmatch));
			}
		}
		else
		{
			dialogErrorMsg(this.getResources().getString(R.string.wifisetup_camerapwd_setup_warn_pwd_notenter));
		}
	}

	/**
	 * The OK button has a null listener, so pressing it only dismisses the dialog.
	 */
	private void dialogErrorMsg(String msg)
	{
		new AlertDialog.Builder(SmartEZCameraPwdSetupActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.Error)
				.setMessage(msg).setPositiveButton(R.string.OK, null).show();
	}

	/**
	 * The base onCreate calls this before the intent is read. It builds the fragments, commits
	 * them, and wires the back and exit buttons.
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
		setCenterImage(this.getResources().getDrawable(R.drawable.ic_wifi_camera_pwd_setup_big));
	}

	/**
	 * Only the first password field gets a watcher, so the Next button follows that field alone. A
	 * mismatch or an empty confirmation is caught later in continueOrNextAction.
	 */
	@Override
	public void resetView()
	{
		// disable center fragment
		mTitleFragment.enableContent(false);
		// Enable Input fragment
		mTitleFragment.enableInput(true);
		// Disable visible password button
		mTitleFragment.enableShowPasswordView(false);
		// Password input width and hint
		mTitleFragment.getInput().setMaxEms(64);
		// Both fields are limited to a width of 64 ems and show their own hint text.
		mTitleFragment.getInput().setHint(getResources().getString(R.string.wifisetup_camerapwd_setup_pwd_hint));
		// Enable input confirm view
		mTitleFragment.enableInputConfirm(true);
		// Confirm password hint and width
		mTitleFragment.getInputConfirm().setHint(getResources().getString(R.string.wifisetup_camerapwd_setup_confirm_pwd_hint));
		mTitleFragment.getInputConfirm().setMaxEms(64);
		// Disable wifi spinner
		mTitleFragment.enableWiFiSpinner(false);
		// Set description text
		mTitleFragment.setDescriptionText(this.getResources().getString(R.string.wifisetup_camerapwd_setup_tips));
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
				// Any non-empty text enables Next; the confirmation field is not checked here.
				String pwd = s.toString();
				// if the password not empty, the button text enable
				if (pwd.length() > 0)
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
	 * isLeftToRight chooses between the forward and the inverse transition helper in Application.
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
	 * TextUtils.isEmpty treats null and "" alike, so a missing remote password extra also returns
	 * to the remote Wi-Fi list.
	 */
	@Override
	public void backAction()
	{
		if (TextUtils.isEmpty(mRemotePassword))
		{
			Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
			intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.LOCAL_SSID_TAG, mLocalSSID);
			intent.putExtra(SmartEZCameraPwdSetupActivity.LOCAL_PASSWORD_TAG, mLocalPassWord);
			intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.PEER_TAG, (Parcelable) mPeer);

			SmartEZRemoteWiFiSelectActivity.startActivity(mContext, false, intent);

			finish();
		}
		else
		{
			// With a remote password present, the remote SSID is sent back together with the local
			// values and the peer.
			Intent intent = new Intent(mContext, SmartEZRemoteWiFiPwdSelectActivity.class);
			intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.LOCAL_SSID_TAG, mLocalSSID);
			intent.putExtra(SmartEZCameraPwdSetupActivity.LOCAL_PASSWORD_TAG, mLocalPassWord);
			intent.putExtra(SmartEZCameraPwdSetupActivity.REMOTE_SSID_TAG, mRemoteSSID);
			intent.putExtra(SmartEZLocalWiFiPwdSelectActivity.PEER_TAG, (Parcelable) mPeer);

			SmartEZRemoteWiFiPwdSelectActivity.startActivity(mContext, false, intent);

			finish();
		}
	}
}
