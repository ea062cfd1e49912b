package com.pritafen.easyipbattery;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.media.NativeAudioStream;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.codec.MediaDecoder;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.std.HomeActivity;
import com.pritafen.easyipbattery.std.MainService;
import com.pritafen.easyipbattery.std.setup.CameraSetupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Camera;
import standin.StandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around the app in tests, as Android would play it: starting the services and
 * activities the app asks for, running the main looper while the stand-ins answer on their own
 * threads; and a clean slate of the process-wide singletons before each test.
 */
public final class AppHost {

    private static final long WAIT_MS = 20000;
    private static final List<ServiceController<? extends Service>> sServices = new ArrayList<>();

    private AppHost() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: no singletons, stand-ins back to their settings. */
    public static void reset() {
        C2CHandle handle = ReflectionHelpers.getStaticField(C2CHandle.class, "sInstance");
        if (handle != null) {
            handle.release();
        }
        ReflectionHelpers.setStaticField(C2CHandle.class, "sInstance", null);
        ReflectionHelpers.setStaticField(C2CProcess.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PeerManager.class, "mInstance", null);
        // what a live view left open: the decoder and the phone's audio stream
        ReflectionHelpers.setStaticField(MediaDecoder.class, "mMediaDecoder", null);
        NativeAudioStream.getInstance().destroy();
        Application.setNotificationProcess(true, AppHost.class.getSimpleName());
        StandIn.reset();
        sServices.clear();
    }

    /** Where the app keeps a camera's media of a kind (Snapshot, Recording) on the phone. */
    public static File mediaDir(String peerId, String kind) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ipbatterycam/" + peerId + "/" + kind);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates and starts the service the app asked for last, as Android does. */
    public static <T extends Service> T startService(Class<T> service) {
        Intent intent = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                intent = started;
            }
        }
        if (intent == null) {
            fail(service.getSimpleName() + " was not started");
        }
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        sServices.add(controller);
        if (service == MainService.class) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = intent.getComponent();
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            running.add(info);
            shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return controller.get();
    }

    /** MainService as Welcome starts it, registered with the C2C server stand-in. */
    public static MainService startMainService() {
        app().startService(new Intent(app(), MainService.class));
        MainService service = startService(MainService.class);
        waitFor("registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return C2CProcess.getInstance().isRegistrationDone();
            }
        });
        return service;
    }

    /** The app running at Home, with MainService registered and the permissions Home asks for granted. */
    public static HomeActivity home() {
        startMainService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Delivers a new start command to a running service, as a new start of the app does. */
    public static void restart(Class<? extends Service> service) {
        for (ServiceController<? extends Service> controller : sServices) {
            if (service.isInstance(controller.get())) {
                controller.startCommand(0, 2);
            }
        }
    }

    /**
     * The camera's menu, opened from its row's gear at Home; the
     * camera is the only one listed.
     */
    public static CameraSetupActivity cameraSetup(Camera camera) {
        PeerManager.getInstance(app()).insert(new Peer(camera.peerId(), camera.account(), camera.password(), "Cam", ""));
        final ListView list = home().findViewById(android.R.id.list);
        waitFor("camera row", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.list_item_setup).performClick();
        return next(CameraSetupActivity.class);
    }

    /** The settings a camera keeps, as its BCAM_SET query answers them: "pir;flip;sdrec;...;nickname;". */
    public static String cameraSettings(Camera camera) {
        return camera.answer("BCAM_SET=0;0;0;-99;0;0;-99;-99;-99;-99;-99;-99;-99;-99;;").substring("BCAM_SET_ACK=0;0;0;".length());
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    public static void returnResult(Activity parent, Activity child) {
        if (!child.isFinishing()) {
            fail(child.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Builds and shows the activity the app started last, which must be of that class. */
    public static <T extends Activity> T next(Class<T> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !activity.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + activity.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        return controller.get();
    }

    /** Waits for an activity the app starts from another thread, then builds it. */
    public static <T extends Activity> T awaitNext(final Class<T> activity) {
        waitFor(activity.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return next(activity);
    }

    /** The alert shown last, or null when the latest dialog is another kind (a wait dialog). */
    public static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
    public static void press(int button) {
        latestAlert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view showing that text, as the user taps it. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            fail("no view shows " + text);
        }
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every visible text of a view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
