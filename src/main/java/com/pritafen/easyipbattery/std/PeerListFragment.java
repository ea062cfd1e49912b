/*
 * Lists saved peers from PeerManager and, on a tap, connects to the chosen peer. Once the first
 * video frame decodes, it hands the open line to MonitorActivity. onResume rebuilds the rows in
 * peer order, so a row position indexes mPeers directly. PeerConnector drives the connection
 * behind a cancellable wait dialog; on success it creates a VideoDecoder that feeds incoming video
 * into the shared MediaDecoder, and the first decoded frame stops decoding and starts
 * MonitorActivity with the peer and line id. Application.setNotificationProcess is passed false
 * when an attempt starts, and true on failure, on cancel and when onPause releases a decoder.
 */
package com.pritafen.easyipbattery.std;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CPeerConnector;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.codec.MediaDecoder;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.std.setup.CameraSetupActivity;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.util.ArrayList;
import java.util.List;

public class PeerListFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = PeerListFragment.class.getSimpleName();

    /**
     * Filled in onResume; onItemClick and onSetupItemClick index it by row position, which relies
     * on mListItems being built in the same order.
     */
    private Peer[] mPeers;
    private List<SparseArray<Object>> mListItems;
    private Adapter mAdapter;
    private PeerConnector mPeerConnector;
    private VideoDecoder mVideoDecoder;

    /**
     * Created for each attempt in onPreparedConnection, then reused by later callbacks to change
     * its text or dismiss it.
     */
    private WaitDialog mConnectDialog;

    /**
     * Set in onViewCreated; showEmptyView does nothing before then because getListView needs the
     * created view.
     */
    private boolean mIsViewCreated = false;


    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Taps during a connection attempt are ignored, so only one attempt runs at a time.
        if (!mPeerConnector.isConnecting()) {
            Peer peer = mPeers[position];
            mPeerConnector.start(peer);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A NullPointerException here is only logged, leaving any field after the throwing line
        // null.
        try {
            mListItems = new ArrayList<SparseArray<Object>>();
            mAdapter = new Adapter(getActivity(), mListItems);
            mPeerConnector = new PeerConnector();
        } catch (NullPointerException ne) {
            Log.e(TAG, "NullPointerException:" + ne.toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.peer_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsViewCreated = true;

        View emptyView = view.findViewById(android.R.id.empty);
        getListView().setEmptyView(emptyView);

        // Levels above 20 use the two-argument getDrawable with a null theme, which exists from
        // API 21; older levels use the one-argument form.
        if ( Build.VERSION.SDK_INT > 20 ) {
            getListView().setDivider(getResources().getDrawable(R.drawable.list_bar, null));
        }else {
            getListView().setDivider(getResources().getDrawable(R.drawable.list_bar));
        }

        getListView().setAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rows are rebuilt on every resume, so peers added or removed elsewhere show up when
        // the fragment returns.
        mListItems.clear();
        try {
            PeerManager peerMgr = PeerManager.getInstance(getActivity());
            mPeers = peerMgr.getPeers();
            if (mPeers.length == 0) {
                showEmptyView(true);
            } else {
                showEmptyView(false);
            }
            for (Peer peer : mPeers) {
                // Keys 0, 1 and 2 hold the thumbnail, description and peer id that the row adapter
                // reads; key 0 is left out when the peer has no thumbnail, so the default image is
                // drawn.
                SparseArray<Object> map = new SparseArray<Object>(3);
                byte[] binary = peer.getThumbnail();
                if (binary != null) {
                    BitmapDrawable thumbnail = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(binary, 0, binary.length));
                    map.put(0, thumbnail);
                }
                map.put(1, peer.getDescription());
                map.put(2, peer.getPeerId());

                mListItems.add(map);
            }
        }catch (NullPointerException ne){
            Log.e(TAG, "NullPointerException:" + ne.toString());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen ends any pending attempt: the dialog is closed and a running
        // connection is cancelled.
        if ( mConnectDialog != null && mConnectDialog.isShowing() ) {
            mConnectDialog.dismiss();
        }
        if (mPeerConnector.isConnecting()) {
            mPeerConnector.cancel();
        }
        // A non-null value means no frame has been handed off yet, since onFirstFrameDecoded
        // clears the field; release then stops decoding and terminates the line.
        VideoDecoder videoDecoder = mVideoDecoder;
        if (videoDecoder != null) {
            videoDecoder.release();
            Application.setNotificationProcess(true,PeerListFragment.class.getSimpleName());
        }
    }

    /**
     * Passing true fills the empty view with the no-device text and image, and false blanks both;
     * the list shows that view only while the adapter has no rows.
     */
    public void showEmptyView(boolean flag) {
        if (mIsViewCreated) {
            View emptyView = getListView().getEmptyView();
            TextView emptyTextView = (TextView) emptyView.findViewById(R.id.camera_empty_text);
            ImageView imageView = (ImageView) emptyView.findViewById(R.id.camera_empty_image);
            if (!flag) {
                emptyTextView.setText("");
                imageView.setBackground(null);
            } else {
                emptyTextView.setText(R.string.No_Device);
                imageView.setBackground(getResources().getDrawable(R.drawable.noalert));
            }
        }
    }

    private class Adapter extends PeerListAdapter {
        public Adapter(Context context, List<SparseArray<Object>> list) {
            super(context, list);
        }

        @Override
        public void onSetupItemClick(int position, View v) {
            // Opens CameraSetupActivity for the peer at this row, passed as a Parcelable extra
            // named peer, with a slide transition.
            Peer peer = mPeers[position];

            startActivity(new Intent(getActivity(), CameraSetupActivity.class).putExtra("peer", (Parcelable) peer));
            getActivity().overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
        }
    }

    private class PeerConnector extends C2CPeerConnector implements DialogInterface.OnCancelListener {
        /**
         * 60 * 1000 = 60000, the timeout handed to C2CPeerConnector.start.
         */
        static final int CONNECT_TIMEOUT = 60 * 1000;

        public void start(Peer peer) {
            // Turned off here and turned back on by the failure and cancel paths below, or by
            // onPause.
            Application.setNotificationProcess(false,PeerListFragment.class.getSimpleName());
            super.start(peer, CONNECT_TIMEOUT);
        }

        /**
         * Shows a cancellable wait dialog with this connector as its cancel listener, so
         * dismissing it with back calls onCancel; touches outside it do not cancel.
         */
        @Override
        protected void onPreparedConnection(int lineId, Peer peer) {
            try{
                mConnectDialog = new WaitDialog(getActivity(), R.string.ConnectingDot3);
                mConnectDialog.setCancelable(true);
                mConnectDialog.setCanceledOnTouchOutside(false);
                mConnectDialog.setOnCancelListener(this);
                mConnectDialog.show();
            }catch(NullPointerException ne){
                Log.e(TAG, "NullPointerException:" + ne.toString());
            }
        }

        @Override
        protected void onConnectResult(int lineId, int txMode, Peer peer) {
            // A non-negative lineId is the open line; a negative one is an error code, which
            // processConnectFail turns into a message.
            if ( lineId >= 0 ) {
                // The dialog stays up with new text until onFirstFrameDecoded dismisses it.
                mConnectDialog.setText(getString(R.string.StreamingDot3));

                mVideoDecoder = new VideoDecoder(lineId, peer);
            } else {
                mConnectDialog.dismiss();

                processConnectFail(lineId, peer);
            }
        }

        @Override
        protected void onConnectCancelled(Peer peer, boolean timeout) {
            // The timeout flag separates an expired attempt from a user cancel and picks the toast
            // text; no toast is shown once the fragment is detached from its activity.
            mConnectDialog.dismiss();
            try {
                Context context = getActivity();
                if (context != null) {
                    if (!timeout) {
                        Toast.makeText(context, R.string.UserCancel, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.Timeout, Toast.LENGTH_SHORT).show();
                    }
                }
            }catch(NullPointerException ne){
                Log.e(TAG, "NullPointerException:" + ne.toString());
            }
            Application.setNotificationProcess(true,PeerListFragment.class.getSimpleName());
        }

        /**
         * Maps the known C2C error constants to messages and falls back to an unknown-reason text;
         * the alert appends the raw code after the message, so codes without a constant can still
         * be read.
         */
        private void processConnectFail(int errCode, Peer peer) {
            String errMsg;
            switch (errCode) {
                case C2C_RECV_404:
                    errMsg = getString(R.string.Camera_Offline);
                    break;
                case C2C_TIMEOUT:
                    errMsg = getString(R.string.Timeout);
                    break;
                case C2C_RECV_BUSY:
                    errMsg = getString(R.string.Camera_Busy);
                    break;
                case C2C_NOANSWER:
                    errMsg = getString(R.string.Camera_No_Response);
                    break;
                case C2C_UNAUTHORIZED:
                    errMsg = getString(R.string.Unauthorized);
                    break;
                default:
                    errMsg = getString(R.string.Unknown_Reason);
            }
            try{
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.Error)
                        .setMessage(errMsg + " " + errCode)
                        .setCancelable(false)
                        .setNegativeButton(R.string.OK, null)
                        .show();
            }catch(NullPointerException  ne){
                Log.e(TAG, "NullPointerException:" + ne.toString());
            }
            Application.setNotificationProcess(true,PeerListFragment.class.getSimpleName());
        }

        /**
         * For camera dialog.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancels the attempt first, then releases a decoder if the line was already open,
            // which terminates that line; the toast appears only in that second case.
            cancel();
            try{
                if (mVideoDecoder != null) {
                    Toast.makeText(getActivity(), R.string.UserCancel, Toast.LENGTH_SHORT).show();
                    mVideoDecoder.release();
                }
            }catch(NullPointerException  ne){
                Log.e(TAG, "NullPointerException:" + ne.toString());
            }
            Application.setNotificationProcess(true,PeerListFragment.class.getSimpleName());
        }
    }

    /**
     * Lives from a successful connect until the first decoded frame or a release, whichever comes
     * first; both clear mVideoDecoder.
     */
    private class VideoDecoder implements C2CHandle.MediaStreamCallback, MediaDecoder.VideoDecodeCallback {
        private C2CProcess c2c;
        private MediaDecoder decoder;
        /**
         * Overwritten in the constructor with the connected line.
         */
        private int lineId = Integer.MIN_VALUE;
        private Peer peer;

        public VideoDecoder(int lineId, Peer peer) {
            this.lineId = lineId;
            this.peer = peer;

            // C2CProcess and MediaDecoder are both obtained through getInstance, and this object
            // registers as their callback; it unregisters in both release and onFirstFrameDecoded.
            c2c = C2CProcess.getInstance();
            c2c.setMediaStreamCallback(this);
            decoder = MediaDecoder.getInstance();
            decoder.initialize(false);
            decoder.addVideoDecodeCallback(this);
            decoder.startProcess();
        }

        /**
         * Takes decoder under the lock of onFirstFrameDecoded, and does nothing once decoder is
         * null. This means a cancel after hand-off does not terminate the line that MonitorActivity
         * received. The decoder is stopped outside the lock, which its worker may be waiting for.
         */
        public void release() {
            MediaDecoder decoder;
            synchronized (this) {
                decoder = this.decoder;
                this.decoder = null;
            }
            if (decoder != null) {
                decoder.stopProcess();
                decoder.release();
                c2c.setMediaStreamCallback(null);
                c2c.terminate(lineId);

                mVideoDecoder = null;
            }
        }

        @Override
        public void receiveVideoStream(int lineId, byte[] image, int length, int payloadType, int timestamp,
                int frameRate, int frameType, int frameSeq) {
            // The field is read once into a local, so a concurrent release or hand-off that nulls
            // it does not affect this call; frames are passed on only while the decoder reports it
            // is started, checked under the decoder's own lock.
            MediaDecoder decoder = this.decoder;
            if (decoder != null) {
                synchronized (decoder) {
                    if (decoder.isStarted()) {
                        decoder.putVideoFrameDecode(image, length, payloadType, timestamp, frameRate, frameType, frameSeq);
                    }
                }
            }
        }

        /**
         * Later frames are ignored here; only the first decoded frame is used.
         */
        @Override
        public void onVideoDecoded(byte[] yuv, int length, int cols, int rows) {

        }

        @Override
        public synchronized void onFirstFrameDecoded(byte[] yuv, int length, int cols, int rows) {
            mConnectDialog.dismiss();

            // The null check runs under the same lock as release, so only the first of the two
            // acts; here decoding stops and both callbacks are removed, but the line is not
            // terminated, so MonitorActivity receives it open through the line.id extra.
            if (decoder != null) {
                decoder.stopProcess();
                decoder.removeVideoDecodeCallback(this);
                decoder = null;
                c2c.setMediaStreamCallback(null);
                c2c = null;
                mVideoDecoder = null;
                try{
                    startActivity(new Intent(getActivity(), MonitorActivity.class).putExtra("peer", (Parcelable) peer).putExtra("line.id", lineId));
                }catch (NullPointerException ne){
                    Log.e(TAG, "NullPointerException:" + ne.toString());
                }
            }
        }

        @Override
        public void receiveAudioStream(int lineId, byte[] audio, int length, int payloadType, int timestamp, int frameSeq) {
        }
    }
}
