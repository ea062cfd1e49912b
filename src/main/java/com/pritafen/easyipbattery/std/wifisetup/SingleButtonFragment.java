/*
 * Shows one continue-or-next button and passes its clicks to a Listener held in a static field.
 * The listener from the latest newInstance call therefore serves every instance, and it must be
 * set before the view is created.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pritafen.easyipbattery.R;

public class SingleButtonFragment extends Fragment {
	private Button mContinueOrNextBt;

	public static SingleButtonFragment newInstance( Listener listener) {
		mListener = listener;
		return new SingleButtonFragment();
	}

	private static Listener mListener = null;

	public interface Listener {
		void onClickContinueOrNext();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_wifisetup_single_buttons, container, false);

		mContinueOrNextBt = ( Button)rootView.findViewById(R.id.wifisetup_single_continueOrNextBt);

		mContinueOrNextBt.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mListener.onClickContinueOrNext();
			}
		});

		return rootView;
	}

	/**
	 * Both setters act on the button found in onCreateView, so they can only be called after it
	 * has run.
	 */
	public void setSingleButtonText( String text){
		mContinueOrNextBt.setText(text);
	}

	public void enableSingleButton( boolean enable){
		mContinueOrNextBt.setEnabled(enable);
	}
	
}
