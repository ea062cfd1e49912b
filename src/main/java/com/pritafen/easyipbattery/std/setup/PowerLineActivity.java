/*
 * Chooses the mains frequency setting, 50 Hz (1) or 60 Hz (2), with two checkboxes that act as a
 * radio pair. onResume loads the value from mParam, a click stores it in mPowerLine, and
 * onBackPressed writes it back into mParam. finish then returns mParam under "bcam.param".
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.easyipbattery.R;

public class PowerLineActivity extends Activity {

    public static final int POWERLINE_50 = 1;
    public static final int POWERLINE_60 = 2;

    private static final String TAG = PowerLineActivity.class.getSimpleName();

    private CheckBox mCbx50Hz;
    private CheckBox mCbx60Hz;

    private int mPowerLine;
    private Peer mPeer;
    private BatteryCamParam mParam;

    public void on50HzCheckBoxClick(View view){
        mPowerLine = POWERLINE_50;
        checkMode(mPowerLine);
    }

    public void on60HzCheckBoxClick(View view){
        mPowerLine = POWERLINE_60;
        checkMode(mPowerLine);
    }

    public void onBackButtonClick(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Written back on every exit, so a stored value other than 1 or 2 is kept unless a box was
        // clicked.
        mParam.setPowerLine(mPowerLine);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mPeer = intent.getParcelableExtra("peer");
        mParam = intent.getParcelableExtra("bcam.param");

        setContentView(R.layout.powerline);

        mCbx50Hz = (CheckBox) findViewById(R.id.powerline_cbx_50hz);
        mCbx60Hz = (CheckBox) findViewById(R.id.powerline_cbx_60hz);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    public void finish(){
        setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
        super.finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public void updateUi(){
        mPowerLine = mParam.getPowerLine();
        checkMode(mPowerLine);
    }

    public void checkMode(int mode){
        // Any mode other than POWERLINE_50 checks 60 Hz. For example, a stored 0 shows 60 Hz while
        // mPowerLine stays 0.
        if(mode == POWERLINE_50){
            mCbx50Hz.setChecked(true);
            mCbx60Hz.setChecked(false);
        }
        else{
            mCbx50Hz.setChecked(false);
            mCbx60Hz.setChecked(true);
        }
    }
}
