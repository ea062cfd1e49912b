/*
 * Runs a UDP handshake that sends Wi-Fi setup parameters to a peer device and reports the outcome
 * through ResponseCallback. start() opens a broadcast-capable socket and launches Task, which
 * sends an EZSETUP command to the address in mParam, resends on receive timeout, and checks that
 * the reply echoes the sequence, channel, sender UID and peer SSID. On an EZSETUP_DONE reply it
 * copies the peer's fields into mParam and passes the same socket to CheckEZSetupOKTask. That task
 * starts SendEZSetupAckTask to repeat an acknowledgement each second, and reports success once the
 * peer stays silent for five seconds. interrupt() closes the shared socket, which ends whichever
 * thread is blocked in receive; on API levels above LOLLIPOP_MR1 the socket and process are bound
 * to a Wi-Fi network during the acknowledgement phase and unbound afterwards.
 */
package com.pritafen.common.c2c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class SmartEZCommander {

    /**
     * Escapes the field separator so a value cannot split a field in two, e.g. "a;b" becomes
     * "a%3Bb". Only the peer and Wi-Fi SSIDs pass through here before being sent.
     */
    public static final String encode(String str) {
        final String PROTOCOL_SEPERATOR = ";";
        final String PROTOCOL_SEPERATOR_ENCODE = "%3B";
        str = str.replace(PROTOCOL_SEPERATOR, PROTOCOL_SEPERATOR_ENCODE);
        return str;
    }

    private static final String TAG = SmartEZCommander.class.getSimpleName();
    /**
     * Destination UDP port for the EZSETUP command; acknowledgements go instead to the address and
     * port the reply came from.
     */
    public static final int PORT = 40960;
    /**
     * Milliseconds used as the socket receive timeout, so it is also the wait between resends of
     * the setup command.
     */
    public static final int RETRY_INTERVAL_DEFAULT = 3000;
    /**
     * Number of resends after the first send before Task gives up with REASON_TIMEOUT.
     */
    public static final int RETRY_TIMES_DEFAULT = 20;


    /**
     * Reason codes passed to ResponseCallback.onResponseFail; each one is reported by exactly one
     * kind of failure in Task.
     */
    public static final int REASON_CMD_UNRECOGNIZED = -32772;
    public static final int REASON_CMD_MATCH_FAIL = -32773;
    public static final int REASON_TIMEOUT = -32771;
    public static final int REASON_SETUP_DENY = -32769;
    public static final int REASON_INTERRUPTED = -32770;

    private static final String PROTOCOL_SEPERATOR = ";";
    private static final String PROTOCOL_FIELD_SEPERATOR = "=";
    /**
     * SparseArray key that parseProtocolCommand uses for the command name before "="; field
     * positions start at 1.
     */
    private static final int PROTOCOL_ROOT = 0;
    private static final String PROTOCOL_FIELD_ROOT_EZSETUP = "EZSETUP";
    private static final String PROTOCOL_FIELD_ROOT_EZSETUP_DONE = "EZSETUP_DONE";
    private static final String PROTOCOL_FIELD_ROOT_EZSETUP_DONE_ACK = "EZSETUP_DONE_ACK";
    private static final String PROTOCOL_FIELD_ROOT_EZSETUP_DENY = "EZSETUP_DENY";

    /**
     * Created only after an EZSETUP_DONE reply; it then owns the socket and closes it when it
     * ends.
     */
    private CheckEZSetupOKTask mCheckTask;
    private Context mContext;
    private ConnectivityManager mConnMgr;

    /**
     * Sent as the first field and must be echoed back unchanged, otherwise the reply is rejected
     * with REASON_CMD_MATCH_FAIL.
     */
    private int mSequence;
    private int mChannel;
    /**
     * Holds the values to send, and also receives the peer's UID, account, password, type and
     * nickname from an EZSETUP_DONE reply.
     */
    private SmartEZParam mParam;
    private int mRetryInterval;
    private int mRetryTimes;

    /**
     * Non-null from start() until interrupt(); it is not cleared when the thread ends on its own,
     * so start() stays refused until interrupt() is called.
     */
    private Task mTask;
    /**
     * Shared by Task, CheckEZSetupOKTask and SendEZSetupAckTask; closing it is how interrupt() and
     * CheckEZSetupOKTask unblock pending receives.
     */
    private DatagramSocket mSocket;

    private ResponseCallback mResponseCallback;
    private SpecifyNetworkCallback mSpecifyNetCallback;

    /**
     * Keeps everything up to and including the last ";" and drops trailing bytes. A string with no
     * ";" gives -1 + 1 = 0 and becomes empty, which later fails integer parsing.
     */
    private String getClearCommand(String command) {
        int begin = 0;
        int end = command.lastIndexOf(";") + 1;
        return command.substring(begin, end);
    }

    /**
     * Splits "NAME=f1;f2;..." once on the first "=", storing NAME at key 0 and each ";"-separated
     * field at keys 1, 2, and so on. For example, "EZSETUP_DONE=5;1;u;s;" yields
     * {0:"EZSETUP_DONE",1:"5",2:"1",3:"u",4:"s"}; String.split drops the trailing empty field.
     */
    private static SparseArray<String> parseProtocolCommand(String command) {

        // This first split only sizes the array; its result is replaced by the "=" split below.
        String[] splits = command.split(PROTOCOL_SEPERATOR);
        SparseArray<String> parameters = new SparseArray<String>(splits.length + 1);

        String key = "";

        splits = command.split(PROTOCOL_FIELD_SEPERATOR, 2);
        // With no "=" present, only an empty root is stored, so lookups of keys 1 and up return
        // null.
        if (splits.length < 2) {
            parameters.put(PROTOCOL_ROOT, key);
        } else {

            key = splits[0];
            parameters.put(PROTOCOL_ROOT, key);

            // An input starting with "=" has an empty name, and its fields are ignored.
            if (!"".equalsIgnoreCase(key)) {

                int i = 1;
                splits = splits[1].split(PROTOCOL_SEPERATOR);
                for (String str : splits) {
                    parameters.put(i++, str);
                }
            }
        }

        return parameters;
    }



    public SmartEZCommander(Context context, int sequence, int channel, SmartEZParam param) {
        this(context, sequence, channel, param, RETRY_INTERVAL_DEFAULT, RETRY_TIMES_DEFAULT, null);
    }

    public SmartEZCommander(Context context, int sequence, int channel, SmartEZParam param,
                            ResponseCallback callback) {
        this(context, sequence, channel, param, RETRY_INTERVAL_DEFAULT, RETRY_TIMES_DEFAULT, callback);
    }

    public SmartEZCommander(Context context, int sequence, int channel, SmartEZParam param, int retryInterval,
                            int retryTimes, ResponseCallback callback) {

        this.mContext = context;
        this.mSequence = sequence;
        this.mChannel = channel;
        this.mParam = param;
        // Non-positive values fall back to the defaults in the setters below.
        setRetryInterval(retryInterval);
        setRetryTimes(retryTimes);
        this.mResponseCallback = callback;
        // The connectivity manager is only used on API levels above LOLLIPOP_MR1, to bind to and
        // release a Wi-Fi network.
        this.mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public int getRetryInterval() {
        return mRetryInterval;
    }

    private void setRetryInterval(int retryInterval) {
        if (retryInterval <= 0) {
            this.mRetryInterval = RETRY_INTERVAL_DEFAULT;
        } else {
            this.mRetryInterval = retryInterval;
        }
    }

    public int getRetryTimes() {
        return mRetryTimes;
    }

    private void setRetryTimes(int retryTimes) {
        if (retryTimes <= 0) {
            this.mRetryTimes = RETRY_TIMES_DEFAULT;
        } else {
            this.mRetryTimes = retryTimes;
        }
    }

    /**
     * Reports true when no task exists, or when the task's own flag and the thread's interrupt
     * status are both set.
     */
    public boolean isInterrupted() {
        return (null == mTask) || (mTask.interrupted && mTask.isInterrupted());
    }

    public void setResponseCallback(ResponseCallback callback) {
        this.mResponseCallback = callback;
    }

    /**
     * start ezsetup smart config task
     *
     * @return true start success else false start fail
     */
    public boolean start() {

        if (null == mTask) {

            try {
                // A fresh socket on an ephemeral port is created on each successful start, because
                // interrupt() and CheckEZSetupOKTask close the previous one.
                mSocket = new DatagramSocket();
                // The receive timeout drives the resend loop in Task: each SocketTimeoutException
                // triggers one resend.
                mSocket.setSoTimeout(mRetryInterval);
                mSocket.setBroadcast(true);
            } catch (SocketException e) {
                Log.e(TAG, "bind udp socket fail");
                e.printStackTrace();
                return false;
            }

            Log.d(TAG, "start task");
            mTask = new Task();
            mTask.start();
            return true;
        } else {
            Log.e(TAG, "start fail, already started!");
            return false;
        }
    }

    /**
     * interrupt ezsetup smart config task
     */
    public void interrupt() {

        // Setting the flag and interrupting the thread only stops the loop between sends; closing
        // the socket is what breaks a blocked receive, which Task then reports as
        // REASON_INTERRUPTED.
        if (null != mTask) {

            mTask.interrupted = true;
            mTask.interrupt();
            mSocket.close();
            try {
                // Waits at most two seconds; mTask is cleared either way, so a slow thread is
                // abandoned rather than awaited.
                mTask.join(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, "wait task interrupt over 2 seconds, ignore task");
            } finally {
                mTask = null;
            }

            Log.d(TAG, "interrupted");
        } else {
            Log.e(TAG, "interrupt fail, not started!");
        }
    }

    private class Task extends Thread {

        /**
         * Loop-exit flag set by interrupt() and by run() itself, read together with the thread's
         * interrupt status in isInterrupted().
         */
        boolean interrupted;

        @Override
        public void run() {

            String seq = mSequence + PROTOCOL_SEPERATOR;
            String ch = mChannel + PROTOCOL_SEPERATOR;
            String sndUDID = mParam.getSenderUid() + PROTOCOL_SEPERATOR;
            String rcvSsid = encode(mParam.getPeerSsid()) + PROTOCOL_SEPERATOR;
            String wifiSsid = encode(mParam.getWiFiSsid()) + PROTOCOL_SEPERATOR;
            String wifiKey = mParam.getWiFiKey() + PROTOCOL_SEPERATOR;
            String timezone = mParam.getTimeZone() + PROTOCOL_SEPERATOR;
            String newAuthPwd = mParam.getNewAuthPassword() + PROTOCOL_SEPERATOR;
            String devNickName = mParam.getDevNickName() + PROTOCOL_SEPERATOR;

            // With sequence 7 and channel 1 this builds
            // "EZSETUP=7;1;<uid>;<peerSsid>;<wifiSsid>;<key>;<tz>;<pwd>;<nick>;", each field
            // terminated by ";".
            String cmd = PROTOCOL_FIELD_ROOT_EZSETUP + PROTOCOL_FIELD_SEPERATOR + seq + ch + sndUDID + rcvSsid
                    + wifiSsid + wifiKey + timezone + newAuthPwd + devNickName;

            byte[] sendCmd = cmd.getBytes();
            DatagramPacket sndPacket = new DatagramPacket(sendCmd, sendCmd.length, mParam.getAddress(), PORT);
            int retryCount = 0;

            interrupted = false;

            // Thread.interrupted() is static, so it tests and clears the interrupt status of the
            // running thread, which is this task.
            while (!interrupted && !Task.this.interrupted()) {

                try {
                    mSocket.send(sndPacket);
                    Log.d(TAG, "wait response ...");
                    // Datagrams longer than 1000 bytes are truncated to the buffer size.
                    byte[] recvCmd = new byte[1000];
                    DatagramPacket recvPacket = new DatagramPacket(recvCmd, recvCmd.length);
                    mSocket.receive(recvPacket);

                    InetAddress address = recvPacket.getAddress();
                    int port = recvPacket.getPort();
                    Log.d(TAG, "get remote address(" + address.getHostAddress() + ") port(" + port + ")");
                    Log.v(TAG, "recvPacket.getLength() = " + recvPacket.getLength());
                    String rsp = new String(recvPacket.getData(), 0, recvPacket.getLength());
                    // Tail bytes after the last ";" are dropped before parsing.
                    rsp = getClearCommand(rsp);
                    // the response may carry the peer password, so only its size is logged
                    Log.v(TAG, "get response command, size (" + rsp.length() + ")");
                    SparseArray<String> map = parseProtocolCommand(rsp);

                    try {

                        // A missing field gives Integer.valueOf(null), which throws
                        // NumberFormatException; the handler below reports it as
                        // REASON_CMD_MATCH_FAIL.
                        int testseq = Integer.valueOf(map.get(1));
                        if (mSequence != testseq) {
                            Log.e(TAG,
                                    "sequence is not match, send (" + mSequence + ", recv (" + testseq + ")");
                            if (null != mResponseCallback) {
                                mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                        REASON_CMD_MATCH_FAIL);
                            }
                            // Every mismatch ends the task after one reply, without resending.
                            break;
                        }

                        int testch = Integer.valueOf(map.get(2));
                        if (mChannel != testch) {
                            Log.e(TAG,
                                    "channel is not match, send (" + mChannel + ", recv (" + testch + ")");
                            if (null != mResponseCallback) {
                                mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                        REASON_CMD_MATCH_FAIL);
                            }
                            break;
                        }

                        String testSndUDID = null == map.get(3) ? "" : map.get(3);
                        if (!mParam.getSenderUid().equals(testSndUDID)) {

                            Log.e(TAG, "sender UID is not match, send (" + mParam.getSenderUid() + ", recv ("
                                    + testSndUDID + ")");
                            if (null != mResponseCallback) {
                                mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                        REASON_CMD_MATCH_FAIL);
                            }
                            break;
                        }

                        String testRcvSSID = null == map.get(4) ? "" : map.get(4);
                        if (!mParam.getPeerSsid().equals(testRcvSSID)) {

                            Log.e(TAG, "peer SSID is not match, send (" + mParam.getPeerSsid() + ", recv ("
                                    + testRcvSSID + ")");
                            if (null != mResponseCallback) {
                                mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                        REASON_CMD_MATCH_FAIL);
                            }
                            break;
                        }

                        /*
                         * 0 for root command 1 for sequence 2 for channel 3 for
                         * sender UID 4 for rcv SSID
                         */
                        // 5 for rcv UID 6 for rcv Acc 7 for rcv Pwd
                        switch (map.get(0)) {

                            case PROTOCOL_FIELD_ROOT_EZSETUP_DONE:

                                String testRcvUDID = map.get(5);
                                String testRcvAcc = map.get(6);
                                String testRcvPwd = map.get(7);
                                mParam.setRspPeerId(testRcvUDID);
                                mParam.setRspPeerAcc(testRcvAcc);
                                mParam.setRspPeerPwd(testRcvPwd);
                                // SparseArray size counts the root plus each field, so a size
                                // above 8 means field 8 exists; with fields 1 to 9 present the
                                // size is 10, and both type and nickname are read.
                                if (map.size() > 8) {
                                    int rspType = Integer.valueOf(map.get(8));
                                    String rspDevNickName = map.get(9);
                                    mParam.setRspType(rspType);
                                    mParam.setRspDevNickName(rspDevNickName);
                                }
                                // generate command string.
                                StringBuilder command = new StringBuilder();
                                command.append(PROTOCOL_FIELD_ROOT_EZSETUP_DONE_ACK);
                                command.append(PROTOCOL_FIELD_SEPERATOR);
                                command.append(mSequence + PROTOCOL_SEPERATOR);
                                command.append(mChannel + PROTOCOL_SEPERATOR);
                                // The acknowledgement echoes the sequence, channel, sender UID and
                                // peer SSID that were just checked, and is addressed to the sender
                                // of the reply.
                                command.append(testSndUDID + PROTOCOL_SEPERATOR);
                                command.append(testRcvSSID + PROTOCOL_SEPERATOR);

                                Log.d(TAG, "generate ack command " + command.toString());

                                byte[] sndCmd = command.toString().getBytes();
                                DatagramPacket sndPack = new DatagramPacket(sndCmd, sndCmd.length, address,
                                        port);
                                // Task ends right after this, and the new thread takes over the
                                // socket; success is reported by that thread, not here.
                                mCheckTask = new CheckEZSetupOKTask(mSocket, sndPack);
                                mCheckTask.start();
                                break;
                            case PROTOCOL_FIELD_ROOT_EZSETUP_DENY:
                                Log.w(TAG, "peer ezsetup deny!");
                                if (null != mResponseCallback) {
                                    mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                            REASON_SETUP_DENY);
                                }
                                break;
                            default:
                                Log.e(TAG, "response command uncognized!");
                                if (null != mResponseCallback) {
                                    mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                            REASON_CMD_UNRECOGNIZED);
                                }
                                break;
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "response sequence or channel parse to integer fail");
                        if (null != mResponseCallback) {
                            mResponseCallback.onResponseFail(mSequence, mChannel, mParam,
                                    REASON_CMD_MATCH_FAIL);
                        }
                    }
                    // Any parsed reply, accepted or not, ends the loop, so only timeouts lead to a
                    // resend.
                    break;
                } catch (SocketTimeoutException e) {
                    if (retryCount < mRetryTimes) {
                        Log.w(TAG, "not receive peer response, resend command ... retry ("
                                + ++retryCount + ")");
                        continue;
                    }
                    Log.w(TAG, "retry over times (" + mRetryTimes + "), end task");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_TIMEOUT);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "interrupt! socket close");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseFail(mSequence, mChannel, mParam, REASON_INTERRUPTED);
                    }
                }
                break;
            }
            // Marks the task finished; the call below clears any pending interrupt status of this
            // thread.
            interrupted = true;
            this.interrupted();
            Log.d(TAG, "task finished");
        }
    }

    /**
     * Waits out the peer's repeated replies while acknowledgements are resent, and treats five
     * seconds of silence, or a closed socket, as a completed setup.
     */
    private class CheckEZSetupOKTask extends Thread {

        private DatagramSocket socket;
        private DatagramPacket packet;
        private SendEZSetupAckTask task;

        @SuppressLint("NewApi")
        public CheckEZSetupOKTask(DatagramSocket socket, DatagramPacket packet) {
            this.socket = socket;
            this.packet = packet;
            // Network callbacks and socket binding are only used above LOLLIPOP_MR1; the same
            // check guards the unregister call in run().
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
                NetworkRequest.Builder request = new NetworkRequest.Builder();
                request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                NetworkRequest req = request.build();
                // Keeps the callback in a field so run() can unregister it later.
                mConnMgr.registerNetworkCallback(req, mSpecifyNetCallback = new SpecifyNetworkCallback(socket));
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {

            try {
                // Replaces the Task retry timeout with a fixed five-second quiet window.
                socket.setSoTimeout(5000);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }

            while (true) {

                if (null == task) {
                    task = new SendEZSetupAckTask(socket, packet);
                    task.start();
                }

                byte[] recvCmd = new byte[1000];
                DatagramPacket recvPacket = new DatagramPacket(recvCmd, recvCmd.length);
                try {
                    // Each datagram received, whatever its content, restarts the five-second wait.
                    socket.receive(recvPacket);
                    String recvResp = new String(recvPacket.getData(), 0, recvPacket.getLength());
                    recvResp = getClearCommand(recvResp);
                    Log.v(TAG, "get response command, size (" + recvResp.length() + ")");
                    continue;
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "socket timeout");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseSuccess(mSequence, mChannel, mParam);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "interrupt! socket close");
                    if (null != mResponseCallback) {
                        mResponseCallback.onResponseSuccess(mSequence, mChannel, mParam);
                    }
                }
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
                    Log.e(TAG, "unregister network callback");
                    mConnMgr.unregisterNetworkCallback(mSpecifyNetCallback);
                    NetworkRequest.Builder request = new NetworkRequest.Builder();
                    request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    NetworkRequest req = request.build();
                    // Requests any network with internet capability so ResumeNetworkCallback can
                    // clear the process-wide binding set by SpecifyNetworkCallback.
                    mConnMgr.requestNetwork(req,new SmartEZCommander.ResumeNetworkCallback());
                }
                break;
            }
            // The interrupt usually lands while the sender is sleeping, which ends its loop before
            // the socket is closed.
            task.interrupt();
            task = null;
            socket.close();
            Log.d(TAG, "socket close");
        }
    }

    /**
     * Sends the acknowledgement packet once per second until it is interrupted, the socket closes,
     * or sending fails more than 30 times.
     */
    private class SendEZSetupAckTask extends Thread{

        private DatagramSocket socket;
        private DatagramPacket packet;

        public SendEZSetupAckTask(DatagramSocket socket, DatagramPacket packet) {
            super("SendEZCommandAck");
            this.socket = socket;
            this.packet = packet;
        }

        public void run() {

            Log.d(TAG, "send task start");

            int timeout = 1000;
            int count = 0;

            while (!interrupted()) {

                try {
                    // The first acknowledgement goes out only after a one-second delay.
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    break;
                }

                try {
                    socket.send(packet);
                    Log.d(TAG, "send ack (" + packet.getAddress().getHostAddress() + " " + packet.getPort()
                            + ")");
                } catch (IOException e) {
                    Log.w(TAG, "send ack fail, retry (" + count + ")");
                    // Failures are counted across the whole run, not only in a row, so the loop
                    // ends on the 31st failed send.
                    if (++count > 30) {
                        Log.w(TAG, "send ack fail, retry over times end (" + count + ")");
                        break;
                    }
                    continue;
                }

                // Checked only after a successful send; a send on a closed socket throws and is
                // counted as a failure instead.
                if (socket.isClosed()) {
                    break;
                }
            }

            Log.d(TAG, "send task end");
        }
    }

    /**
     * Binds the shared UDP socket, and the whole process, to the first Wi-Fi network with internet
     * capability that becomes available.
     */
    @SuppressLint("NewApi")
    private class SpecifyNetworkCallback extends ConnectivityManager.NetworkCallback{
        private DatagramSocket udpSocket;

        public  SpecifyNetworkCallback(DatagramSocket socket){
            this.udpSocket = socket;
        }
        @Override
        public void onAvailable(Network network) {
            Log.d(TAG,"get network, and bind socket");
            try {
                // A failed bind is logged only; the process-wide bind below is still attempted.
                network.bindSocket(udpSocket);
            } catch (IOException e) {
                Log.e(TAG,"bind socket to specify network fail");
                e.printStackTrace();
            }
            boolean result = mConnMgr.bindProcessToNetwork(network);
            Log.d(TAG,"bind result = " + result);
        }
    }

    @SuppressLint("NewApi")
    private class ResumeNetworkCallback extends ConnectivityManager.NetworkCallback{

        @Override
        public void onAvailable(Network network) {
            boolean result = mConnMgr.bindProcessToNetwork(null);
            Log.d(TAG,"resume bind result = " + result);
        }
    }

    /**
     * Called on worker threads, not the caller's thread. Success comes only from
     * CheckEZSetupOKTask, while failures come from Task with one of the REASON_ codes.
     */
    public interface ResponseCallback {

        void onResponseSuccess(int sequence, int channel, SmartEZParam param);

        void onResponseFail(int sequence, int channel, SmartEZParam param, int reason);
    }

}
