/*
 * Tests the server and push-service choosers on Home's info tab. setUp saves one camera, opens
 * Home and switches to the info tab. Each test then picks the second entry of one chooser and
 * waits until the app shows Online again. Afterwards the tests check the displayed names, the
 * registered account, the saved notification type and the camera's binding.
 */
package com.pritafen.easyipbattery.std;

import android.content.DialogInterface;

import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Switching the registration server and the push service on the info tab. */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    private HomeActivity mHome;

    @Before
    public void setUp() {
        AppHost.reset();
        PeerManager.getInstance(AppHost.app()).insert(new Peer("IPCAM-000101@acc1.c2c.local", "admin", "123456", "Front door", ""));
        mHome = AppHost.home();
        mHome.findViewById(R.id.home_btn_info).performClick();
        // The clicks below need the change buttons, so the test first waits for the info tab's
        // views to exist.
        AppHost.waitFor("info tab", () -> mHome.findViewById(R.id.info_srv_change) != null);
    }

    /** Change → the second entry → OK, then the screen once the app is registered again. */
    private String pickSecond(int changeButton) {
        mHome.findViewById(changeButton).performClick();
        // Index 1 is the second entry; the choice takes effect only when the positive button is
        // pressed.
        shadowOf(AppHost.latestAlert()).clickOnItem(1);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        // Waiting for Online as well as the closed dialog ties the returned text to the finished
        // re-registration rather than to the moment of the click.
        AppHost.waitFor("switched", () -> !AppHost.latestAlert().isShowing()
                && AppHost.texts(mHome.getWindow().getDecorView()).contains(mHome.getString(R.string.Online)));
        return AppHost.texts(mHome.getWindow().getDecorView());
    }

    @Test
    public void switchingTheServerRegistersThereAndKeepsThePushService() {
        String texts = pickSecond(R.id.info_srv_change);

        assertTrue(texts, texts.contains("Server 2") && texts.contains("Google Notification Service"));
        // After the switch, the registered account ends in the second server's domain.
        assertTrue(C2CProcess.getInstance().getRegisterUid().endsWith("@server2.c2c.local"));
        // The notification type stays 0, so changing the server leaves the push choice alone.
        assertEquals(0, AppPreference.getNotificationType(mHome));
    }

    @Test
    public void switchingToJalaBindsTheCamerasToTheC2CAccount() {
        String texts = pickSecond(R.id.info_notification_change);

        assertTrue(texts, texts.contains("Server 1") && texts.contains("Jala Notification Service"));
        final Camera camera = StandIn.camera("IPCAM-000101@acc1.c2c.local");
        // The binding to the registered account is polled because it may finish after the screen
        // already shows Online.
        AppHost.waitFor("C2C binding", () -> camera.isBound(C2CProcess.getInstance().getRegisterUid()));
    }
}
