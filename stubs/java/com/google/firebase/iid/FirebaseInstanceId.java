package com.google.firebase.iid;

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
}
