/*
 * Message events run one at a time on a single worker thread, which onDestroy shuts down; other
 * starts only stop themselves.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase's FirebaseMessagingService: each com.google.firebase.MESSAGING_EVENT start
 * carrying a message is handed to onMessageReceived on a worker thread, then the start is stopped.
 */
public class FirebaseMessagingService extends Service {
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !"com.google.firebase.MESSAGING_EVENT".equals(intent.getAction()) || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
