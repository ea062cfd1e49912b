/*
 * Sends a WIFI_RST protocol command carrying a sequence number and a channel to a peer, checks the
 * reply, and reports the outcome through two overridable hooks. C2CCommandTask calls
 * onCommandResult or onCommandSendFail. Each turns the outcome into an int message posted to
 * CommandHandler, which calls onCommandSuccess for values >= 0 and onCommandFail for negative
 * ones. The handler is bound to the Looper of the thread that built the command, so the hooks run
 * there. A reply succeeds only if it comes from this command's peer, carries the WIFI_RST_ACK tag,
 * and echoes the same sequence and channel.
 */
package com.pritafen.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.pritafen.common.Peer;

public class WiFiResetCommand
        implements C2CCommander.Command,
                   C2CCommandTask.ProtocolCommandResponse,
                   ErrorCode {

    private static final String TAG = WiFiResetCommand.class.getSimpleName();

    //===============================================
    //  MEMBER VARIABLES
    //===============================================

    private int mSequence;
    private int mChannel;
    private Peer mPeer;
    private CommandHandler mCommandHandler;

    //===============================================
    //  PUBLIC METHOD - C2CCommander.Command
    //===============================================

    @Override
    public final int getType() {
        return C2CCommander.Command.PROTOCOL;
    }

    @Override
    @Deprecated
    public final int getLineId() {
        // Deprecated and always returns Integer.MIN_VALUE. This class uses the lineId passed into
        // onCommandResult instead.
        return Integer.MIN_VALUE;
    }

    @Override
    public final Peer getPeer() {
        return mPeer;
    }

    @Override
    @Deprecated
    public final String getTag() {
        return "";
    }

    @Override
    public final String getMessage() {
        // Wire form is WIFI_RST=<sequence>;<channel>;. For example, sequence 12 and channel 6 give
        // "WIFI_RST=12;6;", and the reply must echo both values.
        return "WIFI_RST="+mSequence+";"+mChannel+";";
    }

    //===============================================
    //  PUBLIC METHOD
    //===============================================

    public final int getSequence() {
        return mSequence;
    }

    /**
     * Changing the sequence or channel after sending makes a later reply fail the echo check in
     * onCommandResult.
     */
    public final void setSequence(final int sequence) {
        mSequence = sequence;
    }

    public final int getChannel() {
        return mChannel;
    }

    public final void setChannel(final int channel) {
        mChannel = channel;
    }

    //===============================================
    //  PROTECTED METHOD
    //===============================================

    protected void onCommandSuccess(WiFiResetCommand command) {
    }

    /**
     * Empty hooks meant to be overridden. onCommandFail receives the code chosen in
     * onCommandResult or passed by onCommandSendFail, and onCommandSuccess receives this command
     * itself.
     */
    protected void onCommandFail(final int errorCode) {
    }

    //===============================================
    //  CONSTRUCTOR
    //===============================================

    public WiFiResetCommand(final int sequence, final int channel,
                            final Peer peer) {
        super();

        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        // A Handler built with no Looper argument binds to the calling thread's Looper.
        // Construction must therefore happen on a thread that has one, and results are delivered
        // on that thread.
        mCommandHandler = new CommandHandler(this);
    }

    //===============================================
    //  METHOD - ProtocolCommandResponse
    //===============================================

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId,
                                      int type, String peerId, String message) {
        Log.v(TAG, "result: get command line ID("+lineId+"), type("+type+"), peerId("+peerId+"), msg("+message+")");

        // negative types are socket errors, mapped to WiFi reset error codes
        switch (type) {
            // These error codes reach onCommandFail only if they are negative, because
            // handleMessage decides by sign alone.
            case TYPE_C2C_MSG_TOO_LARGE:
                mCommandHandler.sendEmptyMessage(C2C_MSG_TOO_LARGE);
                break;
            case TYPE_C2C_FORBIDDEN:
                mCommandHandler.sendEmptyMessage(C2C_FORBIDDEN);
                break;
            case TYPE_C2C_REMOTE_NO_RESP:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_NO_RESP);
                break;
            case TYPE_C2C_REMOTE_UNREACHED:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_UNREACHED);
                break;
            case TYPE_C2C_REMOTE_BUSY:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_BUSY);
                break;
            case TYPE_C2C_UNAUTHORIZED:
                mCommandHandler.sendEmptyMessage(C2C_UNAUTHORIZED);
                break;
            case TYPE_UNKNOWN_CDM_ERR:
                mCommandHandler.sendEmptyMessage(C2C_COMMAND_ERROR);
                break;
            default:
                // A null or different peerId fails here, before the message is parsed.
                String sender = mPeer.getPeerId();
                if (!sender.equals(peerId)) {
                    Log.e(TAG, "result: peerId is not match, send("+sender+"), recv("+peerId+")");
                    mCommandHandler.sendEmptyMessage(PEER_ID_NOT_MATCH);
                    break;
                }

                // Reply items are read by index: 0 is the tag, 1 the echoed sequence, and 2 the
                // echoed channel.
                SparseArray<String> command = C2CCommander.parseProtocolCommand(
                        message,
                        3);

                // check signature
                if (!command.get(0).equals("WIFI_RST_ACK")) {
                    Log.e(TAG, "result: receive command tag is not unrocognized, msg("+message+")");
                    // An unrecognised tag is reported with a fixed literal code rather than a
                    // named constant.
                    mCommandHandler.sendEmptyMessage(-8101);
                    break;
                }
                // check item
                int cmdItemSize = command.size();
                // Fewer than three items means index 2 is missing, so the reply is rejected before
                // get(2) is used.
                if (cmdItemSize <= 2) {
                    Log.e(TAG, "result: receive command item size is not match. need size(2), msg("+message+" ["+cmdItemSize+"])");
                    mCommandHandler.sendEmptyMessage(ITEM_SIZE_NOT_MATCH);
                    break;
                }
                // check sequence
                String seq = command.get(1);
                // The comparison is by string, so a reply of "05" does not match sequence 5.
                if (!seq.equals(String.valueOf(mSequence))) {
                    Log.e(TAG, "result: receive 'sequence' is not match, send("+mSequence+"), recv("+seq+")");
                    mCommandHandler.sendEmptyMessage(SEQUENCE_NOT_MATCH);
                    break;
                }
                // check channel
                String ch = command.get(2);
                if (!ch.equals(String.valueOf(mChannel))) {
                    Log.e(TAG, "result: receive 'channel' is not match, send("+mChannel+"), recv("+ch+")");
                    mCommandHandler.sendEmptyMessage(CHANNEL_NOT_MATCH);
                    break;
                }

                // Success posts the lineId, which handleMessage treats as success only when it is
                // non-negative.
                mCommandHandler.sendEmptyMessage(lineId);
                break;
        }
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int result) {
        // The task's result code is forwarded unchanged, so its sign alone decides between the
        // success and failure hooks.
        mCommandHandler.sendEmptyMessage(result);
    }

    //===============================================
    //  INNER CLASS
    //===============================================

    private static class CommandHandler extends Handler {

        /**
         * Strong reference to the command, which keeps it reachable while messages are queued.
         */
        private WiFiResetCommand mContext;

        public CommandHandler(WiFiResetCommand context) {
            super();
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            // Zero counts as success, so any non-negative lineId or result triggers
            // onCommandSuccess.
            if (what >= 0) {
                mContext.onCommandSuccess(mContext);
            }
            else {
                mContext.onCommandFail(what);
            }
        }
    }

}
