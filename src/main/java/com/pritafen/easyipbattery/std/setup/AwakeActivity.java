/*
 * Lets the user edit the camera's awake duration, in seconds, on a BatteryCamParam taken from the
 * launching intent, and hands the edited object back as the activity result. onCreate unpacks the
 * intent and binds the views, and each onResume calls updateUi, which reads the duration from
 * mParam and draws the switch, the digits and the time bar. The switch and the up and down steps
 * change mAwakeSeconds and write it into mParam at once. A duration of zero means keep-awake is
 * off, which dims the time bar and disables its buttons.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.easyipbattery.R;

public class AwakeActivity extends Activity {
    private static final String TAG = AwakeActivity.class.getSimpleName();

    public final static int AWAKE_ADJUST_MIN = 30;
    public final static int AWAKE_ADJUST_MAX = 120;
    public final static int AWAKE_ADJUST_GRADUATION = 30;

    private Peer mPeer;
    private BatteryCamParam mParam;

    private LinearLayout mTimeBar;
    private SwitchButton mSwKeepAwake;
    private ImageButton mBtnUpLevel;
    private ImageButton mBtnDownLevel;
    private TextView mDigit3;
    private TextView mDigit2;
    private TextView mDigit1;
    private TextView mDigit0;
    private TextView mTips;

    private int mAwakeSeconds;      // actual
    private int mTempAwakeSeconds;  // above zero when previously absented

    public void onKeepAwakeButtonClick(View btn) {
        if (!btn.isSelected()) {
            mTips.setText(getResources().getString(R.string.Set_your_awake_time));
            // Turning on restores the duration saved when the switch was last turned off, or 30
            // seconds if it has not been turned off since this activity started (mTempAwakeSeconds
            // is still 0); e.g. turned off at 90, then on again, gives 90.
            mParam.setAwakeDuration(mAwakeSeconds = (mTempAwakeSeconds == 0) ? AWAKE_ADJUST_MIN : mTempAwakeSeconds);
            btn.setSelected(true);
            openTimebar();
        } else {
            mTips.setText(getResources().getString(R.string.Enable_your_awake_time));
            // Saved before zeroing so that the next switch-on can bring this value back.
            mTempAwakeSeconds = mAwakeSeconds;
            mParam.setAwakeDuration(mAwakeSeconds = 0);
            btn.setSelected(false);
            closeTimebar();
        }
        // When switched off this shows 00:00.
        showTime(mAwakeSeconds);
    }

    /**
     * Step down 30 seconds, clamped at 30.
     */
    public void onDownLevelButtonClick(View b) {
        // The value loaded from mParam need not be a multiple of 30; e.g. 45 steps down to 15,
        // which is clamped to 30.
        mAwakeSeconds -= AWAKE_ADJUST_GRADUATION;
        if (mAwakeSeconds < AWAKE_ADJUST_MIN) {
            mAwakeSeconds = AWAKE_ADJUST_MIN;
        }
        mParam.setAwakeDuration(mAwakeSeconds);
        showTime(mAwakeSeconds);
    }

    /**
     * Step up 30 seconds, clamped at 120; e.g. from 45 the steps give 75, 105, then 120 instead of
     * 135.
     */
    public void onUpLevelButtonClick(View b) {
        mAwakeSeconds += AWAKE_ADJUST_GRADUATION;
        if (mAwakeSeconds > AWAKE_ADJUST_MAX) {
            mAwakeSeconds = AWAKE_ADJUST_MAX;
        }
        mParam.setAwakeDuration(mAwakeSeconds);
        showTime(mAwakeSeconds);
    }

    public void onBackButtonClick(View b) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The switch and the up and down steps also write mParam directly.
        mParam.setAwakeDuration(mAwakeSeconds);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPeer = intent.getParcelableExtra("peer");
        mParam = intent.getParcelableExtra("bcam.param");
        setContentView(R.layout.awake);

        mTimeBar = (LinearLayout) findViewById(R.id.awake_timebar);
        mSwKeepAwake = (SwitchButton) findViewById(R.id.awake_btn_keep);
        mBtnUpLevel = (ImageButton) findViewById(R.id.awake_btn_up);
        mBtnDownLevel = (ImageButton) findViewById(R.id.awake_btn_down);
        mDigit3 = (TextView) findViewById(R.id.awake_tv_digit3);
        mDigit2 = (TextView) findViewById(R.id.awake_tv_digit2);
        mDigit1 = (TextView) findViewById(R.id.awake_tv_digit1);
        mDigit0 = (TextView) findViewById(R.id.awake_tv_digit0);
        mTips = (TextView) findViewById(R.id.awake_tips);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    public void finish() {
        // Returns mParam under the same "bcam.param" key it arrived with, so the caller reads
        // input and result the same way.
        setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
        super.finish();
        // Called after super.finish() so that the slide animation applies to this activity
        // closing.
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void updateUi() {
        // mParam is the source on every resume, which is safe here because every change is written
        // into mParam as soon as it is made.
        mAwakeSeconds = mParam.getAwakeDuration();
        showTime(mAwakeSeconds);

        boolean keepAwake = mAwakeSeconds != 0;
        mSwKeepAwake.setChecked(keepAwake);
        // The selected state mirrors the checked state because onKeepAwakeButtonClick decides its
        // branch from isSelected(), not from isChecked().
        mSwKeepAwake.setSelected(keepAwake);
        if (keepAwake) {
            openTimebar();
        } else {
            closeTimebar();
        }
    }

    /**
     * Splits the seconds into MM:SS across four digit views, zero-padding each part; e.g. 90 gives
     * minute 1 and second 30, so the views show 0, 1, 3, 0.
     */
    public void showTime(int seconds) {
        int minute = seconds / 60;
        int minuteSecond = seconds % 60;
        if (minute < 10) {
            mDigit3.setText("0");
            mDigit2.setText(String.valueOf(minute));
        } else {
            mDigit3.setText(String.valueOf(minute).substring(0, 1));
            mDigit2.setText(String.valueOf(minute).substring(1, 2));
        }

        if (minuteSecond < 10) {
            mDigit1.setText("0");
            mDigit0.setText(String.valueOf(minuteSecond));
        } else {
            mDigit1.setText(String.valueOf(minuteSecond).substring(0, 1));
            mDigit0.setText(String.valueOf(minuteSecond).substring(1, 2));
        }
    }

    public void openTimebar() {
        // Full opacity with both step buttons enabled marks the duration as editable; closeTimebar
        // undoes both.
        mTimeBar.setAlpha(1f);
        mBtnUpLevel.setEnabled(true);
        mBtnDownLevel.setEnabled(true);
    }

    public void closeTimebar() {
        mTimeBar.setAlpha(0.5f);
        mBtnUpLevel.setEnabled(false);
        mBtnDownLevel.setEnabled(false);
    }

}
