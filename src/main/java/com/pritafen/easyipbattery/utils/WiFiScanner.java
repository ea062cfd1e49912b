/*
 * Wraps WifiManager to scan for nearby access points, filter them and report through Listener
 * callbacks. startListening must come first: it keeps the Activity and the system services and
 * registers the receiver, and stopListening undoes the registration. A Wi-Fi enabled broadcast
 * starts a scan. A scan-results broadcast goes through the location-permission check and then
 * checkScanResult, which fills mScanResults and mSSIDList; getScanResults and isSSIDNeedAuth read
 * those same lists. When permission is requested at runtime, the host Activity must pass its
 * result to requestPermissionsResult with the code given to setPermissionRequestCode.
 */
package com.pritafen.easyipbattery.utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class WiFiScanner implements IWiFiScanner {

	private static final String TAG = WiFiScanner.class.getSimpleName();

	private static final boolean DEBUG = true;

	/**
	 * Host Activity, used to register receivers, check permissions, post to the UI thread and
	 * finish on denial; it stays null until startListening.
	 */
	private Activity mContext = null;

	private Listener mListener = null;

	private WifiManager mWiFiManager = null;

	private ConnectivityManager mConnectManager = null;

	/**
	 * Matched against the request code in requestPermissionsResult; defaults to 0.
	 */
	private int mPermissionRequestCode = 0;

	/**
	 * Holds only kept results, in the same order as mSSIDList, so an index into one matches the
	 * other. checkScanResult clears and refills it, and getScanResults returns this list itself.
	 */
	private List<ScanResult> mScanResults = new ArrayList<ScanResult>();

	/**
	 * Both bounds are exclusive, in MHz: with the defaults, 2412 passes while 2400, 2500 and 5180
	 * are dropped.
	 */
	private int mMaxFrequency = 2500;
	private int mMinFrequency = 2400;

	/**
	 * An SSID must contain at least one of these substrings; null disables the include filter.
	 */
	private String[] mFilterMarks;

	private String[] mExcludeMarks;

	private ArrayList<String> mSSIDList = new ArrayList<String>();

	/**
	 * Set from startScan's return value and cleared when results arrive; a Wi-Fi shutdown while it
	 * is set is reported as OnScanFail.
	 */
	private boolean mIsScaning = false;

	/**
	 * Uses the same Activity that stopListening later unregisters from.
	 */
	@Override
	public void startListening(Activity context, Listener listener) {
		mContext = context;
		mWiFiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		mConnectManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mListener = listener;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mContext.registerReceiver(mWiFiScannerReceiver, intentFilter);
	}

	@Override
	public void stopListening() {
		mContext.unregisterReceiver(mWiFiScannerReceiver);
	}

	@Override
	public void setPermissionRequestCode(int code) {
		if (DEBUG) {
			Log.d(TAG, "setPermissionRequestCode (" + code + ")");
		}

		mPermissionRequestCode = code;
	}

	/**
	 * Bounds are exclusive, so minFreq must be below maxFreq or no result passes.
	 */
	@Override
	public void setFrequencyLimit(int minFreq, int maxFreq) {
		if (DEBUG) {
			Log.d(TAG, "setFrequencyLimit (" + minFreq + " ~ " + maxFreq + ")");
		}

		mMinFrequency = minFreq;
		mMaxFrequency = maxFreq;
	}

	@Override
	public boolean isAndroid60() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Returns true only when results were processed now. Otherwise a runtime request was just
	 * issued, and if it is granted requestPermissionsResult processes the results instead. Below
	 * API 23 the permission is granted at install, so results are read directly.
	 */
	private boolean requestLocationPermission() {
		boolean status = false;
		if(DEBUG){
			Log.d(TAG, "requestLocationPermission()");
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				mContext.requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, mPermissionRequestCode);

			} else {
				checkScanResult(mWiFiManager.getScanResults());
				status = true;
			}
		} else {
			checkScanResult(mWiFiManager.getScanResults());
			status = true;
		}
		return status;
	}

	/**
	 * Only the first grant result is checked; denial shows a toast and closes the host Activity.
	 */
	@Override
	public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == mPermissionRequestCode && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkScanResult(mWiFiManager.getScanResults());
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				Toast.makeText(mContext, "WiFi Scan Permission Denied",
						Toast.LENGTH_SHORT).show();
				mContext.finish();
			}
		}
	}

	BroadcastReceiver mWiFiScannerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEBUG) {
				Log.d(TAG, "receive action (" + action + ")");
			}

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						Integer.MIN_VALUE);

				if (DEBUG) {
					Log.d(TAG, "get wifi state = " + wifiState);
				}

				// OnStartScan fires before startScan, so the listener sees the scan begin even if
				// startScan declines it.
				if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
					mListener.OnWiFiStateChange(WIFI_STATE.WIFI_ENABLED);
					mListener.OnStartScan();
					mIsScaning = mWiFiManager.startScan();
				} else if(WifiManager.WIFI_STATE_DISABLED ==wifiState){
					mListener.OnWiFiStateChange(WIFI_STATE.WIFI_DISABLED);
					//stop Scan
					if(mIsScaning){
						mListener.OnScanFail();
					}
				} else if (WifiManager.WIFI_STATE_ENABLING==wifiState){
					mListener.OnWiFiStateChange(WIFI_STATE.WIFI_ENABLING);
				}
				else if(WifiManager.WIFI_STATE_DISABLING==wifiState){
					mListener.OnWiFiStateChange(WIFI_STATE.WIFI_DISABLING);
					//Stop scan
					if(mIsScaning){
						mListener.OnScanFail();
					}
				}

			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
					.equals(action)) {
				// Scan finished; a false return means a permission request is pending, which is
				// reported as OnNoPermission.
				mIsScaning = false;
				if(!requestLocationPermission()){
					mListener.OnNoPermission();
				}
			}
		}
	};

	@Override
	public boolean isWiFiEnable() {
		boolean isWiFiEnable = false;
		if (mWiFiManager == null) {
			isWiFiEnable = false;
		} else {
			isWiFiEnable = mWiFiManager.isWifiEnabled();
		}
		return isWiFiEnable;
	}

	@Override
	public boolean isHasRequestPermission() {

		// Below API 23 this is always true, because there is no runtime permission to check.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED));
	}

	/**
	 * Without permission it returns false and calls no listener method; otherwise the return value
	 * is whether startScan accepted the request.
	 */
	@Override
	public boolean startWiFiScan() {
		boolean status = false;
		if(!isHasRequestPermission()){
			status=false;
		}else{
			mListener.OnStartScan();
			mIsScaning = mWiFiManager.startScan();
			status = mIsScaning;
		}
		return status;
	}

	@Override
	public void setWiFiEnable(boolean isEnable) {
		if(DEBUG){
			Log.d(TAG,"setWiFiEnable (" + isEnable + ")");
		}

		mWiFiManager.setWifiEnabled(isEnable);
	}

	@Override
	public void setFilterMarks(String[] filterMarks) {
		if(DEBUG){
			Log.d(TAG,"setFilterMarks (" + filterMarks + ")");
		}
		mFilterMarks = filterMarks;
	}

	@Override
	public void setExcludeMarks(String[] excludeMarks) {
		if(DEBUG){
			Log.d(TAG,"setExcludeMarks (" + excludeMarks + ")");
		}

		mExcludeMarks = excludeMarks;
	}

	@Override
	public List<ScanResult> getScanResults() {

		return mScanResults;
	}

	@Override
	public boolean isSSIDNeedAuth(int position) {

		// Returns false for an empty list; position must be a valid index into getScanResults.
		if((mScanResults == null) || (mScanResults.size()==0)) return false;
		return (WiFiCapability.parseWiFiCapabilities(mScanResults.get(position).capabilities).isNeedAuthorization());

	}

	/**
	 * 过滤之后扫描到的WiFi SSID不为空，返回第一个过滤的SSID
	 * 过滤器为空的情况下，扫描结果不为空，返回已连接的SSID
	 * 其它情况回调扫描失败
	 * */
	private void checkScanResult(List<ScanResult> scanResults) {
		// An empty input keeps the previous lists and reports OnScanFail.
		if (DEBUG) {
			Log.d(TAG, "getScanResults (" + scanResults.size() + ")");
		}
		if (scanResults.size() > 0) {
			mSSIDList.clear();
			mScanResults.clear();
			for (ScanResult scanResult : scanResults) {
				// The exclusive window drops exact bounds, e.g. frequency 2400 with min 2400.
				if ((scanResult.frequency < mMaxFrequency)
						&& (scanResult.frequency > mMinFrequency)) {
					String ssid = scanResult.SSID;

					if (DEBUG) {
						Log.d(TAG, "ssid (" + ssid + ")");
					}

					// With filter {"IPC"} and exclude {"test"}: "IPC_01" is kept, "IPC_test" is
					// excluded, and "Home" fails the filter.
					if (checkFilterMarks(ssid) && !checkExcludeMarks(ssid)) {
						mSSIDList.add(ssid);
						mScanResults.add(scanResult);
					}
				}
			}
			if (DEBUG) {
				Log.d(TAG, "mSSIDList size is (" + mSSIDList.size() + ")");
			}
			// getSSID returns the name wrapped in double quotes, so they are stripped before
			// comparing or reporting.
			String now = mWiFiManager.getConnectionInfo().getSSID().replace("\"", "");
			if (DEBUG) {
				Log.d(TAG, "now WiFi SSID is (" + now + ")");
			}
			// With no filter, the second argument is the connected SSID even if it is not in the
			// list; with a filter, it is the first kept SSID. The calling thread sleeps one
			// second, then the callback runs on the UI thread.
			if (this.isFilterMarksEmpty()) {
				try {
					//延时1秒再回调结果
					Thread.sleep(1000);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListener.OnScanResult(mSSIDList,now);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else if(!this.isFilterMarksEmpty()&&(mSSIDList.size()>0)){
				try {
					//延时1秒再回调结果
					Thread.sleep(1000);
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListener.OnScanResult(mSSIDList,mSSIDList.get(0));
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}else{
				// A filter is set but no SSID matched it.
				mListener.OnScanFail();
			}
		} else {
			mListener.OnScanFail();
		}
	}


	/**
	 * A null array passes every SSID. A non-null empty array counts as empty, so the loop is
	 * skipped and every SSID is rejected.
	 */
	private boolean checkFilterMarks(String ssid) {
		boolean passMark = false;
		if (mFilterMarks == null) {
			passMark = true;
		} else if (!this.isFilterMarksEmpty()) {
			for (int i = 0; i < mFilterMarks.length; i++) {
				if (ssid.contains(mFilterMarks[i])) {
					passMark = true;
					break;
				}
			}
		}
		return passMark;
	}

	/**
	 * A null or empty exclude list excludes nothing; any single matching substring excludes the
	 * SSID.
	 */
	private boolean checkExcludeMarks(String ssid) {
		boolean exMark = false;
		if (this.isExcludeMarksEmpty())
			exMark = false;
		else {
			for (int i = 0; i < mExcludeMarks.length; i++) {
				if (ssid.contains(mExcludeMarks[i])) {
					exMark = true;
					break;
				}
			}
		}
		return exMark;
	}



	private boolean isFilterMarksEmpty() {
		boolean isEmpty = true;
		if ((mFilterMarks == null) || (mFilterMarks.length <= 0)) {
			isEmpty = true;
		} else {
			isEmpty = false;
		}

		if (DEBUG) {
			Log.d(TAG, "isFilterMarksEmpty (" + isEmpty + ")");
		}

		return isEmpty;
	}

	private boolean isExcludeMarksEmpty() {
		boolean isEmpty = true;
		if ((mExcludeMarks == null) || (mExcludeMarks.length <= 0)) {
			isEmpty = true;
		} else {
			isEmpty = false;
		}
		if (DEBUG) {
			Log.d(TAG, "isExcludeMarksEmpty (" + isEmpty + ")");
		}

		return isEmpty;
	}

	/**
	 * Returns false while Wi-Fi is disabled; otherwise it reports whether the currently active
	 * network, of any type, is connected.
	 */
	@Override
	public boolean isWiFiConnected() {
		boolean isConnected = false;
		if(this.isWiFiEnable()){
			NetworkInfo networkInfo = mConnectManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				isConnected = networkInfo.isConnected();
			} else {
				isConnected = false;
			}
		}

		return isConnected;
	}

	/**
	 * WiFi status interface
	 */
	public interface WIFI_STATE {
		/**
		 * Codes passed to OnWiFiStateChange; their numbering is separate from WifiManager's
		 * constants.
		 */
		int WIFI_ENABLING = 0;

		int WIFI_ENABLED = 1;

		int WIFI_DISABLING = 2;

		int WIFI_DISABLED = 3;
	}

	/**
	 * WiFi Scanner listener interface
	 */
	public interface Listener {
		void OnWiFiStateChange(int wifiState);

		void OnNoPermission();

		void OnStartScan();

		void OnScanFail();

		/**
		 * allResult is the scanner's own mSSIDList, which the next scan clears and refills.
		 */
		void OnScanResult(ArrayList<String> allResult,String connResult);

	}
}
