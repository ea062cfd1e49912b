package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Firebase Cloud Messaging service: issues one token per app install and pushes
 * data messages to the app's service for com.google.firebase.MESSAGING_EVENT. The device is this
 * process's application.
 */
public final class FcmCloud {
    private static final String TAG = FcmCloud.class.getSimpleName();
    private static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    /** token to the package it was issued for */
    private static final Map<String, String> sTokens = new HashMap<>();

    private FcmCloud() {
    }

    /** The application of this process, as the SDK reaches it without a Context of its own. */
    private static Context device() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application in this process", e);
        }
    }

    /** The install's token; a new one is announced to the app with INSTANCE_ID_EVENT. */
    public static String token() {
        Context app = device();
        String token;
        synchronized (sTokens) {
            for (Map.Entry<String, String> t : sTokens.entrySet()) {
                if (t.getValue().equals(app.getPackageName())) {
                    return t.getKey();
                }
            }
            token = UUID.randomUUID().toString();
            sTokens.put(token, app.getPackageName());
        }
        deliver(app, new Intent(INSTANCE_ID_EVENT));
        return token;
    }

    public static void send(String token, String from, Map<String, String> data) {
        String pkg;
        synchronized (sTokens) {
            pkg = sTokens.get(token);
        }
        Context app = device();
        if (pkg == null || !pkg.equals(app.getPackageName())) {
            Log.w(TAG, "unknown token " + token + ", message dropped");
            return;
        }
        Intent intent = new Intent(MESSAGING_EVENT).putExtra("from", from);
        for (Map.Entry<String, String> d : data.entrySet()) {
            intent.putExtra(d.getKey(), d.getValue());
        }
        deliver(app, intent);
    }

    /** Starts the app's service declared for the intent's action. */
    private static void deliver(Context app, Intent intent) {
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            Log.w(TAG, "no service for " + intent.getAction() + ", dropped");
            return;
        }
        ServiceInfo service = services.get(0).serviceInfo;
        app.startService(intent.setComponent(new ComponentName(service.packageName, service.name)));
    }
}
