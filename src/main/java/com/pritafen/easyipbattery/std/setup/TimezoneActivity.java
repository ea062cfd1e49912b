/*
 * Lets the user step a whole-hour time-zone offset from -12 to +12 in a BatteryCamParam taken from
 * the "bcam.param" extra, then hands the edited object back. onResume reloads the offset from the
 * param through updateUi. Each up or down press clamps the offset, writes it into the param and
 * redraws it with showTime. finish returns the param with RESULT_OK.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.easyipbattery.R;

public class TimezoneActivity extends Activity {

	public final static int TZ_ADJUST_MIN = -12;
	public final static int TZ_ADJUST_MAX = 12;
	public final static int TZ_ADJUST_GRADUATION = 1;
	/**
	 * Offset that updateUi uses when the stored value lies outside the range, so a stored 20 shows
	 * as +01.
	 */
	public final static int TZ_DEFAULT_VALUE = 1;
	private int mTimeZone;

	private Peer mPeer;
	private BatteryCamParam mParam;
	private static final String TAG = TimezoneActivity.class.getSimpleName();

	private TextView mDigit1;
	private TextView mDigit0;
	private TextView mDigitSign;

	public void onDownLevelButtonClick(View v) {
		// At -12 a press gives -13, which the check pulls back to -12, so the value never leaves
		// the range.
		mTimeZone--;
		if (mTimeZone < TZ_ADJUST_MIN)
			mTimeZone = TZ_ADJUST_MIN;
		mParam.setTimeZone(mTimeZone);
		showTime(mTimeZone);
	}

	public void onUpLevelButtonClick(View v) {
		mTimeZone++;
		if( mTimeZone > TZ_ADJUST_MAX)
			mTimeZone = TZ_ADJUST_MAX;
		mParam.setTimeZone(mTimeZone);
		showTime(mTimeZone);
	}

	public void onBackButtonClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Each step and leaving write the offset into mParam. finish() then hands mParam back.
		mParam.setTimeZone(mTimeZone);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mPeer = intent.getParcelableExtra("peer");
		mParam = intent.getParcelableExtra("bcam.param");

		setContentView(R.layout.timezone);

		mDigitSign = (TextView) findViewById(R.id.timezone_tv_digit_sign);
		mDigit1 = (TextView) findViewById(R.id.timezone_tv_digit1);
		mDigit0 = (TextView) findViewById(R.id.timezone_tv_digit0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUi();
	}

	/**
	 * The on-screen back button and the system back key both end here, so the caller always gets
	 * the current param with RESULT_OK.
	 */
	public void finish() {
		setResult(RESULT_OK, new Intent().putExtra("bcam.param", mParam));
		super.finish();
		overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
	}

	public void updateUi() {
		mTimeZone = mParam.getTimeZone();
		if( mTimeZone < TZ_ADJUST_MIN || mTimeZone > TZ_ADJUST_MAX)
			mTimeZone = TZ_DEFAULT_VALUE;
		showTime(mTimeZone);
	}

	/**
	 * Splits the offset into a sign and two digit views, padding single digits with a zero: 7
	 * shows +07, 12 shows +12, -3 shows -03, -11 shows -11, and 0 shows +00.
	 */
	public void showTime(int zone){
		if (zone >= 0 && zone < 10) {
			mDigitSign.setText("+");
			mDigit1.setText("0");
			mDigit0.setText( String.valueOf( zone ));
		} else if( zone >= 10) {
			mDigitSign.setText("+");
			mDigit1.setText( String.valueOf(zone).substring( 0, 1));
			mDigit0.setText( String.valueOf(zone).substring( 1, 2));
		}else if( zone <= -10){
			mDigitSign.setText("-");
			mDigit1.setText( String.valueOf(Math.abs(zone)).substring( 0, 1));
			mDigit0.setText( String.valueOf(Math.abs(zone)).substring( 1, 2));
		}else{
			mDigitSign.setText("-");
			mDigit1.setText( "0") ;
			mDigit0.setText( String.valueOf(Math.abs(zone)));
		}
	}
}
