package com.pritafen.easyipbattery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.std.HomeActivity;
import com.pritafen.easyipbattery.std.MainService;
import com.pritafen.easyipbattery.std.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app the way Android does, with Robolectric as the host: the launcher intent of
 * WelcomeActivity, MainService created and started, the main looper run through the splash, then
 * the HomeActivity that WelcomeActivity starts, and its info tab. Each screen's visible text is
 * printed and a PNG of it saved under target/start/ where Robolectric's native graphics runs
 * (x86_64 Linux; the pom picks the mode). The host's part only: nothing is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws IOException {
        AppHost.reset();
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        show("1-splash", welcome);
        AppHost.startService(MainService.class);
        HomeActivity home = AppHost.awaitNext(HomeActivity.class);
        AppHost.waitFor("registration", () -> C2CProcess.getInstance().isRegistrationDone());
        show("2-home", home);
        home.onInfoButtonClick(home.findViewById(R.id.home_btn_info));
        AppHost.waitFor("info tab online", () -> AppHost.texts(home.getWindow().getDecorView())
                .contains(home.getString(R.string.Online)));
        show("3-home-info", home);
    }

    private static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        System.out.print(AppHost.texts(root));
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("   no screenshot: Robolectric's native graphics does not run on this machine");
            return;
        }
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }
}
