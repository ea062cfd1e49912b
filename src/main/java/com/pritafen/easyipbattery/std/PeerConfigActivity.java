/*
 * Adds a new peer or edits an existing one, then turns on push notification for it through
 * C2CProcess before returning the peer to the caller. onCreate fills the form from defaults or
 * from a "peer" extra and registers the inner C2CNotification for protocol events 29 and 30;
 * onDestroy unregisters it. OK checks the fields and hands off to C2CNotification.set, which
 * stores the peer through PeerManager and sends the request over a GCM token or the C2C
 * registration UID. The answer arrives in receiveProtocolMessage, which finishes with RESULT_OK on
 * success or offers Retry or Cancel on error. mPeer is shared by every step: null means adding,
 * and after the first save it holds the stored peer, so later saves update it.
 */
package com.pritafen.easyipbattery.std;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvevia.c2c.C2CHandle;
import com.pritafen.common.AppPreference;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.easyipbattery.R;

public class PeerConfigActivity extends Activity {

    private static final String TAG = PeerConfigActivity.class.getSimpleName();

    private EditText mDescription;
    private EditText mPeerId;
    private EditText mAccount;
    private EditText mPassword;
    private EditText mPeerSsid;
    private TextView mTitle;
    /**
     * Null while adding a new peer until the first successful save; from then on it is the stored
     * peer, changed in place by later saves and returned in every result intent under the "peer"
     * key.
     */
    private Peer mPeer;
    private C2CProcess mC2CProcess;
    /**
     * Built when the field is initialised, so it exists before onCreate registers it as the
     * protocol callback; onDestroy sets it to null.
     */
    private C2CNotification mC2CNotification = new C2CNotification();

    /**
     * Reads all five fields from the form on every call, so a retry picks up any edits made since
     * the last attempt. It returns false only on a duplicate. It runs before the request is sent
     * and again when event 29 arrives; on that second call mPeer is set, so it takes the update
     * branch.
     */
    private boolean savePeerConfig() {

        String description = mDescription.getText().toString();
        String peerId = mPeerId.getText().toString();
        String account = mAccount.getText().toString();
        String password = mPassword.getText().toString();
        String targetSsid = mPeerSsid.getText().toString();
        Peer peer = new Peer(peerId, account, password, description, targetSsid);

        // A new entry is checked against all stored peers; an edited one is checked with its
        // pre-edit copy mPeer passed along. On a match only a toast is shown, nothing is
        // stored, and false tells the caller to stop.
        if ((mPeer == null && PeerManager.getInstance(this).contain(peer)) || (mPeer != null && PeerManager.getInstance(this).contain(peer, mPeer))) {

            runOnUiThread(new Runnable() {
                public void run() {

                    Toast.makeText(PeerConfigActivity.this, R.string.sentence_peer_id_existed, Toast.LENGTH_SHORT).show();
                }
            });
            return false;

        } else {

            if (mPeer == null) {

                // Insert is used only while mPeer is still null, so a Retry after a failed request
                // updates the peer and never inserts it twice.
                PeerManager.getInstance(this).insert(peer);

                // Keeps a clone of the inserted peer, so later saves change mPeer through its
                // setters and pass it to update.
                mPeer = peer.clone();

            } else {

                // The setters chain, so each returns the peer. The peer ID may also change here,
                // and update receives the changed object.
                mPeer.setDescription(description).setPeerId(peerId).setAccount(account).setPassword(password).setTargetSsid(targetSsid);

                PeerManager.getInstance(this).update(mPeer);
            }
        }
        return true;
    }

    /**
     * Finishes without calling setResult, so the caller gets Android's default cancelled result.
     * overridePendingTransition comes after finish to set the slide-left exit animation.
     */
    public void onButtonClickByBack(View view) {

        Log.d(TAG, "pressed 'Back' button");

        finish();

        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    /**
     * Does the same as Back: nothing is saved and no result is set.
     */
    public void onButtonClickByCancel(View view) {

        Log.d(TAG, "pressed 'Cancel' button");

        finish();

        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    /**
     * Checks description, peer ID, account and password in that order, and the first empty one
     * produces its toast. For example, "Camera 2" with an empty peer ID shows
     * sentence_peer_id_empty. The target SSID may be empty. When all four are filled, the method
     * returns before the toast and C2CNotification.set takes over.
     */
    public void onButtonClickByOK(View view) {

        Log.d(TAG, "pressed 'OK' button");

        String description = mDescription.getText().toString();
        String peerId = mPeerId.getText().toString();
        String account = mAccount.getText().toString();
        String password = mPassword.getText().toString();
        String message;

        if (description.isEmpty()) {

            message = getString(R.string.sentence_description_empty);

        } else if (peerId.isEmpty()) {

            message = getString(R.string.sentence_peer_id_empty);

        } else if (account.isEmpty()) {

            message = getString(R.string.sentence_account_empty);

        } else if (password.isEmpty()) {

            message = getString(R.string.sentence_password_empty);

        } else {

            mC2CNotification.set(peerId);
            return;
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);

        mDescription = (EditText) findViewById(R.id.config_description);
        mPeerId = (EditText) findViewById(R.id.config_peer_id);
        mAccount = (EditText) findViewById(R.id.config_account);
        mPassword = (EditText) findViewById(R.id.config_passwrod);
        mPeerSsid = (EditText) findViewById(R.id.config_peer_ssid);
        mTitle = (TextView) findViewById(R.id.config_title);

        // The default description is numbered after the stored peers. With 3 peers it reads
        // "Camera 4". The edit branch below overwrites it.
        int count = PeerManager.getInstance(this).getPeerCount();

        mDescription.setText("Camera " + String.valueOf(count + 1));

        mAccount.setText(getString(R.string.app_peer_def_acc));

        mPassword.setText(getString(R.string.app_peer_def_pwd));

        // Uses the same extra key that the result intents use, so an edited peer goes back to the
        // caller under the key it came in with.
        mPeer = getIntent().getParcelableExtra("peer");

        if (mPeer != null) {

            mDescription.setText(mPeer.getDescription());
            mPeerId.setText(mPeer.getPeerId());
            mAccount.setText(mPeer.getAccount());
            mPassword.setText(mPeer.getPassword());
            mPeerSsid.setText(mPeer.getTargetSsid());
            mTitle.setText(getResources().getString(R.string.Edit_Camera));
        }
        else {
            mTitle.setText(getResources().getString(R.string.Add_Camera));
        }

        mC2CProcess = C2CProcess.getInstance();

        // 29: notification set response, 30: notification error
        boolean reqOk = mC2CProcess.addProtocolMessageCallback(mC2CNotification, new int[]{ 29, 30 });

        // A failed registration is only logged, and the form stays usable.
        if (!reqOk)
            Log.e(TAG, "add C2C protocol command callback fail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback is removed before the fields are cleared, while mC2CProcess is still set.
        mC2CProcess.removeProtocolMessageCallback(mC2CNotification);
        mC2CNotification = null;
        mC2CProcess = null;
    }

    /**
     * Starts the notification request and also receives its answer. mPeerId keeps the peer ID for
     * Retry, and mProgressDialog is shared by both halves, so whichever path ends the flow
     * dismisses it.
     */
    private class C2CNotification implements C2CHandle.ProtocolMessageCallback {

        private String mPeerId;
        private ProgressDialog mProgressDialog;

        public C2CNotification() { }

        public void set(String peerId) {

            mPeerId = peerId;

            final Context context = PeerConfigActivity.this;

            // The progress dialog opens before the save, so every early return below must dismiss
            // it.
            mProgressDialog = ProgressDialog.show(PeerConfigActivity.this, null, getString(R.string.SettingDot3));

            // On a duplicate peer, savePeerConfig has already shown its toast, so only the dialog
            // is closed.
            if (!savePeerConfig()) {
                mProgressDialog.dismiss();
                return;
            }

            int lineId;

            // Notification type 0 takes the GCM token path; any other value takes the C2C
            // registration path.
            if (AppPreference.getNotificationType(context) == 0) {

                // The stored server list index picks which GCM token is used.
                int index = AppPreference.readServerListIndex(context);
                String[] tokens = AppPreference.readGcmTokens(context);
                if (tokens == null || tokens.length == 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // There is no token to send, but the peer is already saved, so the dialog's
                    // only button returns it with RESULT_OK.
                    new AlertDialog.Builder(PeerConfigActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.Error)
                            .setMessage(getString(R.string.Can_not_get_GCM_token))
                            .setCancelable(false)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
                                    finish();
                                }
                            }).show();

                    return;
                }
                String googleToken = AppPreference.readGcmTokens(context)[index];
                // Passes 0x04, where the delete screen passes 0x00 for the same call.
                lineId = mC2CProcess.setNotification(googleToken, peerId, mPeer.getAccount(), mPeer.getPassword(), 0x04, getApplicationContext().getPackageName());
                Log.d(TAG, "GCM : setting notification peerId=" + peerId);

                // A non-negative line ID means the request went out. The method returns with the
                // progress dialog still open, and receiveProtocolMessage closes it. A negative
                // value falls through to the shared failure dialog.
                if (lineId >= 0)
                    return;
            }
            else {
                // The C2C path needs a finished registration, because its request is keyed by
                // getRegisterUid.
                if (!mC2CProcess.isRegistrationDone()) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    new AlertDialog.Builder(PeerConfigActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.Error)
                            .setMessage(getString(R.string.Can_not_set_notification))
                            .setCancelable(false)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
                                    finish();
                                }
                            }).show();

                    return;
                }

                lineId = mC2CProcess.setC2CNotification(mC2CProcess.getRegisterUid(), peerId, mPeer.getAccount(), mPeer.getPassword(), 0x04, getApplicationContext().getPackageName());
                Log.d(TAG, "IPNS : setting notification peerId=" + peerId);

                if (lineId >= 0)
                    return;
            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // Shows the negative line ID from either path, for example "... (-3)". Retry calls set
            // again, which saves the current form again and resends the request. Cancel still
            // returns the saved peer.
            new AlertDialog.Builder(PeerConfigActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Error)
                    .setMessage(context.getResources().getString(R.string.Set_notification_fail) + " (" + lineId + ")")
                    .setCancelable(false)
                    .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            C2CNotification.this.set(mPeerId);
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
                            finish();
                        }
                    }).show();
        }

        /**
         * Only events 29 and 30 are acted on, and null is always returned.
         */
        @Override
        public Object receiveProtocolMessage(int msgId, int event, int errorCode, Bundle data)
        {
            if (29 == event) {

                Log.d(TAG, "setting notification ok (" + String.valueOf(mPeer) + ")");

                // Saves again so the returned peer matches the form at the moment of success.
                // mPeer is already set, so this is an update.
                savePeerConfig();

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // setResult must come before finish for the caller to receive the peer.
                setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));

                finish();

            } else if (30 == event) {

                String message;
                // Turns known error codes into fixed English text. For code 1 it adds the "error"
                // value from data when present, so error 12 gives "Error occur (1, 12)". Any other
                // code gives the generic "Set notification fail" text.
                if (5 == errorCode) {
                    message = "Server no response (" + errorCode + ")";
                } else if (9 == errorCode) {
                    message = "Remote unreached (" + errorCode + ")";
                } else if (30 == errorCode) {
                    message = "No resource (" + errorCode + ")";
                } else if (31 == errorCode) {
                    message = "Server fail (" + errorCode + ")";
                } else if (1 == errorCode) {
                    if (data.containsKey("error")) {
                        int error_id = data.getInt("error");
                        message = "Error occur (" + errorCode + ", " + error_id + ")";
                    } else {
                        message = "Error occur (" + errorCode + ")";
                    }
                } else {
                    message = "Set notification fail (" + errorCode + ")";
                }

                final String s = message;

                // Posts the dialog work with runOnUiThread, so it runs on the UI thread whatever
                // thread delivers the callback.
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        new AlertDialog.Builder(PeerConfigActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.Error)
                                .setMessage(s)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Retry repeats the whole set flow with the remembered
                                        // peer ID.
                                        C2CNotification.this.set(mPeerId);
                                    }
                                })
                                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        setResult(RESULT_OK, new Intent().putExtra("peer", (Parcelable) mPeer));
                                        finish();
                                    }
                                }).show();
                    }
                });
            }

            return null;
        }
    }
}
