/*
 * Shows a scan button and a next button and forwards their clicks to a Listener. The listener sits
 * in a static field that newInstance sets, so every instance shares the one given last. It must be
 * set before onCreateView runs, because that method calls it. Once the buttons are wired,
 * onCreateView calls onCreateViewFinish, and from then on the host can use the setters.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritafen.easyipbattery.R;

public class ScanButtonFragment extends Fragment {
	private static final String TAG = ScanButtonFragment.class.getSimpleName();
	private static final boolean DEBUG = true;

	private Button mScanBt;
	private Button mNextBt;

	public static ScanButtonFragment newInstance( Listener listener) {
		mListener = listener;
		return new ScanButtonFragment();
	}

	private static Listener mListener = null;

	public interface Listener {
		void onClickScan();
		void onClickNext();
		void onCreateViewFinish();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		if( DEBUG)
			Log.d(TAG, "onCreateView()");

		View rootView = inflater.inflate(R.layout.fragment_wifisetup_scan_buttons, container,
				false);

		mScanBt = (Button) rootView.findViewById(R.id.wifisetup_scan_scanBt);
		mScanBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClickScan();
			}
		});

		mNextBt = (Button) rootView.findViewById(R.id.wifisetup_scan_nextBt);
		mNextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClickNext();
			}
		});

		mListener.onCreateViewFinish();

		return rootView;
	}

	/**
	 * Ignores calls made before onCreateView has found the button; the text and background setters
	 * have no such check and need the view to exist.
	 */
	public void enableNextButton( boolean enable){
		if(mNextBt != null){
			Log.d(TAG, "enableNextButton enable = " + enable);
			mNextBt.setEnabled(enable);
		}
	}

	public void setNextButtonText( String text){
		mNextBt.setText( text);
	}

	public void setNextButtonBackground( int drawable){
		// getResources needs the fragment to be attached to an activity.
		mNextBt.setBackground( getResources().getDrawable( drawable));
	}

	public void enableScanButton( boolean enable){
		if(mScanBt != null){
			Log.d(TAG, "enableScanButton enable = " + enable);
			mScanBt.setEnabled(enable);
		}
	}

	public void setScanButtonText( String text){
		mScanBt.setText( text);
	}

	public void setScanButtonBackground( int drawable){
		mScanBt.setBackground( getResources().getDrawable( drawable));
	}
}
