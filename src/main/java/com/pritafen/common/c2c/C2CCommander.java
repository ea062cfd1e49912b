package com.pritafen.common.c2c;

import android.util.Log;
import android.util.SparseArray;

import com.pritafen.common.Peer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *<pre>
 * C2CCommandTask runner.
 *</pre>
 */
public final class C2CCommander {
    /** The singleton instance of this class. */
    private static C2CCommander mC2CCommander;
    private static final String TAG = C2CCommander.class.getSimpleName();

    private ExecutorService mExecutorService;

    /**
     *<p>
     * Get the singleton instance of this class, creating it on first use.
     *</p>
     * @return the singleton instance
     */
    public static C2CCommander getInstance() {
        if (mC2CCommander == null) {
            mC2CCommander = new C2CCommander();
        }

        return mC2CCommander;
    }

    /**
     *<pre>
     * Parse the received protocol command.
     *</pre>
     * <pre>
     * ! Please note that this function DON'T check the received command for its correctness.
     * Each command have to be checked by itself.
     *</pre>
     * @param command command in format of a tag, '=' and multiple strings with the delimiter ';'
     * @param limit the maximum number that caller wants to divide this command. If 'limit' is not
     * greater than zero, then the string can be split any number of times.
     * @return
     *<p>
     * A new and non-null {@link SparseArray} instance including the index of multiple parameters.
     * For simply understanding, in case of an example command as below (limit = 9).
     *</p>
     *<pre>
     * [in] DEV_INFO_ACK=2;0;VENDOR;MODEL01;FW_1.0;LIB_1.0;0001;a;
     *
     * [out] DEV_INFO_ACK (parameter tag = #0 item)
     *       2             (#1 item)
     *       0             (#2 item)
     *       VENDOR        (#3 item)
     *       MODEL01       (#4 item)
     *       FW_1.0        (#5 item)
     *       LIB_1.0       (#6 item)
     *       0001          (#7 item)
     *       a             (#8 item)
     *                     (#9 item, empty)
     * </pre>
     */
    static SparseArray<String> parseProtocolCommand(String command, int limit) {
        // Key 0 is always present and holds the tag, or an empty string when there is no usable
        // tag. Keys 1 to n hold the values in order.
        SparseArray<String> parsed = new SparseArray<>(limit+1);

        String tag = "";
        // Only the first '=' ends the tag; any further '=' stays in the values. A command without
        // '=' is treated as having no tag.
        String[] splits = command.split("=", 2);

        if (splits.length < 2) {
            parsed.put(0, tag);
            return parsed;
        } else {
            tag = splits[0];
            parsed.put(0, tag);
        }

        // A command that starts with '=' gives an empty tag and no values.
        if (tag.isEmpty()) {
            return parsed;
        }

        // With a positive limit, trailing empty strings are kept: "3;1;" with limit 9 gives "3",
        // "1", "" as keys 1 to 3 (size 4). With a limit of zero or less, the trailing empty entry
        // is dropped (size 3). A positive limit also leaves any further ';' inside the last value.
        String[] values = splits[1].split(";", limit);
        for (int i=1; i<(values.length+1); i++) {
            parsed.put(i, values[i-1]);
        }

        return parsed;
    }

    /**
     * A private constructor. This class is a singleton class and
     * {@link #getInstance()} function have to be used to access to this class.
     */
    private C2CCommander() {
        mExecutorService = Executors.newCachedThreadPool();
    }

    /**
     * Add the command to responsible list. The specified command will be sent in case the command is valid.
     * @param command command instance to execute
     * @return false if the specified parameter doesn't meet the requirements. Otherwise true.
     */
    public boolean send(Command command) {
        // A null command or an unknown type throws. A known type that fails validation is logged
        // and returns false without queuing anything. True only means the task was submitted, not
        // that the peer answered.
        boolean isSent = false;

        if (command == null) {
            throw new NullPointerException("command is null");
        }

        int type = command.getType();
        if (Command.RTP == type) {
            // The cast in the task constructor depends on this check, because the type constant
            // alone does not guarantee the response interface.
            if (!(command instanceof C2CCommandTask.RtpCommandResponse)) {
                Log.e(TAG, "query command fail, command is not 'RtpCommandResponse' implement");
                return isSent;
            }

            int lineId = command.getLineId();
            if (lineId < 0) {
                Log.e(TAG, "query command fail, lineId is negative (" + lineId + ")");
                return isSent;
            }

            // A null tag or message becomes an empty string, so the task never receives null text.
            String tag = (command.getTag() == null) ? "" : command.getTag();
            String msg = (command.getMessage() == null) ? "" : command.getMessage();

            C2CCommandTask task = new C2CCommandTask(lineId, tag, msg, (C2CCommandTask.RtpCommandResponse)command);
            mExecutorService.submit(task);
            isSent = true;
        } else if (Command.PROTOCOL == type) {
            if (!(command instanceof C2CCommandTask.ProtocolCommandResponse)) {
                Log.e(TAG, "query command fail, command is not 'ProtocolCommandResponse implement");
                return isSent;
            }

            // PROTOCOL opens its own session from the peer's id, account and password, so
            // getLineId() is not read for this type.
            Peer peer = command.getPeer();
            if (peer == null) {
                Log.e(TAG, "query command fail, peer is null");
                return isSent;
            }

            String peerId = peer.getPeerId();
            String peerAcc = peer.getAccount();
            String peerPwd = peer.getPassword();
            String msg = (command.getMessage() == null) ? "" : command.getMessage();

            C2CCommandTask task = new C2CCommandTask(peerId, peerAcc, peerPwd, msg, (C2CCommandTask.ProtocolCommandResponse)command);
            mExecutorService.submit(task);
            isSent = true;
        } else if (Command.PROTOCOL_VIA_CONNECTION == type) {
            if (!(command instanceof C2CCommandTask.ProtocolCommandResponse)) {
                Log.e(TAG, "query command fail, command is not 'ProtocolCommandResponse implement");
                return isSent;
            }

            // PROTOCOL_VIA_CONNECTION reuses an existing line, so it needs a non-negative line id
            // but no peer.
            int lineId = command.getLineId();
            if (lineId < 0) {
                Log.e(TAG, "query command fail, lineId is negative (" + lineId + ")");
                return isSent;
            }

            String msg = (command.getMessage() == null) ? "" : command.getMessage();

            C2CCommandTask task = new C2CCommandTask(lineId, msg, (C2CCommandTask.ProtocolCommandResponse)command);
            mExecutorService.submit(task);
            isSent = true;
        } else {
            throw new IllegalArgumentException("command type is not supported (" + type + ")");
        }

        return isSent;
    }

    /**
     *<pre>
     * This interface provides multiple of parameters in the implemented class to transfer to {@link C2CCommandTask} instance to read.
     *</pre>
     * @see C2CCommandTask
     */
    interface Command {
        /** C2C Command type - RTP Command */
        int RTP = 1;

        /** C2C Command type - NORVEVIA C2C Protocol */
        int PROTOCOL = 2;

        /** C2C Command type - NORVEVIA C2C Protocol via existed connection */
        int PROTOCOL_VIA_CONNECTION = 3;

        /**
         *<pre>
         * Get the C2C command type that will be supported at {@link C2CCommander}.
         * Each value have to be set to one of the constants in the current interface.
         *</pre>
         * @return
         *<pre>
         * One of the following values.
         * -> {@link #RTP}
         * -> {@link #PROTOCOL}
         * -> {@link #PROTOCOL_VIA_CONNECTION}
         *</pre>
         */
        int getType();

        /**
         *<pre>
         * Get the connection line ID that will be passed to C2C core module.
         *</pre>
         * @return connection line ID which should be greater than or equal to zero.
         * Otherwise this command won't be executed.
         */
        int getLineId();

        /**
         *<pre>
         * Get the command tag that will be checked. This value is for RTP command.
         * In case of NORVEVIA protocol command, 'tag' value will be ignored.
         *</pre>
         * @return non-null tag value
         */
        String getTag();

        /**
         *<pre>
         * Get the command line that will be sent.
         * Therefore this value have to follow the message format.
         *</pre>
         * @return non-null message value
         */
        String getMessage();

        /**
         *<pre>
         * Get the peer entity that is owned the command.
         * In case of NORVEVIA protocol command, this value will be not ignored.
         *</pre>
         * @return non-null peer instance
         */
        Peer getPeer();
    }
}
