/*
 * Drives the camera menu that the gear button on each Home row opens, under Robolectric. Each test
 * stores peers, opens a row's menu through open, then taps its buttons and checks the screens,
 * list texts, toasts and alert messages that follow. setUp resets AppHost, stores the first
 * camera, grants the camera, audio and storage permissions and starts the main service, in that
 * order, before Home is built. Peers stored inside a test reach Home's list through open's pause
 * and resume. Alert text is read through message, which gives null for anything but an
 * AlertDialog.
 */
package com.pritafen.easyipbattery.std;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.setup.CameraInfoActivity;
import com.pritafen.easyipbattery.std.setup.CameraSetupActivity;
import com.pritafen.easyipbattery.std.setup.NotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera menu, details and rename, alert settings and Wi-Fi reset. */
@RunWith(RobolectricTestRunner.class)
public class CameraSetupTest {

    private static final String CAM1 = "IPCAM-000101@acc1.c2c.local";
    private static final String CAM2 = "IPCAM-000102@acc1.c2c.local";

    private ActivityController<HomeActivity> mHome;

    @Before
    public void setUp() {
        AppHost.reset();
        // The first stored peer, which the tests open as row 0 of Home's list.
        store(new Peer(CAM1, "admin", "123456", "Front door", ""));
        // granted before, so Home asks for nothing and only the screens of the jobs are started
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.startMainService();
        // setup() takes Home through create, start and resume, so each test begins with Home
        // resumed; open pauses and resumes it from there.
        mHome = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private static void store(Peer peer) {
        // Inserts into the app's PeerManager singleton. Peers stored after setUp show on Home only
        // once open has paused and resumed it.
        PeerManager.getInstance(AppHost.app()).insert(peer);
    }

    private String homeTexts() {
        // Joins all texts of Home's window into one string; the rename test looks in it for the
        // name followed by a newline and the UID.
        return AppHost.texts(mHome.get().getWindow().getDecorView());
    }

    /** The gear of a row of the Home list. */
    private CameraSetupActivity open(int row) {
        // Home is paused and resumed first so that a peer stored during the test can appear as a
        // row before the wait below.
        mHome.pause().resume();
        final ListView list = mHome.get().findViewById(android.R.id.list);
        // The row must be below the child count, so with two stored peers the highest row that can
        // be opened is 1.
        AppHost.waitFor("rows", () -> list.getChildCount() > row);
        list.getChildAt(row).findViewById(R.id.list_item_setup).performClick();
        // Home is paused after the click so the next call to open can resume it again;
        // AppHost.next returns the CameraSetupActivity the click started.
        mHome.pause();
        return AppHost.next(CameraSetupActivity.class);
    }

    @Test
    public void aSharedCameraHasNoSetupRows() {
        // setAdded(1) makes the second camera the shared one; it becomes row 1, under the own
        // camera at row 0.
        store(new Peer(CAM2, "admin", "123456", "Garden", "").setAdded(1));
        int[] rows = {R.id.camera_setup_btn_wifi_setup, R.id.camera_setup_btn_wifi_reset,
                R.id.camera_setup_btn_share_camera, R.id.camera_setup_btn_cam_setting};
        CameraSetupActivity own = open(0);
        CameraSetupActivity shared = open(1);
        // Each of the four rows is checked on both screens: VISIBLE for the own camera and GONE,
        // not merely invisible, for the shared one.
        for (int row : rows) {
            assertEquals(View.VISIBLE, own.findViewById(row).getVisibility());
            assertEquals(View.GONE, shared.findViewById(row).getVisibility());
        }
    }

    @Test
    public void renamingInTheDetailsShowsTheNewNameInTheList() {
        // The click handler is called directly with a null view instead of a real click.
        open(0).onCameraInfoButtonClick(null);
        CameraInfoActivity info = AppHost.next(CameraInfoActivity.class);
        String texts = AppHost.texts(info.getWindow().getDecorView());
        // The details show the name, then the labels UID, Account and Password, each followed by
        // its value from setUp's peer, one per line.
        assertTrue(texts, texts.contains("Front door\nUID\n" + CAM1 + "\nAccount\nadmin\nPassword\n123456\n"));

        ((EditText) info.findViewById(R.id.cam_info_et_name)).setText("Porch");
        // Leaving by the back button must finish the screen, and the edited name is expected in
        // Home's list after that.
        info.onBackButtonClick(null);
        assertTrue(info.isFinishing());
        mHome.resume();
        AppHost.waitFor("new name", () -> homeTexts().contains("Porch\n" + CAM1));
        // Still one peer: the rename changes the stored camera instead of adding a second one.
        assertEquals(1, PeerManager.getInstance(AppHost.app()).getPeerCount());
    }

    /** The alert interval shown as its four digits HHMM. */
    private static String interval(NotificationActivity screen) {
        String digits = "";
        // Digits are read from digit3 down to digit0, so digit3 gives the first character; an
        // interval of two minutes reads 0002.
        for (int id : new int[]{R.id.notification_tv_digit3, R.id.notification_tv_digit2,
                R.id.notification_tv_digit1, R.id.notification_tv_digit0}) {
            digits += ((TextView) screen.findViewById(id)).getText();
        }
        return digits;
    }

    @Test
    public void alertSettingsKeepTheSwitchLocallyAndSendTheIntervalToTheCamera() {
        CameraSetupActivity setup = open(0);
        setup.onNotificationButtonClick(null);
        NotificationActivity alerts = AppHost.awaitNext(NotificationActivity.class);
        // At first the camera reports two minutes.
        assertEquals("0002", interval(alerts));

        // Up raises the interval by one minute, to 0003. After keep, the stored peer's
        // notification flag reads 0, while the interval is not stored on the phone.
        alerts.findViewById(R.id.notification_btn_up).performClick();
        alerts.findViewById(R.id.notification_btn_keep).performClick();
        assertEquals(0, PeerManager.getInstance(AppHost.app()).getPeers()[0].isEnableNotification());
        // Back sends the interval to the camera, and the wait holds until the screen is finishing.
        alerts.onBackPressed();
        AppHost.waitFor("interval sent", alerts::isFinishing);

        // the camera now reports three minutes
        setup.onNotificationButtonClick(null);
        assertEquals("0003", interval(AppHost.awaitNext(NotificationActivity.class)));
    }

    @Test
    public void resettingTheWiFiConfirmsWithAToast() {
        CameraSetupActivity setup = open(0);
        setup.findViewById(R.id.camera_setup_btn_wifi_reset).performClick();
        // AppHost.press clicks the given button of the dialog on screen, which here confirms the
        // reset.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("done", () -> ShadowToast.showedToast(setup.getString(R.string.Reset_done)));
    }

    @Test
    public void aCameraRefusingThePasswordShowsErrors() {
        // The second camera has a password the camera refuses; it becomes row 1, under the first
        // camera.
        store(new Peer(CAM2, "admin", "wrong", "Garden", ""));
        CameraSetupActivity setup = open(1);
        setup.findViewById(R.id.camera_setup_btn_wifi_reset).performClick();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // The failed reset shows an alert with the Reset_Fail text; the negative button closes it
        // before the query is tried.
        AppHost.waitFor("reset error", () -> setup.getString(R.string.Reset_Fail).equals(message()));
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);

        setup.onNotificationButtonClick(null);
        // A failed query shows the Querying_Failed text, then a space and the error code.
        AppHost.waitFor("query error", () -> (setup.getString(R.string.Querying_Failed) + " -8002").equals(message()));
    }

    private static String message() {
        // Only an AlertDialog has a message to read. Any other dialog, or none, gives null, which
        // matches no expected text, so the waits keep polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }
}
