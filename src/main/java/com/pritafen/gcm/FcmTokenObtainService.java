/*
 * Fetches one Firebase token per configured sender id and saves the whole set, with each token at
 * the same index as its sender id. It runs on the IntentService worker thread, because getToken
 * blocks.
 */
package com.pritafen.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pritafen.common.AppPreference;
import com.pritafen.easyipbattery.R;

public class FcmTokenObtainService extends IntentService {
    private static final String TAG = FcmTokenObtainService.class.getSimpleName();

    public FcmTokenObtainService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] senderIds = getResources().getStringArray(R.array.GcmSenderIds);
        try {
            String tokens[] = new String[senderIds.length];
            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();

            for (int i = 0; i < senderIds.length; i++) {
                if (senderIds[i].isEmpty()) {
                    Log.e(TAG, "sender id is empty, index=" + i);
                    // An empty placeholder keeps the token indexes aligned with the sender id
                    // array.
                    tokens[i] = "";
                } else {
                    tokens[i] = firebaseInstanceId.getToken(senderIds[i], "FCM");
                    Log.d(TAG, "get gcm token index[" + i + "]");
                }
            }

            boolean saveOk = AppPreference.saveGcmTokens(this, tokens);
            if (!saveOk)
                Log.w(TAG, "save GCM token fail");
        } catch (Exception e) {
            // A failure on any sender id skips the save, so no token from this run is stored.
            Log.e(TAG, "get GCM token fail");
            e.printStackTrace();
        }
    }
}
