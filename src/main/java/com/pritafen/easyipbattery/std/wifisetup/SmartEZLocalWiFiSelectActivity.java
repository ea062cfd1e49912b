/*
 * Lets the user pick the phone's local Wi-Fi network during device setup, then sends the chosen
 * SSID and the peer to either a password page or the remote Wi-Fi page. onCreate reads the peer,
 * builds the title and button fragments and configures a WiFiScanner. onStart attaches a listener
 * whose callbacks swap the button area between a scan layout and an enable-Wi-Fi layout, fill the
 * SSID spinner and toggle the Next button, and onStop detaches it. The scan and enable-Wi-Fi
 * dialogs are held in fields so that any callback can dismiss them, and permission results are
 * passed on to the scanner.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.utils.WaitDialog;
import com.pritafen.easyipbattery.utils.WiFiScanner;

import java.util.ArrayList;

/**
 * WiFi Select Activity.
 */
public class SmartEZLocalWiFiSelectActivity extends SmartEZSetupBaseActivity {
	/**
	 * Intent extra key for the peer, read here and in the other setup pages and always forwarded
	 * with the next Intent.
	 */
	public static final String PEER_TAG = "peer";

	private static final boolean DEBUG = true;
	private static final String TAG = SmartEZLocalWiFiSelectActivity.class.getSimpleName();

	/**
	 * Code 0 is handed to the scanner for its location permission request; code 1 is matched in
	 * onActivityResult for the write-settings screen.
	 */
	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_SETTING = 1;
	/**
	 * Non-null only between setListener and stopListener, so stopListener can use it as a flag and
	 * a second stop does nothing.
	 */
	public WiFiScanner.Listener mListener;
	public WiFiScanner mWiFiScanner;
	private WaitDialog mScanDialog;
	private AlertDialog mEnableWiFiDialog;
	private Peer mPeer;

	/* fragment objects */
	public FragmentTransaction mTranscation;
	/**
	 * Created once in initialFragment and reused; resetFragment swaps the scan and single-button
	 * fragments in the same container.
	 */
	public TitleFragment mTitleFragment;
	public ScanButtonFragment mScanButtonFragment;
	public SingleButtonFragment mSingleButtonFragment;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getIntentInfo();

		// Always starts with the scan layout; the scanner's state callback swaps in the
		// enable-Wi-Fi layout if Wi-Fi turns out to be off.
		this.initialView(true);
		mWiFiScanner = new WiFiScanner();
		mWiFiScanner.setPermissionRequestCode(PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
		mWiFiScanner.setExcludeMarks(mContext.getResources().getStringArray(R.array.wifisetup_array));
	}

	/**
	 * Category: Android Function, get intent infromation.
	 */
	public void getIntentInfo() {
		Intent intent = getIntent();
		// Null if the extra is absent; it is forwarded unchanged in clickNextAction.
		mPeer = intent.getParcelableExtra(PEER_TAG);
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mWiFiScanner.requestPermissionsResult(requestCode, permissions, grantResults);
	}

	//start wifi scanner
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onStart() {
		super.onStart();

		// Listening starts on every onStart and stops in onStop, so scans and callbacks only run
		// while the page is visible.
		this.setListener();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only on API 23 exactly is the write-settings grant checked; without it the page shows a
		// toast and leaves through backAction, while other codes and API levels are ignored.
		if(requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_SETTING){
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
				boolean hasPermission = android.provider.Settings.System.canWrite(mContext);
				Log.d(TAG, "onActivityResult >> hasPermission=" + hasPermission);
				if (!hasPermission) {
					Toast.makeText(this, R.string.wifisetup_wifi_request_no_permission, Toast.LENGTH_LONG).show();
					this.backAction();
				}
			}
		}
	}


	/**
	 * Category: listener function, set scanner listener.
	 */
	public void setListener() {
		mListener = new WiFiScanner.Listener() {
			public void OnWiFiStateChange(int wifiState) {
				if (DEBUG) Log.d(TAG, "OnWiFiStateChange(" + wifiState + ")");
				// Only WIFI_ENABLED and WIFI_DISABLED change the button layout; every other state is ignored.
				switch (wifiState) {
					case WiFiScanner.WIFI_STATE.WIFI_ENABLED:
						resetFragment(true);
						break;
					case WiFiScanner.WIFI_STATE.WIFI_DISABLED:
						resetFragment(false);
						break;
				}
			}

			// Next stays disabled from the start of a scan until a result leaves a spinner
			// selection.
			public void OnStartScan() {
				showScanDialog(true);
				mTitleFragment.clearSpinner();
				mScanButtonFragment.enableNextButton(false);
			}

			// Results are applied only if Wi-Fi is still enabled; the current SSID is preselected
			// and the empty argument means only the spinner decides whether Next is enabled.
			public void OnScanResult(ArrayList<String> ssidList, String nowssid) {
				if (DEBUG) Log.d(TAG, "ssidList = " + ssidList);
				if (DEBUG) Log.d(TAG, "nowssid = " + nowssid);
				showScanDialog(false);
				showEnableWiFiDialog(false);
				if (mWiFiScanner.isWiFiEnable()) {
					mScanButtonFragment.enableScanButton(true);
					mTitleFragment.setSpinnerArrayAdapter(ssidList);
					mTitleFragment.selectSpinnerBySSID(nowssid);
					checkSpinnerSelected("");
				}
			}

			public void OnScanFail() {
				if (DEBUG) Log.d(TAG, "OnScanFail()");
				showScanDialog(false);
				showEnableWiFiDialog(false);
			}

			// With Wi-Fi on but no permission the scan button is disabled, so the user cannot
			// start a scan that cannot succeed.
			public void OnNoPermission() {
				if (DEBUG) Log.d(TAG, "OnNoPermission()");
				if (mWiFiScanner.isWiFiEnable()) {
					mScanButtonFragment.enableScanButton(false);
				}
				showScanDialog(false);
				showEnableWiFiDialog(false);
			}

		};
		// start Wi-Fi Scanner
		mWiFiScanner.startListening(mContext, mListener);
		// Called after startListening so the scanner is already set up when the layout is reset.
		if (mWiFiScanner.isWiFiConnected()) {
			this.resetFragment(true);  //show the scan layout right away if connected to Wi-Fi.
		}
	}

	//stop wifi scanner
	@Override
	protected void onStop() {
		super.onStop();

		this.stopListener();
	}

	public void stopListener() {
		// Skips everything if the listener was never set or was already stopped.
		if (mListener != null) {
			mWiFiScanner.stopListening();
			showScanDialog(false);
			showEnableWiFiDialog(false);
			mListener = null;
		}
	}

	/**
	 * Category: Fragment functions.
	 */
	public void initialFragment(boolean isWiFiEnable) {
		// The show-password callback is left empty because this page has no password input.
		mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {
			@Override
			public void onClickShowPassword() {

			}
		});
		mScanButtonFragment = ScanButtonFragment.newInstance(new ScanButtonFragment.Listener() {
			@Override
			public void onClickScan() {
				mWiFiScanner.startWiFiScan();
			}

			@Override
			public void onClickNext() {
				clickNextAction();
			}

			@Override
			public void onCreateViewFinish() {
				// Recomputes the Next state once this fragment's view exists, for example after
				// resetFragment swaps it back in.
				checkSpinnerSelected("");
			}
		});
		mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {
			@Override
			public void onClickContinueOrNext() {
				showEnableWiFiDialog(true);
			}
		});
	}

	/**
	 * With no selection (index -1) authentication is assumed, so the user lands on the password
	 * page; an open network skips straight to the remote page with an empty local password. Both
	 * paths finish this page.
	 */
	public void clickNextAction(){
		boolean isNeedAuth = true;
		if (mTitleFragment.getSelectedIndex() != -1) {
			isNeedAuth = mWiFiScanner.isSSIDNeedAuth(mTitleFragment.getSelectedIndex());
		}
		if (isNeedAuth) { //enter password page
			Intent intent = new Intent(mContext, SmartEZLocalWiFiPwdSelectActivity.class);
			intent.putExtra(PEER_TAG, (Parcelable) mPeer);
			intent.putExtra("local_ssid", mTitleFragment.getSelectSSID());
			SmartEZLocalWiFiPwdSelectActivity.startActivity(mContext, true, intent);
		} else { //remote wifi config page
			Intent intent = new Intent(mContext, SmartEZRemoteWiFiSelectActivity.class);
			intent.putExtra(PEER_TAG, (Parcelable) mPeer);
			intent.putExtra("local_ssid", mTitleFragment.getSelectSSID());
			intent.putExtra("local_pwd", "");
			SmartEZRemoteWiFiSelectActivity.startActivity(mContext, true, intent);
		}
		this.finish();

	}
	/**
	 * commitAllowingStateLoss is used because this runs from scanner callbacks that may arrive
	 * after the activity state was saved, when a plain commit would throw.
	 */
	public void resetFragment(boolean isWiFiEnable) {
		mTranscation = getSupportFragmentManager().beginTransaction();
		if (isWiFiEnable) {
			mTranscation.replace(R.id.empty_wifisetup_buttons, mScanButtonFragment).commitAllowingStateLoss();
		} else {
			mTranscation.replace(R.id.empty_wifisetup_buttons, mSingleButtonFragment).commitAllowingStateLoss();
		}
		this.resetView(isWiFiEnable);
	}

	/**
	 * true opens the page with the forward animation, false with the inverse one.
	 */
	public static void startActivity(Activity context, boolean isLeftToRight, Intent intent) {
		if(isLeftToRight){
			Application.startActivityWithAnime(context, intent);
		}else{
			Application.startActivityWithInverseAnime(context, intent);
		}
	}

	/**
	 * Category: View functions.
	 */
	public void initialView(boolean isWiFiEnable) {
		// Fragments must exist before the transaction adds them; the title fragment goes in the
		// same transaction as the chosen button fragment.
		initialFragment(isWiFiEnable);
		mTranscation = getSupportFragmentManager().beginTransaction();
		if (isWiFiEnable) {
			mTranscation.add(R.id.empty_wifisetup_buttons, mScanButtonFragment);
		} else {
			mTranscation.add(R.id.empty_wifisetup_buttons, mSingleButtonFragment);
		}
		mTranscation.add(R.id.empty_wifisetup_title, mTitleFragment).commit();

		// This is the first setup page, so the title back button is hidden and only Exit closes
		// it.
		enableTitleBackButton(false);
		mExitBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
			}
		});
	}

	/**
	 * Content, input and confirm fields are always disabled here because this page only selects an
	 * SSID. With Wi-Fi on the spinner is emptied and the scan button is disabled until the scanner
	 * has requested permission; with Wi-Fi off the spinner is hidden.
	 */
	public void resetView(boolean isWiFiEnable) {
		mTitleFragment.enableContent(false);
		mTitleFragment.enableInput(false);
		mTitleFragment.enableInputConfirm(false);
		if (isWiFiEnable) {
			mTitleFragment.clearSpinner();
			mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_localwifi_select_tips));
			mTitleFragment.enableWiFiSpinner(true);
			this.setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_local_select_big));
			if (!mWiFiScanner.isHasRequestPermission()) {
				mScanButtonFragment.enableScanButton(false);
			}
			checkSpinnerSelected("");
		} else {
			mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_nowifi_select_tips));
			mTitleFragment.enableWiFiSpinner(false);
			this.setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_enabled_big));
		}
	}

	/**
	 * Next is enabled when the spinner has a selection or the argument equals "0x"; every caller
	 * in this class passes "", so here only the spinner decides.
	 */
	public void checkSpinnerSelected(String ssid) {
		if (mTitleFragment.isSpinnerSelected()) {
			mScanButtonFragment.enableNextButton(true);
		} else if (ssid.equals("0x")) {  //"0x" also counts as a valid selection
			mScanButtonFragment.enableNextButton(true);
		} else {
			mScanButtonFragment.enableNextButton(false);
		}

	}

	// Scan Dialog
	public void showScanDialog(boolean show) {
		// A new dialog is built only when none is held, so repeated show calls do not stack
		// dialogs; hiding also clears the field.
		if ((mScanDialog == null) && (show)) {
			new WaitDialog(mContext, R.string.wifisetup_scan_dot3);
			mScanDialog = WaitDialog.build(mContext, R.string.wifisetup_scan_dot3);
			mScanDialog.setCancelable(false);
			mScanDialog.show();
		} else if ((mScanDialog != null) && (!show)) {
			if (mScanDialog.isShowing()) {
				mScanDialog.dismiss();
			}
			mScanDialog = null;
		}
	}

	//enable wifi dialog
	public void showEnableWiFiDialog(boolean show) {
		// The positive button asks the scanner to turn Wi-Fi on; if it then reports WIFI_ENABLED,
		// the listener swaps in the scan layout.
		if (show) {
			mEnableWiFiDialog = new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.wifisetup_wifi_disable)
					.setMessage(R.string.wifisetup_wifi_disable_tips)
					.setCancelable(true)
					.setPositiveButton(R.string.Enabled, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mWiFiScanner.setWiFiEnable(true);
						}
					})
					.setNegativeButton(R.string.Cancel, null)
					.show();
		} else if ((mEnableWiFiDialog != null) && (!show)) {
			if (mEnableWiFiDialog.isShowing()) {
				mEnableWiFiDialog.dismiss();
			}
			mEnableWiFiDialog = null;
		}
	}

	/**
	 * Closes the page with the same left-moving animation as the Exit button.
	 */
	public void backAction(){
		finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

}
