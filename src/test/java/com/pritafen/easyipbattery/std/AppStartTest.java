/*
 * Covers starting the app and leaving it. The first test launches WelcomeActivity from the
 * launcher intent and creates MainService from the start request it recorded. It then waits for
 * Home and for the foreground notification to report registration. The second test checks the info
 * tab's version, server and account lines. The third test confirms quitting from Home, which stops
 * MainService and finishes Home.
 */
package com.pritafen.easyipbattery.std;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.AppHost;
import com.pritafen.easyipbattery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app, the app info tab and quitting. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void openingTheAppShowsHomeAndRegistersOnline() {
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        // Welcome only asks for MainService; AppHost.startService creates it from the recorded
        // intent. Home is started from another thread, so awaitNext polls for it.
        Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        final MainService service = AppHost.startService(MainService.class);
        HomeActivity home = AppHost.awaitNext(HomeActivity.class);

        // The notification text is polled until it reads Register_Done, which shows registration
        // completed.
        AppHost.waitFor("foreground notification online", () -> {
            Notification n = shadowOf(service).getLastForegroundNotification();
            return n != null && home.getString(R.string.Register_Done).equals(n.extras.getString(Notification.EXTRA_TEXT));
        });
        assertTrue(AppHost.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.No_Device)));
        // the account and its password are kept in the app's own files, not on shared storage
        assertEquals(1, new File(home.getFilesDir(), "2131165391").list().length);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "2131165391").exists());
    }

    @Test
    public void infoTabShowsVersionsServerAccountAndState() {
        HomeActivity home = AppHost.home();
        home.findViewById(R.id.home_btn_info).performClick();
        AppHost.waitFor("info tab", () -> AppHost.texts(home.getWindow().getDecorView()).contains(home.getString(R.string.Online)));

        String texts = AppHost.texts(home.getWindow().getDecorView());
        String account = C2CProcess.getInstance().getRegisterUid();
        assertTrue(texts, texts.contains("2.2.3 STD (Build 1)"));
        assertTrue(texts, texts.contains("Server 1"));
        // The full account must end with server1's domain. Only the part before '@' has to appear
        // on screen.
        assertTrue(texts, account.endsWith("@server1.c2c.local") && texts.contains(account.split("@")[0]));
        // the list tab is hidden under the info tab
        assertTrue(!texts.contains(home.getString(R.string.No_Device)));
    }

    @Test
    public void backOnHomeAsksToQuitAndStopsMainService() {
        HomeActivity home = AppHost.home();
        // Back on Home shows a confirmation alert. Its positive button quits.
        home.onBackPressed();
        AppHost.press(DialogInterface.BUTTON_POSITIVE);

        // The stop request recorded on Home must name MainService.
        Intent stopped = shadowOf(home).getNextStoppedService();
        assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
