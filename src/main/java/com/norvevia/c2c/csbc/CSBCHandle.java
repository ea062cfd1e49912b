package com.norvevia.c2c.csbc;

import android.util.Log;

/**
 * CSBCHandle is a wrapper around CSBC API on JAVA.
 * A JAVA coder can use this class to call CSBC API.
 * After processing the request dispatched from JAVA,
 * CSBC runs callback functions to tell the destination server
 * address and port from CSBC thread.
 * 
 */
public class CSBCHandle {

	private static final String TAG = CSBCHandle.class.getSimpleName();
	
	/**
     * CSBC version.
     */
	public static final String VERSION		= "1.0";
	/**
     * CSBC version code.
     */
	public static final int BUILD 			= (1000 * 1000) + 1;
	
    /**
     * The status that returned when HTTP/TCP request timeout.
     */
    public static final int CSBC_TIMEOUT = 1;
    /**
     * The status that returned when server address
     * is not found in cached tables.
     */
    public static final int CSBC_NOTFOUND_REQ = 2;
	
    /**
     * CVR service.
     */
	public static final String SERVICE_CVR 				= "cvr";
	/**
     * CVR event service.
     */
	public static final String SERVICE_CVR_EVENT 		= "cvrevent";
	/**
     * OTA service.
     */
	public static final String SERVICE_OTA 				= "ota";
	/**
     * Abcbackend service.
     */
	public static final String SERVICE_ABCBACKEND 		= "abcbackend";
	/**
     * Streaming List service.
     */
	public static final String SERVICE_STREAMING_LIST 	= "streaminglist";
	
	/**
     * The definition of CB status. 
     */
	public interface CBEvent {
		/**
         * Error occurs from HTTP/MTCP pipelining sessions. 
         * An error code will describe the reason.
         */
        public static final int ERROR 		= 0;
        /**
         * HTTP/MTCP pipelining request completes here. 
         * Response code and server addresses will be assigned. 
         * Responsive host can be used as a preferred server.
         */
        public static final int REQ_DONE 	= 1;
        /**
         * Is not caught after receiving HTTP/TCP response. 
         */
        public static final int NOTICE 		= 2;
	}
	
	/**
	 * CSBCHandle Singleton
	 */
	private static CSBCHandle mCSBCHandle = null;
	
	/**
	 * InfoCallback
	 */
	private InfoCallback mInfoCallback = null;
	
	private CSBCHandle() { }
	
	/**
	 * Retrieve singleton CSBCHandle object.
	 * 
	 * @return CSBCHandle a singleton object of CSBCHandle
	 */
	public static CSBCHandle getInstance() {
		// Created on the first call; every later call returns the same object.
		if (mCSBCHandle == null) {
			mCSBCHandle = new CSBCHandle();
		}
		return mCSBCHandle;
	}
	
	/**
     * Initialize CSBC on memory and own an information callback.
     * Return the status of CSBC initializing.
     * 
     * @param callback
     * 			information callback to listen CSBC messages
     * @return error code when CSBC initializing.
     */
	public int initialize(InfoCallback callback) {
		// Stored before _initialize() runs, so any callback() during initialization already sees
		// it. A null callback is accepted and only logged; InfoCB events are then dropped.
		mInfoCallback = callback;
		if (callback == null) {
			Log.w(TAG, "CSBC: InfoCallback is null");
		}
		
		int ret = _initialize();
		// Zero means success; any other value is logged as a failure and returned unchanged.
		if (ret == 0) {
			Log.i(TAG, "CSBC: initialize success ("+ret+")");
		}
		else {
			Log.e(TAG, "CSBC: initialize fail ("+ret+")");
		}
		return ret;
	}
	
	/**
     * Call CSBC API with <i>false</i> token.
     * 
     * @param service
     * 			service name to poll
     * @param userId
     * 			user name for CSBC
     * @return error code when dispatching CSBC request
     */
	public int getServiceInfo(String service, String userId) {
		// Same as the three-argument form with token set to false.
		return getServiceInfo(service, userId, false);
	}
	
	/**
     * Call CSBC API and retrieve destination server addresses.
     * 
     * @param service
     * 			service name to poll
     * @param userId
     * 			user name for CSBC
     * @param token
     *			request a token value from CSBC
     * @return error code when dispatching CSBC request
     */
	public int getServiceInfo(String service, String userId, boolean token) {
		// Passes the four-letter string "null", not a null reference, as the extra JSON.
		return getServiceInfo(service, userId, token, "null");
	}
	
	/**
     * Retrieve service information based on service name.
     * 
     * @param service
     * 			service name to poll
     * @param userId
     * 			user name for CSBC
     * @param jsonExtraInfoString
     * 			additional information for CSBC
     * @return error code when dispatching CSBC request
     */
	public int getServiceInfo(String service, String userId, boolean token, String jsonExtraInfoString) {
		// The return value only reports dispatching the request; the server addresses arrive later
		// through callback().
		int callNativeRet = _getServiceInfo(service, userId, token,
				jsonExtraInfoString);
		Log.i(TAG, "CSBC: get service info (" + callNativeRet + "), service="
				+ service + " user=" + userId + " token=" + token + " extra="
				+ jsonExtraInfoString);

		return callNativeRet;
	}
	
	/**
     * Set an callback object for CSBC callback.
     * This can let you change the callback dynamically.
     * 
     * @param callback
     * 			the callback to listen CSBC messages
     */
	public void setInfoCallback(InfoCallback callback) {
		// May replace the callback at any time; setting null makes callback() drop every InfoCB.
		mInfoCallback = callback;
	}
	
	/**
     * De-initialize CSBC.
     */
	public void deInitialize() {
		// mInfoCallback is kept, and the singleton stays usable for a new initialize().
		_deInitialize();
		Log.i(TAG, "CSBC: deInitialized");
	}
	
	/**
	 * Trigger the callback.
	 * 
	 * @param retObj
	 * 			The return value from the CSBC callback.
	 * @param user
	 * 			The return value from the user.
	 */
	private void callback(Object retObj, Object user) {
		// Only InfoCB results are forwarded; any other retObj is ignored, and user is never used.
		if (retObj instanceof InfoCB) {
			InfoCB cb = (InfoCB) retObj;
			InfoCallback infoCallback = mInfoCallback;
			if (infoCallback != null) {
				infoCallback.onInfoCallback(cb);
			}
		}
	}
	
	/**
     * InfoCallback retrieves a series of callback 
     * information from the CSBC calling.
     */
	public interface InfoCallback {
		public void onInfoCallback(InfoCB info);
	}
	
	/**
     * To update server address according to service name.
     */
	public static class ServiceAddress {

		private String address = "";
		private int port = 0;
		
		/**
		 * An empty address and port 0 mark an unfilled slot.
		 */
		ServiceAddress() {
			setAddress("");
			setPort(0);
		}
		
		ServiceAddress(String address, int port) {
			setAddress(address); 
			setPort(port); 
		}
		
		/**
	     * Get server address
	     * 
	     * @return server address
	     */
		public String getAddress() {
			// ServiceAddressGroup.setAddress() writes the field directly and can store null, so
			// null is turned into "" here.
			if (address == null) {
				address = "";
			}
			return address;
		}
		
		/**
	     * Set server address
	     * @param address
	     * 			server address
	     */
		void setAddress(String address) {
			this.address = address == null ? "" : address;
		}
		
		/**
	     * Get server port
	     * 
	     * @return server port
	     */
		public int getPort() {
			return port;
		}
		
		/**
	     * Set server port
	     * @param port
	     * 			server port
	     */
		void setPort(int port) {
			// Negative ports are clamped, e.g. -5 becomes 0; there is no upper bound.
			this.port = port < 0 ? 0 : port;
		}
	}
	
	/**
     * To retrieve a series of service addresses.
     */
	public static class ServiceAddressGroup {
		
		/**
		 * Every group always has exactly three slots; indexes 0 to 2 are the only valid ones.
		 */
		private static final int MAX_SERVICE_NUMBER = 3;
		
		/**
		 * Not tied to the array length; toString() bounds its loop by both values.
		 */
		int addressNumber;
		ServiceAddress[] service = new ServiceAddress[MAX_SERVICE_NUMBER];
		
		ServiceAddressGroup() {
			for (int i = 0; i < service.length; ++i) {
				service[i] = new ServiceAddress();
			}
		}
		
		/**
	     * Get address number
	     * 
	     * @return the size of server addresses
	     */
		public int getAddressNumber() {
			return addressNumber;
		}
		
		/**
	     * Get specified ServiceAddress from ServiceAddressGroup
	     * 
	     * @param index
	     * 			the index of ServiceAddress array
	     * @return server port
	     */
		public ServiceAddress getServiceAddress(int index) {
			// No bounds check: an index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
			// Slots past addressNumber still hold "" and port 0.
			return service[index];
		}
		
		/**
	     * Set server address according to service index
	     * @param index
	     * 			service index
	     * @param address
	     * 			server address
	     */
		void setAddress(int index, String address) {
			// Writes the field directly, skipping the null check in ServiceAddress.setAddress().
			service[index].address = address;
		}
		
		/**
	     * Set server port according to service index
	     * @param index
	     * 			service index
	     * @param port
	     * 			server port
	     */
		void setPort(int index, int port) {
			// Writes the field directly, so the clamp of negative ports to 0 is skipped.
			service[index].port = port;
		}
	}
	
	/**
     * To retrieve callback messages.
     */
	public static class InfoCB {
		/**
		 * Only getters are public; the fields are package-private, so callers outside this package
		 * cannot change a result.
		 */
		int callbackEvent;
		int noticeEvent;
		int errorCode;
		int responseCode;
		String serviceName;
		ServiceAddressGroup address;
		int expiresIn;
		String userId;
		String token;
		String extraMsg;
		
		/**
	     * Get callback event
	     * 
	     * @return callback event
	     * 
	     * @see com.norvevia.c2c.csbc.CSBCHandle.CBEvent
	     */
		public int getCallbackEvent() {
			return callbackEvent;
		}
		
		/**
	     * Get notice event
	     * 
	     * @return notice event
	     * 
	     * @see com.norvevia.c2c.csbc.CSBCHandle.CBEvent
	     */
		public int getNoticeEvent() {
			return noticeEvent;
		}
		
		/**
	     * Get error code from CSBC callback.
	     * 
	     * @return error code
	     * @see com.norvevia.c2c.csbc.CSBCHandle.CBEvent
	     */
		public int getErrorCode() {
			return errorCode;
		}
		
		/**
	     * Get the response code.
	     * 
	     * @return response code
	     */
		public int getResponseCode() {
			return responseCode;
		}
		
		/**
	     * Get the service name.
	     * 
	     * @return service name
	     */
		public String getServiceName() {
			return serviceName;
		}
		
		/**
	     * Get the ServiceAddressGroup, including service addresses.
	     * 
	     * @return ServiceAddressGroup which includes addresses.
	     */
		public ServiceAddressGroup getAddress() {
			return address;
		}
		
		/**
	     * Get the expires time of the user.
	     * 
	     * @return The expires time for the user.
	     */
		public int getExpiresIn() {
			return expiresIn;
		}
		
		/**
	     * Get the related user ID.
	     * 
	     * @return The user ID of the request
	     */
		public String getUserId() {
			return userId;
		}
		
		/**
	     * Get token string from CSBC callback.
	     * 
	     * @return the return token string
	     */
		public String getToken() {
			return token;
		}
		
		/**
	     * Get extra informations
	     * 
	     * @return extra informations
	     */
		public String getExtraMessage() {
			return extraMsg;
		}
		
		@Override
		public String toString() {
			String s = "callbackEvent=" + callbackEvent;
			s += " noticeEvent=" + noticeEvent;
			s += " errorCode=" + errorCode;
			s += " responseCode=" + responseCode;
			s += " serviceName=" + serviceName;
			
			ServiceAddressGroup g = getAddress();
			if (g != null) {
				// Prints at most three entries, e.g. addressNumber 5 prints indexes 0 to 2 only.
				final int number = g.addressNumber;
				if (number != 0) {
					s += " addrNum=" + number;
					for (int i = 0; i < number && i < g.service.length; ++i) {
						String addr = g.service[i].address;
						int port = g.service[i].port;
						s += " address[" + i + "]=" + addr;
						s += " port[" + i + "]=" + port;
					}
				}
				else {
					s += " addrNum=0";
				}
			}
			else {
				// address may be null, so every field is read through a null check.
				s += " serviceAddressGroup is null";
			}
			
			s += " expiresIn=" + expiresIn;
			s += " userId=" + userId;
			s += " token=" + token;
			s += " extraMsg=" + extraMsg;
			return s;
		}
	}
	
	/**
	 * native code
	 * 
	 * @see com.norvevia.c2c.csbc.CSBCHandle#initialize(InfoCallback)
	 */
    private native int _initialize();
    /**
	 * native code
	 * 
	 * @see com.norvevia.c2c.csbc.CSBCHandle#deInitialize()
	 */
	private native void _deInitialize();
	/**
	 * native code
	 * 
	 * @see com.norvevia.c2c.csbc.CSBCHandle#getServiceInfo(String, String)
	 */
	private native int _getServiceInfo(java.lang.String serviceName, java.lang.String userId, boolean token, java.lang.String jsonString);
}
