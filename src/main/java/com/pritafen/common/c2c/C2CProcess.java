package com.pritafen.common.c2c;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.csbc.CSBCHandle;
import com.pritafen.common.Peer;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's single way to the C2C SDK. It keeps the register data, fans the SDK's one callback
 * out to the listeners (each protocol listener gets only the events it asked for; command
 * listeners get the message results 21, 22 and 40; one media listener at a time), and runs the
 * blocking device-info, OTA-server and firmware-upgrade exchanges.
 */
public final class C2CProcess {

    private static final String TAG = C2CProcess.class.getSimpleName();
    private static final long WAIT_RESPONSE_MS = 15 * 1000;
    /** sub event for a request that got no answer in time */
    private static final int SUB_EVENT_TIMEOUT = 14;

    private static C2CProcess mInstance;

    private final C2CHandle mHandle = C2CHandle.getInstance();
    private final Map<C2CHandle.ProtocolMessageCallback, int[]> mProtocolCallbacks = new ConcurrentHashMap<>();
    private final Set<C2CHandle.ProtocolMessageCallback> mCommandCallbacks = new CopyOnWriteArraySet<>();
    private final Set<C2CHandle.StreamCommandCallback> mStreamCallbacks = new CopyOnWriteArraySet<>();
    private volatile C2CHandle.MediaStreamCallback mMediaCallback;

    private String mServer = "";
    private String mAccount = "";
    private String mPassword = "";

    private final Dispatcher mDispatcher = new Dispatcher();

    /** Receives everything the SDK reports and hands it on to the listeners of the moment. */
    private class Dispatcher implements C2CHandle.ProtocolMessageCallback, C2CHandle.StreamCommandCallback,
            C2CHandle.MediaStreamCallback {

        @Override
        public Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle data) {
            if (21 == event || 22 == event || 40 == event) {
                for (C2CHandle.ProtocolMessageCallback cb : mCommandCallbacks) {
                    cb.receiveProtocolMessage(lineId, event, subEvent, data);
                }
            }
            for (Map.Entry<C2CHandle.ProtocolMessageCallback, int[]> entry : mProtocolCallbacks.entrySet()) {
                for (int e : entry.getValue()) {
                    if (e == event) {
                        entry.getKey().receiveProtocolMessage(lineId, event, subEvent, data);
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        public String receiveCommandStream(int lineId, int cmd, String tag, String msg) {
            for (C2CHandle.StreamCommandCallback cb : mStreamCallbacks) {
                cb.receiveCommandStream(lineId, cmd, tag, msg);
            }
            return null;
        }

        @Override
        public void receiveVideoStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp,
                                       int frameRate, int frameType, int frameSeq) {
            C2CHandle.MediaStreamCallback cb = mMediaCallback;
            if (cb != null) {
                cb.receiveVideoStream(lineId, data, dataLen, payloadType, timestamp, frameRate, frameType, frameSeq);
            }
        }

        @Override
        public void receiveAudioStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp,
                                       int frameSeq) {
            C2CHandle.MediaStreamCallback cb = mMediaCallback;
            if (cb != null) {
                cb.receiveAudioStream(lineId, data, dataLen, payloadType, timestamp, frameSeq);
            }
        }
    }

    /**
     * Collects the message results of one request line, so a blocking caller can wait for the
     * answer even when it comes before the caller knows its line id.
     */
    private static class Exchange implements C2CHandle.ProtocolMessageCallback {
        private final SparseArray<Bundle> mResults = new SparseArray<>();

        @Override
        public synchronized Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle data) {
            Bundle result = new Bundle(data);
            result.putInt("event", event);
            result.putInt("subEvent", subEvent);
            mResults.put(lineId, result);
            notifyAll();
            return null;
        }

        synchronized Bundle await(int lineId) {
            long end = System.currentTimeMillis() + WAIT_RESPONSE_MS;
            long left;
            while (mResults.get(lineId) == null && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return mResults.get(lineId);
        }
    }

    public static class DeviceInfo {
        private final String mVendor;
        private final String mModel;
        private final String mFWVersion;
        private final int mDeviceType;

        DeviceInfo(String vendor, String model, String fwVersion, int deviceType) {
            mVendor = vendor;
            mModel = model;
            mFWVersion = fwVersion;
            mDeviceType = deviceType;
        }

        public String getVendor() {
            return mVendor;
        }

        public String getModel() {
            return mModel;
        }

        public String getFWVersion() {
            return mFWVersion;
        }

        public int getDeviceType() {
            return mDeviceType;
        }
    }

    /** The camera's answer to a firmware upgrade: result 1 accepted, else refused with a code. */
    public static class UpgradeFW {
        private final int mResult;
        private final int mCode;

        UpgradeFW(int result, int code) {
            mResult = result;
            mCode = code;
        }

        public int getResult() {
            return mResult;
        }

        public int getCode() {
            return mCode;
        }
    }

    /** The request could not be sent; the fail code is what the SDK returned. */
    public static class C2CConnectException extends Exception {
        private final int mFailCode;

        C2CConnectException(int failCode) {
            super("connect fail (" + failCode + ")");
            mFailCode = failCode;
        }

        public int getFailCode() {
            return mFailCode;
        }
    }

    /** The request failed on the way; the sub event says why (14 = timeout). */
    public static class C2CCommandException extends Exception {
        private final int mSubEventCode;

        C2CCommandException(int subEventCode) {
            super("command fail (" + subEventCode + ")");
            mSubEventCode = subEventCode;
        }

        public int getSubEventCode() {
            return mSubEventCode;
        }
    }

    /** The answer was not the one asked for. */
    public static class C2CParserException extends Exception {
        C2CParserException(String message) {
            super(message);
        }
    }

    private C2CProcess() {
    }

    public static synchronized C2CProcess getInstance() {
        if (mInstance == null) {
            mInstance = new C2CProcess();
        }
        return mInstance;
    }

    public int initialize() {
        return mHandle.initialize(mDispatcher, mDispatcher, mDispatcher);
    }

    public void release() {
        mHandle.release();
    }

    public void setLogMessageShown(boolean shown) {
        mHandle.setLogMessageShown(shown);
    }

    public void setFastConnection(boolean enable) {
        mHandle.setFastConnection(enable);
    }

    public synchronized void setRegisterData(String server, String account, String password) {
        mServer = server;
        mAccount = account;
        mPassword = password;
    }

    /** Registers again with the data last set; the result comes as event 3 or 4. */
    public synchronized int register() {
        return mHandle.register(mServer, mAccount, mPassword);
    }

    public boolean isRegistrationDone() {
        return mHandle.isRegistrationDone();
    }

    /** The full account ("uid@server") set by setRegisterData, "" before. */
    public synchronized String getRegisterUid() {
        return mAccount;
    }

    /** A new random account id "&lt;suffix&gt;-&lt;12 hex digits&gt;@&lt;domain&gt;". */
    public String generateNewRegisterUid(String appSuffix, String accountDomain) {
        byte[] id = new byte[6];
        new SecureRandom().nextBytes(id);
        return appSuffix + "-" + Hex.encodeHexString(id) + "@" + accountDomain;
    }

    /** The password of an account id: always the same one for the same id. */
    public String getRegisterPasswordByUid(String uid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asks the camera to push to an FCM token; flags 4 enable, 0 disable. Result: event 29 or 30 on the returned line. */
    public int setNotification(String fcmToken, String peerId, String peerAcc, String peerPwd, int notifyFlags, String packageName) {
        return mHandle.setNotification(fcmToken, false, peerId, peerAcc, peerPwd, notifyFlags);
    }

    /** Asks the camera to push to this app's C2C account (event 28). Result: event 29 or 30 on the returned line. */
    public int setC2CNotification(String registerUid, String peerId, String peerAcc, String peerPwd, int notifyFlags, String packageName) {
        return mHandle.setNotification(registerUid, true, peerId, peerAcc, peerPwd, notifyFlags);
    }

    public boolean addProtocolMessageCallback(C2CHandle.ProtocolMessageCallback cb, int[] events) {
        if (cb == null || events == null) {
            return false;
        }
        mProtocolCallbacks.put(cb, events.clone());
        return true;
    }

    public boolean removeProtocolMessageCallback(C2CHandle.ProtocolMessageCallback cb) {
        return cb != null && mProtocolCallbacks.remove(cb) != null;
    }

    boolean requestProtocolCommandCallback(C2CHandle.ProtocolMessageCallback cb) {
        return cb != null && mCommandCallbacks.add(cb);
    }

    boolean abandonProtocolCommandCallback(C2CHandle.ProtocolMessageCallback cb) {
        return mCommandCallbacks.remove(cb);
    }

    boolean requestStreamCommandCallback(C2CHandle.StreamCommandCallback cb) {
        return cb != null && mStreamCallbacks.add(cb);
    }

    boolean abandonStreamCommandCallback(C2CHandle.StreamCommandCallback cb) {
        return mStreamCallbacks.remove(cb);
    }

    /** The one media listener; null clears it. */
    public void setMediaStreamCallback(C2CHandle.MediaStreamCallback cb) {
        mMediaCallback = cb;
    }

    public int connect(String peerId, String account, String password) {
        return mHandle.connect(peerId, account, password, null);
    }

    public int connect(String peerId, String account, String password, String customInfo) {
        return mHandle.connect(peerId, account, password, customInfo);
    }

    public int terminate(int lineId) {
        return mHandle.terminate(lineId);
    }

    public int queryTransmissionMode(int lineId) {
        return mHandle.queryTransmissionMode(lineId);
    }

    public int audioPutInData(int lineId, byte[] data, int dataLen, int timestamp, int sequence, int flags, int payloadType) {
        return mHandle.audioPutInData(lineId, data, dataLen, timestamp, sequence, flags, payloadType);
    }

    int sendProtocolCommand(String peerId, String account, String password, String message) {
        return mHandle.sendProtocolCommand(peerId, account, password, message);
    }

    int sendProtocolCommand(int lineId, String message) {
        return mHandle.sendProtocolCommand(lineId, message);
    }

    int sendRtpCommand(int lineId, String tag, String message) {
        return mHandle.sendRtpCommand(lineId, tag, message);
    }

    /**
     * Sends one text request to the camera and waits for its reply, which must carry the tag
     * and echo the sequence and channel; returns the reply's fields (key 0 is the tag).
     */
    private SparseArray<String> exchange(Peer peer, String request, String tag, int sequence, int channel, int limit)
            throws C2CConnectException, C2CCommandException, C2CParserException {
        Exchange exchange = new Exchange();
        requestProtocolCommandCallback(exchange);
        try {
            int lineId = sendProtocolCommand(peer.getPeerId(), peer.getAccount(), peer.getPassword(), request);
            if (lineId < 0) {
                throw new C2CConnectException(lineId);
            }
            Bundle result = exchange.await(lineId);
            if (result == null) {
                throw new C2CCommandException(SUB_EVENT_TIMEOUT);
            }
            if (result.getInt("event") != 22) {
                throw new C2CCommandException(result.getInt("subEvent"));
            }
            String msg = String.valueOf(result.getString("msg"));
            SparseArray<String> reply = C2CCommander.parseProtocolCommand(msg, limit);
            if (!tag.equals(reply.get(0)) || reply.size() < limit
                    || !String.valueOf(sequence).equals(reply.get(1))
                    || !String.valueOf(channel).equals(reply.get(2))) {
                throw new C2CParserException("unexpected reply: " + msg);
            }
            return reply;
        } finally {
            abandonProtocolCommandCallback(exchange);
        }
    }

    /** The camera's vendor, model, firmware and device type (DEV_INFO). Blocks; not on the UI thread. */
    public DeviceInfo doGetDeviceInfo(Peer peer, int sequence, int channel)
            throws C2CConnectException, C2CCommandException, C2CParserException {
        SparseArray<String> reply = exchange(peer, "DEV_INFO=" + sequence + ";" + channel + ";",
                "DEV_INFO_ACK", sequence, channel, 9);
        try {
            return new DeviceInfo(reply.get(3), reply.get(4), reply.get(5), Integer.parseInt(reply.get(8), 16));
        } catch (NumberFormatException e) {
            throw new C2CParserException("device type is not hex: " + reply.get(8));
        }
    }

    /**
     * Where the OTA server for this camera is: asks the service-address broker for service
     * "ota" and returns Bundle "host" (String) and "port" (int). Blocks; not on the UI thread.
     */
    public Bundle doGetOtaInfo(String peerId) throws C2CCommandException {
        final CSBCHandle.InfoCB[] answer = new CSBCHandle.InfoCB[1];
        CSBCHandle csbc = CSBCHandle.getInstance();
        synchronized (answer) {
            csbc.initialize(new CSBCHandle.InfoCallback() {
                @Override
                public void onInfoCallback(CSBCHandle.InfoCB info) {
                    synchronized (answer) {
                        if (CSBCHandle.SERVICE_OTA.equals(info.getServiceName())) {
                            answer[0] = info;
                            answer.notifyAll();
                        }
                    }
                }
            });
            int ret = csbc.getServiceInfo(CSBCHandle.SERVICE_OTA, peerId);
            long end = System.currentTimeMillis() + WAIT_RESPONSE_MS;
            long left;
            while (ret >= 0 && answer[0] == null && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    answer.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            csbc.setInfoCallback(null);
            CSBCHandle.InfoCB info = answer[0];
            if (info == null) {
                throw new C2CCommandException(ret < 0 ? ret : SUB_EVENT_TIMEOUT);
            }
            if (info.getCallbackEvent() != CSBCHandle.CBEvent.REQ_DONE || info.getAddress() == null
                    || info.getAddress().getAddressNumber() < 1) {
                Log.w(TAG, "no OTA server: " + info);
                throw new C2CCommandException(info.getErrorCode());
            }
            Bundle ota = new Bundle();
            ota.putString("host", info.getAddress().getServiceAddress(0).getAddress());
            ota.putInt("port", info.getAddress().getServiceAddress(0).getPort());
            return ota;
        }
    }

    /**
     * Asks the camera to upgrade to the firmware at url:
     * UPGRADE_FW=&lt;seq&gt;;&lt;ch&gt;;&lt;version&gt;;&lt;url&gt;;&lt;vendor&gt;;&lt;model&gt;;&lt;md5&gt;;&lt;size&gt;;
     * answered by UPGRADE_FW_ACK=&lt;seq&gt;;&lt;ch&gt;;&lt;result&gt;;&lt;code&gt;;. Blocks; not on the UI thread.
     */
    public UpgradeFW doFirmwareUpgrade(Peer peer, int sequence, int channel, String version, String url,
                                       String vendor, String model, String md5, long size)
            throws C2CConnectException, C2CCommandException, C2CParserException {
        SparseArray<String> reply = exchange(peer, "UPGRADE_FW=" + sequence + ";" + channel + ";" + version + ";"
                + url + ";" + vendor + ";" + model + ";" + md5 + ";" + size + ";", "UPGRADE_FW_ACK", sequence, channel, 5);
        try {
            return new UpgradeFW(Integer.parseInt(reply.get(3)), Integer.parseInt(reply.get(4)));
        } catch (NumberFormatException e) {
            throw new C2CParserException("bad upgrade answer");
        }
    }
}
