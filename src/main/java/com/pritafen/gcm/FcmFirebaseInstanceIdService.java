/*
 * Token refreshes hand off to FcmTokenObtainService, which fetches and saves a token per sender
 * id.
 */
package com.pritafen.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Intent i = new Intent(this, FcmTokenObtainService.class);
        startService(i);
    }
}
