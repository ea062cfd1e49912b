/*
 * Shows a battery camera's settings as rows, each enabled, labelled or greyed from the
 * BatteryCamParam passed in "bcam.param". Most rows open a sub-screen for result under
 * REQUEST_UPDATE_PARAM with the peer and param. A RESULT_OK reply replaces mParam and redraws
 * through updateUi, which also runs on every resume. The IR and flip rows edit mParam in place
 * instead. On back, the whole mParam goes to CameraSettingController.postSetting when a controller
 * exists; without a param none is created and the screen simply closes.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.easyipbattery.R;

public class CameraSettingActivity extends Activity {

    private static final String TAG = CameraSettingActivity.class.getSimpleName();
    /**
     * One request code serves every sub-screen, so onActivityResult cannot tell which one replied;
     * it only needs the returned param.
     */
    private final int REQUEST_UPDATE_PARAM = 7000;

    private BatteryCamParam mParam;
    private Peer mPeer;
    /**
     * Null when no param arrived, which onBackPressed uses to decide between posting and closing.
     */
    private CameraSettingController mController;
    private boolean mParamDisable;

    private SwitchButton mSwIR;
    private SwitchButton mSwFlip;
    private TextView mTextCamRecord;
    private TextView mTextBatteryLife;
    private TextView mTextPir;
    private TextView mTextPowerLine;
    private RelativeLayout mBtnIR;
    private RelativeLayout mBtnFlip;

    public void onCameraStorageButtonClick(View v) {
        // Only the peer is sent and the activity is not started for result, so this screen's param
        // is never replaced from here.
        startActivity(new Intent(this, CameraStorageActivity.class).putExtra("peer", (Parcelable) mPeer));
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onCameraRecordButtonClick(View v) {
        // Unlike the storage row, the record screen gets the param and can return an updated one.
        startActivityForResult(new Intent(this, CameraRecordActivity.class).putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam).putExtra("path", ""), REQUEST_UPDATE_PARAM);
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onBatteryButtonClick(View v) {
        startActivityForResult(new Intent(this, BatteryActivity.class).putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam), REQUEST_UPDATE_PARAM);
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onAwakeButtonClick(View v) {
        startActivityForResult(new Intent(this, AwakeActivity.class).putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam), REQUEST_UPDATE_PARAM);
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onIRButtonClick(View view) {
        // The new state is the opposite of the switch view's selected state; turning on stores
        // NIGHT_VISION_AUTO and turning off stores NIGHT_VISION_OFF. The change stays in mParam
        // until back posts it.
        boolean selected = findViewById(R.id.camera_setting_sw_ir).isSelected();
        mSwIR.setChecked(!selected);
        mParam.setNightVision(!selected ? BatteryCamParam.NIGHT_VISION_AUTO : BatteryCamParam.NIGHT_VISION_OFF);
        onIRButtonResult(view, !selected);
    }

    public void onIRButtonResult(View view, boolean enabled) {
        // Sets the selected state on whichever view is passed in; onIRButtonClick passes the
        // clicked view.
        view.setSelected(enabled);
    }

    public void onPIRButtonClick(View v) {
        startActivityForResult(new Intent(this, PirActivity.class).putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam), REQUEST_UPDATE_PARAM);
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onFlipButtonClick(View view) {
        boolean selected = findViewById(R.id.camera_setting_sw_flip).isSelected();
        mSwFlip.setChecked(!selected);
        // Stores 1 for on and 0 for off; updateFlipUi treats only 1 as on.
        mParam.setFlipMirrorEnabled(!selected ? 1 : 0);
        onFlipButtonResult(view, !selected);
    }

    public void onFlipButtonResult(View view, boolean enabled) {
        view.setSelected(enabled);
    }

    public void onTimezoneButtonClick(View v) {
        startActivityForResult(new Intent(this, TimezoneActivity.class).putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam), REQUEST_UPDATE_PARAM);
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onPowerLineButtonClick(View v) {
        startActivityForResult(new Intent(this, PowerLineActivity.class).putExtra("peer", (Parcelable) mPeer).putExtra("bcam.param", mParam), REQUEST_UPDATE_PARAM);
        overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A null controller means no param arrived, so there is nothing to post. Otherwise the
        // current mParam, with any IR or flip edits, is posted instead of closing here.
        if (mController == null) {
            finishActivity();
        } else {
            mController.postSetting(mParam);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other codes, or anything but RESULT_OK, are ignored. A RESULT_OK reply must
        // carry "bcam.param" in a non-null intent, since data is read directly.
        if (resultCode == RESULT_OK && REQUEST_UPDATE_PARAM == requestCode) {
            // Replacing mParam means later sub-screens and the back post use the returned values.
            mParam = data.getParcelableExtra("bcam.param");
            updateUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.std_camera_setting);
        mBtnIR = ((RelativeLayout) findViewById(R.id.camera_setting_btn_ir));
        mBtnFlip = ((RelativeLayout) findViewById(R.id.camera_setting_btn_flip));
        mSwIR = ((SwitchButton) findViewById(R.id.camera_setting_sw_ir));
        mSwFlip = ((SwitchButton) findViewById(R.id.camera_setting_sw_flip));
        mTextCamRecord = (TextView) findViewById(R.id.camera_setting_tv_cam_record_state);
        mTextBatteryLife = ((TextView) findViewById(R.id.camera_setting_tv_battery_state));
        mTextPir = ((TextView) findViewById(R.id.camera_setting_tv_pir_state));
        mTextPowerLine = ((TextView) findViewById(R.id.camera_setting_tv_powerline_state));
        mPeer = getIntent().getParcelableExtra("peer");
        mParam = getIntent().getParcelableExtra("bcam.param");

        // A missing param leaves mController null, and every update method then greys its row.
        if (mParam == null) {
            mParamDisable = true;
        } else {
            mController = new CameraSettingController(this, mPeer, mParam);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on each resume. After a sub-screen result this runs again, since
        // onActivityResult is delivered before onResume.
        updateUi();
    }

    public void updateUi() {
        updateCamStorage();
        updateCamRecordUi();
        updateBatteryLifeUi();
        updateAwakeUi();
        updatePIRUi();
        updateTimeZoneUi();
        updatePowerLineUi();
        updateIRUi();
        updateFlipUi();
    }

    public void updateCamStorage(){
        // DEFAULT_NOT_SETTING, or a missing param, disables and greys the row. No branch re-enables
        // or un-greys a row, so it stays grey for this activity's life.
        if (mParam == null || mParam.isSDRecordEnabled() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setup_btn_cam_setting).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setup_ic_cam_setting));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setup_ic_cam_setting_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setup_tv_cam_setting));
        }
    }

    public void updateCamRecordUi(){
        // The row's availability depends on the record duration, while its On/Off text depends on
        // the record-enabled flag, where any nonzero value reads On.
        if (mParam == null || mParam.getSDRecordDuration() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setting_btn_cam_record).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_cam_record));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_cam_record_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_cam_record));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_cam_record_state));
        } else {
            mTextCamRecord.setText(mParam.isSDRecordEnabled() != 0 ?
                    getResources().getString(R.string.On) : getResources().getString(R.string.Off));
        }
    }

    public void updateBatteryLifeUi(){
        if (mParam == null || mParam.getBatteryLife() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setting_btn_battery_life).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_battery));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_battery_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_battery));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_battery_state));
        } else {
            // Shows the raw number with a percent sign, so 85 becomes "85%".
            mTextBatteryLife.setText(mParam.getBatteryLife() + "%");
        }
    }

    public void updateAwakeUi(){
        // This only greys the row; it has no state text to fill.
        if (mParam == null || mParam.getAwakeDuration() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setting_btn_awake).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_awake));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_awake_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_awake));
        }
    }

    public void updatePIRUi(){
        if (mParam == null || mParam.getPirSensitivity() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setting_btn_pir).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_pir));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_pir_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_pir));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_pir_state));
        } else {
            // Any sensitivity other than PIR_SENSITIVITY_OFF reads On.
            mTextPir.setText(mParam.getPirSensitivity() != BatteryCamParam.PIR_SENSITIVITY_OFF ? getResources().getString(R.string.On) : getResources().getString(R.string.Off));
        }
    }

    public void updateTimeZoneUi(){
        // As with the awake row, only greying happens here.
        if (mParam == null || mParam.getTimeZone() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setting_btn_timezone).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_timezone));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_timezone_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_timezone));
        }
    }

    public void updatePowerLineUi(){
        if (mParam == null || mParam.getPowerLine() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            findViewById(R.id.camera_setting_btn_powerline).setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_powerline));
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_powerline_arrow));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_powerline));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_powerline_state));
        } else {
            // Anything other than POWERLINE_FREQ_50HZ is shown as "60Hz".
            mTextPowerLine.setText(mParam.getPowerLine() != BatteryCamParam.POWERLINE_FREQ_50HZ ? "60Hz" : "50Hz");
        }
    }

    public void updateIRUi(){
        // The switch is made non-clickable so touching it does not flip it; its state is set here
        // and in onIRButtonClick.
        mSwIR.setClickable(false);
        if (mParam == null || mParam.getNightVision() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            mBtnIR.setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_ir));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_ir));
        } else {
            // Any value other than NIGHT_VISION_OFF counts as on, for both the switch and the
            // row's selected state.
            mSwIR.setChecked(mParam.getNightVision() != BatteryCamParam.NIGHT_VISION_OFF);
            mBtnIR.setSelected(mParam.getNightVision() != BatteryCamParam.NIGHT_VISION_OFF);
        }
    }

    public void updateFlipUi(){
        // Same non-clickable switch as IR; its state comes from here and from onFlipButtonClick.
        mSwFlip.setClickable(false);
        if (mParam == null || mParam.isFlipMirrorEnabled() == BatteryCamParam.DEFAULT_NOT_SETTING) {
            mBtnFlip.setEnabled(false);
            applyGreyFilter((ImageView) findViewById(R.id.camera_setting_ic_flip));
            applyGreyFilter((TextView) findViewById(R.id.camera_setting_tv_flip));
        } else {
            // Only the value 1 counts as on; any other set value shows off.
            mBtnFlip.setSelected(mParam.isFlipMirrorEnabled() == 1);
            mSwFlip.setChecked(mParam.isFlipMirrorEnabled() == 1);
        }
    }

    private void applyGreyFilter(ImageView iv){
        // Opaque mid grey; SRC_IN recolours every visible pixel grey while keeping the image's
        // transparency.
        iv.setColorFilter(0xff808080, PorterDuff.Mode.SRC_IN);
    }

    private void applyGreyFilter(TextView tv){
        // Same grey as the icon filter, applied as the text colour.
        tv.setTextColor(0xff808080);
    }

    public void finishActivity() {
        finish();
        // The left-moving animation reverses the right-moving one used when sub-screens open.
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }
}
