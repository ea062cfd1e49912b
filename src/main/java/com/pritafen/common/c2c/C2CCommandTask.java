/*
 * Sends one command through the C2CProcess singleton and blocks the calling thread until a
 * matching reply arrives or 15 seconds pass. The public constructor used picks the mode: a
 * protocol message to a peer given by id and credentials, a protocol message on a known line, or a
 * tagged stream command on a line. call registers this task as a callback, sends, and on a
 * non-negative result waits on its own monitor. Meanwhile the receive methods, called on another
 * thread, match the line id, pass the reply to the listener and notify. Afterwards call reports a
 * timeout if no reply arrived, unregisters, clears its fields and returns the send result.
 */
package com.pritafen.common.c2c;

import android.os.Bundle;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;

import java.util.concurrent.Callable;

final class C2CCommandTask implements Callable<Integer>,
        C2CHandle.ProtocolMessageCallback,
        C2CHandle.StreamCommandCallback {

    private static final String TAG = C2CCommandTask.class.getSimpleName();

    /**
     * Selects which branch of call runs; set once by each public constructor.
     */
    private static final int    TYPE_PROTOCOL          = 0x01;
    private static final int    TYPE_PROTOCOL_VIA_CONNECTION = 0x02;
    private static final int    TYPE_RTP               = 0x03;
    /**
     * Upper bound for one wait in waitResponse: 15 * 1000 = 15000 ms.
     */
    private static final long   WAIT_CMD_RESPONSE_TIMEOUT_MS = 15 * 1000;

    private C2CProcess  mC2CProcess                      = C2CProcess.getInstance();
    /**
     * Replies are matched against this. In peer mode it stays Integer.MIN_VALUE until call sets it
     * from the send result.
     */
    private int         mLineId;
    /**
     * Result of the send, where negative means failure; in peer mode a non-negative value is the
     * new line id.
     */
    private int         mReturnValue;
    private String      mTag;
    private String      mMessage;
    private String      mPeerId;
    private String      mPeerAcc;
    private String      mPeerPwd;
    private int         mCommandType;
    /**
     * Set true by each public constructor and cleared by a receive method once a matching reply is
     * reported. call reads it after waiting, so a reply during the wait suppresses the timeout
     * report.
     */
    private boolean     mWaitCommandTimeOut                 = false;

    private RtpCommandResponse          mRtpCommandResponse;
    private ProtocolCommandResponse     mProtocolCommandResponse;

    /*****************************************************/
    /*                    Public API                    */
    /***************************************************/
    public interface ProtocolCommandResponse {

        public static final  int  TYPE_UNKNOWN_CDM_ERR     = -1;
        public static final  int  TYPE_ACK                 = 0;
        public static final  int  TYPE_C2C_FORBIDDEN       = -6;
        public static final  int  TYPE_C2C_UNAUTHORIZED    = -2;
        public static final  int  TYPE_C2C_MSG_TOO_LARGE   = -7;
        public static final  int  TYPE_C2C_REMOTE_BUSY     = -3;
        public static final  int  TYPE_C2C_REMOTE_UNREACHED= -4;
        public static final  int  TYPE_C2C_REMOTE_NO_RESP  = -5;
        public static final  int  TYPE_C2C_TIMEOUT         = -8;


        public void onCommandSendFail(C2CCommandTask task, int lineId, int resultCode);
        public void onCommandResult(C2CCommandTask task, int lineId, int type, String peerId, String msg);

    }

    /**
     * In onCommandResult, resultCode is the send result and type is the command value from the
     * stream reply, or TYPE_C2C_TIMEOUT when none came.
     */
    public interface RtpCommandResponse {
        public void onCommandSendFail(C2CCommandTask task, int lineId, int resultCode);
        public void onCommandResult(C2CCommandTask task,
                                    int lineId,
                                    int resultCode,
                                    int type,
                                    String tag,
                                    String msg);
    }

    // Sends over an already established line
    public C2CCommandTask(int lineId, String message, ProtocolCommandResponse response) {
        // this() runs clearParams first, so fields this constructor does not set start at
        // Integer.MIN_VALUE or null.
        this();
        mLineId = lineId;
        mMessage = message;
        mProtocolCommandResponse = response;
        mCommandType = TYPE_PROTOCOL_VIA_CONNECTION;
        mWaitCommandTimeOut = true;
    }

    // Sends to a peer addressed by id and credentials
    public C2CCommandTask(String peerId, String peerAcc, String peerPwd, String msg, ProtocolCommandResponse response) {
        this();
        mPeerId = peerId;
        mPeerAcc = peerAcc;
        mPeerPwd = peerPwd;
        mMessage = msg;
        mProtocolCommandResponse = response;
        mCommandType = TYPE_PROTOCOL;
        mWaitCommandTimeOut = true;
    }

    /**
     * Sends a tagged command on a stream line; the reply comes back through receiveCommandStream.
     */
    public C2CCommandTask(int lineId, String tag, String message, RtpCommandResponse response) {
        this();
        mLineId = lineId;
        mTag = tag;
        mMessage = message;
        mRtpCommandResponse = response;
        mCommandType = TYPE_RTP;
        mWaitCommandTimeOut = true;
    }

    private C2CCommandTask() {
        clearParams();
    }

    /**
     * Leaves mCommandType and mWaitCommandTimeOut as they are. The listeners and message are
     * dropped, so after call returns the task holds no reference to them.
     */
    private void clearParams() {
        mLineId                 = Integer.MIN_VALUE;
        mReturnValue            = Integer.MIN_VALUE;
        mTag                    = null;
        mMessage                = null;
        mPeerId                 = null;
        mPeerAcc                = null;
        mPeerPwd                = null;
        mRtpCommandResponse     = null;
        mProtocolCommandResponse= null;
    }

    /**
     * Waits on this task's monitor, the same one the receive methods notify, for at most 15000 ms.
     * An interrupt is logged and swallowed, and call then goes on as if the wait had ended
     * normally.
     */
    private void waitResponse() {
        if(mReturnValue >= 0) {
            synchronized (this) {
                try {
                    wait(WAIT_CMD_RESPONSE_TIMEOUT_MS);
                } catch (InterruptedException interrupt) {
                    Log.e(TAG, "send command ok, but timeout 60 seconds");
                }
            }
        }
    }

    @Override
    public Integer call() throws Exception {

        // Registering before sending lets C2CProcess route a reply that comes soon after the send
        // to this task. If registration fails, nothing is sent and the fixed error code is
        // returned without clearing fields.
        if(TYPE_PROTOCOL == mCommandType) {
            if(!mC2CProcess.requestProtocolCommandCallback(this)) {
                Log.e(TAG, "request protocol stream callback fail, command not send");
                return -8002;
            }
            mReturnValue = mC2CProcess.sendProtocolCommand(mPeerId, mPeerAcc, mPeerPwd, mMessage);
            if(mReturnValue < 0) {
                Log.w(TAG, "send protocol command fail, ("+mReturnValue+")");
                // No line exists after a failed send, so Integer.MIN_VALUE is passed as the line
                // id.
                mProtocolCommandResponse.onCommandSendFail(this,
                        Integer.MIN_VALUE,
                        mReturnValue);
            } else {
                // Only here does the line id become known, and receiveProtocolMessage matches
                // replies against it.
                mLineId = mReturnValue;
                Log.e(TAG, "wait command response");
                waitResponse();
                Log.e(TAG, "release command callback");
                // A flag that is still true means no matching reply cleared it during the wait, so
                // the listener gets TYPE_C2C_TIMEOUT with the original peer id and message.
                if(mWaitCommandTimeOut) {
                    mProtocolCommandResponse.onCommandResult(this,
                            mLineId,
                            ProtocolCommandResponse.TYPE_C2C_TIMEOUT,
                            mPeerId,
                            mMessage);
                }

                // Pairs with requestProtocolCommandCallback at the start of this branch; it runs
                // only when the send succeeded.
                if(!mC2CProcess.abandonProtocolCommandCallback(this)) {
                    Log.w(TAG, "abandon protocol command callback fail");
                }
            }
        } else if (TYPE_PROTOCOL_VIA_CONNECTION == mCommandType) {
            if(!mC2CProcess.requestProtocolCommandCallback(this)) {
                Log.e(TAG, "request protocol command callback fail, command not send");
                return -8002;
            }
            // The line is already known here, so the send result is only a status, with negative
            // meaning failure.
            mReturnValue = mC2CProcess.sendProtocolCommand(mLineId, mMessage);
            if(mReturnValue < 0) {
                Log.w(TAG, "send protocol command fail, ("+mReturnValue+")");
                mProtocolCommandResponse.onCommandSendFail(this, mLineId, mReturnValue);
            } else {
                waitResponse();
                if(mWaitCommandTimeOut) {
                    // mPeerId is never set in this mode and stays null, so the timeout report
                    // carries a null peer id.
                    mProtocolCommandResponse.onCommandResult(this,
                            mLineId,
                            ProtocolCommandResponse.TYPE_C2C_TIMEOUT,
                            mPeerId,
                            mMessage);
                }
                if(!mC2CProcess.abandonProtocolCommandCallback(this)) {
                    Log.w(TAG, "abandon protocol command callback fail");
                }
            }
        } else if (TYPE_RTP == mCommandType) {
            if(!mC2CProcess.requestStreamCommandCallback(this)) {
                Log.e(TAG, "request command stream callback fail, command not send");
                return -8001;
            }
            // The send result is kept and passed as resultCode both with a real reply and with the
            // timeout report.
            mReturnValue = mC2CProcess.sendRtpCommand(mLineId, mTag, mMessage);
            if(mReturnValue < 0) {
                Log.w(TAG, "send command stream fail, ("+mReturnValue+")");
                mRtpCommandResponse.onCommandSendFail(this, mLineId, mReturnValue);
            } else {
                waitResponse();
                if(mWaitCommandTimeOut) {
                    mRtpCommandResponse.onCommandResult(this,
                            mLineId,
                            mReturnValue,
                            ProtocolCommandResponse.TYPE_C2C_TIMEOUT,
                            mTag,
                            mMessage);
                }

                if(!mC2CProcess.abandonStreamCommandCallback(this)) {
                    Log.w(TAG, "abandon command stream callback fail");
                }
            }
        } else {
            // Never run here
            Log.e(TAG, "not found command type ("+mCommandType+")");
        }
        // Copied first because clearParams resets mReturnValue to Integer.MIN_VALUE.
        int returnValue = mReturnValue;
        clearParams();
        return returnValue;
    }

    /**
     * Its notify wakes call out of waitResponse, so it runs on a thread other than the one in
     * call. It reacts only when lineId equals mLineId and this task is in a protocol mode;
     * otherwise it does nothing and returns null.
     */
    @Override
    public Object receiveProtocolMessage(int lineId, int event, int subEvent, Bundle args) {
        Log.d(TAG, "recv message, lineId="+lineId+" inner="+mLineId);
        if ((lineId == mLineId) && ((TYPE_PROTOCOL == mCommandType) || (TYPE_PROTOCOL_VIA_CONNECTION == mCommandType))) {
            // Starts as TYPE_UNKNOWN_CDM_ERR. Example: event 21 with sub event 9 gives
            // TYPE_C2C_REMOTE_UNREACHED (-4), and event 22 gives TYPE_ACK (0) whatever the sub
            // event.
            int cdmResult = ProtocolCommandResponse.TYPE_UNKNOWN_CDM_ERR;
            String peerId = args.getString("peerId");
            String msg    = args.getString("msg");
            // 22: message acknowledged; 21 / 40: send failed, sub event holds the reason
            if(22 == event) {
                cdmResult = ProtocolCommandResponse.TYPE_ACK;
            } else if(21 == event ||
                    40 == event) {
                // subEvent holds the failure reason. Codes not listed, and events other than 22,
                // 21 or 40, map to TYPE_UNKNOWN_CDM_ERR.
                switch(subEvent) {
                    case 2:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_UNAUTHORIZED;
                        break;
                    case 8:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_REMOTE_BUSY;
                        break;
                    case 9:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_REMOTE_UNREACHED;
                        break;
                    case 10:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_REMOTE_NO_RESP;
                        break;
                    case 12:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_MSG_TOO_LARGE;
                        break;
                    case 13:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_FORBIDDEN;
                        break;
                    case 14:
                        cdmResult = ProtocolCommandResponse.TYPE_C2C_TIMEOUT;
                        break;
                    default:
                        cdmResult = ProtocolCommandResponse.TYPE_UNKNOWN_CDM_ERR;
                        break;
                }
            }

            // Cleared before the listener call and notify, so when call wakes it sees false and
            // skips the timeout report. Clearing after notify could let call report a timeout for
            // a reply it already got.
            mWaitCommandTimeOut = false;
            // notify response command has come
            mProtocolCommandResponse.onCommandResult(this,
                    lineId,
                    cdmResult,
                    peerId,
                    msg);
            // notify requires holding this monitor; it wakes the wait in waitResponse.
            synchronized (this) {
                notify();
            }
        }
        return null;
    }

    @Override
    public String receiveCommandStream(int lineId, int cmd, String tag, String msg) {
        // Stream counterpart: it matches only an RTP task on the same line, reports the reply with
        // the send result as resultCode and cmd as type, then wakes call the same way.
        if((lineId == mLineId) && (TYPE_RTP == mCommandType)){
            mWaitCommandTimeOut = false;
            // notify response command has come
            mRtpCommandResponse.onCommandResult(this,
                    lineId,
                    mReturnValue,
                    cmd,
                    tag,
                    msg);
            synchronized (this) {
                notify();
            }
        }
        return null;
    }

}
