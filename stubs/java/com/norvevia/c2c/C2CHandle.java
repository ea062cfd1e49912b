package com.norvevia.c2c;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Camera;
import standin.CameraStream;
import standin.MediaLine;
import standin.StandIn;

/**
 * Stand-in for the vendor's P2P SDK and the C2C server behind it. Registration is checked
 * against the servers of standin.properties (an account is created by its first registration);
 * lines reach the camera stand-ins (standin.Camera) by peer id, account and password. Every event
 * is delivered on the SDK's own thread, a moment after the call that returned its line id;
 * media frames come on the camera's thread.
 */
public class C2CHandle {

    private static final String TAG = C2CHandle.class.getSimpleName();
    private static final long LATENCY_MS = 20;
    private static final int NOT_READY = -17;
    private static C2CHandle sInstance;

    public interface ProtocolMessageCallback {
        Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle data);
    }

    public interface StreamCommandCallback {
        String receiveCommandStream(int lineId, int cmd, String tag, String msg);
    }

    public interface MediaStreamCallback {
        void receiveVideoStream(int lineId, byte[] data, int dataLen, int payloadType,
                                int timestamp, int frameRate, int frameType, int frameSeq);

        void receiveAudioStream(int lineId, byte[] data, int dataLen, int payloadType,
                                int timestamp, int frameSeq);
    }

    private ScheduledExecutorService mEvents;
    private ProtocolMessageCallback mProtocol;
    private StreamCommandCallback mCommand;
    private MediaStreamCallback mMedia;
    private final AtomicInteger mNextLine = new AtomicInteger();
    private final Map<Integer, Line> mLines = new ConcurrentHashMap<>();
    /** the C2C server stand-in's accounts: account to password */
    private final Map<String, String> mAccounts = new HashMap<>();
    private final Set<String> mTokens = new HashSet<>();
    private String mServer = "";
    private String mAccount = "";
    private volatile boolean mRegistered;
    private boolean mLog;

    /** A call line to a camera: the camera's end hands media frames here. */
    private class Line implements MediaLine {
        final int mId;
        final Camera mCamera;
        volatile boolean mOpen = true;
        CameraStream mStream;

        Line(Camera camera) {
            mId = mNextLine.incrementAndGet();
            mCamera = camera;
        }

        @Override
        public int lineId() {
            return mId;
        }

        @Override
        public boolean isOpen() {
            return mOpen;
        }

        @Override
        public void video(byte[] data, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq) {
            MediaStreamCallback media = mMedia;
            if (mOpen && media != null) {
                media.receiveVideoStream(mId, data.clone(), data.length, payloadType, timestamp, frameRate, frameType, frameSeq);
            }
        }

        @Override
        public void audio(byte[] data, int payloadType, int timestamp, int frameSeq) {
            MediaStreamCallback media = mMedia;
            if (mOpen && media != null) {
                media.receiveAudioStream(mId, data.clone(), data.length, payloadType, timestamp, frameSeq);
            }
        }

        void close() {
            mOpen = false;
            if (mStream != null) {
                mStream.stop();
            }
            mCamera.rtp("PLAYBACK", "0");
        }
    }

    public static synchronized C2CHandle getInstance() {
        if (sInstance == null) {
            sInstance = new C2CHandle();
        }
        return sInstance;
    }

    public String getSDKVersion() {
        return "1.0 (stand-in)";
    }

    public synchronized int initialize(ProtocolMessageCallback protocol, StreamCommandCallback command,
                                       MediaStreamCallback media) {
        mProtocol = protocol;
        mCommand = command;
        mMedia = media;
        if (mEvents == null) {
            mEvents = Executors.newSingleThreadScheduledExecutor();
        }
        event(-1, 1, 0, new Bundle());
        return 0;
    }

    public synchronized void release() {
        for (Integer lineId : mLines.keySet()) {
            terminate(lineId);
        }
        mRegistered = false;
        if (mEvents != null) {
            mEvents.shutdown();
            mEvents = null;
        }
    }

    public void setLogMessageShown(boolean shown) {
        mLog = shown;
    }

    /** In-process lines connect at once; the option has nothing to speed up. */
    public void setFastConnection(boolean enable) {
    }

    private synchronized void post(Runnable task) {
        if (mEvents != null) {
            mEvents.schedule(task, LATENCY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void event(final int lineId, final int event, final int subEvent, final Bundle data) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mLog) {
                    Log.d(TAG, "event " + C2CUtils.getMainEventConstantName(event) + " line " + lineId + " sub " + subEvent);
                }
                mProtocol.receiveProtocolMessage(lineId, event, subEvent, data);
            }
        });
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    /** Registers with the C2C server stand-in; event 3 when done, 4 with the reason otherwise. */
    public synchronized int register(final String server, final String account, final String password) {
        if (mEvents == null) {
            return NOT_READY;
        }
        mRegistered = false;
        mServer = server;
        mAccount = account;
        post(new Runnable() {
            @Override
            public void run() {
                int reason = 0;
                synchronized (C2CHandle.this) {
                    if (StandIn.setting("server." + server + ".address", null) == null) {
                        reason = 5;     // server no response
                    } else if (!account.endsWith("@" + server) || account.startsWith("@")) {
                        reason = 3;     // invalid account
                    } else if (mAccounts.containsKey(account) && !mAccounts.get(account).equals(password)) {
                        reason = 2;     // unauthorized
                    } else {
                        mAccounts.put(account, password);
                        mRegistered = server.equals(mServer) && account.equals(mAccount);
                    }
                }
                mProtocol.receiveProtocolMessage(-1, reason == 0 ? 3 : 4, reason, new Bundle());
            }
        });
        return 0;
    }

    public boolean isRegistrationDone() {
        return mRegistered;
    }

    /** Drops every push binding of this client: its C2C account and the tokens it bound. */
    public synchronized void resetAllNotification() {
        for (Camera camera : StandIn.cameras()) {
            camera.unbindAll(mAccount);
            for (String token : mTokens) {
                camera.unbindAll(token);
            }
        }
    }

    public int queryTransmissionMode(int lineId) {
        Line line = mLines.get(lineId);
        return line == null ? -1 : Integer.parseInt(line.mCamera.setting("mode", "0"));
    }

    /**
     * Calls a camera; with custom info (a clip playback request) the camera answers it first with
     * event 5. Event 10 when the line is up; 12 for an unknown camera, 6 with reason 2 for a
     * wrong account or password.
     */
    public int connect(final String peerId, String account, String password, final String customInfo) {
        final Camera camera = StandIn.camera(peerId);
        final boolean authorized = camera != null && camera.authorize(account, password);
        if (!mRegistered) {
            return NOT_READY;
        }
        final Line line = camera != null ? new Line(camera) : null;
        final int lineId = line != null ? line.mId : mNextLine.incrementAndGet();
        post(new Runnable() {
            @Override
            public void run() {
                if (camera == null) {
                    mProtocol.receiveProtocolMessage(lineId, 12, 0, bundle("peerId", peerId));
                } else if (!authorized) {
                    mProtocol.receiveProtocolMessage(lineId, 6, 2, bundle("peerId", peerId));
                } else if (customInfo != null) {
                    String ack = camera.playback(customInfo);
                    mProtocol.receiveProtocolMessage(lineId, 5, 0, bundle("peerId", camera.peerId(), "customInfo", ack));
                    // FILE_PLAYBACK_ACK=<path>;<file>;<error>;
                    String[] fields = ack.split("[=;]");
                    if ("0".equals(fields[3])) {
                        open(line, CameraStream.clip(camera, fields[1], fields[2], line));
                    }
                } else {
                    open(line, CameraStream.live(camera, line));
                }
            }
        });
        return lineId;
    }

    private void open(Line line, CameraStream stream) {
        line.mStream = stream;
        mLines.put(line.mId, line);
        mProtocol.receiveProtocolMessage(line.mId, 10, 0, bundle("peerId", line.mCamera.peerId()));
    }

    public int terminate(int lineId) {
        Line line = mLines.remove(lineId);
        if (line == null) {
            return -1;
        }
        line.close();
        return 0;
    }

    /** A text command to a camera by id and credentials: event 22 with its reply, or 21 with the reason. */
    public int sendProtocolCommand(final String peerId, final String account, final String password, final String msg) {
        if (!mRegistered) {
            return NOT_READY;
        }
        final int lineId = mNextLine.incrementAndGet();
        post(new Runnable() {
            @Override
            public void run() {
                Camera camera = StandIn.camera(peerId);
                if (camera == null) {
                    mProtocol.receiveProtocolMessage(lineId, 21, 9, bundle("peerId", peerId));
                } else if (!camera.authorize(account, password)) {
                    mProtocol.receiveProtocolMessage(lineId, 21, 2, bundle("peerId", peerId));
                } else {
                    reply(lineId, camera, msg);
                }
            }
        });
        return lineId;
    }

    public int sendProtocolCommand(final int lineId, final String msg) {
        final Line line = mLines.get(lineId);
        if (line == null) {
            return -1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                reply(lineId, line.mCamera, msg);
            }
        });
        return lineId;
    }

    private void reply(int lineId, Camera camera, String msg) {
        String answer = camera.answer(msg);
        if (answer == null) {
            mProtocol.receiveProtocolMessage(lineId, 21, 10, bundle("peerId", camera.peerId()));
        } else {
            mProtocol.receiveProtocolMessage(lineId, 22, 0, bundle("peerId", camera.peerId(), "msg", answer));
        }
    }

    /** An in-call command: the camera's reply as command 129, or 130 when it does not know it. */
    public int sendRtpCommand(final int lineId, final String tag, final String msg) {
        final Line line = mLines.get(lineId);
        if (line == null) {
            return -1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                String answer = line.mCamera.rtp(tag, msg);
                mCommand.receiveCommandStream(lineId, answer == null ? 130 : 129, tag, answer == null ? "" : answer);
            }
        });
        return 0;
    }

    /** One talk-back audio frame to the camera of the line. */
    public int audioPutInData(int lineId, byte[] data, int dataLen, int timestamp, int sequence, int flags, int payloadType) {
        Line line = mLines.get(lineId);
        if (line == null) {
            return -1;
        }
        line.mCamera.uplink(data, dataLen);
        return dataLen;
    }

    /** Asks a camera to push to an FCM token (c2c false) or to a C2C account: event 29, or 30 with the reason. */
    public int setNotification(final String target, final boolean c2c, final String peerId, final String account,
                               final String password, final int flags) {
        if (!mRegistered) {
            return NOT_READY;
        }
        if (!c2c) {
            synchronized (this) {
                mTokens.add(target);
            }
        }
        final String server = mServer;
        final int lineId = mNextLine.incrementAndGet();
        post(new Runnable() {
            @Override
            public void run() {
                Camera camera = StandIn.camera(peerId);
                Bundle data = bundle("peerId", peerId);
                if (camera == null) {
                    mProtocol.receiveProtocolMessage(lineId, 30, 9, data);
                } else if (!camera.authorize(account, password)) {
                    data.putInt("error", 401);
                    mProtocol.receiveProtocolMessage(lineId, 30, 1, data);
                } else {
                    camera.bind(target, c2c, server, flags);
                    mProtocol.receiveProtocolMessage(lineId, 29, 0, data);
                }
            }
        });
        return lineId;
    }

    /** The C2C server hands a camera's push to the account it is for: event 28 while registered. */
    public void deliverMessage(String account, String peerId, String msg, String appendix) {
        if (mRegistered && account.equals(mAccount)) {
            event(mNextLine.incrementAndGet(), 28, 0, bundle("peerId", peerId, "msg", msg, "appendix", appendix));
        }
    }
}
