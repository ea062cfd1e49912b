/*
 * Declares the contract for joining a Wi-Fi network by SSID, with or without a password, or
 * erasing one, each returning an int status, along with permission handling, retry time and
 * interval settings, and IP address lookup. Outcomes are reported through the Listener passed to
 * startListening together with the activity: connection with its auth and encryption types,
 * missing permission, state changes, or failure with a reason code.
 */
package com.pritafen.easyipbattery.utils;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface IWiFiSetuper {
    boolean isWiFiEnable();
    void startListening(Activity activity, Listener listener);
    void stopListening();
    int connect(@NonNull String ssid, @Nullable String password);
    int connect(@NonNull String ssid, @Nullable String password, boolean forceEnable);
    int connect(@NonNull String ssid);
    int connect(@NonNull String ssid, boolean forceEnable);
    int eraser(@NonNull String ssid, boolean forceEnable);
    void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void setPermissionRequestCode(int code);
    void setRetryTimeAndInterval(int retryTime, int retryInterval);
    boolean isHasRequestPermission();
    boolean isAndroid60();
    String getWiFiIpAddress();

    interface Listener {
        /**
         * Reports the connection together with the network's auth and encryption types
         * (NetworkController.WiFi.AUTH_TYPE_*, ENC_TYPE_*).
         */
        void OnWiFiConnected(WifiInfo info , int authType, int encType);
        void OnNoPermission();
        void OnWiFiStateChange(int wifiState);
        void OnWiFiConnectFailed(int reason);
    }
}
