/*
 * Wraps a native library that queries an update server for the latest firmware version and for a
 * download code for one version. The static block loads that library before any instance exists,
 * so each method can hand its arguments straight to a native counterpart. Both public queries
 * share one sequence: refuse to run on the main thread, reject missing arguments, then delegate to
 * native code. debugMessage switches on logging of the request arguments, and it returns the
 * instance so it can be chained.
 */
package com.norvevia.ota;

import android.os.Looper;
import android.util.Log;

public class OTAContext {

	private static final String TAG = OTAContext.class.getSimpleName();
	public static final String VERSION = "1.2";
	public static final int BUILD = 1200001;
	/**
	 * Logging is off until debugMessage(true) is called; log() checks this flag on every call.
	 */
	private boolean DEBUG = false;
	
	static {
		// If the library is missing, loading this class fails, so none of the native methods can
		// be reached.
		System.loadLibrary("norvevia-android-ota");
	}
	
	private void log(String msg){
		if(DEBUG)
		Log.i(TAG, msg);
	}

	/**
	 * Describes a failed server request: reason is one of the RESP_* codes, and httpRespCode keeps
	 * the raw HTTP status.
	 */
	public static class OTAException extends Exception
	{
		private static final long serialVersionUID = -2715200040340622729L;
		public static final int RESP_200_OK = 0;
		public static final int RESP_NOT_200 = -1;
		public static final int RESP_TIME_OUT = -2;
		private int reason;
		private int httpRespCode;
		
		public OTAException(String detailMessage, int responseState, int httpResponseCode) {
			super(detailMessage);
			reason = responseState;
			httpRespCode = httpResponseCode;
		}
		
		public int getReason()
		{
			return reason;
		}
		
		public int getHttpResponseCode()
		{
			return httpRespCode;
		}
	};
	
	/**
	 * Has no setters, so these fields are filled only outside the shown Java code; here they
	 * change only when a getter swaps a null for "".
	 */
	public static class VersionInfo
	{
		private String version;
		private String description;
		private String releaseDate;
		private String size;
		private String md5;
		private int state;
		
		public int getState() {
			return state;
		}
		
		public String getDescription() {
			// The empty string is stored back into the field, so later calls and toString see ""
			// and not null.
			if (description == null) {
				description = "";
			}
			return description;
		}
		
		public String getVersion() {
			if (version == null) {
				version = "";
			}
			return version;
		}
		
		public String getReleaseDate() {
			if (releaseDate == null) {
				releaseDate = "";
			}
			
			return releaseDate;
		}
		
		/**
		 * Unlike the three getters above, this one and getMD5 can return null.
		 */
		public String getSize() {
			return size;
		}
		
		public String getMD5() {
			return md5;
		}
		
		@Override
		public String toString() {
			String msg = "state=" + getState();
			msg += " description=" + getDescription();
			msg += " version=" + getVersion();
			msg += " releaseDate=" + getReleaseDate();
			msg += " size=" + getSize();
			msg += " md5=" + getMD5();
			return msg;
		}
	}
	
	public VersionInfo getVersionInfo(String host, int port, String domain, String model, String account) {
		// Looper.myLooper() is null on a thread without a looper, so such threads pass this check;
		// only the main thread is refused.
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("need to call on worker thread!");
		}
		
		// A port of 0 or less is rejected along with null strings; an empty string still passes.
		if(host == null || port <= 0 || domain == null || model == null || account == null)
		{
			throw new IllegalArgumentException("parameters are null!" +
					" host(" + host + ") port (" + port + ") domain (" + domain + ") model(" + model + ") " +
					"account(" + account + ")");
		}
		
		log("get version info >> host(" + host + ") port(" + port + ") domain(" + domain + ") model(" + model + ") " +
			"account(" + account + ")");
		
		// Not wrapped in a try block, so whatever the native call returns or throws reaches the
		// caller unchanged.
		return _getVersionInfo(host, port, domain, model, account);
	}
	
	public String getDownloadBinFileCode(String domain, String model, String account, String version) {
		
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			throw new RuntimeException("need to call on worker thread!");
		}
		
		if(domain == null || model == null || account == null || version == null)
		{
			throw new IllegalArgumentException("parameters are null! " +
					" domain(" + domain + ") model(" + model + ") " +
					"account(" + account + ") " +
					"version(" + version + ")");
		}
		
		// The native call runs first so that the log line can include the returned code.
		String code = _getDownloadBinFileCode(domain, model, account, version);
		log("get download bin file code >> code(" + code + ") domain(" + domain + ") model(" + model + ") " +
				"account(" + account + ") " +
				"version(" + version + ")");
		
		return code;
	}

	/**
	 * Returns this so it can be chained, e.g. new
	 * OTAContext().debugMessage(true).getVersionInfo(...).
	 */
	public OTAContext debugMessage(boolean open) {
		DEBUG = open;
		return this;
	}

	/**
	 * host 服务器地址 port 端口号 domain OTA域名 model FW类型 account 帐号
	 */
	private native VersionInfo _getVersionInfo(String host, int port, String domain,
			String model, String account);

	private native String _getDownloadBinFileCode(String domain, String model, String account, String version);
}
