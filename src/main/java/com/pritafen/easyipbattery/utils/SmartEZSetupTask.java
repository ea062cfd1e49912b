/*
 * Runs a device Wi-Fi setup in two phases. start checks the account, joins the remote SSID through
 * a WiFiSetuper, and when that connects, sends the local network credentials, nickname, time zone
 * and new auth password to the device through a SmartEZCommander. WiFiSetuper callbacks lead to
 * connectSuccessAction or connectFailAction, and commander callbacks lead to onTaskResult or
 * onTaskCancel. Both of those erase the remote network config, stop listening, notify the Listener
 * and clear mIsStart. A shared WaitDialog shows progress, and onTaskCancel does not close it, so
 * each cancel path dismisses it itself.
 */
package com.pritafen.easyipbattery.utils;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.util.Log;

import com.pritafen.common.c2c.SmartEZCommander;
import com.pritafen.common.c2c.SmartEZParam;
import com.pritafen.easyipbattery.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SmartEZSetupTask implements SmartEZCommander.ResponseCallback {
	
	/**
	 * Negative codes passed to Listener.onTaskCancel; -5 to -10 come only from mapping commander
	 * failure reasons in onResponseFail.
	 */
	public static final int WIFI_SETUP_NO_PERMISSION          = -1;
	public static final int WIFI_SETUP_CONNECT_FAIL           = -2;
	public static final int WIFI_SETUP_START_FAIL             = -3;
	public static final int WIFI_SETUP_NO_NETWORK             = -4;
	public static final int WIFI_SETUP_RESPONSE_FAIL          = -5;
	public static final int WIFI_SETUP_DENY_FAIL              = -6;
	public static final int WIFI_SETUP_INTERRUPTED_FAIL       = -7;
	public static final int WIFI_SETUP_TIMEOUT_FAIL           = -8;
	public static final int WIFI_SETUP_CMD_UNRECOGNIZED_FAIL  = -9;
	public static final int WIFI_SETUP_CMD_MATCH_FAIL         = -10;
	public static final int WIFI_SETUP_NO_ACCOUNT             = -11;
	
	private static final String TAG = SmartEZSetupTask.class.getSimpleName();
	
	private WiFiSetuper mWiFiSetuper;
	private SmartEZCommander mCommander;
	private Activity mActivity;
	private Listener mListener;
	private WaitDialog mProgressDialog;
	
	private String mRegisterUID;
	private String mLocalSSID;
	private String mLocalPassWord;
	private String mRemoteSSID;
	private String mRemotePassWord;
	private String mDevNickName;
	
	private String mNewAuthPassword;
	
	/**
	 * Set by a start call that passes the account check, and cleared by onTaskResult, onTaskCancel
	 * and the no-permission callback.
	 */
	private boolean mIsStart = false;
	
	public boolean isStart() {
		return mIsStart;
	}
	
	/**
	 * Success end path, reached from onResponseSuccess. An eraser failure is only logged, so the
	 * listener is still told and mIsStart is still cleared.
	 */
	protected void onTaskResult(String peerId, String peerAcc, String peerPwd, int type, String nickName) {
		int ret = 0;
		ret = mWiFiSetuper.eraser(mRemoteSSID, true);
		if (ret < 0) {
			Log.e(TAG, "eraser WiFi(" + mRemoteSSID + ") config fail (" + ret + ")");
		}
		
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// stop WiFi listener
		mWiFiSetuper.stopListening();
		
		if (mListener != null) {
			mListener.onTaskResult(peerId, peerAcc, peerPwd, type, nickName);
		}
		
		mIsStart = false;
	}
	
	
	/**
	 * Failure end path: the same cleanup as onTaskResult except the dialog, which each caller
	 * dismisses. It needs mWiFiSetuper, which exists on every path after the account check.
	 */
	protected void onTaskCancel(int error) {
		int ret = 0;
		ret = mWiFiSetuper.eraser(mRemoteSSID, true);
		if (ret < 0) {
			Log.e(TAG, "eraser WiFi(" + mRemoteSSID + ") config fail (" + ret + ")");
		}
		
		// stop WiFi listener
		mWiFiSetuper.stopListening();
		if (mListener != null) {
			mListener.onTaskCancel(error);
		}
		
		mIsStart = false;
	}
	
	public SmartEZSetupTask(Activity activity, Listener l) {
		mActivity = activity;
		mListener = l;
		
		// The dialog is built once and reused by every start; it cannot be cancelled by back press
		// or outside touch.
		mProgressDialog = new WaitDialog(mActivity, R.string.ConnectingDot3);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		mIsStart = false;
	}
	
	public void start(String localSSID, String localPassWord, String remoteSSID, String remotePassWord, 
			String account, String newNickName, String newAuthPassword) {
		int ret;
		
		// A null or empty account cancels with WIFI_SETUP_NO_ACCOUNT before any state changes, so
		// no WiFiSetuper is created and mIsStart stays false.
		if (account == null) {
			Log.e(TAG, "no c2c account");
			if (mListener != null) {
				mListener.onTaskCancel(WIFI_SETUP_NO_ACCOUNT);
			}
			return;
		} else if (account.isEmpty()) {
			Log.e(TAG, "no c2c account");
			if (mListener != null) {
				mListener.onTaskCancel(WIFI_SETUP_NO_ACCOUNT);
			}
			return;
		}
		
		// A fresh WiFiSetuper is created on each start, and its listener is registered before
		// connect is called.
		mIsStart = true;
		
		/* new WiFi Setuper instance */
		mWiFiSetuper = new WiFiSetuper(mActivity);
		
		/* setup retry mechanism */
		mWiFiSetuper.setRetryTimeAndInterval(3, 500);
		
		/* start WiFi listener to connect target SSID (remote SSID) */
		mWiFiSetuper.startListening(mActivity, new IWiFiSetuper.Listener() {
			
			// The no-permission case clears state, closes the dialog and cancels with
			// WIFI_SETUP_NO_PERMISSION.
			@Override
			public void OnNoPermission() {
				mIsStart = false;
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// interrupt task
				onTaskCancel(WIFI_SETUP_NO_PERMISSION);
			}
			
			@Override
			public void OnWiFiStateChange(int state) {
				
			}
			
			@Override
			public void OnWiFiConnectFailed(int error) {
				Log.e(TAG, "[DEBUG] OnWiFiConnectFailed error = " + error);
				// connect action fail
				connectFailAction(error);
			}
			
			@Override
			public void OnWiFiConnected(WifiInfo info, int authType, int encType) {
				// Listening stops here so later Wi-Fi events do not reach this task during the
				// commander phase.
				Log.e(TAG, "[DEBUG] OnWiFiConnected authType = " + authType + ", encType = " + encType);
				// stop WiFi listener
				mWiFiSetuper.stopListening();
				// connect action success
				connectSuccessAction(info, authType, encType);
			}
		});
		
		mProgressDialog.setText(mActivity.getString(R.string.wifisetup_connect_dot3));
		mProgressDialog.show();
		
		// SSIDs and passwords are escaped by parseSpiltCode before they are stored; the account,
		// nickname and auth password are kept as given.
		mLocalSSID = parseSpiltCode(localSSID);
		mLocalPassWord = parseSpiltCode(localPassWord);
		
		mRemoteSSID = parseSpiltCode(remoteSSID);
		mRemotePassWord = parseSpiltCode(remotePassWord);
		
		mRegisterUID = account;
		
		mDevNickName = newNickName;
		
		mNewAuthPassword = newAuthPassword;
		
		Log.e(TAG, "[DEBUG] start connect");
		
		/* start to connect target SSID (remote SSID) */
		if (mRemotePassWord != null && !mRemotePassWord.isEmpty()) {
			ret = mWiFiSetuper.connect(mRemoteSSID, mRemotePassWord, true);
		} else {
			ret = mWiFiSetuper.connect(mRemoteSSID, true);
		}
		
		Log.e(TAG, "[DEBUG] start connect end (" + ret + ")");
		
		// A negative return is an immediate failure, so the listener is stopped and the task is
		// cancelled with WIFI_SETUP_CONNECT_FAIL.
		if (ret < 0) {
			Log.e(TAG, "connect target SSID fail(" + ret + "), SSID(" + mRemoteSSID + ")");
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			/* stop WiFi listener */
			mWiFiSetuper.stopListening();
			
			onTaskCancel(WIFI_SETUP_CONNECT_FAIL);
		}
	}
	
	/**
	 * Each ';' byte becomes 0x06, for example "a;b" gives bytes 0x61 0x06 0x62. Null and empty
	 * strings come back unchanged, and the bytes use the platform default charset both ways.
	 */
	private String parseSpiltCode(String str) {
		String parseStr = str;
		if (str != null) {
			if (!str.isEmpty()) {
				byte[] bs = str.getBytes();
				for (int i = 0; i < bs.length; i++) {
					/* parse split code ';' to unused ACK code (0x06) */
					if (bs[i] == ';') {
						bs[i] = 6;
					}
				}
				parseStr = new String(bs);
			}
		}
		
		return parseStr;
	}
	
	/**
	 * Forwards permission results to the WiFiSetuper, which exists only after start has passed the
	 * account check.
	 */
	public void requestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		mWiFiSetuper.requestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Called from OnWiFiConnected. The dialog text is changed through runOnUiThread, and an empty
	 * IP address cancels with WIFI_SETUP_NO_NETWORK.
	 */
	private void connectSuccessAction(WifiInfo wifiinfo, int authType, int encryptionType) {
		
		Log.e(TAG, "[DEBUG] on connected");
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mProgressDialog.setText(mActivity.getString(R.string.wifisetup_set_dot3));
			}
		});
		
		String broadcastIp = mWiFiSetuper.getWiFiIpAddress();
		if (broadcastIp.isEmpty()) {
			Log.e(TAG, "get broadcast IP fail");
			onTaskCancel(WIFI_SETUP_NO_NETWORK);
			
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} else {
			// Whole hours from the current offset, daylight saving included, and the value is
			// truncated toward zero: +5:30 gives 5 and -3:30 gives -3.
			int timeZone = (int) getTimeZoneOffset();
			SmartEZParam param = new SmartEZParam(broadcastIp);
			param.setSenderUid(mRegisterUID);
			param.setTimeZone(timeZone);
			// The peer SSID is the remote network just joined, while the Wi-Fi SSID and key are
			// the local network credentials sent on.
			param.setPeerSsid(mRemoteSSID);
			
			param.setWiFiSsid(mLocalSSID);
			param.setWiFiKey(mLocalPassWord);
			param.setDevNickName(mDevNickName);
			param.setNewAuthPassword(mNewAuthPassword);
			
			// This task is the callback, so the commander's outcome arrives in onResponseSuccess
			// or onResponseFail. A false start cancels with WIFI_SETUP_START_FAIL.
			mCommander = new SmartEZCommander(mActivity, 0, 0, param, 1000, 5, this);
			boolean ok = mCommander.start();
			if (!ok) {
				Log.e(TAG, "start smart easy setup command fail");
				onTaskCancel(WIFI_SETUP_START_FAIL);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}
	
	private void connectFailAction(int error) {
		Log.e(TAG, "[DEBUG] on connect fail");
		
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		onTaskCancel(WIFI_SETUP_CONNECT_FAIL);
	}
	
	/**
	 * Takes the zone's offset at the current instant, so daylight saving is included. For example,
	 * -25,200,000 ms becomes -7 hours.
	 */
	private long getTimeZoneOffset() {
		Calendar calendar = new GregorianCalendar();
		TimeZone tz = calendar.getTimeZone();
		int gmtOffset = tz.getOffset(calendar.getTimeInMillis());
		return TimeUnit.HOURS.convert(gmtOffset, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void onResponseSuccess(int seqId, int channel, SmartEZParam param) {
		String peerId = param.getRspPeerId();
		String peerAcc = param.getRspPeerAcc();
		String peerPwd = param.getRspPeerPwd();
		int type = param.getRspType();
		String nickName = param.getRspDevNickName();
		
		onTaskResult(peerId, peerAcc, peerPwd, type, nickName);
	}
	
	@Override
	public void onResponseFail(int seqId, int channel, SmartEZParam param, final int reason) {
		
		// The dialog is dismissed on the callback's own thread, before the mapping is posted to
		// the UI thread.
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// The mapping and onTaskCancel run on the UI thread. Only the SmartEZCommander.REASON_*
		// codes below get specific codes, and any other reason becomes WIFI_SETUP_RESPONSE_FAIL.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// map the device response code to a setup error
				int resp = WIFI_SETUP_RESPONSE_FAIL;
				switch (reason) {
				case SmartEZCommander.REASON_SETUP_DENY:
					resp = WIFI_SETUP_DENY_FAIL;
					break;
				case SmartEZCommander.REASON_INTERRUPTED:
					resp = WIFI_SETUP_INTERRUPTED_FAIL;
					break;
				case SmartEZCommander.REASON_TIMEOUT:
					resp = WIFI_SETUP_TIMEOUT_FAIL;
					break;
				case SmartEZCommander.REASON_CMD_UNRECOGNIZED:
					resp = WIFI_SETUP_CMD_UNRECOGNIZED_FAIL;
					break;
				case SmartEZCommander.REASON_CMD_MATCH_FAIL:
					resp = WIFI_SETUP_CMD_MATCH_FAIL;
					break;
				default:
					resp = WIFI_SETUP_RESPONSE_FAIL;
					break;
				}
				
				onTaskCancel(resp);
			}
		});
	}
	
	/**
	 * onTaskCancel receives the WIFI_SETUP_* codes above, and onTaskResult receives the peer
	 * fields from the device reply.
	 */
	public interface Listener {
		public void onTaskResult(String peerId, String peerAcc, String peerPwd, int type, String nickName);
		public void onTaskCancel(int error);
	}
	
}
