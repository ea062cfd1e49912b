/*
 * Runs the local Wi-Fi password step, and serves as the base for the later setup screens. onCreate
 * builds the fragments and buttons through initialView, then reads the intent through
 * getIntentInfo, and onStart calls resetView each time. Subclasses override getIntentInfo,
 * initialView, resetView, continueOrNextAction and backAction, and because onCreate calls them
 * through the object, the overrides run. The single button is wired in initialFragment to
 * continueOrNextAction, which here forwards the SSID and the typed password to remote Wi-Fi
 * selection.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;

public class SmartEZLocalWiFiPwdSelectActivity extends SmartEZSetupBaseActivity
{
	private static final String TAG = SmartEZLocalWiFiPwdSelectActivity.class.getSimpleName();

	private static final boolean DEBUG = true;

	// local SSID tag
	public static final String LOCAL_SSID_TAG = "local_ssid";

	// Peer
	public static final String PEER_TAG = "peer";

	/**
	 * This field is private, so subclasses that declare their own mLocalSSID never change it.
	 */
	private String mLocalSSID = "";
	/**
	 * The text watcher updates this field. It starts as "", which keeps Next disabled until
	 * something is typed.
	 */
	private String mPassWord = "";

	// Peer
	public Peer mPeer;

	// Title fragment
	public TitleFragment mTitleFragment;

	// single Button fragment
	public SingleButtonFragment mSingleButtonFragment;

	// fragment transaction
	public FragmentTransaction mTranscation;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The view is built before the intent is read, so initialView cannot use intent values.
		// resetView in onStart runs later and sees them.
		initialView();

		getIntentInfo();
	}

	public void getIntentInfo()
	{
		if (DEBUG) Log.d(TAG, "getIntentInfo()");
		mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
		if (DEBUG) Log.d(TAG, "mLocalSSID = " + mLocalSSID);
		// mPeer is null when the intent has no "peer" extra.
		mPeer = getIntent().getParcelableExtra(PEER_TAG);
		if (DEBUG) Log.d(TAG, "get extras, local.ssid(" + mLocalSSID + ")");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// resetView runs on every start, always after onCreate has read the intent.
		resetView();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void backAction()
	{
		// Goes back to the local Wi-Fi list, carrying only the peer.
		Intent intent = new Intent(mContext, SmartEZLocalWiFiSelectActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(PEER_TAG, (Parcelable) mPeer);
		SmartEZLocalWiFiSelectActivity.startActivity(mContext, false, intent);
		finish();
	}

	public void initialFragment()
	{
		// The show-password callback is an empty body, so clicking it changes nothing in this
		// activity.
		mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener()
		{
			@Override
			public void onClickShowPassword()
			{
			}
		});
		mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener()
		{
			@Override
			public void onClickContinueOrNext()
			{
				// This dispatches to the override of the running subclass, so each step's own Next
				// logic runs.
				continueOrNextAction();
			}
		});
	}

	public void continueOrNextAction()
	{
		Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
		intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
		// The password goes under "local_pwd", the same string the later steps use as
		// LOCAL_PASSWORD_TAG.
		intent.putExtra(SmartEZCameraPwdSetupActivity.LOCAL_PASSWORD_TAG, mTitleFragment.getInputText());
		intent.putExtra(PEER_TAG, (Parcelable) mPeer);

		SmartEZRemoteWiFiSelectActivity.startActivity(mContext, true, intent);
		finish();
	}

	public void initialView()
	{
		// The fragments must exist before they are added to the transaction below.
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
				// The exit animation has to be set right after finish to apply to this closing
				// activity.
				finish();
				// activity exit ani
				overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
			}
		});
		setCenterImage(this.getResources().getDrawable(R.drawable.ic_wifi_local_pwd_big));
	}

	/**
	 * The description is the tip text, a CRLF, and the SSID in double quotes. For example, an SSID
	 * of Home gives the tip, a new line, and "Home".
	 */
	public void resetView()
	{
		// disable center fragment
		mTitleFragment.enableContent(false);
		// disable center fragment input confirm views
		mTitleFragment.enableInputConfirm(false);
		// enable center fragment input
		mTitleFragment.enableInput(true);
		// Set description text
		mTitleFragment.setDescriptionText(this.getResources().getString(R.string.wifisetup_pwd_select_tips) + "\r\n\"" + mLocalSSID + "\"");
		// set bottom single button text
		mSingleButtonFragment.setSingleButtonText(getResources().getString(R.string.button_wifisetup_next));

		// This sets the button from the current mPassWord before the watcher is added. On the
		// first start mPassWord is "", so Next begins disabled.
		checkPassWordLength();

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
				// The field keeps the latest text, so checkPassWordLength can judge it on the next
				// call.
				mPassWord = s.toString();

				checkPassWordLength();
			}
		});
	}

	private void checkPassWordLength()
	{
		if (mPassWord.length() > 0)
		{
			mSingleButtonFragment.enableSingleButton(true);
		}
		else
		{
			mSingleButtonFragment.enableSingleButton(false);
		}
	}

	/**
	 * isLeftToRight picks startActivityWithAnime for forward steps and
	 * startActivityWithInverseAnime for backward steps.
	 */
	public static void startActivity(Activity context, boolean isLeftToRight, Intent intent)
	{
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		if (isLeftToRight)
			Application.startActivityWithAnime(context, intent);
		else
			Application.startActivityWithInverseAnime(context, intent);
	}
}
