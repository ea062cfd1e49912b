/*
 * Lets the user set the battery warning level, as a percentage, on a BatteryCamParam taken from
 * the launching intent, and shows the camera's current battery life as text and an icon. The up
 * and down buttons change only the local mBatteryLifePercent. The level is written into mParam
 * just before finish, which returns mParam as the activity result.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.easyipbattery.R;

public class BatteryActivity extends Activity {
    private static final String TAG = BatteryActivity.class.getSimpleName();

    public final static int BATTERY_ADJUST_MIN = 5;
    public final static int BATTERY_ADJUST_MAX = 95;
    public final static int BATTERY_ADJUST_GRADUATION = 5;

    private Peer mPeer;
    private BatteryCamParam mParam;

    private ImageView mDisplayBattery;
    private TextView mDisplayPercent;
    private TextView mDigit1;
    private TextView mDigit0;

    private int mBatteryLifePercent;


    /**
     * Step down 5 percent, clamped at 5; e.g. a loaded level of 7 steps to 2, which is clamped to
     * 5.
     */
    public void onDownLevelButtonClick(View b) {
        mBatteryLifePercent -= BATTERY_ADJUST_GRADUATION;
        if (mBatteryLifePercent < BATTERY_ADJUST_MIN) {
            mBatteryLifePercent = BATTERY_ADJUST_MIN;
        }
        showPercent(mBatteryLifePercent);
    }

    /**
     * Step up 5 percent, clamped at 95; e.g. 93 steps to 98, which is clamped to 95.
     */
    public void onUpLevelButtonClick(View b) {
        mBatteryLifePercent += BATTERY_ADJUST_GRADUATION;
        if (mBatteryLifePercent > BATTERY_ADJUST_MAX) {
            mBatteryLifePercent = BATTERY_ADJUST_MAX;
        }
        showPercent(mBatteryLifePercent);
    }

    public void onBackButtonClick(View b) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // This is the only place the edited level is copied into mParam, so it must come before
        // finish() puts mParam into the result.
        mParam.setBatteryWarmLevel(mBatteryLifePercent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPeer = intent.getParcelableExtra("peer");
        mParam = intent.getParcelableExtra("bcam.param");
        setContentView(R.layout.battery);

        mDigit1 = (TextView) findViewById(R.id.battery_tv_digit1);
        mDigit0 = (TextView) findViewById(R.id.battery_tv_digit0);
        mDisplayPercent = (TextView) findViewById(R.id.battery_tv_percent);
        mDisplayBattery = (ImageView) findViewById(R.id.battery_ic_percent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads the level from mParam, which does not yet hold steps taken since the
        // last back press.
        mBatteryLifePercent = mParam.getBatteryWarmLevel();
        showPercent(mBatteryLifePercent);

        int batteryLifePercent = mParam.getBatteryLife();

        mDisplayPercent.setText(String.valueOf(batteryLifePercent) + "%");

        // Icon bands: above 80 uses the 100 icon, 61 to 80 the 80 icon, and so on down; e.g. 55
        // picks level_60, and 20 or less, including negative values, picks level_20.
        int resIdBattery;
        if (batteryLifePercent > 80) resIdBattery = R.drawable.ic_battery_level_100;
        else if (batteryLifePercent > 60) resIdBattery = R.drawable.ic_battery_level_80;
        else if (batteryLifePercent > 40) resIdBattery = R.drawable.ic_battery_level_60;
        else if (batteryLifePercent > 20) resIdBattery = R.drawable.ic_battery_level_40;
        else resIdBattery = R.drawable.ic_battery_level_20;
        mDisplayBattery.setImageResource((resIdBattery));
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
        super.finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    /**
     * Shows the percentage as two digits with a leading zero below 10; e.g. 5 shows 0 and 5, and
     * 95 shows 9 and 5.
     */
    public void showPercent(int percent) {
        if (percent < 10) {
            mDigit1.setText("0");
            mDigit0.setText(String.valueOf(percent));
        } else {
            mDigit1.setText(String.valueOf(percent).substring(0, 1));
            mDigit0.setText(String.valueOf(percent).substring(1, 2));
        }
    }
}
