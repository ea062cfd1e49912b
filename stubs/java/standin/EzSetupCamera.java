package standin;

import com.pritafen.common.c2c.SmartEZCommander;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the cameras' Wi-Fi setup service (EZSETUP over UDP on the app's port 40960, reached
 * on the camera's own access point), listening at ezsetup.address of standin.properties. A request
 * goes to the camera whose access point (camera.&lt;n&gt;.ap) it names: that camera takes on the new
 * password and a non-empty nickname, and repeats EZSETUP_DONE every 500 ms until the app's
 * EZSETUP_DONE_ACK, or answers EZSETUP_DENY when camera.&lt;n&gt;.ezsetup=deny.
 */
public final class EzSetupCamera implements Runnable {

    private static final int REPEAT_MS = 500;

    private final DatagramSocket mSocket;
    /** the EZSETUP_DONE repeated until its ack arrives, or null */
    private DatagramPacket mDone;
    private String mAck;

    private EzSetupCamera(DatagramSocket socket) {
        mSocket = socket;
    }

    public static EzSetupCamera start() {
        try {
            EzSetupCamera service = new EzSetupCamera(new DatagramSocket(new InetSocketAddress(
                    StandIn.setting("ezsetup.address", "0.0.0.0"), SmartEZCommander.PORT)));
            Thread thread = new Thread(service, "EzSetupCamera");
            thread.setDaemon(true);
            thread.start();
            return service;
        } catch (SocketException e) {
            throw new IllegalStateException("EZSETUP port not free", e);
        }
    }

    public void stop() {
        mSocket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1000];
        long sent = 0;
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                mSocket.setSoTimeout(REPEAT_MS);
                try {
                    mSocket.receive(in);
                    String msg = new String(in.getData(), 0, in.getLength());
                    if (msg.equals(mAck)) {
                        mDone = null;
                    } else if (msg.startsWith("EZSETUP=")) {
                        sent = 0;
                        answer(msg.substring(8).split(";", -1), in.getSocketAddress());
                    }
                } catch (SocketTimeoutException e) {
                    // nothing came: time to repeat
                }
                if (mDone != null && System.currentTimeMillis() - sent >= REPEAT_MS) {
                    mSocket.send(mDone);
                    sent = System.currentTimeMillis();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * v: sequence, channel, sender uid, access point, home SSID, home key, time zone, new password,
     * nickname. The app writes ';' inside SSIDs and keys as byte 0x06 and inside SSIDs also as %3B.
     */
    private void answer(String[] v, SocketAddress sender) throws IOException {
        if (v.length < 9 || v[4].isEmpty()) {
            return;
        }
        String ap = v[3].replace("%3B", ";").replace('\u0006', ';');
        for (Camera camera : StandIn.cameras()) {
            if (!camera.setting("ap", "").equals(ap)) {
                continue;
            }
            String echo = v[0] + ";" + v[1] + ";" + v[2] + ";" + v[3] + ";";
            if ("deny".equals(camera.setting("ezsetup", ""))) {
                byte[] deny = ("EZSETUP_DENY=" + echo).getBytes();
                mSocket.send(new DatagramPacket(deny, deny.length, sender));
                return;
            }
            if (!v[7].isEmpty()) {
                camera.setPassword(v[7]);
            }
            if (!v[8].isEmpty()) {
                camera.setNickname(v[8]);
            }
            byte[] done = ("EZSETUP_DONE=" + echo + camera.peerId() + ";" + camera.account() + ";"
                    + camera.password() + ";" + camera.setting("type", "0") + ";"
                    + camera.nickname() + ";").getBytes();
            mAck = "EZSETUP_DONE_ACK=" + echo;
            mDone = new DatagramPacket(done, done.length, sender);
            return;
        }
    }
}
