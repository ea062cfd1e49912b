/*
 * Drives one outgoing C2C connection attempt to a peer and reports its outcome through overridable
 * hooks on the main thread. start() registers a C2CConnectMessage listener with C2CProcess for a
 * set of protocol events, calls connect, posts a prepared notice and, if asked, a delayed timeout.
 * Events for the current line become a result or a cancellation through processConnectResult or
 * processConnectCancel. These methods and the timeout branch lock the connector and act only while
 * mStartConnect is set, so the first one to run clears it and the later ones do nothing.
 * ConnectorHandler then calls onPreparedConnection, onConnectResult or onConnectCancelled.
 */
package com.pritafen.common.c2c;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CUtils;
import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.std.Application;

public class C2CPeerConnector {
    private static final String TAG = C2CPeerConnector.class.getSimpleName();

    /**
     * Negative codes reach onConnectResult in the lineId argument in place of a line ID, so a
     * value of zero or more there means the connection succeeded.
     */
    public static final int C2C_UNAUTHORIZED = -2;
    public static final int C2C_SRV_DISCONNECT = -4;
    public static final int C2C_LOCAL_BUSY = -11;
    public static final int C2C_TIMEOUT = -14;
    public static final int C2C_RELAY_FAIL = -15;
    public static final int C2C_RELAY_NO_RESP = -16;
    public static final int C2C_UNAVAILABLE = -17;
    public static final int C2C_INVALID_ARGS = -18;
    public static final int C2C_SOCKET_ERROR = -20;
    public static final int C2C_NO_RESOURCE = -30;
    public static final int C2C_RECV_404 = -120;
    public static final int C2C_RECV_BUSY = -130;
    public static final int C2C_NOANSWER = -140;

    public static final int C2C_BAD_MESSAGE = 400;
    public static final int C2C_ACCESS_FORBIDDEN = 403;
    public static final int C2C_FILE_NOT_EXIST = 404;
    public static final int C2C_NO_SDCARD = 406;

    /**
     * TRANS_MODE_NONE goes with every failure report; a successful connection passes whatever
     * queryTransmissionMode returned.
     */
    public static final int TRANS_MODE_NONE = -1;
    public static final int TRANS_MODE_P2P = 0;
    public static final int TRANS_MODE_RELAY = 1;
    public static final int TRANS_MODE_LAN = 2;

    private C2CProcess mC2CProcess;

    private ConnectorHandler mHandler;

    private C2CConnectMessage mC2CConnectMessage;
    private Peer mPeer;
    /**
     * Stays Integer.MIN_VALUE until the first connect and keeps the last value connect returned,
     * so the terminate calls guard with mLineId >= 0.
     */
    private int mLineId = Integer.MIN_VALUE;

    /**
     * Used only by the playback start(); the FILE_PLAYBACK_ACK reply must echo mPath and mFileName
     * exactly.
     */
    private boolean mIsPlayback = false;
    private String mPath = "";
    private String mFileName = "";

    private int mErrorCode = 0;

    /**
     * Set by start() and cleared by whichever of result, cancel or timeout runs first; it is read
     * and written under the connector's monitor.
     */
    private boolean mStartConnect;

    /**
     * Built in the constructor, which enforces the main thread, so it is bound to the main looper
     * and every hook runs there.
     */
    private static class ConnectorHandler extends Handler {
        static final int CALL_PREPARED_METHOD = 1;
        static final int CALL_RESULT_METHOD = 2;
        static final int CALL_CANCELLED_METHOD = 3;
        static final int CALL_TIMEOUT = 4;

        private C2CPeerConnector mConnector;

        public ConnectorHandler(C2CPeerConnector connector) {
            mConnector = connector;
        }

        @Override
        public void handleMessage(Message msg) {
            if (CALL_PREPARED_METHOD == msg.what) {
                int lindId = msg.arg1;
                Peer peer = (Peer) msg.obj;
                mConnector.onPreparedConnection(lindId, peer);
            } else if (CALL_RESULT_METHOD == msg.what) {
                // A result or cancellation ends the attempt, so the pending timeout is dropped and
                // cannot report a second outcome.
                removeMessages(CALL_TIMEOUT);

                int lindId = msg.arg1;
                int transMode = msg.arg2;
                Peer peer = (Peer) msg.obj;
                mConnector.onConnectResult(lindId, transMode, peer);
            } else if (CALL_CANCELLED_METHOD == msg.what) {
                removeMessages(CALL_TIMEOUT);

                Peer peer = (Peer) msg.obj;
                mConnector.onConnectCancelled(peer, false);
            } else if (CALL_TIMEOUT == msg.what) {
                // Locks the same monitor as processConnectResult and processConnectCancel, so a
                // late timeout cannot overlap a result that is still being posted. If
                // mStartConnect was already cleared it does nothing.
                synchronized (mConnector) {
                    if (mConnector.mStartConnect) {
                        mConnector.removeListenMessage();
                        mConnector.mStartConnect = false;
                        if (mConnector.mLineId >= 0) {
                            mConnector.mC2CProcess.terminate(mConnector.mLineId);
                        }

                        Peer peer = (Peer) msg.obj;
                        mConnector.onConnectCancelled(peer, true);
                    }
                }
            }
        }
    }

    /**
     * Called by C2CProcess for the event IDs given at registration. It does not lock the
     * connector; it only filters and then hands the outcome to the synchronized process methods.
     */
    private class C2CConnectMessage implements C2CHandle.ProtocolMessageCallback {
        @Override
        public Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle bundle) {
            Log.e(TAG, "receive message = "+C2CUtils.getMainEventConstantName(event));

            // Drops events once the attempt has ended or when they belong to a line other than the
            // one connect returned.
            if (!mStartConnect) {
                return null;
            }

            if (mLineId != lineId) {
                return null;
            }

            Log.e("ConnectorDebug", "start connect, receive message = "+C2CUtils.getMainEventConstantName(event));

            // Only the playback start() registers this event. A reply from another peer, or one
            // without customInfo, is ignored.
            if (5 == event) {
                Log.e(TAG, "bundle = "+bundle);

                String peerId = bundle.getString("peerId");
                if (!TextUtils.equals(peerId, mPeer.getPeerId())) {
                    Log.e(TAG, "result: receive peer id is not matched, peerId(" + peerId + ")");
                    return null;
                }

                if (TextUtils.isEmpty(bundle.getString("customInfo"))) {
                    return null;
                }

                if (mIsPlayback) {
                    // With limit 4, "FILE_PLAYBACK_ACK=/rec;a.mp4;200;" gives items 1 to 4 as
                    // "/rec", "a.mp4", "200" and "", so the size is 5. A size of 3 or less is
                    // rejected.
                    SparseArray<String> command = C2CCommander.parseProtocolCommand(bundle.getString("customInfo"), 4);
                    if (!command.get(0).equals("FILE_PLAYBACK_ACK")) {
                        Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + event + ")");
                        return null;
                    }

                    int cmdItemSize = command.size();
                    if (cmdItemSize <= 3) {
                        Log.e(TAG, "result: receive command item size is not match. need size(3), msg(" + event +
                                " [" + cmdItemSize + "])");
                        return null;
                    }

                    String path = command.get(1);
                    if (!path.equals(String.valueOf(mPath))) {
                        Log.e(TAG, "result: receive 'path' is not match, send(" + mPath + "), recv(" + path + ")");
                        return null;
                    }

                    String fileName = command.get(2);
                    if (!fileName.equals(String.valueOf(mFileName))) {
                        Log.e(TAG, "result: receive 'file_name' is not match, send(" + mFileName + "), recv(" + fileName + ")");
                        return null;
                    }

                    // An error of 200 or 0 falls through without a result, so the outcome comes
                    // from a later event. Any other value, such as 404, terminates the line and
                    // reports -404.
                    int error = Integer.valueOf(command.get(3));
                    if (error != 200) {
                        if (error != 0) {
                            mC2CProcess.terminate(mLineId);
                            processConnectResult(-error, TRANS_MODE_NONE, mPeer);
                            return null;
                        }
                    }

                }
            } else if (6 == event) {
                // The sub-event is negated and reported as the failure code.
                processConnectResult(-subEvent, TRANS_MODE_NONE, mPeer);
            } else if (10 == event || 11 == event) {
                // connection established, report how the data is transmitted
                int transMode = C2CHandle.getInstance().queryTransmissionMode(lineId);
                processConnectResult(lineId, transMode, mPeer);
            } else if (13 == event) {
                // Events 13, 12 and 14 are reported as C2C_RECV_BUSY, C2C_RECV_404 and
                // C2C_NOANSWER.
                processConnectResult(C2C_RECV_BUSY, TRANS_MODE_NONE, mPeer);
            } else if (12 == event) {
                processConnectResult(C2C_RECV_404, TRANS_MODE_NONE, mPeer);
            } else if (14 == event) {
                processConnectResult(C2C_NOANSWER, TRANS_MODE_NONE, mPeer);
            } else if (36 == event) {
                processConnectCancel(mPeer);
            }

            return null;
        }
    }

    /**
     * The handler is created here, so this check ties it to the main looper.
     */
    public C2CPeerConnector() throws RuntimeException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must running on UI thread");
        }

        mC2CProcess = C2CProcess.getInstance();
        mHandler = new ConnectorHandler(this);
    }

    /**
     * Hooks for subclasses, called on the main thread. The base onConnectResult and
     * onConnectCancelled set the application's notification-process flag back to true, which
     * start() set to false, so overrides should call super.
     */
    protected void onPreparedConnection(int lindId, Peer peer) { }

    protected void onConnectResult(int lindId, int transMode, Peer peer) {
        Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
    }

    protected void onConnectCancelled(Peer peer, boolean isTimeOut) {
        Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
    }

    /**
     * Posts the outcome instead of calling the hook directly, so the hook runs on the main thread
     * whatever thread delivered the event.
     */
    private synchronized void processConnectResult(int lineId, int transMode, Peer peer) {
        if (mStartConnect) {
            removeListenMessage();
            mStartConnect = false;

            Message msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_RESULT_METHOD;
            msg.arg1 = lineId;
            msg.arg2 = transMode;
            msg.obj = peer;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Resets the notification flag here as well as in onConnectCancelled, so it is restored even
     * when the posted message is later removed.
     */
    private synchronized void processConnectCancel(Peer peer) {
        if (mStartConnect) {
            Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());

            removeListenMessage();
            mStartConnect = false;

            Message msg = mHandler.obtainMessage();
            msg.what = ConnectorHandler.CALL_CANCELLED_METHOD;
            msg.obj = mPeer;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Nulls the field after unregistering, so a later removal passes null.
     */
    private void removeListenMessage() {
        mC2CProcess.removeProtocolMessageCallback(mC2CConnectMessage);
        mC2CConnectMessage = null;
    }

    public synchronized boolean isConnecting() {
        return mStartConnect;
    }

    /**
     * Throws if an attempt is still running. Start, then wait for the result, cancellation or
     * timeout, or call cancel(), before starting again.
     */
    public synchronized void start(Peer peer, int timeOut) throws RuntimeException {
        if (peer == null) {
            throw new RuntimeException("peer is null");
        }

        if (mStartConnect) {
            throw new IllegalStateException("is connecting peer, can not start again");
        }

        mIsPlayback = false;
        mPeer = peer;

        mStartConnect = true;
        Application.setNotificationProcess(false, C2CPeerConnector.class.getSimpleName());

        mC2CProcess = C2CProcess.getInstance();
        // Event 5 is left out here, so a plain connect never runs the FILE_PLAYBACK_ACK checks.
        mC2CProcess.addProtocolMessageCallback(mC2CConnectMessage = new C2CConnectMessage(), new int[]{
                6, 9, 10, 11, 13, 12, 14, 36});

        String peerId = peer.getPeerId();
        String acc = peer.getAccount();
        String pwd = peer.getPassword();
        mLineId = mC2CProcess.connect(peerId, acc, pwd);
        // On a negative line ID the listener is removed, but mStartConnect stays set. Only a
        // timeout or cancel() then clears it.
        if (mLineId < 0) {
            removeListenMessage();
        }

        // The prepared notice goes out even when connect failed; arg1 then carries the negative
        // value.
        Message msg = mHandler.obtainMessage();
        msg.what =  ConnectorHandler.CALL_PREPARED_METHOD;
        msg.arg1 = mLineId;
        msg.obj = mPeer;
        mHandler.sendMessage(msg);

        // The delay is in milliseconds. Zero or less schedules no timeout.
        if (timeOut > 0) {
            msg = mHandler.obtainMessage();
            msg.what =  ConnectorHandler.CALL_TIMEOUT;
            msg.obj = mPeer;
            mHandler.sendMessageDelayed(msg, timeOut);
        }
    }

    /**
     * Same sequence as start(Peer, int), except that connect carries a FILE_PLAYBACK request and
     * event 5 is also watched for the peer's acknowledgement.
     */
    public synchronized void start(Peer peer, int timeOut, String path, String fileName, String info) throws RuntimeException {
        if (peer == null) {
            throw new RuntimeException("peer is null");
        }

        if (mStartConnect) {
            throw new IllegalStateException("is connecting peer, can not start again");
        }

        mIsPlayback = true;
        mPeer = peer;

        mStartConnect = true;
        Application.setNotificationProcess(false, C2CPeerConnector.class.getSimpleName());

        mC2CProcess = C2CProcess.getInstance();
        mC2CProcess.addProtocolMessageCallback(mC2CConnectMessage = new C2CConnectMessage(), new int[]{
                5, 6, 9, 10, 11, 13, 12, 14, 36});

        String peerId = peer.getPeerId();
        String acc = peer.getAccount();
        String pwd = peer.getPassword();
        mPath = path;
        mFileName = fileName;

        // For example, path "/rec", fileName "a.mp4" and info "1" give
        // "FILE_PLAYBACK=/rec;a.mp4;1;".
        String message = "FILE_PLAYBACK=" + path + ";" + fileName + ";" + info + ";";
        mLineId = mC2CProcess.connect(peerId, acc, pwd, message);
        if (mLineId < 0) {
            removeListenMessage();
        }

        Message msg = mHandler.obtainMessage();
        msg.what =  ConnectorHandler.CALL_PREPARED_METHOD;
        msg.arg1 = mLineId;
        msg.obj = mPeer;
        mHandler.sendMessage(msg);

        if (timeOut > 0) {
            msg = mHandler.obtainMessage();
            msg.what =  ConnectorHandler.CALL_TIMEOUT;
            msg.obj = mPeer;
            mHandler.sendMessageDelayed(msg, timeOut);
        }
    }

    /**
     * Terminates the line if one was opened, then ends the attempt through processConnectCancel,
     * which does nothing if the attempt already finished.
     */
    public synchronized void cancel() {
        Log.e(TAG, "cancel()");
        Log.e(TAG, "mLineId = " +mLineId);
        Log.e(TAG, "mStartConnect = " +mStartConnect);
        if (mLineId >= 0) {
            mC2CProcess.terminate(mLineId);
        }

        processConnectCancel(mPeer);

        // Clears every queued notice, including the CALL_CANCELLED_METHOD that
        // processConnectCancel just posted. Unless the looper dispatched it in between, cancel()
        // ends without reaching onConnectCancelled.
        mHandler.removeMessages(ConnectorHandler.CALL_CANCELLED_METHOD);
        mHandler.removeMessages(ConnectorHandler.CALL_PREPARED_METHOD);
        mHandler.removeMessages(ConnectorHandler.CALL_RESULT_METHOD);
        mHandler.removeMessages(ConnectorHandler.CALL_TIMEOUT);
    }
}
