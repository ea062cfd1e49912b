package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a data message read from the extras of a
 * com.google.firebase.MESSAGING_EVENT intent ("from" plus the data keys).
 */
public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();

    RemoteMessage(Bundle extras) {
        mFrom = extras.getString("from");
        for (String key : extras.keySet()) {
            if (!key.equals("from")) {
                mData.put(key, extras.getString(key));
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
