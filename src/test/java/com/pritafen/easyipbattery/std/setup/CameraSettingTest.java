package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Checkable;
import android.widget.TextView;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CameraSetup → camera setting: the settings hub, its sub-screens and the storage info. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingTest {

    private Camera mCamera;
    /**
     * The setup menu, built on the first hub() call and reused, so a second hub() call reopens the
     * hub from the same menu.
     */
    private CameraSetupActivity mMenu;

    @Before
    public void setUp() {
        AppHost.reset();
        // settings 3;0;1;2;60;20;60;80;8;1;120;Front door: pir;flip;sdrec;night vision;clip s;
        // battery warning %;awake s;battery life %;tz;power line (1 = 50 Hz);alert interval s;name
        mCamera = StandIn.cameras().get(0);
    }

    private CameraSettingActivity hub() {
        // Null only on the first call in a test; later calls skip building a new menu.
        if (mMenu == null) {
            mMenu = AppHost.cameraSetup(mCamera);
        }
        mMenu.findViewById(R.id.camera_setup_btn_cam_setting).performClick();
        return AppHost.awaitNext(CameraSettingActivity.class);
    }

    /**
     * Clicks a hub row and takes the activity it started, typed as the expected screen.
     */
    private static <T extends Activity> T open(CameraSettingActivity hub, int row, Class<T> screen) {
        hub.findViewById(row).performClick();
        return AppHost.next(screen);
    }

    /**
     * Leaves a sub-screen the way a user would, then hands its result to the hub explicitly so the
     * hub sees what the screen changed.
     */
    private static void back(CameraSettingActivity hub, Activity screen) {
        screen.onBackPressed();
        AppHost.returnResult(hub, screen);
    }

    /**
     * Joins the text of the given views in order, so several labels are compared as one string;
     * every id must name a TextView or the cast fails.
     */
    private static String text(Activity screen, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(((TextView) screen.findViewById(id)).getText());
        }
        return s.toString();
    }

    /**
     * The view must implement Checkable, as switches and check boxes do.
     */
    private static boolean on(Activity screen, int id) {
        return ((Checkable) screen.findViewById(id)).isChecked();
    }

    @Test
    public void whatIsSetOnEverySubScreenReachesTheCameraAndReadsBack() {
        CameraSettingActivity hub = hub();
        assertEquals("On80%On50Hz", text(hub, R.id.camera_setting_tv_cam_record_state, R.id.camera_setting_tv_battery_state,
                R.id.camera_setting_tv_pir_state, R.id.camera_setting_tv_powerline_state));
        // Night vision 2 shows the IR switch on; flip 0 shows it off.
        assertTrue(on(hub, R.id.camera_setting_sw_ir) && !on(hub, R.id.camera_setting_sw_flip));

        BatteryActivity battery = open(hub, R.id.camera_setting_btn_battery_life, BatteryActivity.class);
        // The two digits show the battery warning, 20, and the percent label the battery life, so
        // the joined text is "2" + "0" + "80%".
        assertEquals("2080%", text(battery, R.id.battery_tv_digit1, R.id.battery_tv_digit0, R.id.battery_tv_percent));
        for (int i = 0; i < 4; i++) {
            battery.onDownLevelButtonClick(null); // 15, 10, 5, and not below 5
        }
        assertEquals("05", text(battery, R.id.battery_tv_digit1, R.id.battery_tv_digit0));
        back(hub, battery);

        // opened with awake on (60 s): the first tap turns it off
        AwakeActivity awake = open(hub, R.id.camera_setting_btn_awake, AwakeActivity.class);
        // The awake time of 60 s shows as 0 1 0 0, minutes then seconds; the record screen below
        // shows 20 s as 0020 the same way.
        assertEquals("0100", text(awake, R.id.awake_tv_digit3, R.id.awake_tv_digit2, R.id.awake_tv_digit1, R.id.awake_tv_digit0));
        awake.findViewById(R.id.awake_btn_keep).performClick();
        assertEquals("0000", text(awake, R.id.awake_tv_digit3, R.id.awake_tv_digit2, R.id.awake_tv_digit1, R.id.awake_tv_digit0));
        back(hub, awake);

        // PIR off stores 0, not the middle level the switch also clicks
        PirActivity pir = open(hub, R.id.camera_setting_btn_pir, PirActivity.class);
        // PIR level 3 selects the middle button before the switch turns PIR off.
        assertTrue(pir.findViewById(R.id.pir_btn_middle).isSelected());
        pir.findViewById(R.id.pir_btn_pir).performClick();
        back(hub, pir);

        hub.findViewById(R.id.camera_setting_btn_timezone).performClick();
        // Built through a controller, not taken with AppHost.next, so the screen can be paused and
        // resumed; the intent is the one the hub's click just started.
        ActivityController<TimezoneActivity> tz = Robolectric.buildActivity(TimezoneActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        TimezoneActivity timezone = tz.get();
        for (int i = 0; i < 5; i++) {
            timezone.onUpLevelButtonClick(null); // from +8 to +12, and not above
        }
        tz.pause().resume(); // the screen locked meanwhile
        assertEquals("+12", text(timezone, R.id.timezone_tv_digit_sign, R.id.timezone_tv_digit1, R.id.timezone_tv_digit0));
        back(hub, timezone);

        PowerLineActivity powerLine = open(hub, R.id.camera_setting_btn_powerline, PowerLineActivity.class);
        assertTrue(on(powerLine, R.id.powerline_cbx_50hz));
        powerLine.findViewById(R.id.powerline_cbx_60hz).performClick();
        back(hub, powerLine);

        // IR and flip have no sub-screen: each hub click toggles its switch, here IR off and flip
        // on.
        hub.findViewById(R.id.camera_setting_btn_ir).performClick();
        hub.findViewById(R.id.camera_setting_btn_flip).performClick();

        // the clip length goes to the camera from the record screen itself, 60 s down to 20 s
        CameraRecordActivity record = open(hub, R.id.camera_setting_btn_cam_record, CameraRecordActivity.class);
        // Three down taps after onSetupButtonClick bring the clip length from 60 s to 20 s.
        record.onSetupButtonClick(null);
        for (int i = 0; i < 3; i++) {
            record.onDownLevelButtonClick(null);
        }
        assertEquals("0020", text(record, R.id.cam_record_tv_digit3, R.id.cam_record_tv_digit2, R.id.cam_record_tv_digit1, R.id.cam_record_tv_digit0));
        // The screen finishes only after the second press, once it has sent the clip length, which
        // waitFor polls for.
        record.onBackPressed();
        record.onBackPressed();
        AppHost.waitFor("clip length set", record::isFinishing);
        AppHost.returnResult(hub, record);

        hub.onBackButtonClick(null);
        AppHost.waitFor("settings set", hub::isFinishing);
        assertEquals("0;1;1;0;20;5;0;80;12;2;120;Front door;", AppHost.cameraSettings(mCamera));

        // Reopening through the same menu reads the settings back from the camera.
        CameraSettingActivity again = hub();
        assertEquals("On80%Off60Hz", text(again, R.id.camera_setting_tv_cam_record_state, R.id.camera_setting_tv_battery_state,
                R.id.camera_setting_tv_pir_state, R.id.camera_setting_tv_powerline_state));
        assertTrue(!on(again, R.id.camera_setting_sw_ir) && on(again, R.id.camera_setting_sw_flip));
    }

    @Test
    public void storageShowsTheSdCardInGbAndKeepsItsTextOnResume() {
        // In the hub, the row with this id starts the storage screen, built here through a
        // controller so it can be paused and resumed.
        hub().findViewById(R.id.camera_setup_btn_cam_setting).performClick();
        ActivityController<CameraStorageActivity> storage = Robolectric.buildActivity(CameraStorageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // each resume asks the camera again: 31116288 KiB in all, 20971520 KiB free
        for (int resume = 0; resume < 3; resume++) {
            if (resume > 0) {
                storage.pause().resume();
            }
            // Each round waits for the latest dialog, shown while the camera is asked, to close
            // before the next pause and resume.
            AppHost.waitFor("SD card answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // Sizes divide by 1024 × 1024: 31116288 / 1048576 = 29.67 and 20971520 / 1048576 = 20.00,
        // and the text is still there after three resumes.
        assertEquals("Total : 29.67 GBFree 20.00 GB", text(storage.get(), R.id.cam_storage_total, R.id.cam_storage_msg));
    }

    @Test
    public void rowsTheCameraLeavesUnsetAreGreyAndARefusedSetIsShown() {
        // the camera reports PIR, SD recording and awake time out of their ranges
        mCamera.answer("BCAM_SET=0;0;1;9;0;5;2;60;20;999;80;8;1;120;Front door;");
        // The hub opens on the reply set just above.
        CameraSettingActivity hub = hub();
        // In the hub this first id is the storage row, so the three disabled rows match the SD
        // recording, PIR and awake fields reported out of range.
        for (int row : new int[]{R.id.camera_setup_btn_cam_setting, R.id.camera_setting_btn_pir, R.id.camera_setting_btn_awake}) {
            assertFalse(hub.findViewById(row).isEnabled());
        }
        // 0xff808080 is opaque mid grey, the colour of an unset row's label.
        assertEquals(0xff808080, ((TextView) hub.findViewById(R.id.camera_setting_tv_pir)).getCurrentTextColor());
        // A field in range leaves its row usable.
        assertTrue(hub.findViewById(R.id.camera_setting_btn_battery_life).isEnabled());

        // the camera's password changed meanwhile
        mCamera.setPassword("changed");
        // Flip and then back ask the camera to store the change with a password it no longer
        // accepts.
        hub.findViewById(R.id.camera_setting_btn_flip).performClick();
        hub.onBackButtonClick(null);
        AppHost.waitFor("error", () -> AppHost.latestAlert() != null);
        // The alert shows the Unauthorized text with the error code appended.
        assertEquals(hub.getString(R.string.Unauthorized) + " -8002", shadowOf(AppHost.latestAlert()).getMessage().toString());
        AppHost.press(DialogInterface.BUTTON_NEGATIVE);
        // The negative button closes the hub instead of trying again.
        assertTrue(hub.isFinishing());
        // The camera still reports PIR 9 and flip 0, so the refused set changed nothing.
        assertTrue(AppHost.cameraSettings(mCamera).startsWith("9;0;"));
    }

    @Test
    public void withoutTheCamerasSettingsBackClosesTheScreen() {
        // The hub starts straight from an intent carrying only the peer, so no settings were read
        // from the camera first.
        Peer peer = new Peer(mCamera.peerId(), mCamera.account(), mCamera.password(), "Cam", "");
        CameraSettingActivity hub = Robolectric.buildActivity(CameraSettingActivity.class,
                new Intent(AppHost.app(), CameraSettingActivity.class).putExtra("peer", (Parcelable) peer)).setup().get();
        // Without settings the rows stay disabled.
        assertFalse(hub.findViewById(R.id.camera_setting_btn_flip).isEnabled());
        // With nothing to send, back finishes the hub at once.
        hub.onBackPressed();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void aSetThatCannotBeSentIsShown() {
        CameraSettingActivity hub = hub();
        // the phone loses the C2C server
        C2CHandle.getInstance().register("offline.c2c.local", "app-1@offline.c2c.local", "pw");
        // After registering against an unreachable server, the set triggered by the hub's back
        // button cannot be sent.
        hub.findViewById(R.id.camera_setting_btn_flip).performClick();
        hub.onBackButtonClick(null);
        AppHost.waitFor("error", () -> AppHost.latestAlert() != null);
        // The send failure shows the Unknown_Reason text with code -17.
        assertEquals(hub.getString(R.string.Unknown_Reason) + " -17", shadowOf(AppHost.latestAlert()).getMessage().toString());
    }
}
