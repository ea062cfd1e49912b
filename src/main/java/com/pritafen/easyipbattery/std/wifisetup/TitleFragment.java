/*
 * Builds the Wi-Fi setup screen's title panel: a description line, a content line, an SSID
 * spinner, a password field with a show-password toggle, and a confirm field. The host inflates it
 * through onCreateView, then drives it by showing or hiding each part, filling the spinner from an
 * SSID list, and reading back the chosen SSID and typed text. The spinner's state is mirrored in
 * mSelected_Index, which the selection listener, clearSpinner and selectSpinnerBySSID all write.
 * The setters dereference views bound in initialView, so the view must be created first; only
 * clearSpinner checks for null, and setSpinnerArrayAdapter catches the failure.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritafen.easyipbattery.R;

import java.util.ArrayList;

public class TitleFragment extends Fragment {
    private static final String TAG = TitleFragment.class.getSimpleName();
    private static final boolean DEBUG = true;
    private TextView mDescriptionTv = null;
    private TextView mContentTv = null;
    private Spinner mWiFiSpinner = null;
    private EditText mInputEt = null;
    private EditText mInputConfirmEt = null;
    private RelativeLayout mInputLayout =  null;
    private RelativeLayout mInputConfirmLayout = null;
    private View mShowPasswordBt = null;
    private ArrayAdapter<String> mSpinnerAdapter = null;
    /**
     * Position of the chosen spinner item, or -1 when nothing is chosen; getSelectSSID and
     * isSpinnerSelected both treat -1 as no selection.
     */
    private int mSelected_Index = -1;
    /**
     * Static, so every instance shares it: each newInstance call replaces the listener for all
     * fragments, and it is not kept in the fragment's arguments.
     */
    private static Listener mListener = null;

    public interface Listener {
        void onClickShowPassword();
    }

    /**
     * Stores the listener before creating the fragment; the show-password click calls it without a
     * null check, so pass a non-null listener.
     */
    public static TitleFragment newInstance(Listener listener){
        if(DEBUG) Log.d(TAG, "newInstance()");
        mListener = listener;
        return new TitleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(DEBUG) Log.d(TAG, "onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_wifisetup_title,container,false);

        initialView(rootView);
        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initialView(View rootView){
        if(DEBUG) Log.d(TAG, "initialView()");
        mDescriptionTv = (TextView) rootView.findViewById(R.id.wifisetup_title_DescriptionTv);
        mContentTv = (TextView) rootView.findViewById(R.id.wifisetup_title_ContentTv);
        mWiFiSpinner = (Spinner) rootView.findViewById(R.id.wifisetup_title_WiFiSp);
        // Keeps mSelected_Index in step with the spinner: a pick by the user or by setSelection
        // stores its position, and losing the selection resets it to -1.
        mWiFiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSelected_Index = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSelected_Index = -1;
            }
        });
        mInputEt = (EditText) rootView.findViewById(R.id.wifisetup_title_InputEt);
        mInputLayout = (RelativeLayout) rootView.findViewById(R.id.wifisetup_title_InputLayout);
        mInputConfirmEt = (EditText) rootView.findViewById(R.id.wifisetup_title_InputConfirmEt);
        mInputConfirmLayout = (RelativeLayout) rootView.findViewById(R.id.wifisetup_title_InputConfirmLayout);
        mShowPasswordBt = rootView.findViewById(R.id.wifisetup_title_ShowPassWordBt);
        // Flips the password visibility first, then tells the listener, so the listener sees the
        // button's updated selected state.
        mShowPasswordBt.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                updateInputType();
                mListener.onClickShowPassword();
            }
        });
    }

    public void enableDescription(boolean enable){
        if(enable) mDescriptionTv.setVisibility(View.VISIBLE);
        else mDescriptionTv.setVisibility(View.GONE);
    }

    public void enableContent(boolean enable){
        if(enable) mContentTv.setVisibility(View.VISIBLE);
        else mContentTv.setVisibility(View.GONE);
    }

    public void enableInput(boolean enable){
        if(enable) mInputLayout.setVisibility(View.VISIBLE);
        else mInputLayout.setVisibility(View.GONE);
    }

    public void enableInputConfirm(boolean enable){
        if(enable) mInputConfirmLayout.setVisibility(View.VISIBLE);
        else mInputConfirmLayout.setVisibility(View.GONE);
    }

    public void enableShowPasswordView(boolean enable){
        if(enable) mShowPasswordBt.setVisibility(View.VISIBLE);
        else mShowPasswordBt.setVisibility(View.GONE);
    }

    public void enableWiFiSpinner(boolean enable){
        if(enable) mWiFiSpinner.setVisibility(View.VISIBLE);
        else mWiFiSpinner.setVisibility(View.GONE);
    }

    public void setDescriptionText(String text){
        mDescriptionTv.setText(text);
    }

    public void setContentText(String text){
        mContentTv.setText(text);
    }

    public void setContentTextColor(int color) {
        // The argument is a color resource id resolved through getResources, not a raw color
        // value, and resolving it needs the fragment attached.
        mContentTv.setTextColor(getResources().getColor(color));
    }

    public void setSpinnerArrayAdapter(ArrayList<String> ssidList){
        // A null ssidList or an unbound spinner throws NullPointerException, which is only logged,
        // leaving the previous adapter in place.
        try {
            // The list is copied into a new array, so later changes to ssidList do not reach the
            // spinner.
            mSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, ssidList.toArray(new String[0]));
            mSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mWiFiSpinner.setAdapter(mSpinnerAdapter);
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException:" + e.toString());
        }
    }

    /**
     * Detaches the adapter and forgets the selection; because mSpinnerAdapter becomes null,
     * selectSpinnerBySSID needs a new adapter set before it is called again.
     */
    public void clearSpinner(){
        if (mWiFiSpinner != null) {
            mSpinnerAdapter = null;
            mWiFiSpinner.setAdapter(mSpinnerAdapter);
            mSelected_Index = -1;
        }
    }

    /**
     * Example: with the adapter holding home and office, "office" selects position 1; "cafe" is
     * not found, so the spinner stays put but mSelected_Index becomes 0 (home); an empty string
     * that is not found leaves the index unchanged.
     */
    public void selectSpinnerBySSID(String nowssid){
        if(DEBUG) Log.d(TAG, "selectSpinnerBySSID nowssid = " + nowssid);
        int position = mSpinnerAdapter.getPosition(nowssid);
        if(position != -1){
            mWiFiSpinner.setSelection(position);
            mSelected_Index = position;
        }else if(!nowssid.isEmpty()){
            mSelected_Index = 0;
        }
    }

    public String getSelectSSID(){
        // Reads the SSID from the adapter at the mirrored index, returning an empty string when
        // nothing is selected.
        return (mSelected_Index != -1)?mSpinnerAdapter.getItem(mSelected_Index):"";
    }

    public int getSelectedIndex(){
        return mSelected_Index;
    }

    public boolean isSpinnerSelected(){
        if(DEBUG) Log.d(TAG, "isSpinnerSelected mSelected_Index = " + mSelected_Index);
        return (mSelected_Index != -1);
    }

    public EditText getInput() {
        return mInputEt;
    }

    private void updateInputType(){
        // The button's selected flag records whether the password is currently shown; each click
        // flips both the flag and the input type, and moves the cursor back to the end of the text
        // after the type change.
        if (!mShowPasswordBt.isSelected()) {
            mInputEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            mInputEt.setSelection(mInputEt.getText().length());
            mShowPasswordBt.setSelected(true);
        } else {
            mInputEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            mInputEt.setSelection(mInputEt.getText().length());
            mShowPasswordBt.setSelected(false);
        }
    }

    /**
     * When isSeleted is true the whole new text is highlighted, which needs text to be non-null.
     */
    public void setInputText(String text, boolean isSeleted){
        mInputEt.setText(text);
        if(isSeleted){
            mInputEt.setSelection(0,text.length());
        }
    }

    public String getInputText(){
        return mInputEt.getText().toString();
    }

    public EditText getInputConfirm() {
        return mInputConfirmEt;
    }

    public void setInputConfirmText(String text, boolean isSeleted){
        mInputConfirmEt.setText(text);
        if(isSeleted){
            mInputConfirmEt.setSelection(0,text.length());
        }
    }

    public String getInputConfirmText(){
        return mInputConfirmEt.getText().toString();
    }
}
