/*
 * Edits the camera's PIR sensitivity. A switch turns detection on or off, and three buttons choose
 * low, middle or high, stored as 1, 3 or 5. Nothing is sent to the camera here: onBackPressed
 * writes mPirSensitivity into mParam, and finish hands mParam back under "bcam.param". onResume
 * sets the controls from mParam and calls performClick, so the matching level handler also sets
 * mPirSensitivity.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.kyleduo.switchbutton.SwitchButton;
import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.easyipbattery.R;

public class PirActivity extends Activity {

    private static final String TAG = PirActivity.class.getSimpleName();

    private SwitchButton mSwPirEnabled;
    private LinearLayout mLevelBar;
    private ImageButton mBtnPirLow;
    private ImageButton mBtnPirMiddle;
    private ImageButton mBtnPirHigh;

    private Peer mPeer;
    private BatteryCamParam mParam;
    /**
     * Value written into mParam on back: 1, 3, 5 or BatteryCamParam.PIR_SENSITIVITY_OFF.
     */
    private int mPirSensitivity;

    /**
     * Turning on preselects middle. Turning off also clicks middle, which sets 3, and then sets
     * PIR_SENSITIVITY_OFF. That must come after performClick, or it would be overwritten.
     */
    public void onPirEnableButtonClick(View view){
        if(mSwPirEnabled.isChecked()){
            openLevelbar();
            mSwPirEnabled.setChecked(true);
            mBtnPirMiddle.performClick();
        }
        else{
            closeLevelbar();
            mSwPirEnabled.setChecked(false);
            mBtnPirMiddle.performClick();
            mPirSensitivity = BatteryCamParam.PIR_SENSITIVITY_OFF;
        }
    }

    public void onHighButtonClick(View view){
        // Each level handler leaves only its own button selected and sets mPirSensitivity to
        // match.
        mBtnPirLow.setSelected(false);
        mBtnPirMiddle.setSelected(false);
        mBtnPirHigh.setSelected(true);
        mPirSensitivity = 5;
    }

    public void onMiddleButtonClick(View view){
        mBtnPirLow.setSelected(false);
        mBtnPirMiddle.setSelected(true);
        mBtnPirHigh.setSelected(false);
        mPirSensitivity = 3;
    }

    public void onLowButtonClick(View view){
        mBtnPirLow.setSelected(true);
        mBtnPirMiddle.setSelected(false);
        mBtnPirHigh.setSelected(false);
        mPirSensitivity = 1;
    }

    public void onBackButtonClick(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The value is written back on every exit, even when nothing was changed.
        mParam.setPirSensitivity(mPirSensitivity);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mPeer = intent.getParcelableExtra("peer");
        mParam = intent.getParcelableExtra("bcam.param");

        setContentView(R.layout.pir);

        mLevelBar = (LinearLayout) findViewById(R.id.pir_level_bar);
        mSwPirEnabled = (SwitchButton)findViewById(R.id.pir_btn_pir);
        mBtnPirLow = (ImageButton)findViewById(R.id.pir_btn_low);
        mBtnPirMiddle = (ImageButton)findViewById(R.id.pir_btn_middle);
        mBtnPirHigh = (ImageButton)findViewById(R.id.pir_btn_high);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPirSensitivity = mParam.getPirSensitivity();
        // Middle is highlighted without a click, so the value stays PIR_SENSITIVITY_OFF.
        if(mPirSensitivity == BatteryCamParam.PIR_SENSITIVITY_OFF){
            mSwPirEnabled.setChecked(false);
            closeLevelbar();
            mBtnPirMiddle.setSelected(true);
        }
        else{
            mSwPirEnabled.setChecked(true);
            openLevelbar();
            // A stored value between levels snaps to one side. For example, 4 runs the high
            // handler and becomes 5, and 2 becomes 1, so backing out can change mParam without a
            // tap.
            if(mPirSensitivity > 3){
                mBtnPirHigh.performClick();
            }
            else if(mPirSensitivity < 3){
                mBtnPirLow.performClick();
            }
            else{
                mBtnPirMiddle.performClick();
            }
        }
    }

    @Override
    public void finish(){
        setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
        super.finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void openLevelbar(){
        // While PIR is off the bar is dimmed, not hidden; alpha alone does not disable its
        // buttons.
        mLevelBar.setAlpha(1f);
    }

    public void closeLevelbar(){
        mLevelBar.setAlpha(0.5f);
    }


}
