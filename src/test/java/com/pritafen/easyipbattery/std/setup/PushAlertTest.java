package com.pritafen.easyipbattery.std.setup;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.std.MainService;
import com.pritafen.easyipbattery.std.MonitorActivity;
import com.pritafen.gcm.FcmFirebaseMessagingService;
import com.pritafen.gcm.FcmTokenObtainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push alerts: a camera's alert opens the alert screen. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

    private static final String CAMERA = "IPCAM-000101@acc1.c2c.local";

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * Adds the camera to the app's list; the last test shows that alerts from a camera not in the
     * list open no screen.
     */
    private static Peer list(String peerId) {
        Peer peer = new Peer(peerId, "admin", "123456", "Door", "");
        PeerManager.getInstance(AppHost.app()).insert(peer);
        return peer;
    }

    /** Home, with the push token stored and the camera bound to the push service in use. */
    private static Camera homeWithBoundCamera(String target) {
        AppHost.home();
        AppHost.startService(FcmTokenObtainService.class);
        AppHost.waitFor("token saved", () -> AppPreference.isGcmTokensSaved(AppHost.app()));
        // the token came after the first registration: the next start binds the camera with it
        AppHost.restart(MainService.class);
        AppHost.waitFor("registered again", () -> C2CProcess.getInstance().isRegistrationDone());
        final Camera camera = StandIn.camera(CAMERA);
        // A null target means the app's C2C register id; passing the push token instead routes the
        // camera's alerts through the push service.
        final String bound = target != null ? target : C2CProcess.getInstance().getRegisterUid();
        AppHost.waitFor("camera bound", () -> camera.isBound(bound));
        return camera;
    }

    @Test
    public void firstStartStoresThePushTokenOfEachServer() {
        AppHost.home();
        AppHost.startService(FcmTokenObtainService.class);
        AppHost.waitFor("token saved", () -> AppPreference.isGcmTokensSaved(AppHost.app()));
        String token = FirebaseInstanceId.getInstance().getToken();
        // One token stored twice, once for each server.
        assertArrayEquals(new String[]{token, token}, AppPreference.readGcmTokens(AppHost.app()));
    }

    @Test
    public void aC2CAlertOpensTheAlertScreenAndWatchOpensLiveView() {
        // Notification type 1 is set for the C2C path this test takes.
        AppPreference.setNotificationType(AppHost.app(), 1);
        list(CAMERA);
        homeWithBoundCamera(null).motion("Motion detected");

        CallbackActivity alert = AppHost.awaitNext(CallbackActivity.class);
        String texts = AppHost.texts(alert.getWindow().getDecorView());
        // The texts are the assertion message, so a failure shows what the screen held.
        assertTrue(texts, texts.contains("Door") && texts.contains(CAMERA) && texts.contains("Motion detected"));

        AppHost.click(alert, "Watch");
        AppHost.waitFor("live view", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent monitor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals(CAMERA, ((Peer) monitor.getParcelableExtra("peer")).getPeerId());
        // -1 is the default, so a missing line id fails.
        assertTrue(monitor.getIntExtra("line.id", -1) >= 0);
        // The alert screen closes itself once live view is started.
        assertTrue(alert.isFinishing());
    }

    @Test
    public void aPushServiceAlertOpensTheAlertScreenAndDismissClosesIt() {
        list(CAMERA);
        homeWithBoundCamera(FirebaseInstanceId.getInstance().getToken()).motion("Motion detected");

        // Starting the messaging service is what delivers the push to the app here.
        AppHost.startService(FcmFirebaseMessagingService.class);
        CallbackActivity alert = AppHost.awaitNext(CallbackActivity.class);
        assertTrue(AppHost.texts(alert.getWindow().getDecorView()).contains("Motion detected"));
        AppHost.click(alert, "Dismiss");
        assertTrue(alert.isFinishing());
    }

    @Test
    public void noAlertOpensForAnUnlistedCameraDuringLiveViewOrWithTheSwitchOff() {
        AppPreference.setNotificationType(AppHost.app(), 1);
        Peer peer = list(CAMERA);
        Camera camera = homeWithBoundCamera(null);
        // the SDK hands out events one after another: once a later one arrives, the app is done with the earlier
        final List<Integer> pushes = new CopyOnWriteArrayList<>();
        // Records every protocol event of type 28, the only one registered, from any line.
        C2CProcess.getInstance().addProtocolMessageCallback((lineId, event, sub, data) -> pushes.add(event), new int[]{28});

        // a camera that still pushes to this app but is not in the list
        Camera unlisted = StandIn.camera("IPCAM-000102@acc1.c2c.local");
        // Bound to this app's register id, but never added with list().
        unlisted.bind(C2CProcess.getInstance().getRegisterUid(), true, "server1.c2c.local", 4);
        unlisted.motion("Motion detected");
        unlisted.motion("Motion detected");
        AppHost.waitFor("unlisted alerts handled", () -> pushes.size() == 2);
        // while a live view is open
        Application.setNotificationProcess(false, MonitorActivity.class.getSimpleName());
        camera.motion("Motion detected");
        // The unlisted camera's push follows the listed one's, so waiting for it shows the listed
        // camera's alert was handled too.
        unlisted.motion("Motion detected");
        AppHost.waitFor("live view alert handled", () -> pushes.size() == 4);
        // Neither alert during live view started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // the camera's alert switch is off (NotificationActivity stores it on the peer)
        Application.setNotificationProcess(true, MonitorActivity.class.getSimpleName());
        // Turns off the alert switch on the stored peer; update() saves it where the app reads it.
        peer.enableNotification(0);
        PeerManager.getInstance(AppHost.app()).update(peer);
        camera.motion("Motion detected");
        // The alert screen is still started, but finishes itself straight away.
        assertTrue(AppHost.awaitNext(CallbackActivity.class).isFinishing());
    }
}
