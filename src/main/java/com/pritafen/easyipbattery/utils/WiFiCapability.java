/*
 * Holds a Wi-Fi network's authentication and encryption types, parsed from a capability string by
 * substring matching.
 */
package com.pritafen.easyipbattery.utils;

public class WiFiCapability {
	public static final int AUTH_TYPE_NONE = 0;
	public static final int AUTH_TYPE_WEP = 1;
	public static final int AUTH_TYPE_WPA = 2;
	public static final int AUTH_TYPE_WPA2 = 3;
	public static final int ENC_TYPE_CCMP = 0;
	public static final int ENC_TYPE_TKIP = 1;
	
	private int authType;
	private int encType;
	
	public WiFiCapability(int authType, int encType) {
		this.authType = authType;
		this.encType = encType;
	}
	
	public boolean isNeedAuthorization() {
		return (authType != AUTH_TYPE_NONE);
	}
	
	public int getAuthorizationType() {
		return authType;
	}
	
	public int getEncriptionType() {
		return encType;
	}
	
	public static WiFiCapability parseWiFiCapabilities(String capabilities) {
		int authType = AUTH_TYPE_NONE;
		int encType = ENC_TYPE_CCMP;
		
		// WPA2 is tested first because any string containing WPA2 also contains WPA;
		// "[WPA2-PSK-CCMP]" gives WPA2 with CCMP.
		if (capabilities.contains("WPA2")) {
			authType = AUTH_TYPE_WPA2;
		} else if (capabilities.contains("WPA")) {
			authType = AUTH_TYPE_WPA;
		} else if (capabilities.contains("WEP")) {
			authType = AUTH_TYPE_WEP;
		}
		
		// TKIP found anywhere replaces the CCMP default, so "[WPA-PSK-TKIP+CCMP]" gives WPA with
		// TKIP.
		if (capabilities.contains("TKIP")) {
			encType = ENC_TYPE_TKIP;
		}

		return new WiFiCapability(authType, encType);
	}
}
