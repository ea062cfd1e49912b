/*
 * Lets the user pick the remote Wi-Fi network during setup, after the local network step. onCreate
 * reads the local SSID, local password and peer from the intent, then limits the scanner to the
 * peer's target SSID or to a resource list. The scanner listener fills the title fragment's
 * spinner and turns the Next button on only while the spinner has a selection. clickNextAction
 * passes the chosen remote SSID, the carried local values and the peer on to either the remote
 * password screen or the camera password screen, depending on whether the chosen network needs
 * authentication. backAction returns to a local step, and every navigation finishes this activity.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.utils.WiFiScanner;

import java.util.ArrayList;

public class SmartEZRemoteWiFiSelectActivity extends SmartEZLocalWiFiSelectActivity {
    private static final String TAG = SmartEZRemoteWiFiSelectActivity.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Extra keys shared with the neighbouring setup screens: the two local keys and PEER_TAG are
     * read here and passed on, and REMOTE_SSID_TAG is written when moving forward.
     */
    public static final String LOCAL_SSID_TAG = "local_ssid";
    public static final String LOCAL_PASSWORD_TAG = "local_pwd";
    public static final String REMOTE_SSID_TAG = "remote_ssid";
    public static final String PEER_TAG = "peer";

    /**
     * The local values come from the intent. mRemoteSSID is first set from the scan's current SSID
     * and then replaced by the spinner choice when Next is pressed.
     */
    public String mLocalSSID = "";
    public String mLocalPassWord = "";
    public String mRemoteSSID = "";
    private Peer mPeer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the filter choice below, because that choice reads mPeer.
        getIntentInfo();

        // A peer with a non-empty target SSID narrows the scan to that one name; a missing peer or
        // a blank target falls back to the wifisetup_array resource.
        if (mPeer != null && !TextUtils.isEmpty(mPeer.getTargetSsid())){
            mWiFiScanner.setFilterMarks(new String[]{mPeer.getTargetSsid()});
        }else {
            mWiFiScanner.setFilterMarks(mContext.getResources().getStringArray(R.array.wifisetup_array));
        }
        mWiFiScanner.setExcludeMarks(null);
    }

    @Override
    public void setListener(){
        mListener = new WiFiScanner.Listener(){

            @Override
            public void OnWiFiStateChange(int state) {
                Log.d(TAG, "OnWiFiStateChange(" + state + ")");
                // Only WIFI_ENABLED and WIFI_DISABLED rebuild the fragments, with true and false
                // respectively. Any other state leaves the screen unchanged.
                switch (state){
                    case WiFiScanner.WIFI_STATE.WIFI_ENABLED:
                        // Wi-Fi enabled rebuilds the fragments in connected mode; disabled
                        // rebuilds them in the no-Wi-Fi mode.
                        resetFragment(true);
                        break;

                    case WiFiScanner.WIFI_STATE.WIFI_DISABLED:
                        resetFragment(false);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void OnStartScan() {
                // A new scan clears the old list and disables Next, so a stale selection cannot be
                // submitted while results are pending.
                showScanDialog(true);
                mTitleFragment.clearSpinner();
                mScanButtonFragment.enableNextButton(false);
            }

            @Override
            public void OnScanResult(ArrayList<String> ssidList, String nowssid) {
                Log.d(TAG, "ssidList = " + ssidList);
                showScanDialog(false);
                showEnableWiFiDialog(false);
                // Results are applied only while Wi-Fi is still on; otherwise only the dialogs are
                // closed.
                if (mWiFiScanner.isWiFiEnable()){

                    // The SSID the phone is on now is preselected. For example, if the phone is on
                    // "Home" and the list contains "Home", that row is selected and Next becomes
                    // enabled.
                    mRemoteSSID = nowssid;
                    mScanButtonFragment.enableScanButton(true);
                    mTitleFragment.setSpinnerArrayAdapter(ssidList);
                    mTitleFragment.selectSpinnerBySSID(mRemoteSSID);

                    //check spinner if selected
                    checkSpinnerSelected(mRemoteSSID);
                }
            }

            @Override
            public void OnScanFail() {
                Log.d(TAG, "OnScanFail()");
                showScanDialog(false);
                showEnableWiFiDialog(false);
            }

            @Override
            public void OnNoPermission() {
                Log.d(TAG, "OnNoPermission()");

                // Without permission the scan button is disabled only when Wi-Fi is on; the
                // dialogs are closed in either case.
                if (mWiFiScanner.isWiFiEnable()){
                    //disable scan button
                    mScanButtonFragment.enableScanButton(false);
                }

                showScanDialog(false);
                showEnableWiFiDialog(false);
            }
        };

        //start to listen to.
        mWiFiScanner.startListening(mContext, mListener);

        // Listening starts first, and an already connected phone gets the connected layout at once
        // instead of waiting for a state change.
        if (mWiFiScanner.isWiFiConnected()){
            resetFragment(true);
        }
    }

    @Override
    public void getIntentInfo() {
        Log.d(TAG, "getIntentInfo()");
        // getStringExtra returns null when the extra is absent, so these fields can become null
        // despite their "" initial values.
        mLocalSSID = getIntent().getStringExtra(LOCAL_SSID_TAG);
        Log.d(TAG, "mLocalSSID = " + mLocalSSID);

        mLocalPassWord = getIntent().getStringExtra(LOCAL_PASSWORD_TAG);
        // The password is masked in the log, showing only whether it is present.
        Log.d(TAG, "mLocalPassWord = " + (mLocalPassWord == null ? "null" : "***"));

        // The peer may be absent, giving null, which the filter choice in onCreate handles.
        mPeer = getIntent().getParcelableExtra(PEER_TAG);
    }

    @Override
    public void initialFragment(boolean wifiConnected) {
        // The show-password callback does nothing, because this screen has no password input.
        mTitleFragment = TitleFragment.newInstance(new TitleFragment.Listener() {
            @Override
            public void onClickShowPassword() {

            }
        });

        mScanButtonFragment = ScanButtonFragment.newInstance(new ScanButtonFragment.Listener() {
            @Override
            public void onClickScan() {
                // The results come back through the listener's OnStartScan and OnScanResult
                // callbacks.
                mWiFiScanner.startWiFiScan();
            }

            @Override
            public void onClickNext() {
                clickNextAction();
            }

            @Override
            public void onCreateViewFinish() {
                // Once the button view exists, Next is synced with the spinner's current
                // selection.
                checkSpinnerSelected("");
            }
        });

        mSingleButtonFragment = SingleButtonFragment.newInstance(new SingleButtonFragment.Listener() {
            @Override
            public void onClickContinueOrNext() {
                // This button only asks for Wi-Fi to be turned on; the state callback then
                // rebuilds the fragments.
                showEnableWiFiDialog(true);
            }
        });
    }

    @Override
    public void clickNextAction(){
        mRemoteSSID = mTitleFragment.getSelectSSID();

        int selectedIndex = mTitleFragment.getSelectedIndex();
        Log.d(TAG, "mTitleFragment.getSelectedIndex() = " + selectedIndex);
        Log.d(TAG, "mRemoteSSID = " + mRemoteSSID);

        // With no row selected (index -1) the network is treated as secured; otherwise the scanner
        // decides from the selected index.
        boolean needPassword = true;

        if (selectedIndex != -1){
            needPassword = mWiFiScanner.isSSIDNeedAuth(mTitleFragment.getSelectedIndex());
        }

        // A secured network goes to the password screen. An open network skips it and goes
        // straight to camera password setup.
        if (needPassword){
            //to setupPassword activity
            Intent intent = new Intent(mContext, SmartEZRemoteWiFiPwdSelectActivity.class);
            intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
            intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
            intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
            intent.putExtra(PEER_TAG, (Parcelable) mPeer);
            SmartEZRemoteWiFiPwdSelectActivity.startActivity(mContext, true, intent);

            // Finishing keeps this screen off the back stack; backAction moves back by starting
            // the previous step explicitly.
            finish();

        }else {
            //to SmartEZCameraPwdSetupActivity
            Intent intent = new Intent(mContext, SmartEZCameraPwdSetupActivity.class);
            intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
            intent.putExtra(LOCAL_PASSWORD_TAG, mLocalPassWord);
            intent.putExtra(REMOTE_SSID_TAG, mRemoteSSID);
            // An open network has no password, so an empty one is sent on.
            intent.putExtra("remote_password", "");
            intent.putExtra(PEER_TAG, (Parcelable) mPeer);
            SmartEZCameraPwdSetupActivity.startActivity(mContext, true, intent);

            finish();
        }
    }

    @Override
    public void initialView(boolean wifiConnected) {
        // After the base view is built, the title back button is shown and wired to backAction,
        // the same path the hardware Back key takes in the base class.
        super.initialView(wifiConnected);

        enableTitleBackButton(true);
        mBackBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
    }

    @Override
    public void resetView(boolean wifiConnected) {
        // The text input and confirm fields stay disabled in both states, because this screen only
        // picks from the spinner.
        mTitleFragment.enableContent(false);
        mTitleFragment.enableInput(false);
        mTitleFragment.enableInputConfirm(false);

        if (wifiConnected) {

            mTitleFragment.clearSpinner();
            mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_remotewifi_select_tips));
            mTitleFragment.enableWiFiSpinner(true);
            setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_remote_select_big));

            // Without a requested permission a scan cannot run, so the scan button is turned off.
            if (!mWiFiScanner.isHasRequestPermission()){
                //disable scan button
                mScanButtonFragment.enableScanButton(false);
            }

            //check spinner if selected
            checkSpinnerSelected("");

        }else {
            // Without Wi-Fi the spinner is disabled and the screen shows the turn-on-Wi-Fi tip and
            // icon.
            mTitleFragment.setDescriptionText(getResources().getString(R.string.wifisetup_nowifi_select_tips));
            mTitleFragment.enableWiFiSpinner(false);
            setCenterImage(getResources().getDrawable(R.drawable.ic_wifi_enabled_big));

        }
    }

    @Override
    public void backAction() {
        // An empty local password means the user came from the local select screen, which gets
        // only the peer. Otherwise the user returns to the local password screen with the local
        // SSID restored. Both use the reverse animation.
        if (mLocalPassWord.isEmpty()){
            Intent intent = new Intent(mContext, SmartEZLocalWiFiSelectActivity.class);
            intent.putExtra(PEER_TAG, (Parcelable) mPeer);
            SmartEZLocalWiFiSelectActivity.startActivity(mContext, false, intent);
            finish();

        }else {
            Intent intent = new Intent(mContext, SmartEZLocalWiFiPwdSelectActivity.class);
            intent.putExtra(LOCAL_SSID_TAG, mLocalSSID);
            intent.putExtra(PEER_TAG, (Parcelable) mPeer);
            SmartEZLocalWiFiPwdSelectActivity.startActivity(mContext, false, intent);
            finish();

        }
    }

    /**
     * static start Activity
     */
    public static void startActivity(Activity context, boolean isLeftToRight, Intent intent){
        //set active flag
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // isLeftToRight is true when moving forward (clickNextAction) and false when going back
        // (backAction).
        if (isLeftToRight){
            // Forward moves use the normal transition; moves back use the inverse one.
            Application.startActivityWithAnime(context, intent);
        }else {
            Application.startActivityWithInverseAnime(context, intent);
        }
    }

    /**
     * check spinner view if ssid is selected
     */
    @Override
    public void checkSpinnerSelected(String ssid) {
        // The ssid argument is ignored: Next follows only whether the spinner currently has a
        // selection.
        if (mTitleFragment.isSpinnerSelected()){
            mScanButtonFragment.enableNextButton(true);
        }else {
            mScanButtonFragment.enableNextButton(false);
        }
    }
}
