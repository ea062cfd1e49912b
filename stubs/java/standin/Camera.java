package standin;

import com.norvevia.c2c.C2CHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for one battery IP camera (a device this machine lacks), configured in
 * standin.properties under camera.&lt;n&gt;. It answers the app's text commands (BCAM_SET, DEV_INFO,
 * GET_DIR, SD_CARD, WIFI_RST, UPGRADE_FW), clip playback requests, the PLAYBACK talk-back switch,
 * keeps the talk-back audio it receives and the push bindings it is given, and pushes an alert
 * when told that a motion happened.
 */
public final class Camera {

    private static final int NOT_SET = -99;
    private static final int PAGE_SIZE = 10;

    private final Properties mSettings;
    private final String mKey;
    private String mPassword;
    private String mFirmware;
    /** pir, flip, sdrec, night vision, record duration, battery warning, awake, battery life,
     * time zone, power line, notify duration, nickname: the BCAM_SET fields in their order */
    private final String[] mBcam;
    private boolean mTalkback;
    private final List<byte[]> mUplink = new ArrayList<>();
    /** push target (FCM token or C2C account) to the server it was bound through, or "" for C2C */
    private final Map<String, String> mFcmBindings = new HashMap<>();
    private final List<String> mC2CBindings = new ArrayList<>();

    Camera(Properties settings, String key) {
        mSettings = settings;
        mKey = key;
        mPassword = setting("password", "");
        mFirmware = setting("firmware", "");
        mBcam = setting("bcam", "").split(";", -1);
    }

    public String setting(String name, String def) {
        return mSettings.getProperty(mKey + name, def);
    }

    public String peerId() {
        return setting("peerId", "");
    }

    public String account() {
        return setting("account", "");
    }

    public synchronized String password() {
        return mPassword;
    }

    public synchronized void setPassword(String password) {
        mPassword = password;
    }

    public synchronized String firmware() {
        return mFirmware;
    }

    /** The nickname the camera keeps, the last BCAM_SET field. */
    public synchronized String nickname() {
        return mBcam[mBcam.length - 1];
    }

    public synchronized void setNickname(String nickname) {
        mBcam[mBcam.length - 1] = nickname;
    }

    public synchronized boolean authorize(String account, String password) {
        return account().equals(account) && mPassword.equals(password);
    }

    /** Reply to a text command, or null for a command this camera does not know. */
    public synchronized String answer(String request) {
        String[] cmd = request.split("=", 2);
        if (cmd.length < 2) {
            return null;
        }
        String[] v = cmd[1].split(";", -1);
        String head = v[0] + ";" + (v.length > 1 ? v[1] : "") + ";";
        if ("BCAM_SET".equals(cmd[0]) && v.length > 15) {
            if ("1".equals(v[2])) {
                for (int i = 0; i < mBcam.length; i++) {
                    // battery life (index 7) is read only, -99 means "not set"
                    if (i != 7 && !String.valueOf(NOT_SET).equals(v[i + 3])) {
                        mBcam[i] = v[i + 3];
                    }
                }
            }
            return "BCAM_SET_ACK=" + head + v[2] + ";" + join(mBcam);
        } else if ("DEV_INFO".equals(cmd[0])) {
            return "DEV_INFO_ACK=" + head + setting("vendor", "") + ";" + setting("model", "") + ";"
                    + mFirmware + ";" + setting("lib", "1.0") + ";0001;" + setting("devType", "a") + ";";
        } else if ("SD_CARD".equals(cmd[0]) && v.length > 2) {
            return "SD_CARD_ACK=" + head + v[2] + ";1;" + setting("sdcard", "0;0;0;0") + ";";
        } else if ("WIFI_RST".equals(cmd[0])) {
            return "WIFI_RST_ACK=" + head;
        } else if ("GET_DIR".equals(cmd[0]) && v.length > 3) {
            return getDir(head + v[2] + ";" + v[3] + ";", v[2], v[3]);
        } else if ("UPGRADE_FW".equals(cmd[0]) && v.length > 7) {
            int code = OtaServer.check(v[3], setting("model", ""), v[2], v[6], v[7]);
            if (code == 200) {
                mFirmware = v[2];
            }
            return "UPGRADE_FW_ACK=" + head + (code == 200 ? 1 : 0) + ";" + code + ";";
        }
        return null;
    }

    private String getDir(String echo, String path, String offset) {
        if (!setting("sdcard", "0").startsWith("1")) {
            return "GET_DIR_ERROR=" + echo + "406;";
        }
        String list = setting("sd." + path, null);
        int from;
        try {
            from = Integer.parseInt(offset);
        } catch (NumberFormatException e) {
            return "GET_DIR_ERROR=" + echo + "400;";
        }
        if (list == null) {
            return "GET_DIR_ERROR=" + echo + "404;";
        }
        String[] entries = list.isEmpty() ? new String[0] : list.split(";");
        StringBuilder page = new StringBuilder();
        int to = Math.min(entries.length, from + PAGE_SIZE);
        for (int i = from; i < to; i++) {
            page.append(entries[i]).append(';');
        }
        return "GET_DIR_ACK=" + echo + (to >= entries.length ? 1 : 0) + ";" + Math.max(0, to - from) + ";" + page;
    }

    /** Answer to a FILE_PLAYBACK request carried as a call's custom info. */
    public synchronized String playback(String request) {
        String[] v = request.substring(request.indexOf('=') + 1).split(";", -1);
        String path = v[0];
        String file = v.length > 1 ? v[1] : "";
        int error = 0;
        if (!setting("sdcard", "0").startsWith("1")) {
            error = 406;
        } else if (!(";" + setting("sd." + path, "") + ";").contains(";F|" + file + ";")) {
            error = 404;
        }
        return "FILE_PLAYBACK_ACK=" + path + ";" + file + ";" + error + ";";
    }

    /** Reply to an in-call (RTP) command; camera.&lt;n&gt;.talkback=reject makes the camera refuse talk-back. */
    public synchronized String rtp(String tag, String msg) {
        if (!"PLAYBACK".equals(tag)) {
            return null;
        }
        if ("1".equals(msg) && "reject".equals(setting("talkback", ""))) {
            return "PLAYBACK_REJECT";
        }
        mTalkback = "1".equals(msg);
        return mTalkback ? "PLAYBACK_ON" : "PLAYBACK_OFF";
    }

    /** Talk-back audio from the phone; kept while talk-back is on. */
    public synchronized void uplink(byte[] data, int length) {
        if (mTalkback) {
            byte[] frame = new byte[length];
            System.arraycopy(data, 0, frame, 0, length);
            mUplink.add(frame);
        }
    }

    public synchronized boolean isTalkback() {
        return mTalkback;
    }

    public synchronized List<byte[]> uplinkFrames() {
        return new ArrayList<>(mUplink);
    }

    /** Binds (flags != 0) or unbinds a push target: a C2C account, or an FCM token with its server. */
    public synchronized void bind(String target, boolean c2c, String server, int flags) {
        mFcmBindings.remove(target);
        mC2CBindings.remove(target);
        if (flags != 0) {
            if (c2c) {
                mC2CBindings.add(target);
            } else {
                mFcmBindings.put(target, server);
            }
        }
    }

    public synchronized void unbindAll(String target) {
        bind(target, false, null, 0);
    }

    public synchronized boolean isBound(String target) {
        return mC2CBindings.contains(target) || mFcmBindings.containsKey(target);
    }

    /** Called as the device's motion sensor would: pushes the alert to every bound target. */
    public void motion(String msg) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        List<String> c2c;
        Map<String, String> fcm;
        synchronized (this) {
            c2c = new ArrayList<>(mC2CBindings);
            fcm = new HashMap<>(mFcmBindings);
        }
        for (String account : c2c) {
            C2CHandle.getInstance().deliverMessage(account, peerId(), msg, time);
        }
        for (Map.Entry<String, String> binding : fcm.entrySet()) {
            Map<String, String> data = new HashMap<>();
            data.put("camid", peerId());
            data.put("msg", msg);
            data.put("time", time);
            FcmCloud.send(binding.getKey(), StandIn.setting("server." + binding.getValue() + ".fcmSender", ""), data);
        }
    }

    private static String join(String[] values) {
        StringBuilder s = new StringBuilder();
        for (String value : values) {
            s.append(value).append(';');
        }
        return s.toString();
    }
}
