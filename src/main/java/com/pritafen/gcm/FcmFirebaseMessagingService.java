/*
 * Filters incoming push messages and opens CallbackActivity for the camera that sent an accepted
 * one. A message is dropped when the app is not in its notification process, when its sender
 * differs from the sender id of the currently selected server, or when its camid matches no known
 * peer. The matching Peer, plus the message text and time, reach the activity as extras.
 */
package com.pritafen.gcm;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.std.setup.CallbackActivity;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = FcmFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!Application.isNotificationProcess()) {
            Log.d(TAG, "GCM message received, from=" + message.getFrom() + ", data=" + message.getData() + ", but now is streaming, abort the message");
            return;
        }

        Log.d(TAG, "GCM received! from=" + message.getFrom() + " data=" + message.getData());

        String camid = message.getData().get("camid");
        String msg = message.getData().get("msg");
        String time = message.getData().get("time");

        // check sender id
        int serverIndex = AppPreference.readServerListIndex(this);
        String[] senderIdArray = getResources().getStringArray(R.array.GcmSenderIds);
        // The stored server index picks its entry in GcmSenderIds, so the array needs one entry
        // per server index; an index past its end throws here.
        String senderId = senderIdArray[serverIndex];
        if (!senderId.equals(message.getFrom())) {
            Log.w(TAG, "receive from not match!");
            return;
        }

        // check is camera id exist in my peer list
        Peer senderPeer = null;
        PeerManager peerMgr = PeerManager.getInstance(this);
        Peer[] peers = peerMgr.getPeers();
        for (Peer peer : peers) {
            // The match ignores case, and the loop has no break, so with duplicate ids the last
            // matching peer wins; a missing camid matches nothing.
            if (peer.getPeerId().equalsIgnoreCase(camid)) {
                senderPeer = peer;
            }
        }

        if (senderPeer == null) {
            return;
        }

        // if the camera exist in list, launch callback activity
        Intent[] intents = new Intent[1];
        intents[0] = new Intent(this, CallbackActivity.class);
        // Clearing the task makes each accepted message start a fresh CallbackActivity task.
        intents[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // this flag is needed when launch activity from service

        intents[0].putExtra("peer", (Parcelable) senderPeer).putExtra("msg", msg).putExtra("time", time);
        startActivities(intents);
    }
}
