/*
 * Inflates a row of snapshot, mute, microphone and record buttons plus a recording-time label, and
 * routes the button clicks to abstract callbacks implemented by a subclass. Each click flips the
 * button's selected state first and flips it back if the callback returns false, so the state
 * shows the last action the subclass accepted. doSnapshot runs a SnapshotTask whose result is
 * shown in a toast and which then clears the snapshot button. start and stopRecordingTimer drive a
 * one-second timer, shared by all instances, that writes hh:mm:ss into the label.
 */
package com.pritafen.easyipbattery.std;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.SnapshotTask;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Common controller, include abstract functions for custom
 *
 */
abstract class MonitorController {
    private static final String TAG= MonitorController.class.getSimpleName();
    
    private Context mContext;
    private View mView;
    private ImageButton mBtnSnapshot, mBtnMute, mBtnMic, mBtnRecord;
    private TextView mTextRecordTime;

    /**
     * One listener serves all four buttons and tells them apart by identity.
     */
    private ButtonListener mBtnListener;

    public Context getContext(){
        return mContext;
    }
    /**
     * The toast and the snapshot button reset happen in Snapshot.onPostExecute once the task
     * finishes.
     */
    public void doSnapshot(String peerId, Bitmap bitmap){
        new Snapshot(mContext, peerId, bitmap).execute();
    }
    /**
     * Changes only the selected state; onMicEnabled is not called.
     */
    public void setMicrophoneButtonSelected(boolean isSelect){
        mBtnMic.setSelected(isSelect);
    }
    /**
     * Goes through ButtonListener, so onMicEnabled is called and may undo the toggle.
     */
    public void performMicrophoneButtonClick(){
        mBtnMic.performClick();
    }
    @SuppressWarnings("WeakerAccess")
    public MonitorController(Context context) {
        mContext= context;
        // Inflated without a parent, so the caller must add getView() to its own layout.
        mView= View.inflate(mContext, R.layout.std_monitor_controller, null);
        mBtnSnapshot = (ImageButton) mView.findViewById(R.id.btn_snapshot);
        mBtnListener= new ButtonListener();
        mBtnSnapshot.setOnClickListener(mBtnListener);
        mBtnMute = (ImageButton) mView.findViewById(R.id.btn_mute);
        mBtnMute.setOnClickListener(mBtnListener);
        mBtnMic = (ImageButton) mView.findViewById(R.id.btn_mic);
        mBtnMic.setOnClickListener(mBtnListener);
        mBtnRecord = (ImageButton) mView.findViewById(R.id.btn_record);
        mBtnRecord.setOnClickListener(mBtnListener);
        mTextRecordTime= (TextView)mView.findViewById(R.id.tv_record_time);
    }

    @SuppressWarnings("WeakerAccess")
    public View getView(){
        return mView;
    }
    public void setVisibility(int visible){
        mView.setVisibility(visible);
    }
    @SuppressWarnings("unused")
    public void startRecordingTimer(){
        // A second start while the shared timer exists schedules nothing new, but the label is
        // still made visible.
        RecordingTimer.schedule(mTextRecordTime);
        mTextRecordTime.setVisibility(View.VISIBLE);
    }
    @SuppressWarnings("unused")
    public void stopRecordingTimer(){
        // Cancelling and clearing the shared timer means the next start uses a new task counting
        // from 00:00:00.
        RecordingTimer.stop();
        mTextRecordTime.setVisibility(View.INVISIBLE);
    }

    /**
     * must implement a callback function of snapshot button on clicked
     *
     * @param v       button, use as identify
     * @param enabled true: make action, false: cancel action
     *
     * @return return true if complete the action
     */
    protected abstract boolean onSnapshotEnabled(View v, boolean enabled);


    /**
     * must implement a callback function of mute button on clicked
     *
     * @param v      button, use as identify
     * @param enabled true: make action, false: cancel action
     *
     * @return return true if complete the action
     */
    protected abstract boolean onMuteEnabled(View v, boolean enabled);


    /**
     * must implement a callback function of microphone button on clicked
     *
     * @param v      button, use as identify
     * @param enabled true: make action, false: cancel action
     *
     * @return return true if complete the action
     */
    protected abstract boolean onMicEnabled(View v, boolean enabled);


    /**
     * must implement a callback function of record button on clicked
     *
     * @param v      button, use as identify
     * @param enabled true: make action, false: cancel action
     *
     * @return return true if complete the action
     */
    protected abstract boolean onRecordEnabled(View v, boolean enabled);


    private class ButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mBtnSnapshot == v) {

                // Example: an unselected mute button becomes selected, then onMuteEnabled(v, true)
                // runs; if it returns false the button goes back to unselected. The same pattern
                // repeats for each button.
                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onSnapshotEnabled(v, true)) {
                        v.setSelected(false);
                    }
                } else {
                    v.setSelected(false);
                    if (!onSnapshotEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }

            } else if (mBtnMute == v) {

                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onMuteEnabled(v, true)) {
                        v.setSelected(false);
                    }
                } else {
                    v.setSelected(false);
                    if (!onMuteEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }

            } else if (mBtnMic == v) {

                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onMicEnabled(v, true)) {
                        v.setSelected(false);
                    }
                } else {
                    v.setSelected(false);
                    if (!onMicEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }

            } else if (mBtnRecord == v) {

                if (!v.isSelected()) {
                    v.setSelected(true);
                    if (!onRecordEnabled(v, true)) {
                        v.setSelected(false);
                    }
                } else {
                    v.setSelected(false);
                    if (!onRecordEnabled(v, false)) {
                        v.setSelected(true);
                    }
                }
            }
        }
    }

    // snapshot AsyncTask
    private class Snapshot extends SnapshotTask {

        public Snapshot(Context context, String peerId, Bitmap bm) throws NullPointerException {
            super(context, peerId, bm);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Result 0 shows the saved file path; -6 has its own message, and any other code is
            // appended to the failure text.
            if (result == 0) {
                Toast.makeText(mContext, mContext.getString(R.string.Snapshot_OK) + "\n" + getFilePath(), Toast.LENGTH_SHORT).show();
            } else {
                String msg;
                switch (result) {
                    case -6:
                        msg = mContext.getString(R.string.RecordingNotEnough);
                        break;
                    default:
                        msg = mContext.getString(R.string.Snapshot_Fail) + " " + result;
                }
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
            // The snapshot button is cleared after every outcome so it can be used again.
            mBtnSnapshot.setSelected(false);
        }
    }

    private static class RecordingTimer extends TimerTask {
        /**
         * Static, so one recording timer exists at a time across all controllers.
         */
        private static Timer sTimer;
        private TextView disp;
        private int recTime;

        @SuppressWarnings("SameParameterValue")
        public static void schedule(TextView disp) {
            if (sTimer == null) {
                sTimer = new Timer();
                // Zero delay shows 00:00:00 at once, then the label updates every 1000 ms.
                sTimer.schedule(new RecordingTimer(disp), 0, 1000);
            }
        }

        public static void stop() {
            if (sTimer != null) {
                sTimer.cancel();
                sTimer = null;
            }
        }

        public RecordingTimer(TextView disp) {
            this.disp = disp;
        }

        /**
         * Runs on the Timer thread, so the text is posted to the view's UI thread. Example:
         * recTime 3725 gives h = 1, m = 125 / 60 = 2, s = 5, shown as "01:02:05".
         */
        public void run() {
            int h = recTime / 3600;
            int m = (recTime % 3600) / 60;
            int s = recTime % 60;

            final String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
            Log.v(TAG, "recording timer ... (" + time + ")");
            disp.post(new Runnable() {
                @Override
                public void run() {
                    disp.setText(time);
                }
            });
            // Incremented after formatting, so the first tick shows zero seconds.
            recTime++;
        }
    }

}
