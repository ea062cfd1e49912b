package com.pritafen.easyipbattery.std.wifisetup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.os.Parcel;
import android.text.InputType;
import android.widget.ListView;
import android.widget.TextView;

import com.pritafen.common.AppPreference;
import com.pritafen.common.NetworkController;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.SmartEZParam;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.HomeActivity;
import com.pritafen.easyipbattery.std.setup.CameraSetupActivity;
import com.pritafen.easyipbattery.utils.SmartEZSetupTask;
import com.pritafen.gcm.FcmTokenObtainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Camera;
import standin.FcmCloud;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi setup of a new camera with its error screen and Retry, and a re-run for a listed camera. */
@RunWith(RobolectricTestRunner.class)
public class WiFiSetupTest {
    /**
     * Full peer ids. The wizard is given the part before '@' as the access point, and the camera
     * is then looked up by the full id.
     */
    private static final String CAM1 = "IPCAM-000101@acc1.c2c.local";
    private static final String CAM2 = "IPCAM-000102@acc1.c2c.local";

    @Before
    public void setUp() {
        AppHost.reset();
        HostWifi.setUp();
    }

    @After
    public void tearDown() {
        HostWifi.tearDown();
    }

    @Test
    public void newCameraJoinsHomeWiFiIsListedAndBoundForAlerts() {
        HomeActivity home = startHome();
        addByWiFiSetup(home);
        // The null apKey skips the remote-password page, because camera 1's access point has no
        // key in these settings.
        wizard("IPCAM-000101", null, "newpass1", "Porch");

        // Waits for the done page, since the setup finishes asynchronously after the name page.
        SmartEZSetupDoneActivity done = AppHost.awaitNext(SmartEZSetupDoneActivity.class);
        assertEquals("IPCAM-000101", ((TextView) done.findViewById(R.id.wifisetup_title_ContentTv)).getText().toString());
        Camera camera = StandIn.camera(CAM1);
        // Binding happens after the done page appears, so it is polled rather than asserted at
        // once.
        AppHost.waitFor("alerts bound", () -> camera.isBound(FcmCloud.token()));
        assertEquals("newpass1", camera.password());
        assertEquals("Porch", camera.nickname());
        // The peer is checked only after Continue.
        click(done, R.id.wifisetup_single_continueOrNextBt);
        assertPeers(home, CAM1, "newpass1", "Porch");
        // Every log line from the remote-select page is checked to make sure the home key does not
        // appear in it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SmartEZRemoteWiFiSelectActivity.class.getSimpleName())) {
            assertFalse(item.msg, item.msg.contains(HostWifi.HOME_KEY));
        }
    }

    /**
     * Started straight from an intent with id, account and password but no name; the stored
     * description is expected to be the id's part before '@', IPCAM-000101.
     */
    @Test
    public void doneScreenStartedWithoutANameNamesTheCameraByItsId() {
        startHome();
        Intent intent = new Intent(AppHost.app(), SmartEZSetupDoneActivity.class)
                .putExtra(SmartEZSetupDoneActivity.PEER_ID_TAG, CAM1)
                .putExtra(SmartEZSetupDoneActivity.PEER_ACCOUNT_TAG, "admin")
                .putExtra(SmartEZSetupDoneActivity.PEER_PASSWORD_TAG, "123456");
        SmartEZSetupDoneActivity done = Robolectric.buildActivity(SmartEZSetupDoneActivity.class, intent).setup().get();
        AppHost.waitFor("alerts bound", () -> StandIn.camera(CAM1).isBound(FcmCloud.token()));
        click(done, R.id.wifisetup_single_continueOrNextBt);
        assertPeers(done, CAM1, "123456", "IPCAM-000101");
    }

    @Test
    public void deniedSetupShowsErrorAndRetrySendsTheSamePasswordAndName() {
        // The deny setting makes camera 1 refuse the setup, so the error page follows and nothing
        // changes.
        StandIn.settings().setProperty("camera.1.ezsetup", "deny");
        HomeActivity home = startHome();
        addByWiFiSetup(home);
        wizard("IPCAM-000101", null, "newpass1", "Porch");

        SmartEZSetupErrorActivity error = AppHost.awaitNext(SmartEZSetupErrorActivity.class);
        // The camera keeps its starting password, and no peer is stored.
        assertEquals("123456", StandIn.camera(CAM1).password());
        assertEquals(0, PeerManager.getInstance(home).getPeerCount());

        // Removed before Retry so the second attempt succeeds. Retry goes through no wizard page,
        // so the new password and name can only come from the first run.
        StandIn.settings().remove("camera.1.ezsetup");
        click(error, R.id.wifisetup_scan_scanBt); // Retry
        SmartEZSetupDoneActivity done = AppHost.awaitNext(SmartEZSetupDoneActivity.class);
        assertEquals("newpass1", StandIn.camera(CAM1).password());
        assertEquals("Porch", StandIn.camera(CAM1).nickname());
        AppHost.waitFor("alerts bound", () -> StandIn.camera(CAM1).isBound(FcmCloud.token()));
        click(done, R.id.wifisetup_single_continueOrNextBt);
        assertPeers(home, CAM1, "newpass1", "Porch");
    }

    /**
     * The listed camera gets updated in place: still one peer, with its description changed from
     * Garden to Back yard.
     */
    @Test
    public void rerunForListedCameraThroughSecuredAccessPointUpdatesThatCamera() {
        // a '=' in the new password, which the camera sends back
        HomeActivity home = rerun(CAM2, "camera0102", "new=pass2");

        AppHost.awaitNext(SmartEZSetupDoneActivity.class);
        assertPeers(home, CAM2, "new=pass2", "Back yard");
        Camera camera = StandIn.camera(CAM2);
        AppHost.waitFor("alerts bound", () -> camera.isBound(FcmCloud.token()));
    }

    @Test
    public void deniedLocationPermissionEndsTheSetupAndClosesItsDialog() {
        // Revokes the permission that HostWifi.setUp granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Integer> errors = new ArrayList<>();
        // The task runs on a bare Activity; the listener records only cancel codes.
        SmartEZSetupTask task = new SmartEZSetupTask(Robolectric.setupActivity(Activity.class), new SmartEZSetupTask.Listener() {
            @Override
            public void onTaskResult(String peerId, String peerAcc, String peerPwd, int type, String nickName) {
            }

            @Override
            public void onTaskCancel(int error) {
                errors.add(error);
            }
        });
        task.start(HostWifi.HOME, HostWifi.HOME_KEY, "IPCAM-000101", "", "acc1", "Porch", "newpass1");
        // Feeds the task a denied answer to its permission request, as the system dialog would
        // return it.
        task.requestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Exactly one cancel, carrying the no-permission code.
        assertEquals(Collections.singletonList(SmartEZSetupTask.WIFI_SETUP_NO_PERMISSION), errors);
        // The latest dialog shown must be closed by the time the task is cancelled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rerunForACameraListedByIdWithoutDomainShowsThatId() {
        // This peer's id has no '@' domain part.
        rerun("IPCAM-000102", "camera0102", "newpass2");

        SmartEZSetupDoneActivity done = AppHost.awaitNext(SmartEZSetupDoneActivity.class);
        assertEquals("IPCAM-000102", ((TextView) done.findViewById(R.id.wifisetup_title_ContentTv)).getText().toString());
        // Polls until AppHost has a latest alert.
        AppHost.waitFor("notification answer", () -> AppHost.latestAlert() != null);
    }

    @Test
    public void setupParamKeepsItsBroadcastAddressThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new SmartEZParam("192.168.1.255").writeToParcel(parcel, 0);
        // The position is rewound to 0 so the read starts where writeToParcel began.
        parcel.setDataPosition(0);
        assertEquals("192.168.1.255", SmartEZParam.CREATOR.createFromParcel(parcel).getBroadcastAddress());
    }

    @Test
    public void wrongAccessPointKeyEndsOnTheErrorPage() {
        // With the wrong key, every reconnect gets the Radio's authentication error.
        rerun(CAM2, "not-the-key", "newpass2");

        // Each poll moves the main looper 500 ms forward so delayed retries run, and it stops as
        // soon as any activity has been started.
        AppHost.waitFor("error page after the retries", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        // The started activity must be the error page.
        AppHost.next(SmartEZSetupErrorActivity.class);
        // The camera keeps its starting password.
        assertEquals("123456", StandIn.camera(CAM2).password());
    }

    @Test
    public void wifiHelperOnApplicationContextReportsConnectFailAndDetectsAgain() {
        final List<Integer> fails = new ArrayList<>();
        // Built on the application context, not an activity.
        NetworkController.WiFi wifi = new NetworkController.WiFi(AppHost.app()) {
            @Override
            public void onConnected(WifiInfo info, int authType, int encType) {
            }

            @Override
            public void onConnectFail(int reason) {
                fails.add(reason);
            }

            @Override
            public void onDetectAuthType(ScanResult ret, int authType) {
            }

            @Override
            public void onDetectAuthFail(int reason) {
            }
        };
        wifi.startListen();
        // connect reports success at once, while the failure arrives through onConnectFail after
        // the looper is idled.
        assertEquals(NetworkController.WiFi.WIFI_OP_SUCCESS, wifi.connect("IPCAM-000101"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(NetworkController.WiFi.REASON_INNER_OP_FAIL), fails);

        // A second detection of the home network, started after the first one's posted work has
        // run, is also accepted.
        assertEquals(NetworkController.WiFi.WIFI_OP_SUCCESS, wifi.detectAuthType(HostWifi.HOME, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkController.WiFi.WIFI_OP_SUCCESS, wifi.detectAuthType(HostWifi.HOME, false));
        wifi.stopListen();
    }

    /** Home with a push token, as the app has it once Home's token service ran. */
    private static HomeActivity startHome() {
        HomeActivity home = AppHost.home();
        AppHost.startService(FcmTokenObtainService.class);
        AppHost.waitFor("push token", () -> AppPreference.isGcmTokensSaved(home));
        return home;
    }

    /** Re-run: the listed camera "Garden" (peerId), its menu's Wi-Fi setup, and the wizard to "Back yard". */
    private static HomeActivity rerun(String peerId, String apKey, String password) {
        PeerManager.getInstance(AppHost.app()).insert(new Peer(peerId, "admin", "123456", "Garden", "IPCAM-000102"));
        HomeActivity home = startHome();
        ListView list = home.findViewById(android.R.id.list);
        list.getChildAt(0).findViewById(R.id.list_item_setup).performClick();
        click(AppHost.next(CameraSetupActivity.class), R.id.camera_setup_btn_wifi_setup);
        wizard("IPCAM-000102", apKey, password, "Back yard");
        return home;
    }

    /**
     * Chooses the first item of the alert that the add button opens.
     */
    private static void addByWiFiSetup(HomeActivity home) {
        home.onAddButtonClick(null);
        shadowOf(AppHost.latestAlert()).clickOnItem(0);
    }

    /** From the wizard's first page (opened by the caller) to the name page's Next. */
    private static void wizard(String ap, String apKey, String password, String name) {
        SmartEZLocalWiFiSelectActivity local = AppHost.next(SmartEZLocalWiFiSelectActivity.class);
        // The scan results arrive asynchronously, so the test polls until HomeNet is the selected
        // SSID.
        AppHost.waitFor("home network offered", () -> HostWifi.HOME.equals(local.mTitleFragment.getSelectSSID()));
        click(local, R.id.wifisetup_scan_nextBt);
        SmartEZLocalWiFiPwdSelectActivity localPassword = AppHost.next(SmartEZLocalWiFiPwdSelectActivity.class);
        // Clicks the show-password toggle before checking the field's input type.
        click(localPassword, R.id.wifisetup_title_ShowPassWordBt);
        assertTextInput(localPassword);
        type(localPassword, HostWifi.HOME_KEY, null);
        SmartEZRemoteWiFiSelectActivity remote = AppHost.next(SmartEZRemoteWiFiSelectActivity.class);
        AppHost.waitFor(ap + " offered", () -> ap.equals(remote.mTitleFragment.getSelectSSID()));
        click(remote, R.id.wifisetup_scan_nextBt);
        if (apKey != null) {
            type(AppHost.next(SmartEZRemoteWiFiPwdSelectActivity.class), apKey, null);
        }
        type(AppHost.next(SmartEZCameraPwdSetupActivity.class), password, password);
        SmartEZCameraNameSetupActivity namePage = AppHost.next(SmartEZCameraNameSetupActivity.class);
        assertTextInput(namePage);
        type(namePage, name, null);
    }

    /**
     * Only the class bits are compared, so a text-password variation passes, but a number-class
     * field fails.
     */
    private static void assertTextInput(Activity page) {
        int type = ((TextView) page.findViewById(R.id.wifisetup_title_InputEt)).getInputType();
        assertEquals(InputType.TYPE_CLASS_TEXT, type & InputType.TYPE_MASK_CLASS);
    }

    /**
     * A null confirm leaves the confirm field untouched; the continue button is clicked
     * afterwards.
     */
    private static void type(Activity page, String text, String confirm) {
        ((TextView) page.findViewById(R.id.wifisetup_title_InputEt)).setText(text);
        if (confirm != null) {
            ((TextView) page.findViewById(R.id.wifisetup_title_InputConfirmEt)).setText(confirm);
        }
        click(page, R.id.wifisetup_single_continueOrNextBt);
    }

    private static void click(Activity page, int id) {
        // Asserts the button is enabled first, because performClick on a disabled view would not
        // fail the test by itself.
        assertTrue(page.findViewById(id).isEnabled());
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects exactly one stored peer, so a re-run that added a second peer instead of updating
     * would fail here.
     */
    private static void assertPeers(Activity context, String peerId, String password, String name) {
        Peer[] peers = PeerManager.getInstance(context).getPeers();
        assertEquals(1, peers.length);
        assertEquals(peerId, peers[0].getPeerId());
        assertEquals(password, peers[0].getPassword());
        assertEquals(name, peers[0].getDescription());
    }
}
