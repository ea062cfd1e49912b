/*
 * Builds an "SD_CARD=" protocol request from a sequence, channel and purpose, and parses the
 * peer's "SD_CARD_ACK" reply into result, mounted, writable, total-space and free-space fields.
 * Send failures, transport errors and parse outcomes are each turned into one integer posted to a
 * Handler made in the constructor. The Handler's handleMessage calls onCommandSuccess for
 * non-negative values and onCommandFail otherwise, so subclasses override those two hooks to learn
 * the outcome. Reply fields are checked in a fixed order, and the first bad one stops parsing with
 * its own error code.
 */
package com.pritafen.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.pritafen.common.Peer;

public class SDCardCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {
    private static final String TAG = SDCardCommand.class.getSimpleName();

    /**
     * Purpose codes sent in the request; the reply must echo the same value as text or parsing
     * fails with SDCARD_PURPOSE_NOT_MATCH.
     */
    public static final int PURPOSE_QUERY = 0;
    public static final int PURPOSE_FORMAT = 1;

    private Peer mPeer;
    private int mSequence;
    private int mChannel;
    private int mPurpose;

    private CommandHandler mCommandHandler;

    /**
     * Response fields filled by onCommandResult; each is written only after its own value passes
     * validation.
     */
    private int mRspResult;
    private boolean mRspMounted;
    private boolean mRspWritable;
    private long mRspTotalSpace;
    private long mRspFreeSpace;

    public SDCardCommand(int sequence, int channel, @NonNull Peer peer, int purpose) {
        // MIN_VALUE marks a field not yet received, while mounted and writable simply start false.
        // For example, rspGetTotalSpace returns Long.MIN_VALUE until a reply reaches that field.
        mRspResult = Integer.MIN_VALUE;
        mRspTotalSpace = Long.MIN_VALUE;
        mRspFreeSpace = Long.MIN_VALUE;

        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        mPurpose = purpose;

        // The no-argument Handler constructor binds to the constructing thread's Looper, so the
        // result hooks later run on that thread.
        mCommandHandler = new CommandHandler(this);
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int result) {
        // Only the sign of result decides the outcome, because handleMessage treats any
        // non-negative value as success.
        mCommandHandler.sendEmptyMessage(result);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int type, String peerId, String msg) {
        Log.v(TAG, "result: get command line ID(" + lineId + "), type(" + type + "), peerId(" + peerId + "), msg(" + msg + ")");

        // Transport-level failure types are mapped to error codes before any parsing. Every other
        // type falls through and is parsed as a reply.
        switch (type) {
            case TYPE_UNKNOWN_CDM_ERR:
                mCommandHandler.sendEmptyMessage(C2C_COMMAND_ERROR);
                return;
            case TYPE_C2C_UNAUTHORIZED:
                mCommandHandler.sendEmptyMessage(C2C_UNAUTHORIZED);
                return;
            case TYPE_C2C_REMOTE_BUSY:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_BUSY);
                return;
            case TYPE_C2C_REMOTE_UNREACHED:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_UNREACHED);
                return;
            case TYPE_C2C_REMOTE_NO_RESP:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_NO_RESP);
                return;
            case TYPE_C2C_FORBIDDEN:
                mCommandHandler.sendEmptyMessage(C2C_FORBIDDEN);
                return;
            case TYPE_C2C_MSG_TOO_LARGE:
                mCommandHandler.sendEmptyMessage(C2C_MSG_TOO_LARGE);
                return;
            default:
                // any other type is a response to be parsed
                break;
        }

        // Rejects a reply from any peer other than the one this command targets.
        String sendPeerId = mPeer.getPeerId();
        if (!sendPeerId.equals(peerId)) {
            Log.e(TAG, "result: peerId is not match, send(" + sendPeerId + "), recv(" + peerId + ")");
            mCommandHandler.sendEmptyMessage(PEER_ID_NOT_MATCH);
            return;
        }

        // Items are read by index: 0 is the tag, then 1 sequence, 2 channel, 3 purpose, 4 result,
        // 5 mounted, 6 writable, 7 total space and 8 free space.
        SparseArray<String> cmdItems = C2CCommander.parseProtocolCommand(msg, 9);
        String cmdId = cmdItems.get(0);
        if (!cmdId.equals("SD_CARD_ACK")) {
            Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + msg + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_CMDACK_UNCOGNIZED);
            return;
        }
        int cmdIndex = 1;
        int cmdItemSize = cmdItems.size();

        // This check only guarantees indexes 0 to 3. If a later item is absent, SparseArray.get
        // returns null, and Integer.valueOf or Long.valueOf then throws NumberFormatException.
        // That is reported as the matching *_UNEXPECTED code.
        if (cmdItemSize <= cmdIndex + 2) {
            Log.e(TAG, "result: receive command item size is not match. need size(" + (cmdIndex + 2) + "), msg(" + msg + " [" + cmdItemSize + "])");
            mCommandHandler.sendEmptyMessage(ITEM_SIZE_NOT_MATCH);
            return;
        }

        String strSequence = cmdItems.get(cmdIndex++);
        // The comparison is on exact text, so with mSequence 12 a reply of "012" counts as a
        // mismatch.
        if (!strSequence.equals(String.valueOf(mSequence))) {
            Log.e(TAG, "result: receive 'sequence' is not match, send(" + mSequence + "), recv(" + strSequence + ")");
            mCommandHandler.sendEmptyMessage(SEQUENCE_NOT_MATCH);
            return;
        }

        String strChannel = cmdItems.get(cmdIndex++);
        if (!strChannel.equals(String.valueOf(mChannel))) {
            Log.e(TAG, "result: receive 'channel' is not match, send(" + mChannel + "), recv(" + strChannel + ")");
            mCommandHandler.sendEmptyMessage(CHANNEL_NOT_MATCH);
            return;
        }

        String strPurpose = cmdItems.get(cmdIndex++);
        if (!strPurpose.equals(String.valueOf(mPurpose))) {
            Log.e(TAG, "result: receive 'purpose' is not match, send(" + mPurpose + "), recv(" + strPurpose + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_PURPOSE_NOT_MATCH);
            return;
        }

        try {
            // mRspResult is stored before the later fields are checked. A failure further on
            // therefore leaves earlier response fields updated, even though onCommandFail is
            // reported.
            int result = Integer.valueOf(cmdItems.get(cmdIndex++));
            if (result == 0 || result == 1) {
                mRspResult = result;
            } else {
                Log.e(TAG, "result: 'result' is not match specification (" + result + ")");
                mCommandHandler.sendEmptyMessage(SDCARD_RESULT_UNEXPECTED);
                return;
            }
        } catch (NumberFormatException e) {
            // cmdIndex was already advanced inside the try block, so cmdIndex-1 points at the item
            // that failed to parse.
            Log.e(TAG, "result: parse 'result' format fail, not numbers (" + cmdItems.get(cmdIndex-1) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_RESULT_UNEXPECTED);
            return;
        }

        try {
            // Only 0 or 1 is accepted, mapped to false and true; a value such as 2 is rejected.
            int mounted = Integer.valueOf(cmdItems.get(cmdIndex++));
            if (mounted == 0 || mounted == 1) {
                mRspMounted = mounted != 0;
            } else {
                Log.e(TAG, "result: 'mounted' is not match specification (" + mounted + ")");
                mCommandHandler.sendEmptyMessage(SDCARD_MOUNTED_UNEXPECTED);
                return;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'mounted' format fail, not numbers (" + cmdItems.get(cmdIndex-1) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_MOUNTED_UNEXPECTED);
            return;
        }

        try {
            int writable = Integer.valueOf(cmdItems.get(cmdIndex++));
            if (writable == 0 || writable == 1) {
                mRspWritable = writable != 0;
            } else {
                Log.e(TAG, "result: 'writable' is not match specification (" + writable + ")");
                mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
                return;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'writable' format fail, not numbers (" + cmdItems.get(cmdIndex-1) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_WRITABLE_UNEXPECTED);
            return;
        }

        try {
            long totalSpace = Long.valueOf(cmdItems.get(cmdIndex++));
            // Zero is allowed and only negative values are rejected. Long parsing accepts values
            // beyond the int range.
            if (totalSpace >= 0) {
                mRspTotalSpace = totalSpace;
            } else {
                Log.e(TAG, "result: 'total space' is negative (" + totalSpace + ")");
                mCommandHandler.sendEmptyMessage(SDCARD_TOTAL_SPACE_UNEXPECTED);
                return;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'total space' format fail, not numbers (" + cmdItems.get(cmdIndex-1) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_TOTAL_SPACE_UNEXPECTED);
            return;
        }

        try {
            long freeSpace = Long.valueOf(cmdItems.get(cmdIndex++));
            if (freeSpace >= 0) {
                mRspFreeSpace = freeSpace;
            } else {
                Log.e(TAG, "result: 'free space' is negative (" + freeSpace + ")");
                mCommandHandler.sendEmptyMessage(SDCARD_FREE_SPACE_UNEXPECTED);
                return;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "result: parse 'free space' format fail, not numbers (" + cmdItems.get(cmdIndex-1) + ")");
            mCommandHandler.sendEmptyMessage(SDCARD_FREE_SPACE_UNEXPECTED);
            return;
        }

        // lineId is posted as the success value, so a negative lineId would reach onCommandFail
        // with lineId as the code.
        mCommandHandler.sendEmptyMessage(lineId);
    }

    @Override
    public final int getType() {
        // Marks this command for protocol-style sending, with the payload built by getMessage.
        return C2CCommander.Command.PROTOCOL;
    }

    @Override
    @Deprecated
    public final int getLineId() {
        // Returns a fixed placeholder rather than a real line id.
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
        // Each field ends with ';'. For example, sequence 7, channel 2 and purpose 1 give
        // "SD_CARD=7;2;1;".
        String sender = "";
        sender += mSequence + ";";
        sender += mChannel + ";";
        sender += mPurpose + ";";

        return "SD_CARD" + "=" + sender;
    }

    public final int getSequence() { return mSequence; }

    /**
     * These values are also what the reply is checked against. Changing one after sending makes
     * the matching reply fail with a NOT_MATCH code.
     */
    public final void setSequence(int sequence) { mSequence = sequence; }

    public final int getChannel() { return mChannel; }

    public final void setChannel(int channel) { mChannel = channel; }

    public final int getPurpose() { return mPurpose; }

    public final void setPurpose(int purpose) { mPurpose = purpose; }

    /**
     * Read these only after onCommandSuccess. Before then they may still hold sentinels, or be
     * partly set from a reply that failed later.
     */
    public final int rspGetResult() { return mRspResult; }

    public final boolean rspIsMounted() { return mRspMounted; }

    public final boolean rspIsWritable() { return mRspWritable; }

    public final long rspGetTotalSpace() { return mRspTotalSpace; }

    public final long rspGetFreeSpace() { return mRspFreeSpace; }

    /**
     * Called on the Handler's thread with this same instance; the default does nothing.
     */
    protected void onCommandSuccess(SDCardCommand command) {}

    protected void onCommandFail(int errorCode) {}

    /**
     * Static nested class that keeps a strong reference to its command, which must stay reachable
     * until its messages are handled.
     */
    private static class CommandHandler extends Handler {
        private SDCardCommand mContext;

        public CommandHandler(SDCardCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // The 'what' field carries either an error code or the success value posted by
            // onCommandResult.
            int result = msg.what;

            if (result >= 0) {
                mContext.onCommandSuccess(mContext);
            } else {
                mContext.onCommandFail(result);
            }
        }

    }

}
