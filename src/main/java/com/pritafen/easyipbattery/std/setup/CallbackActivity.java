package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pritafen.common.Peer;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.ConnectParam;
import com.pritafen.easyipbattery.utils.ConnectPeerTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Alert screen, opened by MainService (C2C message) and FcmFirebaseMessagingService (push) with
 * the camera ("peer"), its message ("msg") and the time in seconds ("time": an int from the
 * service, a String from the push; 0 or missing means now). It shows which camera raised what,
 * and lets the user watch that camera or dismiss the alert. A camera whose alert switch is off
 * (NotificationActivity) opens nothing.
 */
public class CallbackActivity extends Activity {

    private Peer mPeer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPeer = getIntent().getParcelableExtra("peer");
        if (mPeer == null || mPeer.isEnableNotification() == 0) {
            finish();
            return;
        }

        setContentView(R.layout.callback);

        long seconds;
        try {
            seconds = Long.parseLong(String.valueOf(getIntent().getExtras().get("time")));
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        Date date = seconds > 0 ? new Date(seconds * 1000) : new Date();
        String msg = getIntent().getStringExtra("msg");

        ((TextView) findViewById(R.id.callback_camera)).setText(mPeer.getDescription() + "\n" + mPeer.getPeerId());
        ((TextView) findViewById(R.id.callback_msg)).setText(msg == null ? "" : msg);
        ((TextView) findViewById(R.id.callback_time)).setText(
                new SimpleDateFormat(getString(R.string.TimeFormat), Locale.getDefault()).format(date));
    }

    /** Live view of the camera; ConnectPeerTask finishes this screen once the stream shows. */
    public void onWatchButtonClick(View view) {
        new ConnectPeerTask(this).execute(new ConnectParam(mPeer, "", "", "", true));
    }

    public void onDismissButtonClick(View view) {
        finish();
    }
}
