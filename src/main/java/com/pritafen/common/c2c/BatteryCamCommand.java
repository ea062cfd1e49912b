/*
 * Builds a BCAM_SET request carrying a battery camera's settings, checks the reply and hands the
 * parsed settings to callbacks that subclasses can override. getMessage writes sequence, channel,
 * purpose and the BatteryCamParam fields as semicolon-terminated text, and the C2C task reports
 * the outcome through onCommandResult or onCommandSendFail. Every outcome is posted to a Handler
 * created with the command, whose handleMessage calls onCommandSuccess for a non-negative what and
 * onCommandFail otherwise. Reply checking stops at the first mismatched header item, while an
 * invalid setting value is replaced with DEFAULT_NOT_SETTING instead of failing the command.
 */
package com.pritafen.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.pritafen.common.Peer;

public class BatteryCamCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {

    /** Logging tag */
    private static final String TAG = BatteryCamCommand.class.getSimpleName();

    /** The default setting value is that it's NOT setting. */
    public static final int DEFAULT_NOT_SETTING = -99;

    /**
     * Sent as the third field of the message, and the reply must echo it unchanged as its fourth
     * item.
     */
    public static final int PURPOSE_QUERY = 0;
    public static final int PURPOSE_SETTING = 1;

    /** 시퀀없호 */
    private int mSequence;

    /** 장치채번호 */
    private int mChannel;

    /** Peer 정보 */
    private Peer mPeer;

    /** BatteryCam(BC) 설정 정보 */
    private BatteryCamParam mParam;

    /** Command 실행목적
     * {@link #PURPOSE_QUERY} is get value process. <br>
     * {@link #PURPOSE_SETTING} is set value process. */
    private int mPurpose;

    /** 명령응답작업자 */
    private CommandHandler mCommandHandler;

    /**
     * Throws NullPointerException for a null peer or param. Sequence, channel and purpose are
     * stored as given, and the device must echo them back in its reply.
     */
    public BatteryCamCommand(int sequence, int channel, @NonNull Peer peer, @NonNull BatteryCamParam param, int purpose) {
        if(peer == null) {
            throw new NullPointerException("peer is null");
        }
        if(param == null) {
            throw new NullPointerException("param is null");
        }

        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        mParam = param;
        mPurpose = purpose;
        // A Handler built with no arguments binds to the current thread's Looper, so the
        // constructing thread must have one, and both callbacks are later delivered on it.
        mCommandHandler = new CommandHandler(this);
    }

    /**
     * Return the command type
     * @return the command type
     */
    @Override
    final public int getType() {
        return C2CCommander.Command.PROTOCOL;
    }

    /**
     * Not supported
     * @return {@link Integer#MIN_VALUE}
     */
    @Deprecated @Override
    final public int getLineId() {
        return Integer.MIN_VALUE;
    }

    @Override
    final public Peer getPeer() {
        return mPeer;
    }

    /**
     * Not supported
     * @return an empty string
     */
    @Deprecated @Override
    final public String getTag() {
        return "";
    }

    @Override
    final public String getMessage() {
        StringBuilder msg = new StringBuilder();
        msg.append("BCAM_SET=");
        msg.append(mSequence+";"+mChannel+";"); // sequence, channel
        msg.append(mPurpose+";"); // purpose
        msg.append(String.valueOf(mParam.getPirSensitivity())+";"); // PIR sensitivity
        // Only a value of exactly 1 is sent as 1 for flip and SD recording; 0, DEFAULT_NOT_SETTING
        // or any other value goes out as 0.
        msg.append(mParam.isFlipMirrorEnabled() == 1 ? "1;" : "0;"); // flip/mirror
        msg.append(mParam.isSDRecordEnabled() == 1 ? "1;" : "0;"); // SD recording
        // The remaining numeric fields are written as they are, so a value left at
        // DEFAULT_NOT_SETTING goes out as -99.
        msg.append(mParam.getNightVision()+";"); // night vision
        msg.append(mParam.getSDRecordDuration()+";"); // SD recording duration
        msg.append(mParam.getBatteryWarmLevel()+";"); // BW level
        msg.append(mParam.getAwakeDuration()+";"); // Awake duration
        msg.append(mParam.getBatteryLife()+";"); // Battery life
        msg.append(mParam.getTimeZone()+";"); // Time zone
        msg.append(mParam.getPowerLine()+";"); // Power line
        msg.append(mParam.getNotifyDuration()+";"); // Notify duration
        // A null nickname appears in the text as null.
        msg.append(mParam.getDeviceNickName()+";"); // Device nick name

        return msg.toString();
    }

	/**
	 * Called through the Handler with this command and a fresh BatteryCamParam built from the
	 * reply; it does nothing unless overridden.
	 */
	protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param) {
        // nothing to do
	}

	/**
	 * Receives the error code that was posted as the message's what; it does nothing unless
	 * overridden.
	 */
	protected void onCommandFail(int errorCode) {
        // nothing to do
	}

	@Override
	final public void onCommandSendFail(C2CCommandTask c2cCommandTask, int lineId, int result) {
		// The send result is posted unchanged as what, so handleMessage routes it to onCommandFail
		// only when it is negative.
		mCommandHandler.sendEmptyMessage(result);
	}

	@Override
	final public void onCommandResult(C2CCommandTask c2cCommandTask, int lineId, int type, String peerId, String msg) {
		Log.v(TAG, "result: get command line ID("+lineId+"), type("+type+"), peerId("+peerId+"), msg("+msg+")");

		// negative types are error responses, mapped to error codes
		switch (type) {
		// Error types are handled before the peer id check, so they are reported whichever peer
		// answered.
		case TYPE_C2C_TIMEOUT:
			mCommandHandler.sendEmptyMessage(C2C_TIMEOUT);
			break;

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
			// is peerId match?
			String p = mPeer.getPeerId();
			// A reply from another peer is only logged and nothing is posted, so neither callback
			// runs for it.
			if(!p.equals(peerId)) {
				Log.e(TAG, "peerId is not match, send("+mPeer.getPeerId()+"), recv("+peerId+")");
			} else {
				/*
				 * 'msg' take the command. However, this parse needs check of exchanged protocol version.
				 * If version is not equals, it always has problem this.
				 */
				SparseArray<String> command = C2CCommander.parseProtocolCommand(msg, 16);
				BatteryCamParam bCamParam = new BatteryCamParam();

				// Tag must be same to 'BCAM_SET_ACK'.
				String t = command.get(0);
				// Header checks run in the order tag, item count, sequence, channel, purpose; the
				// first failure posts its error code, and the break leaves the switch without
				// posting a result.
				if(!t.equals("BCAM_SET_ACK")) {
					Log.e(TAG, "result: receive command tag is not unrocognized, msg("+msg+")");
					mCommandHandler.sendEmptyMessage(BCAM_CMDACK_UNCOGNIZED);
					break;
				}

				// Value count must be matched
				int cmdItemSize = command.size();
				// Only the four header items are required here. A missing setting item later comes
				// back as null, which Integer.valueOf rejects with NumberFormatException, so that
				// setting becomes DEFAULT_NOT_SETTING.
				if(cmdItemSize <= 3) { // just check try parsing
					Log.e(TAG, "result: receive command item size is not match. need size(3), msg("+msg+" ["+cmdItemSize+"])");
					mCommandHandler.sendEmptyMessage(ITEM_SIZE_NOT_MATCH);
					break;
				}

				// Sequence must be matched
				String s = command.get(1);
				// Compared as text against the decimal form, so sequence 12 matches "12" but not
				// "012" or " 12".
				if(!s.equals(String.valueOf(mSequence))) {
					Log.e(TAG, "result: receive 'sequence' is not match, send("+mSequence+"), recv("+s+")");
					mCommandHandler.sendEmptyMessage(SEQUENCE_NOT_MATCH);
					break;
				}
				
				// The channel must be matched
				String c = command.get(2);
				if(!c.equals(String.valueOf(mChannel))) {
					Log.e(TAG, "result: receive 'channel' is not match, send("+mChannel+"), recv("+c+")");
					mCommandHandler.sendEmptyMessage(CHANNEL_NOT_MATCH);
					break;
				}

				// The PURPOSE must be matched
				String pp = command.get(3);
				if(!pp.equals(String.valueOf(mPurpose))) {
					Log.e(TAG, "result: receive 'purpose' is not match, send("+mPurpose+"), recv("+pp+")");
					mCommandHandler.sendEmptyMessage(BCAM_PURPOSE_NOT_MATCH);
					break;
				}

				// Each block below parses one setting and keeps it only inside its allowed range,
				// otherwise it stores DEFAULT_NOT_SETTING. The break in a catch leaves only its
				// own do block, so later settings are still parsed. PIR sensitivity allows 0 to 5
				// inclusive.
				do { // PIR sensitivity
					try {
						int ps = Integer.valueOf((command.get(4)));
						if(ps > 5 || ps < 0) {
							Log.e(TAG, "result: 'PIR sensitivity' is not match specification ("+ps+")");
							ps = DEFAULT_NOT_SETTING;
						}
						bCamParam.setPirSensitivity(ps);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'PIR sensitivity' format fail, not numbers ("+command.get(4)+")");
						bCamParam.setPirSensitivity(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				do { // flip mode
					try {
						int flip = Integer.valueOf(command.get(5));
						if(flip != 0 && flip != 1) {
							Log.e(TAG, "result: 'flip mode' is not match specification ("+flip+")");
							flip = DEFAULT_NOT_SETTING;
						}
						bCamParam.setFlipMirrorEnabled(flip);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'flip mode' format fail, not numbers ("+command.get(5)+")");
						bCamParam.setFlipMirrorEnabled(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				do { // recording mode
					try {
						int rec = Integer.valueOf(command.get(6));
						if(rec != 0 && rec != 1) {
							Log.e(TAG, "result: 'recording mode' is not match specification ("+rec+")");
							rec = DEFAULT_NOT_SETTING;
						}
						bCamParam.setSDRecordEnabled(rec);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'recording mode' format fail, not numbers ("+command.get(6)+")");
						bCamParam.setSDRecordEnabled(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// Only 0, 1 and 2 are accepted.
				do { // night vision mode
					try {
						int nv = Integer.valueOf(command.get(7));
						if(nv != 0
								&& nv != 1
								&& nv != 2) {
							Log.e(TAG, "result: 'night vision mode' is not match specification ("+nv+")");
							nv = DEFAULT_NOT_SETTING;
						}
						bCamParam.setNightVision(nv);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'night vision mode' format fail, not numbers ("+command.get(7)+")");
						bCamParam.setNightVision(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// The range 20 to 180 is inclusive: 20 and 180 are kept, while 19 becomes -99.
				do { // recording duration
					try {
						int rdur = Integer.valueOf(command.get(8));
						if(rdur < 20 || rdur > 180) {
							Log.e(TAG, "result: 'recording duration' is not match specification ("+rdur+")");
							rdur = DEFAULT_NOT_SETTING;
						}
						bCamParam.setSDRecordDuration(rdur);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'recording duration' format fail, not numbers ("+command.get(8)+")");
						bCamParam.setSDRecordDuration(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// The range 1 to 99 is inclusive, so 0 and 100 are rejected.
				do { // BW level
					try {
						int bwl = Integer.valueOf(command.get(9));
						if(bwl < 1 || bwl > 99) {
							Log.e(TAG, "result: 'recording duration' is not match specification ("+bwl+")");
							bwl = DEFAULT_NOT_SETTING;
						}
						bCamParam.setBatteryWarmLevel(bwl);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'recording duration' format fail, not numbers ("+command.get(9)+")");
						bCamParam.setBatteryWarmLevel(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// Zero is accepted on its own, otherwise 30 to 180 inclusive: 0 and 30 are kept,
				// while 15 becomes -99.
				do { // awake duration
					try {
						int aw = Integer.valueOf(command.get(10));
						if(aw != 0 && (aw < 30 || aw > 180)) {
							Log.e(TAG, "result: 'awake duration' is not match specification ("+aw+")");
							aw = DEFAULT_NOT_SETTING;
						}
						bCamParam.setAwakeDuration(aw);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'awake duration' format fail, not numbers ("+command.get(10)+")");
						bCamParam.setAwakeDuration(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// The range 1 to 100 is inclusive.
				do { // battery life
					try {
						int bl = Integer.valueOf(command.get(11));
						if(bl < 1 || bl > 100) {
							Log.e(TAG, "result: 'battery life' is not match specification ("+bl+")");
							bl = DEFAULT_NOT_SETTING;
						}
						bCamParam.setBatteryLife(bl);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'battery life' format fail, not numbers ("+command.get(11)+")");
						bCamParam.setBatteryLife(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// Both bounds are exclusive, so -14 to 19 are kept and -15 or 20 become -99.
				do { // time zone
					try {
						int tz = Integer.valueOf(command.get(12));
						if(tz <= -15 || tz >= 20) {
							Log.e(TAG, "result: 'time zone' is not match specification ("+tz+")");
							tz = DEFAULT_NOT_SETTING;
						}
						bCamParam.setTimeZone(tz);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'time zone' format fail, not numbers ("+command.get(12)+")");
						bCamParam.setTimeZone(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// Only 1 or 2 is accepted.
				do { // power line
					try {
						int pl = Integer.valueOf(command.get(13));
						if(pl != 1 && pl != 2) {
							Log.e(TAG, "result: 'power line' is not match specification ("+pl+")");
							pl = DEFAULT_NOT_SETTING;
						}
						bCamParam.setPowerLine(pl);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'power line' format fail, not numbers ("+command.get(13)+")");
						bCamParam.setPowerLine(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// Any value from 0 upward is kept; only negative values are rejected.
				do { // notify duration
					try {
						int notifyDur = Integer.valueOf(command.get(14));
						if(notifyDur < 0) {
							Log.e(TAG, "result: 'notify duration' is not match specification ("+notifyDur+")");
							notifyDur = DEFAULT_NOT_SETTING;
						}
						bCamParam.setNotifyDuration(notifyDur);
					} catch (NumberFormatException e) {
						Log.e(TAG, "result: parse 'notify duration' format fail, not numbers ("+command.get(14)+")");
						bCamParam.setNotifyDuration(DEFAULT_NOT_SETTING);
						break;
					}
				} while(false);

				// An empty or missing nickname is logged but still stored as it is, which may be
				// null.
				do { // device nick name
					String nickName = command.get(15);
					if(TextUtils.isEmpty(nickName)) {
						// not criticize.
						Log.e(TAG, "result: 'device nickname' is empty");
					}
					bCamParam.setDeviceNickName(nickName);
				} while(false);

				// Success is posted with what set to the line id and obj set to the parsed
				// settings, and handleMessage treats it as success only when the line id is not
				// negative.
				Message pCmd = mCommandHandler.obtainMessage();
				pCmd.what = lineId;
				pCmd.obj = bCamParam;
				mCommandHandler.sendMessage(pCmd);
			}
			break;
		}
	}

	public final int getSequence() {
		return mSequence;
	}

	/**
	 * Changing the sequence after getMessage has been sent makes a reply to that message fail the
	 * sequence check.
	 */
	public final void setSequence(int sequence) {
		mSequence = sequence;
	}

	public final int getChannel() {
		return mChannel;
	}

	/**
	 * Changing the channel after sending has the same effect on the channel check.
	 */
	public final void setChannel(int channel) {
		mChannel = channel;
	}

	/** Handler for wrapping message events */
	private static class CommandHandler extends Handler {
		/**
		 * Holds a strong reference to the owning command for as long as the handler or any message
		 * queued for it is alive.
		 */
		private BatteryCamCommand mContext;

		public CommandHandler(BatteryCamCommand context) {
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Error codes must be negative and line ids non-negative for this split to work, and a
			// success message's obj must be a BatteryCamParam, as the cast assumes.
			if(msg.what >= 0) { // success
				mContext.onCommandSuccess(mContext, (BatteryCamParam) msg.obj); // real parameter for this command
			} else {
				mContext.onCommandFail(msg.what);
			}
		}
	}
}
