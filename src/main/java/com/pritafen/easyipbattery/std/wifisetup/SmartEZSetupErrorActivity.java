/*
 * Shown when a Wi-Fi setup attempt fails. It reads the route values, new auth password,
 * description, error code and any existing peer from the intent. Retry runs SmartEZSetupTask again
 * with those values. On success the task's listener forwards everything to
 * SmartEZSetupDoneActivity and closes this screen; on cancel it stores the new error code and
 * refreshes the view. End closes the screen, and back returns to the camera password step.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.utils.SmartEZSetupTask;

public class SmartEZSetupErrorActivity extends SmartEZSetupBaseActivity {
	// -----------------------------------------------------------------------------------------
	// Constant
	private final static boolean DEBUG = true;
	private final static String TAG = SmartEZSetupErrorActivity.class.getSimpleName();

	public static final String LOCAL_SSID_TAG = "local_ssid";
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";
	public static final String REMOTE_SSID_TAG = "remote_ssid";
	public static final String REMOTE_PASSWORD_TAG = "remote_pwd";
	/**
	 * Extra keys read by getIntentInfo; the route keys use the same strings as
	 * SmartEZSetupDoneActivity's.
	 */
	public static final String NEW_AUTH_PASSWORD_TAG = "new_auth_pwd";
	public static final String DESCRIPTION_TAG = "description";
	public static final String ERROR_CODE_TAG = "error_code";
	public static final String PEER_TAG = "peer";
	// -----------------------------------------------------------------------------------------
	// Field
	// Fragment
	public TitleFragment mTitleFragment;
	public ScanButtonFragment mScanButtonFragment;
	public FragmentTransaction mTranscation;
	// Route
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";
	public String mRemotePassWord = "";
	public String mNewAuthPassWord = "";
	// Description
	public String mDescription = "";
	// Error code
	public int mErrorCode = 0;
	// Peer
	private Peer mPeer;
	// Smart Easy Setup Thread
	private SmartEZSetupTask mSmartEZSetupTask;
	// -----------------------------------------------------------------------------------------
	// Activity Life
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initialView builds the fragments that resetView needs in onStart. The task is created
		// last, after the extras it reuses on each retry are loaded.
		initialView();
		getIntentInfo();
		initialSmartEZSetupTask();
	}

	public void getIntentInfo() {
		// May be null; it is passed on unchanged to the done screen or back to the password
		// screen.
		mPeer = getIntent().getParcelableExtra(PEER_TAG);
		if(DEBUG) Log.d(TAG, "mPeer = " + mPeer);
		mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
		if(DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);
		mRemoteSSID = getIntent().getStringExtra(REMOTE_SSID_TAG);
		if(DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		mRemotePassWord = getIntent().getStringExtra(REMOTE_PASSWORD_TAG);
		mNewAuthPassWord = getIntent().getStringExtra(NEW_AUTH_PASSWORD_TAG);
		mDescription = getIntent().getStringExtra(DESCRIPTION_TAG);
		if(DEBUG) Log.d(TAG, "mDescription = " + mDescription);
		// Defaults to 0 when no error code was sent.
		mErrorCode = getIntent().getIntExtra(ERROR_CODE_TAG, 0);
		if(DEBUG) Log.d(TAG, "mErrorCode = " + mErrorCode);
	}

	private void initialSmartEZSetupTask() {
		// One task object is kept for all retries. Its listener sends success to the done screen
		// and cancellation back to this view.
		mSmartEZSetupTask = new SmartEZSetupTask(mContext,
				new SmartEZSetupTask.Listener() {
					@Override
					public void onTaskResult(String peerId, String peerAcc,
											 String peerPwd, int devType,
											 String devNickName) {
						smartEZSetupSuccessAction(peerId, peerAcc, peerPwd,
												  devNickName);
					}

					@Override
					public void onTaskCancel(int error) {
						// Records the new error code and runs resetView on the UI thread, since
						// resetView changes fragments.
						if (DEBUG) Log.d(TAG, "error = " + error);
						mErrorCode = error;
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								resetView();
							}
						});
					}
		});
	}

	private void smartEZSetupSuccessAction(String peerId, String peerAcc,
										   String peerPwd, String devNickName) {
		if (DEBUG) Log.d(TAG, "smartEZSetupSuccessAction()");
		// Forwards the route values, the new credentials, the nickname and the original peer;
		// SmartEZSetupDoneActivity reuses a non-null peer rather than building a new one.
		Intent intent = new Intent(mContext, SmartEZSetupDoneActivity.class);

		intent.putExtra(SmartEZSetupDoneActivity.LOCAL_SSID_TAG,
						mLocalSSID);
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		intent.putExtra(SmartEZSetupDoneActivity.LOCAL_PASSWORD_TAG,
						mLocalPassWord);
		intent.putExtra(SmartEZSetupDoneActivity.REMOTE_SSID_TAG,
						mRemoteSSID);
		if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		intent.putExtra(SmartEZSetupDoneActivity.REMOTE_PASSWORD_TAG,
						mRemotePassWord);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_ID_TAG, peerId);
		if (DEBUG) Log.d(TAG, "peerId = " + peerId);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_ACCOUNT_TAG, peerAcc);
		if (DEBUG) Log.d(TAG, "peerAcc = " + peerAcc);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_PASSWORD_TAG, peerPwd);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_DESCRIPTION_TAG, devNickName);
		intent.putExtra(SmartEZSetupDoneActivity.PEER_TAG, (Parcelable) mPeer);
		SmartEZSetupDoneActivity.startActivity(mContext, true, intent);
		// This screen finishes after starting the done screen, so it is not left behind it.
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		resetView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// -----------------------------------------------------------------------------------------
	// View
	// Initial
	public void initialFragment() {
		mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {
			@Override
			public void onClickShowPassword() {
			}
		});
		// The scan button acts as Retry and the next button as End, matching the labels set in
		// resetView.
		mScanButtonFragment = ScanButtonFragment
				.newInstance(new ScanButtonFragment.Listener() {
								 @Override
								 public void onClickScan() {
									 retryAction();
								 }

								 @Override
								 public void onClickNext() {
									 exitAction();
								 }

								 @Override
								 public void onCreateViewFinish() {
								 }
							 });
	}

	public void initialView() {
		initialFragment();
		mTranscation = getSupportFragmentManager().beginTransaction();
		mTranscation.add(R.id.empty_wifisetup_buttons, mScanButtonFragment);
		mTranscation.add(R.id.empty_wifisetup_title, mTitleFragment).commit();
		enableTitleExitButton(false);
		enableTitleBackButton(false);
		setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_setup_fail_big));
	}

	public void resetView() {
		mTitleFragment.enableContent(true);
		mTitleFragment.enableInput(false);
		mTitleFragment.enableInputConfirm(false);
		mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_setup_error_tips));
		mTitleFragment.enableContent(false);
		mScanButtonFragment.setNextButtonText(getResources().getString(R.string.button_wifisetup_end));
		mScanButtonFragment.setScanButtonText(getResources().getString(R.string.button_wifisetup_retry));
	}

	public void retryAction() {
		// Reruns the setup with the same route values, description and new auth password; the
		// registered uid is read again on each retry.
		mSmartEZSetupTask.start(mLocalSSID, mLocalPassWord, mRemoteSSID,
								mRemotePassWord,
								C2CProcess.getInstance().getRegisterUid(),
								mDescription, mNewAuthPassWord);
	}

	public void exitAction() {
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	@Override
	public void backAction() {
		// Goes back to the camera password step with the route values and the peer, using the
		// reverse animation, and closes this screen.
		Intent intent = new Intent(mContext, SmartEZCameraPwdSetupActivity.class);
		intent.putExtra("local_ssid", mLocalSSID);
		intent.putExtra("local_pwd", mLocalPassWord);
		intent.putExtra("remote_ssid", mRemoteSSID);
		intent.putExtra("remote_password", mRemotePassWord);
		intent.putExtra("peer", (Parcelable) mPeer);
		SmartEZCameraPwdSetupActivity.startActivity(mContext, false, intent);
		finish();
	}

	public static void startActivity (Activity context, boolean isLeftToRight,
									  Intent intent) {
		// The isLeftToRight flag picks which Application animation helper starts the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (isLeftToRight) {
			Application.startActivityWithAnime(context, intent);
		} else {
			Application.startActivityWithInverseAnime(context, intent);
		}
	}
}
