/*
 * Opens a connection to a peer, waits until its first video frame decodes, then hands the live or
 * playback line to the monitor screen. doInBackground runs up to three blocking waits in order: up
 * to 30 s for the background service to report ready (only when it is not already running), up to
 * 120 s for the connector's result, and up to 30 s for the first decoded frame. Each wait ends by
 * timeout or by notify on the object it waits on: the Receiver, the connector (from its own
 * callbacks and from onCancel), and the decode callback. mLineId carries the outcome between
 * threads, and onPostExecute then opens MonitorActivity or shows an error dialog.
 */
package com.pritafen.easyipbattery.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.AppUtils;
import com.pritafen.common.Peer;
import com.pritafen.common.c2c.C2CPeerConnector;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.codec.MediaDecoder;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.Application;
import com.pritafen.easyipbattery.std.MainService;
import com.pritafen.easyipbattery.std.MonitorActivity;

public class ConnectPeerTask extends AsyncTask<ConnectParam, Integer, Void> implements DialogInterface.OnCancelListener, C2CHandle.MediaStreamCallback {
    private final String TAG = ConnectPeerTask.class.getSimpleName();
    /**
     * Timeouts in seconds; each is multiplied by 1000 when passed to wait or start, e.g.
     * CONNECT_TIMEOUT gives 120000 ms.
     */
    private static final int STREAM_TIMEOUT = 30;
    private static final int CONNECT_TIMEOUT = 120;
    private static final int INITIAL_TIMEOUT = 30;

    private Activity mActivity;
    private C2CPeerConnector mC2CPeerConnector;
    private WaitDialog mProgressDialog = null;
    /**
     * Line id from the connector: 0 or more is a usable line, other negative values are error
     * codes mapped in onPostExecute, and Integer.MIN_VALUE means no line yet or cancelled.
     */
    private int mLineId = Integer.MIN_VALUE;
    /**
     * Set when the connector cancels on timeout; onPostExecute then shows nothing, since
     * onConnectCancelled has already raised its own Retry/Cancel dialog.
     */
    private boolean mIsTimeout = false;
    private boolean mIsPlayBack = false;
    private ConnectParam mConnectParam;
    private MediaDecoder mMediaDecoder;
    private Receiver mReceiver;

    public ConnectPeerTask(Activity activity) {
        mActivity = activity;

        // Inside these callbacks synchronized(this) locks the connector object itself, which is
        // the monitor doInBackground waits on for the connect result.
        mC2CPeerConnector = new C2CPeerConnector() {
            @Override
            protected void onPreparedConnection(int lineId, Peer peer) {
                Log.e(TAG, "0 onPreparedConnection lineId = " + lineId);

                mIsTimeout=false;            //prepare connect 成功, 重置timeout狀態
                mLineId=lineId;

                // Only a failed prepare (negative id) wakes doInBackground early; on success the
                // wait goes on until onConnectResult.
                if(mLineId<0){
                    synchronized (this){this.notify();}
                }
                Log.e(TAG, "1 onPreparedConnection lineId = " + lineId);
            }

            @Override
            protected void onConnectResult(int lineId, int transmissionMode, Peer peer) {
                Log.e(TAG, "connect result, lineId=" + lineId);
                mLineId=lineId;
                if(mLineId >= 0){
                    // On success, incoming streams are routed to this task and the decoder is
                    // started with the first-frame callback, so the third wait in doInBackground
                    // can end on the first decoded frame.
                    C2CProcess c2c = C2CProcess.getInstance();
                    c2c.setMediaStreamCallback(ConnectPeerTask.this);

                    Log.e(TAG, "decode initialize 0");
                    mMediaDecoder = MediaDecoder.getInstance();
                    mMediaDecoder.initialize(false);
                    mMediaDecoder.addVideoDecodeCallback(mVideoDecodeCallback);
                    mMediaDecoder.startProcess();
                    Log.e(TAG, "decode initialize 1");
                }
                // Notifies on success and failure alike, ending the 120 s wait.
                synchronized (this){this.notify();}
            }

            @Override
            protected void onConnectCancelled(Peer peer, boolean timeout) {
                Log.e(TAG, "onConnectCancelled");

                C2CProcess c2c=C2CProcess.getInstance();
                // Terminates the line recorded so far; mLineId is only cleared at the end of this
                // method.
                c2c.terminate(mLineId);

                mIsTimeout= timeout;
                // On timeout the user chooses Retry, which runs a new ConnectPeerTask with the
                // same ConnectParam, or Cancel, which closes the activity only when isFinish is
                // set.
                if(timeout) {
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.Error)
                            .setMessage(mActivity.getString(R.string.Connect_Fail)+ " ("+mLineId+")\n"
                                    + mActivity.getString(R.string.Timeout)
                                    + "\nServer no response.")
                            .setCancelable(false)
                            .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ConnectPeerTask(mActivity).execute(mConnectParam);
                                }
                            })
                            .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
                                    if(mConnectParam.isFinish()){
                                        mActivity.finish();
                                    }
                                }
                            })
                            .show();
                }else{
                    // Without a timeout the waiting background thread is woken at once, and the
                    // activity is closed if the caller asked for it.
                    synchronized (this) {this.notify();}

                    Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
                    if(mConnectParam.isFinish()){
                        mActivity.finish();
                    }

                }
                // With mLineId at MIN_VALUE, onPostExecute takes its failure branch unless
                // mIsTimeout suppresses it.
                mLineId=Integer.MIN_VALUE;
            }
        };
    }

    @Override
    protected void onPreExecute() {
        Log.e(TAG, "onPreExecute");
        // The dialog can be cancelled with back but not by touching outside; cancelling routes to
        // onCancel, which wakes the connect and stream waits.
        mProgressDialog = new WaitDialog(mActivity, R.string.Initializing_Dot3);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(ConnectParam... params) {
        Log.e(TAG, "doInBackground");

        // Starting the service is skipped when it already runs; otherwise the receiver is
        // registered before startService so the ready broadcast is listened for from the start,
        // and it is unregistered whether the wait ended by broadcast or by the 30 s timeout.
        boolean running = AppUtils.isServiceRunning(mActivity, MainService.class);
        if(!running) {
            Log.e(TAG, "step 1");
            mReceiver = new Receiver();
            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(mActivity);
            broadcast.registerReceiver(mReceiver, new IntentFilter(MainService.ACTION_SERVICE_READY));
            mActivity.startService(new Intent(mActivity, MainService.class));
            synchronized (mReceiver) {
                try {
                    mReceiver.wait(INITIAL_TIMEOUT*1000);        //wait for the service to be ready
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            broadcast.unregisterReceiver(mReceiver);
        }

        mConnectParam= params[0];
        // An empty filename means live view; otherwise path, filename and option ask the connector
        // for playback, and mIsPlayBack later goes to the monitor as its mode extra.
        if(mConnectParam.getFilename().isEmpty()){
            mIsPlayBack = false;
            mC2CPeerConnector.start(mConnectParam.getPeer(), CONNECT_TIMEOUT*1000);
        }else{
            mIsPlayBack = true;
            mC2CPeerConnector.start(mConnectParam.getPeer(), CONNECT_TIMEOUT*1000,
                                    mConnectParam.getPath(),
                                    mConnectParam.getFilename(),
                                    mConnectParam.getOption());
        }

        Log.e(TAG, "step 2");
        // Event 1 switches the dialog text to connecting and event 2 to streaming, as handled in
        // onProgressUpdate.
        publishProgress(1);
        synchronized (mC2CPeerConnector){
            try {
                mC2CPeerConnector.wait(CONNECT_TIMEOUT*1000);     //wait for connect result
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a usable line waits for the first frame; the finally block tears down the decoder
        // and detaches the stream callback whether the frame arrived, the wait timed out, or
        // onCancel woke it.
        if(mLineId >= 0){
            Log.e(TAG, "step 3 = "+mLineId);
            publishProgress(2);
            try {
                synchronized (mVideoDecodeCallback) {
                    mVideoDecodeCallback.wait(STREAM_TIMEOUT*1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Locks the task, the same monitor as receiveVideoStream and onCancel, so no frame
                // is fed to a decoder while it is being released; the null check and reset under
                // the lock let only the first of this block and onCancel release it.
                synchronized (this) {
                    if(mMediaDecoder!=null) {
                        mMediaDecoder.stopProcess();
                        mMediaDecoder.removeVideoDecodeCallback(mVideoDecodeCallback);
                        mMediaDecoder.release();
                        mMediaDecoder=null;
                    }
                    C2CProcess.getInstance().setMediaStreamCallback(null);
                }
            }
            Log.e(TAG, "step 4");
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int event = values[0];
        if(event==1){
            mProgressDialog.setText(mActivity.getString(R.string.ConnectingDot3));
        }else if(event==2){
            mProgressDialog.setText(mActivity.getString(R.string.StreamingDot3));
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.e(TAG, "onPostExecute");

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if(!mIsTimeout) {
            Log.e(TAG, "end= "+mLineId);
            // When the caller asked for it, the current activity is finished before
            // MonitorActivity starts with the peer, line id and playback flag as extras.
            if(mLineId >=0) {
                //mLineId is greater than or equal to 0, start monitoring
                if(mConnectParam.isFinish()) {
                    mActivity.finish();
                }
                mActivity.startActivity(new Intent(mActivity, MonitorActivity.class)
                        .putExtra("peer", (Parcelable) mConnectParam.getPeer())
                        .putExtra("line.id", mLineId)
                        .putExtra("mode", mIsPlayBack));
            }else{
                //mLineId is less than 0, notify connection failed
                String errorMsg;
                // Maps known line-id codes to messages. C2C_BAD_MESSAGE and any other code show
                // Unknown_Reason. The raw code is appended to the message either way.
                switch (mLineId){
                    case C2CPeerConnector.C2C_TIMEOUT:{
                        errorMsg = mActivity.getString(R.string.Timeout);
                        break;
                    }
                    case C2CPeerConnector.C2C_RECV_404:{
                        errorMsg = mActivity.getString(R.string.Camera_Offline);
                        break;
                    }
                    case C2CPeerConnector.C2C_RECV_BUSY:{
                        errorMsg = mActivity.getString(R.string.Camera_Busy);
                        break;
                    }
                    case C2CPeerConnector.C2C_NOANSWER:{
                        errorMsg = mActivity.getString(R.string.Camera_No_Response);
                        break;
                    }
                    case C2CPeerConnector.C2C_UNAUTHORIZED:{
                        errorMsg = mActivity.getString(R.string.Unauthorized);
                        break;
                    }
                    case C2CPeerConnector.C2C_BAD_MESSAGE:{
                        errorMsg = mActivity.getString(R.string.Unknown_Reason);
                        break;
                    }
                    default:
                        errorMsg = mActivity.getString(R.string.Unknown_Reason);
                }

                // Skips the dialog when the activity is already finishing, as it is after
                // onCancel, whose MIN_VALUE line id would otherwise lead here.
                if (!mActivity.isFinishing()){
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.Error)
                            .setMessage(errorMsg+ " "+mLineId)
                            .setCancelable(false)
                            .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
                                    if(mConnectParam.isFinish()){
                                        mActivity.finish();
                                    }
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.e(TAG, "onCancel");
        // Marks cancellation first, then cancels the connector and wakes both the connect and
        // stream waits so doInBackground returns promptly; the decoder is released under the task
        // lock, and whichever of this and doInBackground runs second finds mMediaDecoder null.
        mLineId=Integer.MIN_VALUE;
        synchronized (mC2CPeerConnector) {
            mC2CPeerConnector.cancel();
            mC2CPeerConnector.notify();
            Application.setNotificationProcess(true, C2CPeerConnector.class.getSimpleName());
        }
        synchronized (mVideoDecodeCallback){
            mVideoDecodeCallback.notify();
        }
        synchronized (this) {
            if(mMediaDecoder!=null) {
                mMediaDecoder.stopProcess();
                mMediaDecoder.removeVideoDecodeCallback(mVideoDecodeCallback);
                mMediaDecoder.release();
                mMediaDecoder=null;
            }
        }
        mActivity.finish();
    }

    /**
     * The first-frame callback locks this callback object, the monitor doInBackground waits on for
     * up to 30 s; other decoded frames are ignored.
     */
    private MediaDecoder.VideoDecodeCallback mVideoDecodeCallback= new MediaDecoder.VideoDecodeCallback(){
        @Override
        public void onVideoDecoded(byte[] data, int dataLen, int width, int height) {
        }
        @Override
        public void onFirstFrameDecoded(byte[] data, int dataLen, int w, int h) {
            synchronized (this) {
                this.notify();
            }
        }
    };

    /**
     * Notifies on itself, the object doInBackground waits on, and only for the service-ready
     * action.
     */
    private class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MainService.ACTION_SERVICE_READY.equals(action)) {
                synchronized (this) {
                    this.notify();
                }
            }
        }
    }

    /**
     * Runs under the task lock shared with decoder teardown and feeds frames only while a started
     * decoder exists; any other frame is dropped.
     */
    @Override
    public synchronized void receiveVideoStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp, int frameRate, int frameType, int frameSeq){
        if(mMediaDecoder!=null && mMediaDecoder.isStarted()) {
            mMediaDecoder.putVideoFrameDecode(data, dataLen, payloadType, timestamp, frameRate, frameType, frameSeq);
        }
    }
    @Override
    public void receiveAudioStream(int lineId, byte[] data, int dataLen, int payloadType, int timestamp, int frameSeq){}

}
