package com.pritafen.easyipbattery.std.wifisetup;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import standin.Camera;
import standin.EzSetupCamera;
import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Wi-Fi as the host plays it for the setup wizard: on, associated with the home
 * network at 127.0.0.1 (so the app's broadcast address reaches {@link EzSetupCamera}), seeing the
 * home network and every stand-in camera's access point, location permission granted.
 */
final class HostWifi {
    /**
     * The home SSID appears both in the scan list and as the connected SSID, and the wizard tests
     * wait until it is preselected.
     */
    static final String HOME = "HomeNet";
    /**
     * The home network's password, which the tests type. The first wizard test checks that it
     * never appears in the remote-select page's log.
     */
    static final String HOME_KEY = "home-key-1";
    /**
     * Set by setUp and used by tearDown, so tearDown must only follow a setUp.
     */
    private static EzSetupCamera sSetupService;

    private HostWifi() {
    }

    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on each setUp; the location-permission test denies it again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scan = new ArrayList<>();
        // The home entry is listed first, at -40 dBm on 2412 MHz (channel 1), stronger than any
        // camera entry at -50.
        scan.add(ShadowScanResult.newInstance(HOME, "02:00:00:00:00:00", "[WPA2-PSK-CCMP][ESS]", -40, 2412));
        for (Camera camera : StandIn.cameras()) {
            // The BSSID's last digit is the list size at that moment, so the first camera gets
            // …:01 and the second …:02. An empty apKey makes the entry an open network ([ESS]);
            // otherwise it is WPA2, on 2437 MHz.
            scan.add(ShadowScanResult.newInstance(camera.setting("ap", ""), "02:00:00:00:00:0" + scan.size(),
                    camera.setting("apKey", "").isEmpty() ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        }
        shadowOf(wifi).setScanResults(scan);
        // The SSID and the loopback address are written into the info before it is handed to the
        // shadow as the current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME);
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        // sticky as on a phone: each wizard page scans when it starts listening
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Started last, after the Wi-Fi state is in place.
        sSetupService = EzSetupCamera.start();
    }

    static void tearDown() {
        sSetupService.stop();
    }

    /**
     * Wi-Fi as a phone has it (robolectric.properties): disconnect succeeds, and a reconnect to a
     * camera's access point with its key (none for an open one) reports the association, with
     * another key an authentication error.
     */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        /**
         * Returns success without calling the shadow's own disconnect.
         */
        @Implementation
        protected boolean disconnect() {
            return true;
        }

        @Implementation
        protected boolean reconnect() {
            // When the shadow's reconnect fails, no broadcast is sent.
            if (!super.reconnect()) {
                return false;
            }
            // Only a configured network whose networkId equals the current connection info's id
            // gets a broadcast; if none matches, reconnect still returns true and nothing is sent.
            final WifiInfo info = getConnectionInfo();
            for (WifiConfiguration config : getConfiguredNetworks()) {
                if (config.networkId == info.getNetworkId()) {
                    // A right key gives NETWORK_STATE_CHANGED with a connected TYPE_WIFI
                    // NetworkInfo and the WifiInfo. A wrong key gives SUPPLICANT_STATE_CHANGED
                    // with DISCONNECTED and ERROR_AUTHENTICATING.
                    final Intent intent = takesKey(config) ? new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                            .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
                            .putExtra(WifiManager.EXTRA_WIFI_INFO, info)
                            : new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                            .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                            .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
                    // Posted rather than sent, so the receiver sees it only after reconnect has
                    // returned and the test idles the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
                }
            }
            return true;
        }

        /**
         * The first camera whose ap equals the SSID without its quotes decides. An open camera
         * needs a null preSharedKey, and a secured one needs the key in quotes: apKey camera0102
         * matches "\"camera0102\"", but not-the-key does not. An SSID that no camera lists gives
         * false.
         */
        private static boolean takesKey(WifiConfiguration config) {
            for (Camera camera : StandIn.cameras()) {
                if (config.SSID.replace("\"", "").equals(camera.setting("ap", ""))) {
                    String key = camera.setting("apKey", "");
                    return key.isEmpty() ? config.preSharedKey == null : ("\"" + key + "\"").equals(config.preSharedKey);
                }
            }
            return false;
        }
    }
}
