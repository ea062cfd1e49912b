/*
 * Shows a stored camera peer's details, lets the user rename it, and checks for and starts a
 * firmware upgrade. onCreate fills the views from the Peer passed in the intent, and the back path
 * saves an edited name through PeerManager. The check button runs GetDevInfoTask, which reads
 * model, firmware and vendor from the device over C2C, then asks the OTA server for the latest
 * version. When the versions differ, that task stores UpgradeParams and shows the update button.
 * The update button, after confirmation, runs FirmwareUpgradeTask, which reads those saved
 * parameters and tells the device to download and install the firmware.
 */
package com.pritafen.easyipbattery.std.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevia.ota.OTAContext;
import com.norvevia.ota.OTAContext.VersionInfo;
import com.pritafen.common.Peer;
import com.pritafen.common.PeerManager;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.c2c.C2CProcess.C2CCommandException;
import com.pritafen.common.c2c.C2CProcess.C2CConnectException;
import com.pritafen.common.c2c.C2CProcess.C2CParserException;
import com.pritafen.common.c2c.C2CProcess.DeviceInfo;
import com.pritafen.common.c2c.C2CProcess.UpgradeFW;
import com.pritafen.easyipbattery.R;
import com.pritafen.easyipbattery.utils.WaitDialog;

public class CameraInfoActivity extends Activity {

    private final static String TAG = CameraInfoActivity.class.getSimpleName();

    private Peer mPeer;
	/**
	 * Assigned only by GetDevInfoTask when the device and server versions differ, from its
	 * background thread. FirmwareUpgradeTask and its Retry path read it; it stays null until such
	 * a check has completed.
	 */
	private UpgradeParams mUpgradeParams;
    private Button mBtnCheck;
    private Button mBtnUpdate;
    private LinearLayout mFirmwareBar;
    private TextView mMsgLatestVer;
    private TextView mTextCamModel;
    private TextView mTextCamVer;
    private TextView mTextCamVendor;
    private EditText mTextCamName;
    private TextView mTextCamUid;
    private TextView mTextCamAcc;
    private TextView mTextCamPwd;
    private TextView mTextCamSsid;

    /**
     * GetDevInfoTask shows these views again only for its two success outcomes, so after a failed
     * check they stay hidden.
     */
    public void onCheckButtonClick(View v) {
        // hide firmware info and update button until checking result is returned
        mFirmwareBar.setVisibility(View.GONE);
        mMsgLatestVer.setVisibility(View.GONE);
        mBtnUpdate.setVisibility(View.GONE);
        
        new GetDevInfoTask().execute();
    }

    /**
     * Used only for the "already up to date" notice; the single OK button just closes the dialog.
     */
    private void showUpgradeDialog(String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getResources().getString(R.string.Upgrade))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.OK, null)
                .show();
    }

    /**
     * Nothing starts until the user confirms; the upgrade uses whatever mUpgradeParams the last
     * successful check stored.
     */
    public void onUpdateButtonClick(View v) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.Upgrade)
                .setMessage(R.string.Sure_Upgrade)
                .setCancelable(false)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new FirmwareUpgradeTask().execute();
                            }
                        }
                )
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    public void onBackButtonClick(View v) {
        onBackPressed();
    }

    /**
     * An empty name field leaves the stored description unchanged; any non-empty text is saved to
     * the peer before the screen closes with a slide-left animation.
     */
    @Override
    public void onBackPressed() {
        if (mTextCamName.getText().length() > 0) {
            PeerManager peerManager = PeerManager.getInstance(this);
            mPeer.setDescription(mTextCamName.getText().toString());
            peerManager.update(mPeer);
        }
        finish();
        overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry a Peer under "peer"; mPeer is dereferenced below without
        // a null check.
        mPeer = getIntent().getParcelableExtra("peer");
        setContentView(R.layout.cam_info);

		mTextCamName = (EditText) findViewById(R.id.cam_info_et_name);
		mTextCamUid = (TextView) findViewById(R.id.cam_info_tv_uid);
		mTextCamAcc = (TextView) findViewById(R.id.cam_info_tv_acc);
		mTextCamPwd = (TextView) findViewById(R.id.cam_info_tv_pwd);
		mTextCamSsid = (TextView) findViewById(R.id.cam_info_tv_ssid);
        // Firmware details and the update button start hidden and appear only after a check
        // returns.
        mFirmwareBar = (LinearLayout) findViewById(R.id.cam_info_firmware_bar);
        mFirmwareBar.setVisibility(View.GONE);
        mTextCamModel = (TextView) findViewById(R.id.cam_info_tv_model);
        mTextCamVer = (TextView) findViewById(R.id.cam_info_tv_version);
        mTextCamVendor = (TextView) findViewById(R.id.cam_info_tv_vendor);
        mMsgLatestVer = (TextView) findViewById(R.id.cam_info_tv_ver_latest);
        mMsgLatestVer.setVisibility(View.GONE);
        mBtnUpdate = (Button) findViewById(R.id.cam_info_btn_update);
        mBtnUpdate.setVisibility(View.GONE);
        mBtnCheck = (Button) findViewById(R.id.cam_info_btn_check);
        // When isAdded() returns 1 the check button is hidden, so neither task can be started from
        // this screen.
        if (mPeer.isAdded() == 1) {
            // hide the firmware check button
            mBtnCheck.setVisibility(View.GONE);
        }
        
		mTextCamName.setText(mPeer.getDescription());
		mTextCamUid.setText(mPeer.getPeerId());
		mTextCamAcc.setText(mPeer.getAccount());
		mTextCamPwd.setText(mPeer.getPassword());
		mTextCamSsid.setText(mPeer.getTargetSsid());
    }

    /**
     * Checks the device firmware against the OTA server. Each progress update is an Object array
     * whose first element is a CASE_ code. CONNECT_FAIL and COMMAND_FAIL add an int code. OTA_FAIL
     * may add the server state. NOT_UPGRADE and NEED_UPGRADE add model, firmware version and
     * vendor. Every return path publishes exactly one update, which is why onProgressUpdate always
     * closes the wait dialog.
     */
    private class GetDevInfoTask extends AsyncTask<Void, Object, Void> {

        private WaitDialog mProgressDialog;
        /**
         * These numbers apply only inside this task and differ from FirmwareUpgradeTask's; some
         * error messages append them, so a connect failure here shows "0".
         */
        static final int   CASE_CONNECT_FAIL = 0;
        static final int   CASE_COMMAND_FAIL = 1;
        static final int   CASE_PARSER_FAIL  = 2;
        static final int   CASE_OTA_FAIL = 3;
        static final int   CASE_NOT_UPGRADE = 4; // already with latest firmware
        static final int   CASE_NEED_UPGRADE = 5;

        @Override
        protected void onPreExecute() {
            // show a non-cancelable wait dialog during this period
            mProgressDialog = new WaitDialog(CameraInfoActivity.this,
                    R.string.Check_Dot3);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int device_type = 0;
            String model = "";
            String fwVer = "";
            String vendor = "";
            C2CProcess c2cProcess = C2CProcess.getInstance();
            c2cProcess.setLogMessageShown(false);

			try {
				// Any of the three C2C exceptions reports its case and ends the task; model and
				// firmware version feed both the OTA query and the displayed values.
				DeviceInfo devInfo = c2cProcess.doGetDeviceInfo(mPeer, 0, 0);
				model = devInfo.getModel();
				fwVer = devInfo.getFWVersion();
				vendor = devInfo.getVendor();
				device_type = devInfo.getDeviceType();
			} catch (C2CConnectException e) {
				publishProgress(CASE_CONNECT_FAIL, e.getFailCode());
				return null;
			} catch (C2CCommandException e) {
                publishProgress(CASE_COMMAND_FAIL, e.getSubEventCode());
				return null;
			} catch (C2CParserException e) {
                publishProgress(CASE_PARSER_FAIL);
				return null;
			}

            String account = null;
            String domain = null;
            String peerID = mPeer.getPeerId();
            domain = peerID.split("@")[1];
            account = peerID.split("@")[0];

			String host = null;
			String latestVer = null;
			String md5 = null;
			String size = null;

			try {
				// The OTA server's host and port come from the device side over C2C; only
				// C2CCommandException is caught in this block.
				Bundle server = c2cProcess.doGetOtaInfo(peerID);
				host = server.getString("host");
				int port = server.getInt("port");

				OTAContext ota_context = new OTAContext();
				ota_context.debugMessage(true);
				// A null result is reported as OTA_FAIL with no code. State 200 goes on to read
				// the version details, and 201 means already up to date. Any other state is
				// reported as OTA_FAIL carrying that state.
				VersionInfo version = ota_context.getVersionInfo(host, port, domain, model, account);

                if (null == version) {
                    publishProgress(CASE_OTA_FAIL);
                    return null;
                }
				if(version.getState() != 200) {
                    if (version.getState() == 201) {
                        // already with latest firmware
                        publishProgress(CASE_NOT_UPGRADE, model, fwVer, vendor);
                        return null;
                    } else {
                        publishProgress(CASE_OTA_FAIL, version.getState());
                        return null;
                    }
				}

				latestVer = version.getVersion();
				md5 = version.getMD5();
				size = version.getSize();
				Log.d(TAG, "request INFO server to get OTA information");
				Log.d(TAG, version.toString());

			} catch (C2CCommandException e) {
                publishProgress(CASE_COMMAND_FAIL, e.getSubEventCode());
				return null;
			}

			// Even after state 200, the plain strings are compared: "1.0.2" against "1.0.2" gives
			// NOT_UPGRADE. Any difference, including an older server version or a null latestVer,
			// leads to NEED_UPGRADE.
			if(fwVer.equals(latestVer)) {
                publishProgress(CASE_NOT_UPGRADE, model, fwVer, vendor);
			} else {
				// The port is not kept; the download URL is later built from the host alone.
				mUpgradeParams = new UpgradeParams();
				mUpgradeParams.domain = domain;
				mUpgradeParams.model = model;
				mUpgradeParams.account = account;
				mUpgradeParams.version = latestVer;
				mUpgradeParams.vendor = vendor;
				mUpgradeParams.host = host;
				mUpgradeParams.md5 = md5;
				mUpgradeParams.size = size;
				mUpgradeParams.device_type = device_type;
                publishProgress(CASE_NEED_UPGRADE, model, fwVer, vendor);
			}

            return null;
        }

        @Override
        protected void  onProgressUpdate(Object... progress) {
            // Element 0 is always the case code; the casts on the later elements follow the
            // payload layout published for that case.
            int num = (Integer)progress[0];

            if(CASE_NOT_UPGRADE == num) {
				mTextCamModel.setText((String)progress[1]);
                mTextCamVer.setText((String)progress[2]);
                mTextCamVendor.setText((String)progress[3]);
                mFirmwareBar.setVisibility(View.VISIBLE);
                mMsgLatestVer.setVisibility(View.VISIBLE); // already latest
				mBtnUpdate.setVisibility(View.GONE);
                showUpgradeDialog(getResources().getString(R.string.Already_Upgrade));
            } else if(CASE_NEED_UPGRADE == num) {
				mTextCamModel.setText((String)progress[1]);
                mTextCamVer.setText((String)progress[2]);
                mTextCamVendor.setText((String)progress[3]);
                mFirmwareBar.setVisibility(View.VISIBLE);
                mMsgLatestVer.setVisibility(View.GONE);
				mBtnUpdate.setVisibility(View.VISIBLE);
            } else if(num == CASE_CONNECT_FAIL) {
                // The fail code is only logged; the user sees the generic failure text followed by
                // the case number 0.
                int code = (Integer)progress[1];
                Log.d(TAG,"failCode = " + code);
                showErrorDialog(getString(R.string.Upgrade_Failed) + " " + num);
            } else if(CASE_COMMAND_FAIL == num) {
                int code = (Integer)progress[1];
                // 14: C2C state machine timeout
                if(14 == code) {
                    showErrorDialog(getString(R.string.Upgrade_TimeOut));
                    Log.d(TAG, "C2C_TIMEOUT");
                } else {
                    // Sub codes other than 14 are only logged; the message shows case number 1.
                    showErrorDialog(getString(R.string.Upgrade_Failed) + " " + num);
                    Log.d(TAG, "subCode = " + code);
                }
            } else if(CASE_PARSER_FAIL == num) {
                showErrorDialog(getString(R.string.Querying_Failed));
                Log.d(TAG, "CASE_PARSER_FAIL");
            } else if(CASE_OTA_FAIL == num) {
                showErrorDialog(getResources().getString(R.string.Get_OTA_Information_Fail) + " " + num);
                // OTA_FAIL from a null version carries no second element, so the length check
                // keeps the index in range.
                if(progress.length > 1 && progress[1] != null) {
                    int code = (Integer)progress[1];
                    Log.d(TAG, "CASE_OTA_FAIL code = " + code);
                }
            }
            // Runs after every case, since each run publishes exactly one update.
            mProgressDialog.dismiss();
        }
        /**
         * Informational only; unlike FirmwareUpgradeTask's error dialog it offers no retry.
         */
        private void showErrorDialog(String message) {
            new AlertDialog.Builder(CameraInfoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Error)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.OK, null)
                    .show();
        }
    }


    /**
     * Asks the device to install the firmware described by mUpgradeParams. Progress values are
     * Integers: a CASE_ code, plus a second int for CONNECT_FAIL, COMMAND_FAIL and FW_REJECT. Each
     * path publishes exactly one update.
     */
    private class FirmwareUpgradeTask extends AsyncTask<Void, Integer, Void> {

        private WaitDialog mProgressDialog;
        static final int   CASE_UPGRADE_PARAM_FAIL = 1;
        static final int   CASE_OTA_FAIL = 2;
        static final int   CASE_CONNECT_FAIL = 3;
        static final int   CASE_COMMAND_FAIL = 4;
        static final int   CASE_PARSER_FAIL  = 5;
        static final int   CASE_FW_ACCEPTED = 6;
        static final int   CASE_FW_REJECT  = 7;

        @Override
        protected void  onPreExecute() {
            // show a non-cancelable wait dialog during this period
            mProgressDialog = new WaitDialog(CameraInfoActivity.this,
                    R.string.SettingDot3);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // When mUpgradeParams is null, nothing is sent to the server or the device.
            if (mUpgradeParams == null) {
                // params needed for firmware upgrading are missing
                publishProgress(CASE_UPGRADE_PARAM_FAIL);
            } else {
                String domain = mUpgradeParams.domain;
                String model = mUpgradeParams.model;
                String account = mUpgradeParams.account;
                String version = mUpgradeParams.version;
                String vendor = mUpgradeParams.vendor;
                String host = mUpgradeParams.host;
                String md5 = mUpgradeParams.md5;
                String size = mUpgradeParams.size;

                OTAContext ota_context = new OTAContext();
                // The returned string is appended verbatim as the query of the download URL; null
                // is reported as OTA_FAIL.
                String code = ota_context.getDownloadBinFileCode(domain, model, account,
                        version);
                if(null == code) {
                    publishProgress(CASE_OTA_FAIL);
                } else {
                    Peer peer = mPeer;
                    try {
                        String url = "http://" + host + "/downloadbinfile" + "?"
                        + code;
                        UpgradeFW upgradefw = C2CProcess.getInstance()
                                .doFirmwareUpgrade(peer, 0, 0, version, url, vendor, model,
                                        md5, Long.valueOf(size));
                        int result = upgradefw.getResult();
                        // Only result 1 counts as accepted; any other result is reported together
                        // with the device's code.
                        if(result == 1) {
                            publishProgress(CASE_FW_ACCEPTED);
                        } else {
                            publishProgress(CASE_FW_REJECT, upgradefw.getCode());
                        }
                    } catch (C2CConnectException e) {
                        publishProgress(CASE_CONNECT_FAIL, e.getFailCode());
                    } catch (C2CCommandException e) {
                        publishProgress(CASE_COMMAND_FAIL, e.getSubEventCode());
                    } catch (C2CParserException e) {
                        publishProgress(CASE_PARSER_FAIL);
                    }
                }
            }

            return null;
        }

        @Override
        protected void  onProgressUpdate(Integer... progress) {
            // Dismissed first for every case. CASE_UPGRADE_PARAM_FAIL matches no branch below, so
            // for it the dialog is only closed.
            mProgressDialog.dismiss();
            int num = progress[0];
            // Messages append this task's own case number, so a connect failure here shows "3",
            // not the "0" used by GetDevInfoTask.
            if(CASE_CONNECT_FAIL == num) {
                int code = progress[1];
                Log.d(TAG,"failCode = " + code);
                showErrorDialog(getString(R.string.Upgrade_Failed) + " " + num);
            } else if(CASE_COMMAND_FAIL == num) {
                int code = progress[1];
                // 14: C2C state machine timeout
                if(14 == code) {
                    showErrorDialog(getString(R.string.Upgrade_TimeOut));
                    Log.d(TAG, "C2C_TIMEOUT");
                } else {
                    showErrorDialog(getString(R.string.Upgrade_Failed) + " " + num);
                    Log.d(TAG, "subCode = " + code);
                }
            } else if(CASE_PARSER_FAIL == num){
                showErrorDialog(getString(R.string.Upgrade_Failed) + " " + num);
                Log.d(TAG, "CASE_PARSER_FAIL");
            } else if(CASE_OTA_FAIL == num){
                showErrorDialog(getResources().getString(R.string.Upgrade_Failed) + " " + num);
            } else if(CASE_FW_ACCEPTED == num){
                // hide firmware info and update button
                mFirmwareBar.setVisibility(View.GONE);
                mMsgLatestVer.setVisibility(View.GONE);
                mBtnUpdate.setVisibility(View.GONE);

                // tell the user the device is upgrading
                new AlertDialog.Builder(CameraInfoActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.Upgrade)
                        .setMessage(R.string.Device_is_upgrading)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, null)
                        .show();
            } else if(CASE_FW_REJECT == num){
                int code = progress[1];
                showErrorDialog(getResources().getString(R.string.Upgrade_Failed) + " " + num);
                Log.d(TAG, "CASE_FW_REJECT code = " + code);
            }
        }
        /**
         * Retry starts a fresh FirmwareUpgradeTask with the same mUpgradeParams; Cancel just
         * closes the dialog.
         */
        private void showErrorDialog(String message) {
            new AlertDialog.Builder(CameraInfoActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.Error)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new FirmwareUpgradeTask().execute();
                        }
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }
    }

	/**
	 * Filled in one step by GetDevInfoTask and read by FirmwareUpgradeTask. device_type is stored
	 * but not read by the upgrade task, and size stays text until it is parsed to a long there.
	 */
	private class UpgradeParams {
		String domain;
		String model;
		String account;
		int device_type;
		String version;
		String vendor;
		String host;
		String md5;
		String size;
	}
}
