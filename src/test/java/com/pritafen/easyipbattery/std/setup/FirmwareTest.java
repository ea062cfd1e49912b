package com.pritafen.easyipbattery.std.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Check for a newer firmware and upgrade the camera (camera menu → camera info). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private static final String CAMERA = "IPCAM-000101@acc1.c2c.local";

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private CameraInfoActivity openCameraInfo() {
        AppHost.cameraSetup(StandIn.camera(CAMERA)).onCameraInfoButtonClick(null);
        return AppHost.next(CameraInfoActivity.class);
    }

    /**
     * Waits until an alert exists and its message equals dialogText exactly; any other message
     * keeps the wait going.
     */
    private static void checkNow(final CameraInfoActivity info, final String dialogText) {
        info.findViewById(R.id.cam_info_btn_check).performClick();
        AppHost.waitFor(dialogText, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dialogText.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void checkShowsTheFirmwareAndUpgradeTakesTheNewOne() {
        final CameraInfoActivity info = openCameraInfo();
        info.findViewById(R.id.cam_info_btn_check).performClick();
        // The check completes later, so the update button is awaited before the model, version and
        // vendor labels are read.
        AppHost.waitFor("update offered", () -> info.findViewById(R.id.cam_info_btn_update).getVisibility() == View.VISIBLE);
        assertEquals("BC100", ((TextView) info.findViewById(R.id.cam_info_tv_model)).getText().toString());
        assertEquals("1.0.0", ((TextView) info.findViewById(R.id.cam_info_tv_version)).getText().toString());
        assertEquals("Generic", ((TextView) info.findViewById(R.id.cam_info_tv_vendor)).getText().toString());

        info.findViewById(R.id.cam_info_btn_update).performClick();
        // Confirms the upgrade prompt.
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        String upgrading = info.getString(R.string.Device_is_upgrading);
        AppHost.waitFor("upgrading", () -> upgrading.equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Exactly one dialog is left showing, the upgrading message, so the confirm prompt has
        // closed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("1.1.0", StandIn.camera(CAMERA).firmware());

        // A second check finds nothing newer.
        checkNow(info, info.getString(R.string.Already_Upgrade));
        assertEquals("1.1.0", ((TextView) info.findViewById(R.id.cam_info_tv_version)).getText().toString());
        // The latest-version label is shown once no update is offered.
        assertEquals(View.VISIBLE, info.findViewById(R.id.cam_info_tv_ver_latest).getVisibility());
    }

    @Test
    public void aRefusedUpgradeShowsTheErrorWithRetry() {
        final CameraInfoActivity info = openCameraInfo();
        info.findViewById(R.id.cam_info_btn_check).performClick();
        AppHost.waitFor("update offered", () -> info.findViewById(R.id.cam_info_btn_update).getVisibility() == View.VISIBLE);
        // the server replaces the firmware before the camera fetches it: the camera refuses
        StandIn.settings().setProperty("ota.firmware.BC100", "1.2.0;0cc175b9c0f1b6a831c399e269772661;1024;2019-07-01;Fix");

        // The server's entry changed after the offer, so the camera refuses what it fetches.
        info.findViewById(R.id.cam_info_btn_update).performClick();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("refusal", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(info.getString(R.string.Upgrade_Failed)));
        // The error alert offers Retry as its positive button.
        assertEquals(info.getString(R.string.Retry),
                AppHost.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The camera keeps its old firmware.
        assertEquals("1.0.0", StandIn.camera(CAMERA).firmware());
    }

    @Test
    public void aCameraUnreachedOrAModelTheServerLacksShowsTheError() {
        CameraInfoActivity info = openCameraInfo();
        // With no entry for the model, the check fails with the OTA information error and code 3.
        StandIn.settings().remove("ota.firmware.BC100");
        checkNow(info, info.getString(R.string.Get_OTA_Information_Fail) + " 3");

        // With a wrong password the camera is not reached, and the check gives the upgrade failure
        // with code 1.
        StandIn.camera(CAMERA).setPassword("changed");
        checkNow(info, info.getString(R.string.Upgrade_Failed) + " 1");
        // Neither failure offers an update.
        assertTrue(info.findViewById(R.id.cam_info_btn_update).getVisibility() != View.VISIBLE);
    }
}
