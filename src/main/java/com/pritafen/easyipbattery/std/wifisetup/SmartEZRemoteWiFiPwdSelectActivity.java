/*
 * Collects the remote network's password as the step after the remote Wi-Fi choice, reusing the
 * local password page's layout and fragments through inheritance. The intent supplies the local
 * SSID, the local password, the remote SSID and the peer. A non-empty password sends all of them
 * on to camera password setup, and Back returns to the remote Wi-Fi selection with the local
 * values.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;

/**
 * WiFi Password Select Activity.
 */
public class SmartEZRemoteWiFiPwdSelectActivity extends SmartEZLocalWiFiPwdSelectActivity {
	/**
	 * Extra keys shared with the pages before and after this one; "local_ssid" and
	 * "remote_password" are written as literals.
	 */
	public static final String REMOTE_SSID_TAG = "remote_ssid";
	public static final String LOCAL_PASSWORD_TAG = "local_pwd";

	private static final boolean DEBUG = true;
	private static final String TAG = SmartEZRemoteWiFiPwdSelectActivity.class.getSimpleName();

	/**
	 * These defaults are overwritten in getIntentInfo, where getStringExtra returns null for a
	 * missing extra.
	 */
	public String mLocalSSID = "";
	public String mLocalPassWord = "";
	public String mRemoteSSID = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getIntentInfo();
	}

	/**
	 * Category: Android Function, get intent infromation.
	 */
	@Override
	public void getIntentInfo() {
		if (DEBUG) Log.d(TAG, "getIntentInfo()");
		Intent intent = getIntent();
		mLocalSSID = intent.getStringExtra("local_ssid");
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		mLocalPassWord = intent.getStringExtra(LOCAL_PASSWORD_TAG);
		// Logs only whether a password exists, never its value.
		if (DEBUG) Log.d(TAG, "mLocalPassWord = " + (mLocalPassWord == null ? "null" : "***"));
		mRemoteSSID = intent.getStringExtra(REMOTE_SSID_TAG);
		if (DEBUG) Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);
		// Fills the inherited peer field so that both Next and Back can forward it.
		mPeer = intent.getParcelableExtra(SmartEZLocalWiFiSelectActivity.PEER_TAG);
	}


	@Override
	public void continueOrNextAction() {
		// An empty password does nothing, which matches the button being disabled by the text
		// watcher.
		if (!mTitleFragment.getInputText().isEmpty()) {
			Intent intent = new Intent(mContext, SmartEZCameraPwdSetupActivity.class);
			intent.putExtra("local_ssid", mLocalSSID);
			intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
			intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
			intent.putExtra("remote_password", mTitleFragment.getInputText());
			intent.putExtra(SmartEZLocalWiFiSelectActivity.PEER_TAG, (Parcelable) mPeer);
			SmartEZCameraPwdSetupActivity.startActivity(mContext, true, intent);
			this.finish();
		}
	}

	/**
	 * Category: View functions.
	 */
	public void initialView() {
		// Only the single-button layout is used; this page has no scan step.
		initialFragment();
		mTranscation = getSupportFragmentManager().beginTransaction();
		mTranscation.add(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
		mTranscation.add(R.id.empty_wifisetup_title, mTitleFragment).commit();
		mBackBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		mExitBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
			}
		});
		setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_remote_pwd_big));
	}

	/**
	 * Enables only the text input and ties the Next button to it: any non-empty text enables the
	 * button, and clearing the text disables it again.
	 */
	@Override
	public void resetView() {
		mTitleFragment.enableContent(false);
		mTitleFragment.enableInput(true);
		mTitleFragment.enableInputConfirm(false);
		mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_remotepwd_select_tips));
		mSingleButtonFragment.setSingleButtonText(getResources().getString(R.string.button_wifisetup_next));
		mTitleFragment.getInput().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String pwd = s.toString();
				if (pwd.length() > 0) {
					mSingleButtonFragment.enableSingleButton(true);
				} else {
					mSingleButtonFragment.enableSingleButton(false);
				}
			}
		});

	}

	public static void startActivity(Activity context, boolean isLeftToRight, Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(isLeftToRight){
			Application.startActivityWithAnime(context, intent);
		}else{
			Application.startActivityWithInverseAnime(context, intent);
		}
	}

	/**
	 * Back rebuilds the remote selection Intent with the local SSID, local password and peer but
	 * no remote SSID, opens it with the inverse animation and finishes this page.
	 */
	public void backAction(){
		Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
		intent.putExtra("local_ssid", mLocalSSID);
		intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
		intent.putExtra(SmartEZLocalWiFiSelectActivity.PEER_TAG, (Parcelable) mPeer);
		SmartEZRemoteWiFiSelectActivity.startActivity(mContext, false, intent);
		this.finish();
	}
}
