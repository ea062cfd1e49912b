/*
 * Lets the user switch camera notifications on or off and set a notification duration, shown as
 * hours and minutes on four digit views. The peer and camera parameters come in as intent extras.
 * onResume copies them into the switch and into mNotifySeconds, and the up and down buttons change
 * only mNotifySeconds. The on/off flag is saved at once through PeerManager. The duration goes to
 * the camera as a Command through C2CCommander only when the user backs out, and the screen closes
 * once that send is skipped, succeeds or its error dialog is dismissed.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.BatteryCamCommand;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.easyipbattery.R;

import java.util.Random;

public class NotificationActivity extends Activity {

    private static final String TAG = NotificationActivity.class.getSimpleName();

    private SwitchButton mSwEnableNotification;

    private ImageButton mBtnUpLevel;
    private ImageButton mBtnDownLevel;

    private TextView mDigit3;
    private TextView mDigit2;
    private TextView mDigit1;
    private TextView mDigit0;

    private TextView mTips;
    private LinearLayout mTimeBar;

    private Peer mPeer;
    private BatteryCamParam mParam;
    /**
     * Working duration in seconds. It differs from mParam only while the user is adjusting, and
     * sendCommand compares the two to decide whether to send.
     */
    private int mNotifySeconds;

    public static final int NOTIFY_ADJUST_GRADUATION = 60;
    public static final int NOTIFY_ADJUST_MIN = 0;
    /**
     * 359940 seconds is 99 hours 59 minutes (99 * 3600 + 59 * 60), the largest value showTime can
     * draw with two hour digits and two minute digits.
     */
    public static final int NOTIFY_ADJUST_MAX = 359940;

    /**
     * The switch has already toggled when this runs, so isChecked gives the new state. The flag is
     * stored on the peer through PeerManager immediately, apart from the camera command sent on
     * back.
     */
    public void onEnableNotificationButtonClick(View view){
        PeerManager peerManager;
        if(mSwEnableNotification.isChecked()){
            mPeer.enableNotification(1);
            mSwEnableNotification.setChecked(true);
            openTimebar();
        }else{
            mPeer.enableNotification(0);
            mSwEnableNotification.setChecked(false);
            closeTimebar();
        }
        peerManager = PeerManager.getInstance(this);
        peerManager.update(mPeer);
        showTime(mNotifySeconds);
    }

    public void onDownLevelButtonClick(View view){
        mNotifySeconds = mNotifySeconds - NOTIFY_ADJUST_GRADUATION;
        if(mNotifySeconds < NOTIFY_ADJUST_MIN){
            mNotifySeconds = NOTIFY_ADJUST_MIN;
        }
        showTime(mNotifySeconds);
    }

    public void onUpLevelButtonClick(View view){
        mNotifySeconds = mNotifySeconds + NOTIFY_ADJUST_GRADUATION;
        if(mNotifySeconds > NOTIFY_ADJUST_MAX){
            mNotifySeconds = NOTIFY_ADJUST_MAX;
        }
        showTime(mNotifySeconds);
    }

    public void onBackButtonClick(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        sendCommand();
    }

    public void sendCommand(){
        // Nothing is sent when the duration is unchanged or the camera reported
        // DEFAULT_NOT_SETTING; the screen just closes.
        if(mNotifySeconds == mParam.getNotifyDuration() || mParam.getNotifyDuration() == BatteryCamParam.DEFAULT_NOT_SETTING){
            finish();
        }else{
            // The old value is kept so mParam can be restored if the send fails, which leaves it
            // equal to what the camera still holds.
            int oldSeconds = mParam.getNotifyDuration();
            mParam.setNotifyDuration(mNotifySeconds);
            Command command = new Command();
            command.startProgress();
            // send only reports whether the command went out. The screen stays open behind the
            // progress dialog until onCommandSuccess or onCommandFail finishes it.
            boolean sendOk = C2CCommander.getInstance().send(command);
            if (!sendOk){
                Log.e(TAG, "send BCAM command fail");
                Toast.makeText(this, R.string.Setting_Fail, Toast.LENGTH_SHORT).show();
                command.stopProgress();
                mParam.setNotifyDuration(oldSeconds);
            }
        }
    }

    /**
     * Sends mParam with the new duration. Its progress dialog cannot be cancelled, so the user
     * stays on this screen until the camera answers.
     */
    private class Command extends BatteryCamCommand{

        private ProgressDialog mProgressDialog;

        public Command() {
            super(new Random().nextInt(1000), 0,
                    NotificationActivity.this.mPeer, NotificationActivity.this.mParam, PURPOSE_SETTING);
            mProgressDialog = new ProgressDialog(NotificationActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(getString(R.string.SettingDot3));
        }

        @Override
        protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam camParam) {
            mProgressDialog.dismiss();
            // The camera's returned parameters replace the local copy before closing, though
            // finish hands only the peer back to the caller.
            NotificationActivity.this.mParam = camParam;
            NotificationActivity.this.finish();
        }

        @Override
        protected void onCommandFail(int errorCode) {
            mProgressDialog.dismiss();
            String err;
            // An unauthorized error gets its own message. Any other code is appended to a generic
            // text, so code 5 shows the Unknown_Reason string followed by 5.
            if(errorCode == C2C_UNAUTHORIZED){
                err = getString(R.string.Unauthorized);
            }
            else{
                err = getString(R.string.Unknown_Reason) + errorCode;
            }

            new AlertDialog.Builder(NotificationActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Error)
                    .setMessage(err)
                    .setCancelable(false)
                    .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NotificationActivity.this.finish();
                        }
                    })
                    .show();
        }

        public void startProgress(){
            mProgressDialog.show();
        }

        public void stopProgress(){
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Both extras must be present, because later methods dereference mPeer and mParam without
        // null checks.
        mPeer = intent.getParcelableExtra("peer");
        mParam = intent.getParcelableExtra("bcam.param");

        setContentView(R.layout.notification);

        mTimeBar = (LinearLayout) findViewById(R.id.notification_timebar);

        mSwEnableNotification = (SwitchButton)findViewById(R.id.notification_btn_keep);

        mBtnUpLevel = (ImageButton)findViewById(R.id.notification_btn_up);
        mBtnDownLevel = (ImageButton)findViewById(R.id.notification_btn_down);

        mDigit3 = (TextView) findViewById(R.id.notification_tv_digit3);
        mDigit2 = (TextView) findViewById(R.id.notification_tv_digit2);
        mDigit1 = (TextView) findViewById(R.id.notification_tv_digit1);
        mDigit0 = (TextView) findViewById(R.id.notification_tv_digit0);

        mTips = (TextView) findViewById(R.id.notification_tips);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so mNotifySeconds is reloaded from mParam each time the screen
        // comes back.
        updateUi();
    }

    @Override
    public void finish(){
        // The caller receives the peer, whose notification flag may have changed, under the same
        // "peer" key it passed in.
        setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
        super.finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void updateUi(){
        mNotifySeconds = mParam.getNotifyDuration();
        // A negative duration from the camera is shown as 00:00.
        if(mNotifySeconds < NOTIFY_ADJUST_MIN){
            mNotifySeconds = NOTIFY_ADJUST_MIN;
        }
        showTime(mNotifySeconds);

        boolean enabled = mPeer.isEnableNotification() != 0;
        mSwEnableNotification.setChecked(enabled);
        if(enabled){
            openTimebar();
        }else{
            closeTimebar();
        }
    }

    /**
     * Shows the given duration as hours and minutes on the four digits.
     *
     * @param second duration in seconds
     */
    public void showTime(int second){
        // Whole hours come first and the remainder is cut to whole minutes, dropping leftover
        // seconds. For example, 5430 gives hour 1 and min 30 ((5430 - 3600) / 60), shown as 01:30.
        int hour = second / 3600;
        int min = (second - (hour * 3600)) / 60;
        if(hour < 10){
            mDigit3.setText("0");
            mDigit2.setText(String.valueOf(hour));
        }
        else{
            // Hours of 10 or more are split character by character; at the 359940 cap the hour is
            // 99, drawn as 9 and 9.
            mDigit3.setText((String.valueOf(hour)).substring(0, 1));
            mDigit2.setText((String.valueOf(hour)).substring(1, 2));
        }

        if(min < 10){
            mDigit1.setText("0");
            mDigit0.setText(String.valueOf(min));
        }
        else{
            mDigit1.setText((String.valueOf(min)).substring(0, 1));
            mDigit0.setText((String.valueOf(min)).substring(1, 2));
        }
    }

    public void openTimebar(){
        mTimeBar.setVisibility(View.VISIBLE);
        mTips.setVisibility(View.VISIBLE);
    }

    public void closeTimebar(){
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
        // notifications are toggled.
        mTimeBar.setVisibility(View.INVISIBLE);
        mTips.setVisibility(View.INVISIBLE);
    }
}
