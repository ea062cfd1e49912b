/*
 * Runs as a foreground service that registers this device with a C2C server and keeps its status
 * notification and per-peer notification subscriptions in step with protocol events. onCreate
 * builds the notification, optionally starts log recording and a wake lock, initialises the shared
 * C2CProcess and subscribes C2CRegisterEvent to a whitelist of event codes. Each onStartCommand
 * picks a server from a stored index, loads or generates the register account, registers, and
 * sends ACTION_SERVICE_READY locally. C2CRegisterEvent updates the notification on register
 * success or failure, subscribes peers on a background thread, records confirmed subscriptions and
 * opens CallbackActivity for messages from known peers.
 */
package com.pritafen.easyipbattery.std;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.AppPreference;
import com.pritafen.common.AppStorage;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CAccount;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.setup.CallbackActivity;
import com.pritafen.easyipbattery.utils.LogRecord;

import java.io.File;

public class MainService extends Service {

    /**
     * Sent at the end of every onStartCommand right after register() is called, not when
     * registration actually completes.
     */
    public static final String ACTION_SERVICE_READY = "com.pritafen.easyipbattery.action.SERVICE_READY";
    private static final String TAG = MainService.class.getSimpleName();

    /**
     * Taken from C2CProcess.getInstance in onCreate and set to null by the release thread in
     * onDestroy.
     */
    private C2CProcess mC2CProcess;
    private C2CRegisterEvent mC2CRegisterEvent;
    /**
     * One builder is reused for every status change; each update mutates icon and text, then
     * rebuilds and reposts it.
     */
    private Notification.Builder mNotification;
    /**
     * Held only when the KeepCpuAlwaysOn resource is true; released and cleared in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Thread that subscribes peers after a register-done event; it is interrupted when a newer one
     * replaces it or the service is destroyed.
     */
    private Thread mThdNotification;


    private LogRecord mLogRecord = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        // Log recording runs only when the KeepRecordLog resource is true; mLogRecord stays null
        // otherwise.
        if(getResources().getBoolean(R.bool.KeepRecordLog)) {
            mLogRecord = new LogRecord();
            mLogRecord.startRecordLog();
        }

        // create a notification to let this service run as a foreground service
        mNotification = new Notification.Builder(this);
        mNotification.setSmallIcon(R.drawable.ic_offline);
        mNotification.setContentTitle(getString(R.string.app_name));
        // Every startForeground call in this class uses id Application.NOTIFY_ID_SERVICE, so each
        // status change replaces the same notification.
        startForeground(Application.NOTIFY_ID_SERVICE, mNotification.build());

        // keep CPU always on?
        if (getResources().getBoolean(R.bool.KeepCpuAlwaysOn)) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.acquire();
            Log.w(TAG, "WakeLock enabled, keep CPU always on.");
        }

        // Log output is turned off before initialize, and the callback is added only after
        // initialize has run.
        mC2CProcess = C2CProcess.getInstance();
        mC2CProcess.setLogMessageShown(false);
        mC2CProcess.initialize();
        mC2CProcess.setFastConnection(true);

        // Only these event codes are delivered to C2CRegisterEvent; code 1 is listed but has no
        // branch there, so it reaches the final return null.
        int[] whitelist = new int[]{
                1,
                3,      // register done
                4,      // register fail
                29,     // set notification ok
                30,     // set notification fail
                28,     // received a message
        };
        mC2CRegisterEvent = new C2CRegisterEvent();
        mC2CProcess.addProtocolMessageCallback(mC2CRegisterEvent, whitelist);
        Log.e(TAG, "onCreate");

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // access the registration server list
        // pick the server (by the index) from the server list
        int selectedIndex = AppPreference.readServerListIndex(this);
        String[] list = getResources().getStringArray(R.array.RegServerList);
        // An index past the end of RegServerList resets to 0 and is saved, e.g. stored index 3
        // with a three-entry list becomes 0.
        if (selectedIndex > list.length - 1) {
            selectedIndex = 0;
            AppPreference.saveServerListIndex(this, selectedIndex);
        }
        String server = list[selectedIndex];
        // Stays Integer.MIN_VALUE if the package lookup fails, and that value is still passed to
        // getC2CRegisterDataFile.
        int versionCode = Integer.MIN_VALUE;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get build fail");
        }

        // The stored account is read from the file returned for this app suffix and version code.
        File fileC2CRegInfo = AppStorage.getC2CRegisterDataFile(this, getString(R.string.app_suffix), versionCode);
        C2CAccount acc;
        try {
            acc = AppStorage.readC2CRegisterData(fileC2CRegInfo);
        } catch (AppStorage.AppStorageException e) {
            String suffix = getString(R.string.app_suffix);
            String domain = getResources().getStringArray(R.array.AccDomainList)[selectedIndex];
            String user = mC2CProcess.generateNewRegisterUid(suffix, domain);
            // Keeps only the part before the first "@", e.g. "abc@dom" becomes "abc"; a uid
            // without "@" is kept whole.
            user = user.split("@")[0];
            String pwd = mC2CProcess.getRegisterPasswordByUid(user);
            acc = new C2CAccount(user, pwd);

            // we store the register account only when auto generate new account
            try {
                AppStorage.saveC2CRegisterData(fileC2CRegInfo, acc);
                Log.d(TAG, "save C2C register data success");
            } catch (AppStorage.AppStorageException e1) {
                Log.e(TAG, "save C2C register data fail");
            }
        }

        // The register account is the stored uid joined to the chosen server, e.g. uid "u1" and
        // server "s1" give "u1@s1"; the domain list is used only when generating a uid.
        String account = acc.getUid() + "@" + server;
        String password = acc.getPassword();

        mC2CProcess.setRegisterData(server, account, password);
        mC2CProcess.register();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MainService.ACTION_SERVICE_READY));
        // START_STICKY lets the system restart the service after killing it; onStartCommand never
        // reads the intent, so a restart with a null intent still registers.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // unregister the activity life cycle callback
        getApplication().unregisterActivityLifecycleCallbacks((Application) getApplication());
        // The callback is removed before release, so teardown does not drive notification updates
        // or new peer threads.
        mC2CProcess.removeProtocolMessageCallback(mC2CRegisterEvent);
        mC2CRegisterEvent = null;
        if (mThdNotification != null && mThdNotification.isAlive()) {
            // The peer thread's sleep catches the interrupt and returns, ending the subscription
            // loop.
            mThdNotification.interrupt();
        }
        // Release runs on its own thread so onDestroy does not wait for it on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mC2CProcess != null) {
                    mC2CProcess.release();
                }
                mC2CProcess = null;
            }
        }).start();

        // after onDestroy is finished, this service no longer a "foreground" service, and it may be removed anytime when low memory
        stopForeground(true);

        if (mWakeLock != null) {
            // Released only if it was acquired in onCreate, then cleared.
            mWakeLock.release();
            mWakeLock = null;
            Log.w(TAG, "WakeLock disabled");
        }

        Log.e(TAG, "onDestroy");
    }

    /**
     * Handles the whitelisted protocol events; noticeLineId and noticePeerId remember the latest
     * setNotification request so a later result event can be matched to its peer.
     */
    private class C2CRegisterEvent implements C2CHandle.ProtocolMessageCallback {

        // the peer we just set notification, and its line ID
        private Integer noticeLineId = null;
        private String noticePeerId = null;

        @Override
        public Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle data) {

            if (3 == event) {
                // when register done, indicate register status by notification
                mNotification.setSmallIcon(R.drawable.ic_online);
                mNotification.setContentText(getString(R.string.Register_Done));
                startForeground(Application.NOTIFY_ID_SERVICE, mNotification.build());

                // start a thread to let us set all peers to be notified
                if (mThdNotification != null && mThdNotification.isAlive()) {
                    mThdNotification.interrupt();
                }

                mThdNotification = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Peers already flagged by Application.isSetNotificationPeerId are
                        // skipped; each request overwrites noticeLineId and noticePeerId, so the
                        // 29 branch can only match the most recent request.
                        Peer[] peers = PeerManager.getInstance(MainService.this).getPeers();
                        for (Peer peer : peers) {
                            String peerId = peer.getPeerId();

                            boolean alreadySet = Application.isSetNotificationPeerId(MainService.this, peerId);

                            if (!alreadySet) {

                                // Type 0 subscribes through the push token for the current server
                                // index; any other type subscribes through IPNS using this
                                // device's register uid.
                                if(AppPreference.getNotificationType(MainService.this) == 0) {
                                    // read the GCM device token, and set notification by the GCM
                                    //      to ensure there is a GCM token for that application
                                    int serverId = AppPreference.readServerListIndex(MainService.this);
                                    String[] tokens = AppPreference.readGcmTokens(MainService.this);
                                    // Tokens are indexed by server index; without a token for that
                                    // index the peer is not requested and stays unflagged, so it
                                    // is tried again on the next register-done.
                                    if (tokens != null && tokens.length > serverId) {
                                        String gcmToken = AppPreference.readGcmTokens(MainService.this)[serverId];
                                        noticeLineId = mC2CProcess.setNotification(gcmToken, peerId, peer.getAccount(), peer.getPassword(), 4, getApplicationContext().getPackageName());
                                        noticePeerId = peerId;
                                        Log.d(TAG, "GCM : setting notification, getApplicationContext().getPackageName() = " + getApplicationContext().getPackageName());
                                        Log.d(TAG, "GCM : setting notification, " + peerId + " (" + noticeLineId + ")");
                                    }
                                }else{
                                    // set the IPNS notification
                                    noticeLineId = mC2CProcess.setC2CNotification(mC2CProcess.getRegisterUid(), peerId, peer.getAccount(), peer.getPassword(), 4, getApplicationContext().getPackageName());
                                    noticePeerId = peerId;
                                    Log.d(TAG, "IPNS : setting notification, " + peerId + " (" + noticeLineId + ")");
                                }
                            }

                            // The 500 ms pause runs after every peer, flagged or not, so four
                            // peers take about two seconds.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // a newer thread has replaced this one, or the service is destroyed
                                return;
                            }
                        }
                    }
                });
                mThdNotification.start();

            } else if (4 == event) {
                // Maps the failure sub-event to text; the notification then reads like the
                // Register_Fail string, then the reason, then the raw code in brackets, e.g. "(5)"
                // for no server response.
                String subEventMsg;
                if (5 == subEvent) {
                    subEventMsg = getString(R.string.Server_No_Response);
                } else if (4 == subEvent) {
                    subEventMsg = getString(R.string.Server_Disconnect);
                } else if (31 == subEvent) {
                    subEventMsg = getString(R.string.Server_Fail);
                } else if (13 == subEvent) {
                    subEventMsg = getString(R.string.Forbidden);
                } else if (2 == subEvent) {
                    subEventMsg = getString(R.string.Unauthorized);
                } else if (3 == subEvent) {
                    subEventMsg = getString(R.string.Invalid_Account);
                } else {
                    subEventMsg = getString(R.string.Unknown_Reason);
                }

                mNotification.setSmallIcon(R.drawable.ic_offline);
                mNotification.setContentText(getString(R.string.Register_Fail) + ", " + subEventMsg + " (" + subEvent + ")");
                startForeground(Application.NOTIFY_ID_SERVICE, mNotification.build());
            } else if (29 == event) {
                // Unboxes noticeLineId to compare values with lineId; the null checks come first
                // so the unboxing cannot throw.
                if ((noticeLineId != null) &&
                        (noticePeerId != null) &&
                        (noticeLineId == lineId)) {
                    // The peer is flagged only on a matching success, so later register-done
                    // rounds skip it.
                    Application.setNotificationPeerId(MainService.this, noticePeerId, true);
                    Log.d(TAG, "setting notification ok (" + noticePeerId + ")");
                    noticeLineId = null;
                    noticePeerId = null;
                }
            } else if (30 == event) {
                // On failure the peer stays unflagged and is requested again on the next
                // register-done.
                noticePeerId = null;
                Log.d(TAG, "setting notification fail event=" + subEvent + " peer=" + data.getString("peerId"));

            } else if (28 == event) {
                // check this service is used for streaming or background notification?
                if (!Application.isNotificationProcess()) {
                    Log.d(TAG, "IPNS message received, but now is streaming, abort the message");
                    return null;
                }
                // if this notification process do not want to stop receiving incoming message, we go here
                String peerId = data.getString("peerId");
                String message = data.getString("msg");
                String appendix = data.getString("appendix");

                Log.d(TAG, "IPNS received! from=" + peerId + " data=" + message + " appendix=" + appendix);

                // Peer ids match case-insensitively; if several peers match, the last one wins,
                // and with no match no activity is started.
                Peer from = null;
                Peer[] peers = PeerManager.getInstance(MainService.this).getPeers();
                for (Peer peer : peers) {
                    if (peer.getPeerId().equalsIgnoreCase(peerId)) {
                        from = peer;
                    }
                }

                if (from != null) {
                    // CLEAR_TASK with NEW_TASK starts CallbackActivity as the root of a fresh
                    // task, with the matched peer, the message and a time of 0 as extras.
                    Intent[] intents = new Intent[1];
                    intents[0] = new Intent(MainService.this, CallbackActivity.class);
                    intents[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // clear the existing task before launching
                    intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // the activity will be launched as a new task
                    intents[0].putExtra("peer", (Parcelable) from).putExtra("msg", message).putExtra("time", 0);
                    startActivities(intents);
                }
            }
            // Every event ends here with null, including ones that need no handling.
            return null;
        }
    }


}
