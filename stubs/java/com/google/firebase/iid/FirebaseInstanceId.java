package com.google.firebase.iid;

import java.io.IOException;

import standin.FcmCloud;

/**
 * Stand-in for Firebase's instance id (firebase-iid): the push token of this app install, issued
 * by the FCM stand-in.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken() {
        return FcmCloud.token();
    }

    /** The token for a sender id; the stand-in issues one token per install for every sender. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return FcmCloud.token();
    }
}
