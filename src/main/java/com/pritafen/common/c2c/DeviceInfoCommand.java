/*
 * Requests device information from a peer over the C2C protocol and turns the peer's DEV_INFO_ACK
 * reply into fields read through the rspGet accessors. An instance is passed to C2CCommander.send
 * as a PROTOCOL command, which reads getPeer and getMessage. The C2CCommandTask built from it
 * calls back onCommandSendFail or onCommandResult. Each outcome is posted to CommandHandler, which
 * calls onCommandSuccess when the posted value is zero or more and onCommandFail otherwise.
 * Subclasses override those two hooks and receive them on the looper of the thread that created
 * the command.
 */
package com.pritafen.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.pritafen.common.Peer;

@Deprecated
public class DeviceInfoCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {
    private static final String TAG = DeviceInfoCommand.class.getSimpleName();

    private CommandHandler mCommandHandler;

    /**
     * Start as "", 0 and -1 and hold these until a reply is accepted. A reply that fails the
     * capability or device type parse has already overwritten the four strings.
     */
    private String mRspVendor;
    private String mRspDevModel;
    private String mRspFwVer;
    private String mRspLibntilVer;
    private int mRspCapability;
    private int mRspDevType;

    private Peer mPeer;
    private int mChannel;
    private int mSequence;

    protected void onCommandSuccess(DeviceInfoCommand command) {}
    protected void onCommandFail(int errorCode) {}

    /**
     * The posted value itself carries the outcome in msg.what: a line ID on success, an error code
     * on failure. A code of zero or more would therefore be reported as success.
     */
    private static class CommandHandler extends Handler {
        private DeviceInfoCommand mContext;

        public CommandHandler(DeviceInfoCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int arg = msg.what;
            if (arg >= 0) {
                mContext.onCommandSuccess(mContext);
            } else {
                mContext.onCommandFail(arg);
            }
        }
    }

    public DeviceInfoCommand(int sequence, int channel, @NonNull Peer peer) {
        mSequence = sequence;
        mChannel = channel;

        mPeer = peer;
        mRspVendor = "";
        mRspDevModel = "";
        mRspFwVer = "";
        mRspLibntilVer = "";
        mRspCapability = 0;
        mRspDevType = -1;

        // Handler() binds to the constructing thread's looper, so the constructor must run on a
        // thread that has one.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int result) {
        mCommandHandler.sendEmptyMessage(result);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int type, String peerId, String message) {
        Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + type + "), peerId(" + peerId +"), msg(" + message + ")");

        // negative types are failures reported by the C2C module, mapped to this command's error codes
        switch (type) {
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
                // Every other type is treated as a reply. The sender, tag, sequence and channel
                // are checked in that order, and the first mismatch posts its code and stops.
                String sender = mPeer.getPeerId();
                if (!sender.equals(peerId)) {
                    Log.e(TAG, "result: peerId is not match, send(" + sender + "), recv(" + peerId + ")");
                    mCommandHandler.sendEmptyMessage(PEER_ID_NOT_MATCH);
                    return;
                }

                // With limit 9, "DEV_INFO_ACK=2;0;VENDOR;MODEL01;FW_1.0;LIB_1.0;0001;a;" gives
                // items 1 to 9, the last one empty.
                SparseArray<String> command = C2CCommander.parseProtocolCommand(message, 9);
                if (!command.get(0).equals("DEV_INFO_ACK")) {
                    Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + message + ")");
                    mCommandHandler.sendEmptyMessage(DEVINFO_CMDACK_UNCOGNIZED);
                    return;
                }

                int cmdItemSize = command.size();
                // Only three items or fewer are rejected here. If item 7 is missing, get returns
                // null and parseInt throws, so the reply ends as DEVINFO_CAPABILITY_UNEXPECTED.
                if (cmdItemSize <= 3) {
                    Log.e(TAG, "result: receive command item size is not match. need size(3), msg(" + message +
                        " [" + cmdItemSize + "])");
                    mCommandHandler.sendEmptyMessage(ITEM_SIZE_NOT_MATCH);
                    return;
                }

                String seq = command.get(1);
                if (!seq.equals(String.valueOf(mSequence))) {
                    Log.e(TAG, "result: receive 'sequence' is not match, send(" + mSequence + "), recv(" + seq + ")");
                    mCommandHandler.sendEmptyMessage(SEQUENCE_NOT_MATCH);
                    return;
                }

                String ch = command.get(2);
                if (!ch.equals(String.valueOf(mChannel))) {
                    Log.e(TAG, "result: receive 'channel' is not match, send(" + mChannel + "), recv(" + ch + ")");
                    mCommandHandler.sendEmptyMessage(CHANNEL_NOT_MATCH);
                    return;
                }

                mRspVendor = command.get(3);
                mRspDevModel = command.get(4);
                mRspFwVer = command.get(5);
                mRspLibntilVer = command.get(6);

                try {
                    // Both fields are hexadecimal: "0001" gives 1 and "a" gives device type 10.
                    mRspCapability = Integer.parseInt(command.get(7), 16);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "result: parse 'capability' format fail, not hex numbers (" +
                            command.get(7) +")");
                    mCommandHandler.sendEmptyMessage(DEVINFO_CAPABILITY_UNEXPECTED);
                    return;
                }

                try {
                    mRspDevType = Integer.parseInt(command.get(8), 16);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "result: parse 'device type' format fail, not hex numbers (" +
                            command.get(8) +")");
                    mCommandHandler.sendEmptyMessage(DEVINFO_DEVTYPE_UNEXPECTED);
                    return;
                }

                // The non-negative line ID signals success to CommandHandler.
                mCommandHandler.sendEmptyMessage(lineId);
                break;
        }
    }

    @Override
    public final int getType() { return C2CCommander.Command.PROTOCOL; }

    /**
     * C2CCommander's PROTOCOL branch reads the peer, not the line ID or tag, so these constant
     * values are not used there.
     */
    @Deprecated
    @Override
    public final int getLineId() { return Integer.MIN_VALUE; }

    @Override
    public final Peer getPeer() { return mPeer; }

    @Deprecated
    @Override
    public final String getTag() { return ""; }

    @Override
    public final String getMessage() {
        // Sequence 2 and channel 0 give "DEV_INFO=2;0;".
        String args = mSequence + ";" + mChannel + ";";
        return "DEV_INFO=" + args;
    }

    public final int getSequence() { return mSequence; }

    /**
     * The reply is compared with the sequence and channel held when it arrives, so changing them
     * after sending makes the earlier request's reply fail the match.
     */
    public final void setSequence(int sequence) { mSequence = sequence; }

    public final int getChannel() { return mChannel; }

    public final void setChannel(int channel) { mChannel = channel; }

    public final String rspGetVendor() { return mRspVendor; }

    public final String rspGetDeviceModel() { return mRspDevModel; }

    public final String rspGetFirmwareVersion() { return mRspFwVer; }

    public final String rspGetLibntilVersion() { return mRspLibntilVer; }

    public final int rspGetCapability() { return mRspCapability; }

    public final int rspGetDevType() { return mRspDevType; }
}
