/*
 * Base activity shared by the Wi-Fi setup screens. It inflates a common layout and exposes its
 * header views (back, exit, title, icon) to subclasses, with helpers to show or hide them and set
 * their content. The hardware Back key is routed to backAction, which subclasses override.
 */
package com.pritafen.easyipbattery.std.wifisetup;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritafen.easyipbattery.R;

public class SmartEZSetupBaseActivity extends FragmentActivity {
    public Activity mContext;

    public ImageView mIcon;
    public ImageView mBackBt;
    public Button mExitBt;
    public TextView mTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Self reference that subclasses use as the Context for intents and resources.
        mContext = this;

        setContentView(R.layout.empty_wifisetup);

        // Must follow setContentView, because the views are looked up in the inflated layout.
        initialView();

    }

    private void initialView() {
        mBackBt = (ImageView) findViewById(R.id.empty_wifisetup_backBt);
        mExitBt = (Button) findViewById(R.id.empty_wifisetup_exitBt);
        mTitleTv = (TextView) findViewById(R.id.empty_wifisetup_TitleTv);
        mIcon = (ImageView) findViewById(R.id.empty_wifisetup_icon);
    }

    public void setTitleText(String text){
        mTitleTv.setText(text);
    }

    public void enableTitleExitButton(boolean enable){
        if (enable){
            mExitBt.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE hides the button but keeps its space, so the header layout does not shift.
            mExitBt.setVisibility(View.INVISIBLE);
        }
    }

    public void enableTitleBackButton(boolean enable){
        if (enable){
            mBackBt.setVisibility(View.VISIBLE);
        }else {
            mBackBt.setVisibility(View.INVISIBLE);
        }
    }

    public void setCenterImage(Drawable drawable){
        mIcon.setImageDrawable(drawable);
    }

    /**
     * Empty by default: Back is still consumed in onKeyDown, so nothing happens unless a subclass
     * overrides this.
     */
    public void backAction(){

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;
        switch (keyCode) {

            // Returning true consumes Back, so the activity is not finished automatically. All
            // other keys go to the default handling.
            case KeyEvent.KEYCODE_BACK:

                backAction();
                ret = true;
                break;

            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }
}
