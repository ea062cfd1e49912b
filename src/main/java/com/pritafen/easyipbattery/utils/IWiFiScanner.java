/*
 * Declares the contract for scanning nearby Wi-Fi networks: switching and querying Wi-Fi,
 * filtering results by marks and a frequency range, starting scans, and handling the runtime
 * permission result. Results come back through Listener as an SSID list plus the current SSID, or
 * as permission, failure and state-change events.
 */
package com.pritafen.easyipbattery.utils;

import android.app.Activity;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public interface IWiFiScanner {
    void setWiFiEnable(boolean enable);
    boolean isWiFiEnable();
    boolean isWiFiConnected();
    boolean isHasRequestPermission();
    boolean isAndroid60();
    void setFilterMarks(String[] filterMarks);
    void setExcludeMarks(String[] excludeMarks);
    void setFrequencyLimit(int min, int max);
    void startListening(Activity activity, WiFiScanner.Listener listener);
    void stopListening();
    boolean startWiFiScan();
    void setPermissionRequestCode(int code);
    void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    boolean isSSIDNeedAuth(int position);
    List<ScanResult> getScanResults();

    interface Listener {
        void OnScanResult(ArrayList<String> SSID_list, String currentSSID);
        void OnNoPermission();
        void OnScanFail();
        void OnWiFiStateChange(int wifiState);
    }
}
