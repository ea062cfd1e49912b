/*
 * Switches playback on or off through the RTP command path. getMessage sends "1" or "0" under the
 * tag "PLAYBACK" according to the enabled flag. The transport's result callbacks become
 * HANDLER_SUCCESS or HANDLER_FAIL messages on the caller's Handler. Each message carries the line
 * id in arg1 and the enabled flag in arg2, and failures also carry the reason code boxed as an
 * Integer in obj. With no handler set, results are dropped without notice.
 */
package com.pritafen.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pritafen.common.Peer;

public class PlaybackCommand implements C2CCommander.Command, C2CCommandTask.RtpCommandResponse {
    private static final String TAG = PlaybackCommand.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Local failure reasons, passed in Message.obj.
     */
    public static final int REASON_CMD_TAG_UNRECOGNIZED = -65527;
    public static final int REASON_CMD_TYPE_UNRECOGNIZED = -65526;
    public static final int REASON_CMD_TIMEOUT = -65525;
    public static final int REASON_CM_ERROR = -65524;
    public static final int REASON_REMOTE_REJECT = -65523;
    /**
     * 32769 and 32770. A receiving handler tells the two outcomes apart by `what`.
     */
    public static final int HANDLER_SUCCESS = (1 << 15) + 1;
    public static final int HANDLER_FAIL = (1 << 15) + 2;
    private int mLineId;
    private boolean mEnabled;
    private Handler mHandler;

    protected void onResponseSuccess(int lineId, boolean enabled) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = HANDLER_SUCCESS;
            message.arg1 = lineId;
            message.arg2 = enabled ? 1 : 0;
            mHandler.sendMessage(message);
        }
    }
    protected void onResponseFail(int lineId, boolean enabled, int reason) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = HANDLER_FAIL;
            message.arg1 = lineId;
            message.arg2 = enabled ? 1 : 0;
            // The int reason is autoboxed, so receivers must cast obj to Integer.
            message.obj = reason;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Starts with line id Integer.MIN_VALUE, disabled and without a handler; the setters must be
     * used before sending.
     */
    public PlaybackCommand() {
        mLineId = Integer.MIN_VALUE;
    }

    public PlaybackCommand(int lineId, boolean enabled, Handler handler) {
        mLineId = lineId;
        mEnabled = enabled;
        mHandler = handler;
    }

    @Override
    public final int getType() {
        return C2CCommander.Command.RTP;
    }

    @Override
    public final int getLineId() {
        return mLineId;
    }

    public final void setLineId(int lineId) {
        mLineId = lineId;
    }

    @Override@Deprecated
    public final Peer getPeer() {
        // RTP commands are addressed by line id, so no peer is given.
        return null;
    }

    @Override
    public final String getTag() {
        return "PLAYBACK";
    }

    @Override
    public final String getMessage() {
        return mEnabled ? "1" : "0";
    }

    public final boolean isEnabled() {
        return mEnabled;
    }

    public final void setEnabled(boolean enable) {
        mEnabled = enable;
    }

    public final void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int resultCode) {
        // The transport's resultCode becomes the reason, so a reason may lie outside the REASON_*
        // values.
        onResponseFail(lineId, mEnabled, resultCode);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int lineId, int resultCode, int type, String tag, String message) {
        if (DEBUG) {
            Log.d(TAG, "onCommandResult tag = " + tag + ", msg = " + message);
        }

        // 129: playback on/off response, 130: rtp error, 131: rtp timeout
        if (129 == type) {
            // PLAYBACK_ON and PLAYBACK_OFF both count as success whatever mEnabled requested. A
            // request to disable that gets PLAYBACK_ON still reports success.
            if ("PLAYBACK_ON".equals(message)) {
                onResponseSuccess(lineId, mEnabled);
            } else if ("PLAYBACK_OFF".equals(message)) {
                onResponseSuccess(lineId, mEnabled);
            } else if ("PLAYBACK_REJECT".equals(message)) {
                onResponseFail(lineId, mEnabled, REASON_REMOTE_REJECT);
            } else if ("PLAYBACK".equals(tag)) {
                onResponseSuccess(lineId, mEnabled);
            } else {
                Log.e(TAG, "receive command result, tag unrecognized (" + tag + ")");
                onResponseFail(lineId, mEnabled, REASON_CMD_TAG_UNRECOGNIZED);
            }
        } else if (130 == type) {
            Log.w(TAG, "receive command result, rtp command error");
            onResponseFail(lineId, mEnabled, REASON_CM_ERROR);
        } else if (131 == type) {
            Log.w(TAG, "receive command result, rtp command timeout");
            onResponseFail(lineId, mEnabled, REASON_CMD_TIMEOUT);
        } else {
            Log.e(TAG, "receive command result, type unrecognized (" + type + ")");
            onResponseFail(lineId, mEnabled, REASON_CMD_TYPE_UNRECOGNIZED);
        }
    }
}
