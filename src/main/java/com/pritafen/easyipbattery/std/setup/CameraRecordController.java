/*
 * Sends the record screen's battery-camera settings to the device and reacts to the reply.
 * postSetting stores the new param and builds a BCAMCommand, whose constructor captures the
 * current peer and param and prepares a wait dialog. The dialog is shown, then the command goes to
 * the shared C2CCommander. If the commander refuses the send, the dialog closes and a toast
 * appears. A success stores the returned param and finishes the activity, and a failure shows an
 * error dialog whose OK also finishes it. updatePeer only affects commands built after it.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.pritafen.common.Peer;
import com.pritafen.common.c2c.BatteryCamCommand;
import com.pritafen.common.c2c.BatteryCamParam;
import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.WaitDialog;

import java.util.Random;

class CameraRecordController implements DialogInterface.OnCancelListener {

    private static final String TAG = CameraRecordController.class.getSimpleName();

    private BatteryCamParam mParam;
    private Peer mPeer;
    private CameraRecordActivity mActivity;

    public CameraRecordController(CameraRecordActivity activity, Peer peer, BatteryCamParam param) {
        mActivity = activity;
        mPeer = peer;
        mParam = param;
    }

    public BatteryCamParam getBatteryCamParam() {
        return mParam;
    }

    public void updateBatteryCamParam(BatteryCamParam param) {
        mParam = param;
    }

    public void updatePeer(Peer peer) {
        mPeer = peer;
    }

    private void sendCommand(BCAMCommand command) {
        boolean sendOk = C2CCommander.getInstance().send(command);
        if (!sendOk) {
            Log.e(TAG, "send BCAM command fail");
            // A query and any other purpose (a setting) get different failure texts.
            int messageId = command.mPurpose == BatteryCamCommand.PURPOSE_QUERY
                    ? R.string.Querying_Failed : R.string.Setting_Failed;
            Toast.makeText(mActivity, messageId, Toast.LENGTH_SHORT).show();
            command.stopProgress();
        }
    }

    public void postSetting(BatteryCamParam param) {
        // This must come before the command is built, since the BCAMCommand constructor reads
        // mParam.
        mParam = param;
        BCAMCommand command = new BCAMCommand(BatteryCamCommand.PURPOSE_SETTING);
        // The dialog is shown before sending, which is why sendCommand must dismiss it when the
        // send is refused.
        command.startProgress();
        sendCommand(command);
    }


    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * PURPOSE_QUERY picks the querying title and failure text; any other value picks the setting ones.
     */
    private class BCAMCommand extends BatteryCamCommand {

        private int mPurpose;
        private WaitDialog mProgressDialog;

        public BCAMCommand(int purpose) {
            // The request id is a random number from 0 to 999; peer and param are read from the
            // controller at this moment.
            super(new Random().nextInt(1000), 0, CameraRecordController.this.mPeer, CameraRecordController.this.mParam, purpose);
            mPurpose = purpose;

            int titleId = purpose == PURPOSE_QUERY
                    ? R.string.Quering_Dot3 : R.string.SettingDot3;

            // show simple progress
            mProgressDialog = new WaitDialog(mActivity, titleId);
            // Neither back nor outside taps close the dialog, so only success, failure or
            // stopProgress dismiss it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onCommandSuccess(BatteryCamCommand command, BatteryCamParam param) {
            mProgressDialog.dismiss();
            // The camera's reply replaces the controller's param, so getBatteryCamParam returns it
            // afterward.
            CameraRecordController.this.mParam = param;
            mActivity.finish();
        }

        @Override
        protected void onCommandFail(int reason) {
            mProgressDialog.dismiss();

            String message;
            // Only C2C_UNAUTHORIZED gets its own text; any other code uses Unknown_Reason, and
            // both append the numeric reason after a space.
            switch (reason) {
                case C2C_UNAUTHORIZED:
                    message = mActivity.getString(R.string.Unauthorized) + " " + reason;
                    break;
                default:
                    message = mActivity.getString(R.string.Unknown_Reason) + " " + reason;
                    break;
            }

            // The dialog is not cancelable, so OK is the only way out and it always finishes the
            // activity.
            new AlertDialog.Builder(mActivity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Error)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    })
                    .show();
        }

        public void startProgress() {
            mProgressDialog.show();
        }

        public void stopProgress() {
            mProgressDialog.dismiss();
        }
    }
}
