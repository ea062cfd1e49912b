/*
 * Sends a GET_DIR directory-listing request to one peer and checks the reply against that request.
 * getMessage builds the request text from the sequence, channel, path and offset fields.
 * onCommandResult later checks a reply against those same fields, stores the complete flag, file
 * count, raw list and parsed PlaybackFile entries, and posts exactly one message to
 * CommandHandler. The handler then calls onCommandSuccess or onCommandFail(code) on its Looper's
 * thread. Subclasses override those two hooks and read the rsp* getters and getFileList there.
 * Results are kept in fields, so a later reply overwrites the results of an earlier one.
 */
package com.pritafen.common.c2c;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.pritafen.common.Peer;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implementing ErrorCode brings the failure constants into scope. Each handled outcome of a
 * request ends up as a single message whose sign decides success or failure.
 */
public class GetDIRCommand implements C2CCommander.Command, C2CCommandTask.ProtocolCommandResponse, ErrorCode {
    private static final String TAG = GetDIRCommand.class.getSimpleName();

	public static int FORWARD_TYPE = 0;
	public static int BACK_TYPE = 1;

    /**
     * The constructor creates this with Handler's no-argument constructor, which binds it to the
     * calling thread's Looper. The command must therefore be built on a thread that has one, such
     * as the main thread.
     */
    private CommandHandler mCommandHandler;
    private Peer mPeer;

    // Request Parameter
    private int mSequence;
    private int mChannel;
    private String mPath;
    private int mOffset;

    // Response Result
    private boolean mRspComplete;
    /**
     * Integer.MIN_VALUE means no valid GET_DIR_ACK count has been stored yet. Otherwise it holds
     * the non-negative count reported by the peer.
     */
    private int mRspFileNum = Integer.MIN_VALUE;
    private String mRspFileList;
    /**
     * Integer.MIN_VALUE until a reply passes the header checks. It becomes 0 after an accepted
     * GET_DIR_ACK, or the peer's numeric code after a GET_DIR_ERROR.
     */
    private int mRspErrorCode = Integer.MIN_VALUE;
    private HashSet<String> mPaths = new HashSet<>();
    /**
     * Cleared and refilled on each accepted ACK. getFileList returns this same list, not a copy.
     */
    private ArrayList<PlaybackFile> mFileList = new ArrayList<>();

    /**
     * The path is not a constructor argument and stays null until setPath is called. Both
     * getMessage and the reply path check read it.
     */
    public GetDIRCommand(int sequence, int channel, @NonNull Peer peer) {
        mSequence = sequence;
        mChannel = channel;
        mPeer = peer;
        mCommandHandler = new CommandHandler(this);
    }

    /**
     * Runs on the handler's thread when the message `what` is zero or more. The default does
     * nothing, so callers subclass to receive results.
     */
    protected void onCommandSuccess(GetDIRCommand command) {}
    /**
     * Receives the negative code that decided the failure: an ErrorCode value or the transport's
     * send-fail msgId.
     */
    protected void onCommandFail(int why) {}

    @Override
    public final void onCommandSendFail(C2CCommandTask task, int lineId, int msgId) {
        // The transport's msgId becomes the message `what`. Only a negative msgId is reported
        // through onCommandFail; zero or more would be routed to onCommandSuccess.
        mCommandHandler.sendEmptyMessage(msgId);
    }

    @Override
    public final void onCommandResult(C2CCommandTask task, int commandLineId, int command_type, String peer_id,
                                      String command_message) {
        Log.v(TAG, "result: get command line ID(" + commandLineId + "), type(" + command_type + "), peerId(" + peer_id
                + "), msg(" + command_message + ")");

        // Transport-level outcomes are translated to ErrorCode values first. Any other type falls
        // to default, which treats command_message as the peer's protocol reply.
        switch (command_type) {
            case TYPE_C2C_REMOTE_UNREACHED:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_UNREACHED);
                break;
            case TYPE_C2C_REMOTE_NO_RESP:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_NO_RESP);
                break;
            case TYPE_C2C_FORBIDDEN:
                mCommandHandler.sendEmptyMessage(C2C_FORBIDDEN);
                break;
            case TYPE_UNKNOWN_CDM_ERR:
                mCommandHandler.sendEmptyMessage(C2C_COMMAND_ERROR);
                break;
            case TYPE_C2C_UNAUTHORIZED:
                mCommandHandler.sendEmptyMessage(C2C_UNAUTHORIZED);
                break;
            case TYPE_C2C_REMOTE_BUSY:
                mCommandHandler.sendEmptyMessage(C2C_REMOTE_BUSY);
                break;
            case TYPE_C2C_MSG_TOO_LARGE:
                mCommandHandler.sendEmptyMessage(C2C_MSG_TOO_LARGE);
                break;
            default:
                String peerId = mPeer.getPeerId();
                // Calling equals on our own peer id means a null peer_id counts as a mismatch
                // rather than throwing.
                if (!peerId.equals(peer_id)) {
                    Log.e(TAG, "result: peerId is not match, send(" + peerId + "), recv(" + peer_id + ")");
                    mCommandHandler.sendEmptyMessage(PEER_ID_NOT_MATCH);
                    break;
                }

                // Items are read by index: 0 tag, 1 sequence, 2 channel, 3 path, 4 offset, 5
                // complete flag or error code, 6 file count, 7 file list. An absent index yields
                // null.
                SparseArray<String> array = C2CCommander.parseProtocolCommand(command_message, 7);
                String array_tag = array.get(0);
                if (!array_tag.equals("GET_DIR_ACK") && !array_tag.equals("GET_DIR_ERROR")) {
                    Log.e(TAG, "result: receive command tag is not unrocognized, msg(" + command_message + ")");
                    mCommandHandler.sendEmptyMessage(GETDIR_CMDACK_UNCOGNIZED);
                    break;
                }
                // A GET_DIR_ERROR reply goes through the same header checks as an ACK before its
                // error code is read.
                boolean isSuccess = false;
                if (array_tag.equals("GET_DIR_ACK")) {
                    isSuccess = true;
                }

                // 校验头
                int array_size = array.size();
                // At least five items (indexes 0 to 4) must exist before the header fields are
                // read. Items 5 to 7 are not counted here.
                if (array_size <= 4) {
                    Log.e(TAG, "result: receive command item size is not match. need size(4), msg("
                            + command_message + " [" + array_size + "])");
                    mCommandHandler.sendEmptyMessage(ITEM_SIZE_NOT_MATCH);
                    break;
                }
                String seq_str = array.get(1);
                // The sequence is compared as text. For mSequence 7, a reply of "07" fails even
                // though it is numerically equal.
                if (!seq_str.equals(String.valueOf(mSequence))) {
                    Log.e(TAG, "result: receive 'sequence' is not match, send(" + mSequence + "), recv(" + seq_str + ")");
                    mCommandHandler.sendEmptyMessage(SEQUENCE_NOT_MATCH);
                    break;
                }
                String channel_str = array.get(2);
                if (!channel_str.equals(String.valueOf(mChannel))) {
                    Log.e(TAG, "result: receive 'channel' is not match, send(" + mChannel + "), recv(" + channel_str + ")");
                    mCommandHandler.sendEmptyMessage(CHANNEL_NOT_MATCH);
                    break;
                }
                String path_str = array.get(3);
                // String.valueOf turns an unset mPath into "null", so a request sent before
                // setPath matches only a reply path of "null".
                if (!path_str.equals(String.valueOf(mPath))) {
                    Log.e(TAG, "result: receive 'path' is not match, send(" + mPath + "), recv(" + path_str + ")");
                    mCommandHandler.sendEmptyMessage(GETDIR_PATH_NOT_MATCH);
                    break;
                }
                int rsp_offset;
                try {
                    // A non-numeric offset is reported as an offset mismatch, the same code as a
                    // wrong number.
                    rsp_offset = Integer.valueOf(array.get(4));
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "result: parse 'offset' format fail, not numbers (" + array.get(4) + ")");
                    mCommandHandler.sendEmptyMessage(GETDIR_OFFSET_NOT_MATCH);
                    break;
                }
                if (rsp_offset != mOffset) {
                    Log.e(TAG, "result: receive 'offset' is not match, send(" + mOffset + "), recv("
                            + rsp_offset + ")");
                    mCommandHandler.sendEmptyMessage(GETDIR_OFFSET_NOT_MATCH);
                    break;
                }

                // 失败响应
                if (!isSuccess) {
                    try {
                        // Item 5 holds the device's error code on this branch. A missing item is
                        // null, which Integer.valueOf rejects with NumberFormatException.
                        mRspErrorCode = Integer.valueOf(array.get(5));
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "result: parse 'error code' format fail, not numbers (" + array.get(5) + ")");
                        mCommandHandler.sendEmptyMessage(GETDIR_CMDACK_UNCOGNIZED);
                        break;
                    }
                    Log.e(TAG, "result: 'get_dir' is failed (" + mRspErrorCode + ")");
                    // Only 400, 403, 404 and 406 have their own codes; any other value becomes
                    // GETDIR_CMDACK_UNCOGNIZED. The raw value stays available from
                    // rspGetErrorCode.
                    switch (mRspErrorCode) {
                        case 400:
                            mCommandHandler.sendEmptyMessage(GETDIR_ERROR_FORMAT_INVALID);
                            break;
                        case 403:
                            mCommandHandler.sendEmptyMessage(GETDIR_ERROR_FORBIDDEN);
                            break;
                        case 404:
                            mCommandHandler.sendEmptyMessage(GETDIR_ERROR_PATH_NOT_EXIST);
                            break;
                        case 406:
                            mCommandHandler.sendEmptyMessage(GETDIR_ERROR_SDCARD_NOT_EXIST);
                            break;
                        default:
                            mCommandHandler.sendEmptyMessage(GETDIR_CMDACK_UNCOGNIZED);
                            break;
                    }
                    // Leaves the outer switch, so no success message follows the failure message
                    // just sent.
                    break;
                }
                mRspErrorCode = 0;

                // 校验complete
                try {
                    // The flag must be exactly 0 or 1. For example, "2" yields
                    // GETDIR_COMPLETE_UNEXPECTED, and a missing item (null) fails the parse with
                    // the same code.
                    int complete_num = Integer.valueOf(array.get(5));
                    if (complete_num == 0 || complete_num == 1) {
                        mRspComplete = (complete_num != 0);
                    } else {
                        Log.e(TAG, "result: 'complete' is not match specification (" + complete_num + ")");
                        mCommandHandler.sendEmptyMessage(GETDIR_COMPLETE_UNEXPECTED);
                        break;
                    }
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "result: parse 'complete' format fail, not numbers (" + array.get(5) + ")");
                    mCommandHandler.sendEmptyMessage(GETDIR_COMPLETE_UNEXPECTED);
                    break;
                }

                // 校验fileNum
                try {
                    // Any non-negative count is accepted. It is not compared with the number of
                    // entries parsed from the list below.
                    int fileNum = Integer.valueOf(array.get(6));
                    if (fileNum >= 0) {
                        mRspFileNum = fileNum;
                    } else {
                        Log.e(TAG, "result: 'fileNum' is not match specification (" + fileNum + ")");
                        mCommandHandler.sendEmptyMessage(GETDIR_FILENUM_UNEXPECTED);
                        break;
                    }
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "result: parse 'fileNum' format fail, not numbers (" + array.get(6) + ")");
                    mCommandHandler.sendEmptyMessage(GETDIR_FILENUM_UNEXPECTED);
                    break;
                }

                // The list is optional. A missing item is null, and TextUtils.isEmpty(null) is
                // true, so the result is an empty list with success still reported.
                String fileList = array.get(7);
                // 获取FileList
                mRspFileList = fileList;
                mFileList.clear();

                // An entry is parsed only if the list contains a ';' somewhere. "F|42.mp4" on its
                // own yields no entries, while "F|42.mp4;" yields one. With "D|sub;F|42.mp4;", the
                // trailing empty piece is dropped and two entries result.
                if (!TextUtils.isEmpty(fileList) && fileList.contains(";")) {
                    String [] files_text = fileList.split(";");
                    for (int i=0; i<files_text.length; i++) {
                        // Pieces without a '|' separator are skipped silently, so an entry without
                        // a type marker never reaches the list.
                        if (!files_text[i].contains("|")) {
                            continue;
                        }

                        PlaybackFile playbackFile = new PlaybackFile();
                        String[] file_item = files_text[i].split("\\|");
                        // Only the exact marker "F" means a file; any other marker, such as "D",
                        // makes a directory entry.
                        playbackFile.isFile = TextUtils.equals(file_item[0], "F");
                        playbackFile.fileName = file_item[1];
                        // Each entry gets the requested path, not a path carried in the entry.
                        playbackFile.filePath = mPath;
                        if (playbackFile.isFile) {
                            // The name is split on every '.'. In "42.mp4", date is 42 and
                            // fileExtra is "mp4". In "a.b.mp4", "a" is not numeric, so date
                            // becomes the current time in milliseconds and fileExtra is "b".
                            String[] filter_item = playbackFile.fileName.split("\\.");
                            try {
                                playbackFile.date = Long.valueOf(filter_item[0]);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "result: get data date name failed.");
                                playbackFile.date = System.currentTimeMillis();
                            }
                            if (filter_item.length > 1) {
                                playbackFile.fileExtra = filter_item[1];
                            }
                        }
                        mFileList.add(playbackFile);
                    }
                }

                // Success is posted with commandLineId as `what`. Because the handler tests the
                // sign, a negative line id would reach onCommandFail instead.
                mCommandHandler.sendEmptyMessage(commandLineId);
                break;
        }
    }

    @Override
    public final int getType() {
        return C2CCommander.Command.PROTOCOL;
    }

    @Override@Deprecated
    public final int getLineId() {
        // Protocol commands are matched by peer and sequence, not by line id, so a fixed
        // Integer.MIN_VALUE is returned.
        return Integer.MIN_VALUE;
    }

    @Override
    public final Peer getPeer() {
        return mPeer;
    }

    @Override@Deprecated
    public final String getTag() {
        return "";
    }

    @Override
    public final String getMessage() {
        // For sequence 3, channel 0, path "/sd/rec" and offset 20, the result is
        // "GET_DIR=3;0;/sd/rec;20;". Each field, including the last, ends with ';'.
        String seq = mSequence + ";";
        String channel = mChannel + ";";
        String path = mPath + ";";
        String offset = mOffset + ";";
        return "GET_DIR=" + seq + channel + path + offset;
    }

    public final int getSequence() {
        return mSequence;
    }

    /**
     * The reply checks read the current field values, so changing sequence, channel, path or
     * offset after sending makes the matching reply fail with a mismatch code.
     */
    public final void setSequence(int sequence) {
        mSequence = sequence;
    }

    public final int getChannel() {
        return mChannel;
    }

    public final void setChannel(int channel) {
        mChannel = channel;
    }

    public final String getPath() {
        return mPath;
    }

    public final void setPath(String path) {
        mPath = path;
    }

    public final int getOffset() {
        return mOffset;
    }

    public final void setOffset(int offset) {
        mOffset = offset;
    }

    /**
     * Stays false until an accepted ACK carries complete 1. It also keeps the last accepted value
     * across later failed replies.
     */
    public final boolean rspGetComplete() {
        return mRspComplete;
    }

    /**
     * Integer.MIN_VALUE means no accepted count yet.
     */
    public final int rspGetFileNum() {
        return mRspFileNum;
    }

    /**
     * The unparsed item 7 from the last accepted ACK. It may be null when the reply omitted it.
     */
    public final String rspGetFileList() {
        return mRspFileList;
    }

    public final int rspGetErrorCode() {
        return mRspErrorCode;
    }

    /**
     * Returns the live list, which the next accepted ACK clears and refills.
     */
    public final ArrayList<PlaybackFile> getFileList() {
        return mFileList;
    }


    /**
     * Static, so the handler holds the command only through mContext. The sign of `what` is the
     * only thing it inspects.
     */
    private static class CommandHandler extends Handler {
        private GetDIRCommand mContext;

        public CommandHandler(GetDIRCommand context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;
            // Zero counts as success, as do positive values such as a line id.
            if (msgId >= 0) {
                mContext.onCommandSuccess(mContext);
            } else {
                mContext.onCommandFail(msgId);
            }
        }
    }

    /**
     * One listing entry. Parcelable lets a list of entries be passed through an Intent or Bundle.
     */
    public static class PlaybackFile implements Parcelable{
        boolean isFile = false;
        String fileName = "";
        String filePath = "";
        String fileExtra = "";
        /**
         * The numeric part of a file name before its first dot. If that part is not numeric, it is
         * the time the entry was parsed. Directories keep 0.
         */
        long date;

        public boolean isFile() {
            return isFile;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileExtra() {
            return fileExtra;
        }

        public String getFilePath() {
            return filePath;
        }

        public long getDate() {
            return date;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor below;
            // reordering either one corrupts unparcelled entries.
            dest.writeByte((byte)(this.isFile ? 1:0));
            dest.writeString(this.fileName);
            dest.writeString(this.filePath);
            dest.writeString(this.fileExtra);
            dest.writeLong(this.date);
        }

        protected PlaybackFile(Parcel in) {
            this.isFile =0 != in.readByte();
            this.fileName = in.readString();
            this.filePath = in.readString();
            this.fileExtra = in.readString();
            this.date = in.readLong();
        }

        /**
         * Parcelable requires this static CREATOR field to rebuild entries from a Parcel.
         */
        public static final Parcelable.Creator<PlaybackFile> CREATOR = new Creator<PlaybackFile>() {
            @Override
            public PlaybackFile createFromParcel(Parcel in) {
                return new PlaybackFile(in);
            }

            @Override
            public PlaybackFile[] newArray(int size) {
                return new PlaybackFile[size];
            }
        };

        /**
         * Used by the reply parser; the fields keep their defaults until filled.
         */
        public PlaybackFile() {

        }
    }
}
