/*
 * Wraps Android's WifiManager so an app can join a named WiFi network, detect a network's security
 * type from scan results, and remove saved configurations, with outcomes reported through abstract
 * callbacks a subclass implements. The work is asynchronous: connect and detectAuthType only start
 * a scan, and the registered receiver carries the rest forward when scan results arrive. For a
 * connect, the matching scan result's capabilities choose the auth and cipher types, a
 * WifiConfiguration is built and handed to NetworkControlTask on a new thread, and the later
 * network or supplicant broadcasts decide success or failure. The flags mDoScanToConnect,
 * mDoScanToDetectAuth and mDoConnect record the stage of each operation and turn overlapping
 * requests into WIFI_OP_BUSY. startListen must come first, since detectAuthType, connect and
 * eraser return WIFI_NOT_START_LISTEN until it has.
 */
package com.pritafen.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

/**
 * Has no members of its own; it only groups the nested WiFi helper.
 */
public final class NetworkController {
    /**
     * Registers itself as the receiver in startListen, so one instance is both the request API and
     * the broadcast handler. Subclasses supply the four callbacks, and the context passed in must
     * be an Activity for a connect to get past the scan stage.
     */
    public static abstract class WiFi extends BroadcastReceiver{
        /**
         * Resolves to "NetworkController.WiFi" for log output.
         */
        private static final String TAG = NetworkController.class.getSimpleName()+"."+WiFi.class.getSimpleName();

        /**
         * Used for every WifiManager lookup and for registering this receiver; onReceive also
         * casts it to Activity to hand to NetworkControlTask.
         */
        private Context mContext;

        /**
         * Kept unquoted, as passed to connect, because it is compared directly with
         * ScanResult.SSID; it is wrapped with quotes() only when building the configuration or
         * matching a WifiInfo SSID.
         */
        private String mTargetSSID;

        /**
         * Compared exactly with ScanResult.SSID when the detection scan results arrive.
         */
        private String mDetectSSID;

        /**
         * Filled from the matched scan result's capabilities and passed to onConnected once the
         * target network is reached.
         */
        private int mTargetAuthType;

        /**
         * Filled together with mTargetAuthType and reported through onConnected.
         */
        private int mTargetEncType;

        /**
         * Set by connect once a scan has started, and cleared when the SSID is missing, a step
         * fails, authentication fails or the connection is confirmed; while set, further connect
         * calls return WIFI_OP_BUSY.
         */
        private boolean mDoScanToConnect;

        /**
         * Set by detectAuthType and cleared as soon as the next scan result broadcast is handled
         * for detection, whether the SSID was found or not.
         */
        private boolean mDoScanToDetectAuth;

        /**
         * Every public operation checks this first, and every callback is suppressed unless it is
         * true, so no callback fires after stopListen.
         */
        private boolean mStartedListen;

        /**
         * Set when NetworkControlTask is started. Only while it is true can a
         * NETWORK_STATE_CHANGED broadcast lead to onConnected.
         */
        private boolean mDoConnect;

        /**
         * Password or WEP key for the pending connect; null from the caller is stored as an empty
         * string, so it is never null when quotes() wraps it.
         */
        private String mAuthority;

        //wifi status:
        public static final int WIFI_OP_SUCCESS       =  0;

        public static final int WIFI_OP_BUSY          =  -1;

        public static final int WIFI_NOT_ENALBED      =  -2;

        public static final int WIFI_SCAN_FAIL        =  -3;

        public static final int WIFI_NOT_START_LISTEN =  -4;

        /**
         * The REASON_ codes are not returned by the request methods; they are passed to
         * onConnectFail and onDetectAuthFail.
         */
        public static final int REASON_INNER_OP_FAIL  =  -5;

        public static final int REASON_SSID_NOT_FOUND =  -6;

        //wifi auth type
        public static final int AUTH_TYPE_NONE        =  0;

        public static final int AUTH_TYPE_WEP         =  1;

        public static final int AUTH_TYPE_WPA         =  2;

        public static final int AUTH_TYPE_WPA2        =  3;

        //wifi encryption type
        public static final int ENC_TYPE_CCMP         =  0;

        public static final int ENC_TYPE_TKIP         =  1;

        /**
         * Only stores the context; no broadcasts are received until startListen registers this
         * receiver.
         */
        public WiFi(Context context){
            mContext = context;
        }

        /**
         * Wraps text in double quotes, so Home becomes "Home", the form WifiConfiguration uses for
         * SSIDs and ASCII keys, and the form matched against saved and connected SSIDs.
         */
        private String quotes(String text){
            return "\""+text+"\"";
        }


        public synchronized boolean isStartedListen(){
            return mStartedListen;
        }

        public synchronized boolean isEnabled(){
            WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            return mgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
        }

        /**
         * Returns whether WifiManager accepted the request; the WiFi state itself changes
         * asynchronously and shows up later as WIFI_STATE_CHANGED_ACTION.
         */
        public synchronized boolean setEnabled(boolean enabled){
            WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            return mgr.setWifiEnabled(enabled);
        }

        /**
         * @param SSID the destination SSID definition
         * @param forceEnable if want to detect an authType immediately, you should use
         *                    '<b>forceEnable=true</b>' when your WiFi is disabled.
         * @return status code
         * @see #WIFI_OP_SUCCESS
         * @see #WIFI_OP_BUSY
         * @see #WIFI_NOT_ENALBED
         * @see #WIFI_SCAN_FAIL
         * @see #WIFI_NOT_START_LISTEN
         */
        public synchronized int detectAuthType(@NonNull final String SSID, boolean forceEnable){
            // The result only arrives through the receiver, so detection is refused until
            // startListen has registered it.
            if (!mStartedListen){
                Log.e(TAG,"not start listen");
                return WIFI_NOT_START_LISTEN;
            }
            // Only one detection may be pending, because mDetectSSID holds a single target.
            if (mDoScanToDetectAuth){
                Log.e(TAG,"already connecting, wait response");
                return WIFI_OP_BUSY;
            }

            WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            // With forceEnable, WiFi is switched on and the method goes straight on to the scan
            // request; without it, a disabled radio ends the call here.
            if (mgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
                if (!forceEnable){
                    Log.w(TAG,"WiFi is not enalbed");
                    return WIFI_NOT_ENALBED;
                }
                boolean setOk = mgr.setWifiEnabled(true);
                if (!setOk){
                    Log.w(TAG,"enable WiFi fail");
                    return WIFI_NOT_ENALBED;
                }
                Log.i(TAG,"force enable WiFi");
            }

            // The flag and target are set before the scan request and rolled back if startScan
            // fails, so a failed call leaves no pending detection behind.
            mDoScanToDetectAuth = true;
            mDetectSSID = SSID;
            boolean scanOk = mgr.startScan();
            if (!scanOk){
                Log.e(TAG,"start scan WiFi fail");
                mDoScanToDetectAuth = false;
                return WIFI_SCAN_FAIL;
            }
            Log.i(TAG,"detect SSID: "+SSID);

            // Success only means a scan was requested; the answer comes later through
            // onDetectAuthType or onDetectAuthFail.
            return WIFI_OP_SUCCESS;
        }

        /**
         * @param SSID the destination SSID definition
         * @see #connect(String, String, boolean) connect(SSID, null, false)
         */
        public synchronized int connect(@NonNull String SSID){
            return connect(SSID,null,false);
        }

        /**
         * @param SSID the destination SSID definition
         * @param forceEnable if want to connect an WiFi immediately, you should use
         *                   '<b>forceEnable=true</b>' when your WiFi is disabled
         * @see #connect(String, String, boolean) connect(SSID, null, forceEnable)
         */
        public synchronized int connect(@NonNull String SSID, boolean forceEnable){
            return connect(SSID,null,forceEnable);
        }

        /**
         * @param SSID the destination SSID definition
         * @param authority the operation object is decided by the auth type, see it on below:
         *                  <ul><li>Open System:{@code authority=unused, can be null!}</li>
         *                   <li>Shared Key-WEP:{@code authority=KEY}</li>
         *                   <li>WPA:{@code authority=password}</li>
         *                   <li>WPA Personal(PSK):{@code authority=password}</li>
         *                   <li>WPA2:{@code authority=password}</li>
         *                   <li>WPA2 Personal{@code authority=password}</li>
         *                   </ul>
         * @return status code
         * @see #WIFI_OP_SUCCESS
         * @see #WIFI_OP_BUSY
         * @see #WIFI_NOT_ENALBED
         * @see #WIFI_SCAN_FAIL
         * @see #WIFI_NOT_START_LISTEN
         */
        public synchronized int connect(@NonNull String SSID, @Nullable String authority){
            // Every connect overload ends in the three-argument form below, with a missing
            // authority passed as null and a missing forceEnable as false.
            return connect(SSID,authority,false);
        }

        /**
         * @param SSID the destination SSID definition
         * @param authority the meaning of param see {@code connect(SSID, authority)}
         * @param forceEnable if want to connect an WiFi immediately, you should use
         *                   '<b>forceEnable=true</b>' when your WiFi is disabled
         * @return status code
         * @see #WIFI_OP_SUCCESS
         * @see #WIFI_OP_BUSY
         * @see #WIFI_NOT_ENALBED
         * @see #WIFI_SCAN_FAIL
         * @see #WIFI_NOT_START_LISTEN
         */
        public synchronized int connect(@NonNull String SSID, @Nullable String authority, boolean forceEnable){
            if (!mStartedListen){
                Log.e(TAG,"not start listen");
                return WIFI_NOT_START_LISTEN;
            }

            // A pending connect covers both the scan stage and the NetworkControlTask stage, since
            // the flag stays set until an outcome is reported.
            if (mDoScanToConnect){
                Log.e(TAG,"already connecting, wait response");
                return WIFI_OP_BUSY;
            }

            WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            if (mgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
                if (!forceEnable){
                    Log.w(TAG,"WiFi is not enalbed");
                    return WIFI_NOT_ENALBED;
                }
                boolean setOk = mgr.setWifiEnabled(true);
                if (!setOk){
                    Log.w(TAG,"enable WiFi fail");
                    return WIFI_NOT_ENALBED;
                }
                Log.i(TAG,"force enable WiFi");
            }

            mDoScanToConnect = true;
            mTargetSSID = SSID;
            // Replacing null with an empty string keeps quotes() from producing the literal text
            // null for open networks.
            if (authority == null){
                mAuthority = "";
            }else{
                mAuthority = authority;
            }

            // The outcome is reported later through onConnected or onConnectFail; this method
            // reports only whether the scan could be requested.
            boolean scanOk = mgr.startScan();

            if (!scanOk){
                Log.e(TAG,"start scan WiFi fail");
                mDoScanToConnect = false;
                return WIFI_SCAN_FAIL;
            }
            Log.i(TAG,"connect SSID: "+SSID);
            return WIFI_OP_SUCCESS;
        }

        /**
         * @param SSID the destination SSID definition
         * @param forceEnable if want to connect an WiFi immediately, you should use
         *                   '<b>forceEnable=true</b>' when your WiFi is disabled
         * @return status code
         * @see #WIFI_OP_SUCCESS
         * @see #WIFI_NOT_ENALBED
         * @see #WIFI_NOT_START_LISTEN
         */
        public synchronized int eraser(@NonNull String SSID, boolean forceEnable){
            // Removes every saved configuration whose SSID equals the argument, quoted or not.
            // The call returns WIFI_OP_SUCCESS even when nothing matched or a step failed.
            if (!mStartedListen){
                Log.e(TAG,"not start listen");
                return WIFI_NOT_START_LISTEN;
            }

            WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            if (mgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
                if (!forceEnable){
                    Log.w(TAG,"WiFi is not enabled");
                    return WIFI_NOT_ENALBED;
                }
                boolean setOk = mgr.setWifiEnabled(true);
                if (!setOk){
                    Log.w(TAG,"enable WiFi fail");
                    return WIFI_NOT_ENALBED;
                }
                Log.i(TAG,"force enable WiFi");
            }

            List<WifiConfiguration> configs = mgr.getConfiguredNetworks();
            if (configs == null){
                return WIFI_NOT_ENALBED;
            }
            for(WifiConfiguration _config:configs){
                int networkId = _config.networkId;
                String ssid = _config.SSID;
                // Each saved configuration is enabled without disabling the others before its SSID
                // is checked; if enableNetwork fails, that entry is skipped and is not removed,
                // even when it matches.
                boolean enableOk = mgr.enableNetwork(networkId,false);
                if (!enableOk){
                    Log.w(TAG,"enable network false fail, networkId = "+networkId);
                    continue;
                }
                // Saved SSIDs are normally stored quoted, so both forms are accepted; for the
                // argument Home, both Home and "Home" match.
                if (ssid.equals(SSID) || ssid.equals(quotes(SSID))){
                    boolean disOk = mgr.disconnect();
                    if (!disOk){
                        Log.w(TAG,"disconnect WiFi fail");
                    }
                    boolean rmOk = mgr.removeNetwork(networkId);
                    if (!rmOk){
                        Log.w(TAG,"remove WiFi network fail");
                    }
                    // Reconnect lets the device rejoin a remaining saved network after the current
                    // one has been dropped and removed.
                    boolean reconnOk = mgr.reconnect();
                    if (!reconnOk){
                        Log.w(TAG,"reconnect WiFi fail");
                    }
                }
            }

            return WIFI_OP_SUCCESS;
        }

        public synchronized void startListen(){
            if (!mStartedListen){
                // The four actions cover everything onReceive handles: scan completion, radio
                // state, connection state and supplicant errors.
                IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
                mContext.registerReceiver(this, filter);
                mStartedListen = true;
            }else{
                Log.e(TAG,"already start listen");
            }
        }

        /**
         * Calling this while a NetworkControlTask is still running is covered by the task's own
         * mStartedListen check before it posts a failure.
         */
        public synchronized void stopListen(){
            if (mStartedListen){
                mContext.unregisterReceiver(this);
                mStartedListen = false;
            }else{
                Log.e(TAG,"already stop listen");
            }
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Broadcasts are still dropped here whenever listening is off, so no callback runs
            // outside startListen and stopListen.
            if (!mStartedListen){
                Log.w(TAG,"not start listen, ignore the receive action");
                return;
            }
            String action = intent.getAction();
            Log.e(TAG,"[DEBUG] on receive action="+action);
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                Log.e(TAG,"[DEBUG] scan results available, do scan to connect="+mDoScanToConnect
                        +" do scan detect auth="+mDoScanToDetectAuth);
                // A pending connect takes priority: while mDoScanToConnect is set, scan results
                // never reach the detection branch, and a pending detection stays pending.
                if (mDoScanToConnect){
                    // Once NetworkControlTask has been started, later scan results are ignored, so
                    // a single connect request never launches a second task.
                    if (mDoConnect){
                        return;
                    }
                    boolean find = false;
                    int authType = AUTH_TYPE_NONE;
                    int encType = ENC_TYPE_CCMP;
                    WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> results = mgr.getScanResults();
                    // Only the first scan result whose SSID matches exactly is used; the loop
                    // breaks after it.
                    for(ScanResult result:results){
                        if (result.SSID.equals(mTargetSSID)){
                            Log.e(TAG,"[DEBUG] result.SSID = "+result.SSID+", mTargetSSID = "+mTargetSSID);
                            String capabilities = result.capabilities;
                            Log.e(TAG,"[DEBUG] capabilities = "+capabilities);
                            // WPA2 is tested before WPA because "WPA2" also contains "WPA"; for
                            // example "[WPA2-PSK-CCMP][ESS]" gives AUTH_TYPE_WPA2,
                            // "[WPA-PSK-TKIP]" gives AUTH_TYPE_WPA, and "[ESS]" gives
                            // AUTH_TYPE_NONE.
                            if (capabilities.contains("WPA2")){
                                authType = AUTH_TYPE_WPA2;
                            }else if (capabilities.contains("WPA")){
                                authType = AUTH_TYPE_WPA;
                            }else if (capabilities.contains("WEP")){
                                authType = AUTH_TYPE_WEP;
                            }else{
                                authType = AUTH_TYPE_NONE;
                            }
                            mTargetAuthType = authType;

                            // Any mention of TKIP wins, so "[WPA2-PSK-CCMP+TKIP]" is reported as
                            // ENC_TYPE_TKIP and only a string without TKIP gives ENC_TYPE_CCMP.
                            if (capabilities.contains("TKIP")){
                                encType = ENC_TYPE_TKIP;
                            }else {
                                encType = ENC_TYPE_CCMP;
                            }
                            mTargetEncType = encType;

                            find = true;
                            break;
                        }
                    }
                    if (find){
                        WifiConfiguration config = new WifiConfiguration();
                        config.SSID = quotes(mTargetSSID);
                        Log.e(TAG,"config.SSID = "+config.SSID);
                        if (authType == AUTH_TYPE_WEP){
                            // A WEP network is configured with key slot 0 holding the quoted key,
                            // no key management and the WEP40 group cipher.
                            config.wepKeys[0] = quotes(mAuthority);
                            config.wepTxKeyIndex = 0;
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        }else if (authType == AUTH_TYPE_WPA || authType == AUTH_TYPE_WPA2){
                            // WPA and WPA2 share one path: the quoted password becomes the
                            // pre-shared key, and the key management type is left to the
                            // platform's defaults.
                            config.preSharedKey = quotes(mAuthority);
                        }else{
                            // An open network needs only KeyMgmt.NONE.
                            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        }

                        // NetworkControlTask reports failure through Activity.runOnUiThread, so
                        // without an Activity the connect ends at once with REASON_INNER_OP_FAIL.
                        if (mContext instanceof Activity){
                            Activity activity = (Activity) mContext;
                            Log.e(TAG,"[DEBUG] start NetworkControlTask once");
                            mDoConnect = true;
                            // mDoConnect is set before the thread starts, so a
                            // NETWORK_STATE_CHANGED broadcast triggered by the task's own
                            // reconnect is already accepted.
                            new Thread(new NetworkControlTask(activity,mgr,config)).start();
                        }else{
                            Log.e(TAG,"occur error, not get 'Activity' class");
                            mDoScanToConnect = false;
                            if (mStartedListen)onConnectFail(REASON_INNER_OP_FAIL);
                            return;
                        }
                    }else{
                        // Clearing the flag ends this request, so the next connect call is not
                        // reported as busy.
                        mDoScanToConnect = false;
                        Log.w(TAG,"target SSID is not found");
                        if (mStartedListen)onConnectFail(REASON_SSID_NOT_FOUND);
                        return;
                    }
                }else if (mDoScanToDetectAuth){
                    // The flag is cleared before the callbacks run, so onDetectAuthType or
                    // onDetectAuthFail may start another detection straight away.
                    mDoScanToDetectAuth = false;
                    boolean find = false;
                    WifiManager mgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> results = mgr.getScanResults();
                    for(ScanResult result:results){
                        if (result.SSID.equals(mDetectSSID)){
                            int authType = AUTH_TYPE_NONE;
                            String capabilities = result.capabilities;
                            if (capabilities.contains("WPA2")){
                                authType = AUTH_TYPE_WPA2;
                            }else if (capabilities.contains("WPA")){
                                authType = AUTH_TYPE_WPA;
                            }else if (capabilities.contains("WEP")){
                                authType = AUTH_TYPE_WEP;
                            }else{
                                authType = AUTH_TYPE_NONE;
                            }

                            find = true;
                            // Detection reports only the auth type along with the raw ScanResult;
                            // no cipher type is derived on this path.
                            onDetectAuthType(result, authType);
                            break;
                        }
                    }
                    if (!find){
                        onDetectAuthFail(REASON_SSID_NOT_FOUND);
                    }
                    return;
                }
            }else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                // WiFi state changes are not handled
            }else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                int netType = networkInfo.getType();
                boolean connected = networkInfo.isConnected();
                // Only a connected WiFi network during an active connect counts; other
                // connectivity changes, and any that come after the attempt ended, are ignored.
                if (mDoConnect && connected && netType == ConnectivityManager.TYPE_WIFI){
                    if (!mStartedListen){
                        Log.w(TAG,"not start listen, ignore the receive action");
                        return;
                    }
                    WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    String ssid = info.getSSID();
                    // WifiInfo.getSSID() may return the name with or without quotes, so both forms
                    // of the target are accepted.
                    if (ssid.equals(mTargetSSID) || ssid.equals(quotes(mTargetSSID))){
                        Log.i(TAG,"WiFi connected, SSID: "+ssid+", authMode = "+mTargetAuthType);
                        if (mStartedListen)onConnected(info, mTargetAuthType, mTargetEncType);
                        // Both flags are cleared after onConnected, so later connection changes do
                        // not report again and a new connect is allowed.
                        mDoConnect = false;
                        mDoScanToConnect = false;
                    }
                }
            }else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)){
                // A supplicant authentication error, such as one caused by a wrong key, ends the
                // attempt; the extra defaults to 0 when the intent does not carry it.
                if (mDoConnect && intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING){
                    mDoConnect = false;
                    mDoScanToConnect = false;
                    if (mStartedListen)onConnectFail(REASON_INNER_OP_FAIL);
                }
            }
        }

        /**
         * Returns the new network id, or -1 if both tries fail. The first try uses the SSID as
         * built, quoted, and a rejection with -1 leads to one retry with every double quote
         * removed, so "Home" becomes Home; the retry changes the caller's config object as well.
         */
        private int addNetwork(WifiManager mgr,WifiConfiguration config){
            Log.d(TAG,"addNetwork SSID="+config.SSID);

            int idx = mgr.addNetwork(config);
            if (idx == -1){
                config.SSID = config.SSID.replaceAll("\"","");
                Log.d(TAG,"addNetwork retry SSID="+config.SSID);

                idx = mgr.addNetwork(config);
            }

            return idx;
        }

        /**
         * Runs the platform steps of a connect off the receiver thread: add the configuration,
         * disconnect, enable the new network with other networks disabled, then reconnect, with
         * each step attempted only if the one before it succeeded.
         */
        private class NetworkControlTask implements Runnable{
            private Activity activity;
            private WifiManager mgr;
            private WifiConfiguration config;
            public NetworkControlTask(Activity activity, WifiManager mgr, WifiConfiguration config){
                this.activity = activity;
                this.mgr = mgr;
                this.config = config;
            }

            @Override
            public void run() {
                boolean opOk = false;
                int idx = addNetwork(mgr,config);

                if (idx == -1){
                    Log.w(TAG,"add WiFi config fail");
                } else {
                    boolean disOk = mgr.disconnect();
                    if (!disOk){
                        Log.w(TAG,"disconnect WiFi fail");
                    } else {
                        Log.e(TAG,"[DEBUG] enable network netId = "+idx);
                        // Passing true disables all other configured networks, so the reconnect
                        // that follows targets only the new one.
                        boolean enableOk = mgr.enableNetwork(idx,true);
                        if (!enableOk){
                            Log.w(TAG,"enable WiFi network fail");
                        }else{
                            Log.e(TAG,"[DEBUG] enable network end, and reconnect");
                            boolean reconnOk = mgr.reconnect();
                            if (!reconnOk){
                                Log.w(TAG,"reconnect WiFi fail");
                            }else{
                                Log.e(TAG,"[DEBUG] reconnect end");
                                opOk = true;
                                Log.i(TAG,"operation WiFi network success");
                                //will call 'onConnected(WifiInfo info, int authType, int encType)'
                            }
                        }
                    }
                }

                if (!opOk){
                    // Clearing the flags ends the request, so scan results are again handled
                    // normally and a new connect is accepted.
                    mDoConnect = false;
                    mDoScanToConnect = false;
                    // The short-circuit skips removal when nothing was added (idx -1) and counts
                    // that case as success; otherwise the configuration this task added is removed
                    // again.
                    boolean rmNetOk = idx == -1 || mgr.removeNetwork(idx);
                    if (!rmNetOk){
                        Log.w(TAG,"remove WiFi network fail");
                    }

                    // The failure is posted to the Activity's main thread, which is also where
                    // onReceive runs for a receiver registered without a handler, so all callbacks
                    // arrive on one thread.
                    if (mStartedListen)activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConnectFail(REASON_INNER_OP_FAIL);
                        }
                    });
                }
            }
        }

        /**
         * On connect successful
         * @param info the WifiInfo instance holds the informations
         * @param authType the authrity type of the target WiFi
         *                 <ul>
         *                 <li>{@code AUTH_TYPE_NONE}</li>
         *                 <li>{@code AUTH_TYPE_WEP}</li>
         *                 <li>{@code AUTH_TYPE_WPA}</li>
         *                 <li>{@code AUTH_TYPE_WPA2}</li>
         *                 </ul>
         *
         * @param encType the encoding type of the target WiFi
         *                <ul>
         *                <li>{@code ENC_TYPE_CCMP}</li>
         *                <li>{@code ENC_TYPE_TKIP}</li>
         *                </ul>
         */
        public abstract void onConnected(WifiInfo info, int authType, int encType);

        /**
         * On connect failed
         * @param reason
         *               <ul>
         *               <li>{@code REASON_SSID_NOT_FOUND}</li>
         *               <li>{@code REASON_INNER_OP_FAIL}</li>
         *               </ul>
         */
        public abstract void onConnectFail(int reason);

        /**
         * @param ret the scan result of the detected SSID
         * @param authType
         *                 <ul>
         *                 <li>{@code AUTH_TYPE_NONE}</li>
         *                 <li>{@code AUTH_TYPE_WEP}</li>
         *                 <li>{@code AUTH_TYPE_WPA}</li>
         *                 <li>{@code AUTH_TYPE_WPA2}</li>
         *                 </ul>
         */
        public abstract void onDetectAuthType(ScanResult ret, int authType);

        /**
         * On detect authrity type failed
         * @param reason
         *               <ul>
         *               <li>{@code REASON_SSID_NOT_FOUND}</li>
         *               </ul>
         */
        public abstract void onDetectAuthFail(int reason);
    }
}
