/*
 * Wraps NetworkController.WiFi in an anonymous subclass whose callbacks forward to the listener
 * set by startListening. Each connect stores its SSID, password and force flag, so the delayed
 * retry and the permission result can repeat that same connect later. Failures are retried through
 * a main-looper handler until the retry budget is used up. With no listener, results are dropped
 * and no retry is scheduled, so startListening should come before connect.
 */
package com.pritafen.easyipbattery.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pritafen.common.AppUtils;
import com.pritafen.common.NetworkController;

/**
 * IWiFiSetuper on top of NetworkController.WiFi. The boolean of connect and eraser turns Wi-Fi on
 * when it is off. OnWiFiConnected reports the network's auth and cipher types
 * (NetworkController.WiFi.AUTH_TYPE_*, ENC_TYPE_*). A connect that fails is tried again
 * setRetryTimeAndInterval times before OnWiFiConnectFailed.
 */
public class WiFiSetuper implements IWiFiSetuper {
    private static final String TAG = WiFiSetuper.class.getSimpleName();

    private final Activity mActivity;
    private final NetworkController.WiFi mWiFi;
    /**
     * Main looper, so every delayed retry runs on the UI thread, whatever thread reported the
     * failure.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;
    private int mPermissionRequestCode;
    private int mRetryTime;
    private int mRetryInterval;
    /**
     * Retries used by the current connect; each connect resets it, so a new connect gets the full
     * budget.
     */
    private int mRetryCount;
    private String mSSID;
    private String mPassword;
    /**
     * These three hold the last connect's arguments and are read later by mRetry and
     * requestPermissionsResult.
     */
    private boolean mForceEnable;

    /**
     * Connects again to the network of the last connect; a retry that cannot start fails at once.
     */
    private final Runnable mRetry = new Runnable() {
        @Override
        public void run() {
            int ret = mWiFi.connect(mSSID, mPassword, mForceEnable);
            // A negative result means the retry could not even start; a started retry reports
            // through onConnected or onConnectFail, which may schedule the next retry.
            if (ret < 0 && mListener != null) {
                mListener.OnWiFiConnectFailed(ret);
            }
        }
    };

    public WiFiSetuper(Activity activity) {
        mActivity = activity;
        mWiFi = new NetworkController.WiFi(activity) {
            @Override
            public void onConnected(WifiInfo info, int authType, int encType) {
                if (mListener != null) {
                    mListener.OnWiFiConnected(info, authType, encType);
                }
            }

            @Override
            public void onConnectFail(int reason) {
                Log.w(TAG, "connect " + mSSID + " fail (" + reason + "), retry " + mRetryCount);
                // Without a listener, a failure is neither retried nor reported.
                if (mListener == null) {
                    return;
                }
                // With setRetryTimeAndInterval(2, 3000): the 1st failure (count 0 < 2) retries
                // after 3000 ms, the 2nd (1 < 2) retries again, and the 3rd (2 < 2 is false)
                // reports OnWiFiConnectFailed. That is one attempt plus two retries. With the
                // default of 0, the first failure is reported at once.
                if (mRetryCount++ < mRetryTime) {
                    mHandler.postDelayed(mRetry, mRetryInterval);
                } else {
                    mListener.OnWiFiConnectFailed(reason);
                }
            }

            @Override
            public void onDetectAuthType(ScanResult ret, int authType) {
            }

            @Override
            public void onDetectAuthFail(int reason) {
            }
        };
    }

    @Override
    public boolean isWiFiEnable() {
        return mWiFi.isEnabled();
    }

    @Override
    public void startListening(Activity activity, Listener listener) {
        mListener = listener;
        mWiFi.startListen();
    }

    /**
     * May be called again after the listening stopped.
     */
    @Override
    public void stopListening() {
        mListener = null;
        // Drops a retry still waiting in the handler, so no reconnect happens after listening
        // stops.
        mHandler.removeCallbacks(mRetry);
        mWiFi.stopListen();
    }

    @Override
    public int connect(String ssid, String password) {
        return connect(ssid, password, false);
    }

    @Override
    public int connect(String ssid, String password, boolean forceEnable) {
        mSSID = ssid;
        mPassword = password;
        mForceEnable = forceEnable;
        mRetryCount = 0;
        if (!isHasRequestPermission()) {
            // The network is found by a scan, which needs the location permission; the connect goes
            // on in requestPermissionsResult.
            ActivityCompat.requestPermissions(mActivity,
                    new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, mPermissionRequestCode);
            // Reports success although nothing has started yet; the outcome arrives later through
            // the listener or OnNoPermission.
            return NetworkController.WiFi.WIFI_OP_SUCCESS;
        }
        return mWiFi.connect(ssid, password, forceEnable);
    }

    @Override
    public int connect(String ssid) {
        return connect(ssid, null, false);
    }

    @Override
    public int connect(String ssid, boolean forceEnable) {
        return connect(ssid, null, forceEnable);
    }

    /**
     * Works without listening too: SmartEZSetupTask erases after stopListening.
     */
    @Override
    public int eraser(String ssid, boolean forceEnable) {
        // Listening is started only for the erase and stopped again afterwards, so the caller's
        // listening state is left as it was.
        boolean listening = mWiFi.isStartedListen();
        if (!listening) {
            mWiFi.startListen();
        }
        int ret = mWiFi.eraser(ssid, forceEnable);
        if (!listening) {
            mWiFi.stopListen();
        }
        return ret;
    }

    @Override
    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for another request code, or one arriving after stopListening, is ignored, and
        // the pending connect is then never made.
        if (requestCode != mPermissionRequestCode || mListener == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Runs the stored connect at once instead of posting it; mRetryCount is still 0 from
            // connect, so the full retry budget remains.
            mRetry.run();
        } else {
            mListener.OnNoPermission();
        }
    }

    @Override
    public void setPermissionRequestCode(int code) {
        // Stays 0 until set; connect uses this code when it asks for the permission.
        mPermissionRequestCode = code;
    }

    @Override
    public void setRetryTimeAndInterval(int retryTime, int retryInterval) {
        mRetryTime = retryTime;
        mRetryInterval = retryInterval;
    }

    @Override
    public boolean isHasRequestPermission() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isAndroid60() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The broadcast address of the phone's Wi-Fi network (x.y.z.255), or "" without an address.
     */
    @Override
    public String getWiFiIpAddress() {
        return AppUtils.getBroadcastIpV4(AppUtils.getWiFiIpAddress(mActivity));
    }
}
