/*
 * Collects unrelated stateless helpers for an Android app: checking whether a service is running,
 * asking the media scanner to index a file, reading Wi-Fi details and deriving addresses, getting
 * the local time zone offset, requesting runtime permissions, and opening the app's system
 * settings page. WiFiCapability is the only nested type; it is built only by parseWiFiCapabilities
 * and holds the authentication and encryption codes that method parses.
 */
package com.pritafen.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class AppUtils {
	private static final String TAG = AppUtils.class.getSimpleName();
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE lists every running service; the match is on the fully
		// qualified class name.
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if(service.service.getClassName().equals(serviceClass.getName()))
			{
				return true;
			}
		}
		return false;
	}
	
	public static void mediaScan(final Context context, final File file)
	{
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		
		// The MIME type is null when the extension is unknown, and the scan request is still sent;
		// no completion callback is given.
		MediaScannerConnection.scanFile(context, new String[] { file.toString() },
	            new String[] { mimeType },
	            null);
	}
	
	public static WiFiCapability parseWiFiCapabilities(String wifiCaps)
	{
		final int authType;
		
		// WPA2 must be tested before WPA, because "WPA2" also contains "WPA". Example:
		// "[WPA2-PSK-CCMP][ESS]" gives WPA2 and CCMP.
		if(wifiCaps.contains("WPA2"))
		{
			authType = WiFiCapability.AUTH_TYPE_WPA2;
		}
		else if(wifiCaps.contains("WPA"))
		{
			authType = WiFiCapability.AUTH_TYPE_WPA;
		}
		else if(wifiCaps.contains("WEP"))
		{
			authType = WiFiCapability.AUTH_TYPE_WEP;
		}
		else
		{
			authType = WiFiCapability.AUTH_TYPE_NONE;
		}
		
		final int encType;
		// Any TKIP mention wins, so "[WPA-PSK-TKIP+CCMP]" gives TKIP; open networks also get CCMP,
		// because no check is made for them.
		if(wifiCaps.contains("TKIP"))
		{
			encType = WiFiCapability.ENC_TYPE_TKIP;
		}
		else
		{
			encType = WiFiCapability.ENC_TYPE_CCMP;
		}
		
		return new WiFiCapability(authType, encType);
	}
	
	public static final class WiFiCapability
	{
		public final static int AUTH_TYPE_NONE = 0;
		public final static int AUTH_TYPE_WEP = 1;
		public final static int AUTH_TYPE_WPA = 2;
		public final static int AUTH_TYPE_WPA2 = 3;
		public final static int ENC_TYPE_CCMP = 0;
		public final static int ENC_TYPE_TKIP = 1;
		private int authType;
		private int encType;
		private WiFiCapability(int authType, int encType)
		{
			this.authType = authType;
			this.encType = encType;
		}
		
		public boolean isNeedAuthorization()
		{
			return authType != AUTH_TYPE_NONE;
		}
		
		public int getAuthorizationType()
		{
			return authType;
		}
		
		public int getEncriptionType()
		{
			return encType;
		}
	}
	
	public static String getWiFiIpAddress(Context context)
	{
		String ipAddr = "";
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = wifiMgr.getConnectionInfo().getIpAddress();
		
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			// Reversing puts the first octet in the high byte (0xC0A80105), so the big-endian byte
			// array below reads 192, 168, 1, 5.
			ipAddress = Integer.reverseBytes(ipAddress);
		}
		
		// toByteArray gives the shortest two's-complement form, so an address of 0 becomes one
		// byte; getByAddress then throws and "" is returned.
		byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
		try {
			ipAddr = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException e) {
			Log.e(TAG, "Unable to get WiFi address.");
		}
		
		return ipAddr;
	}
	
	public static String getBroadcastIpV4(String ip)
	{
		String[] splits = ip.split("\\.");
		if(splits.length != 4)
			return "";
		splits[3] = "255";
		return splits[0] + "." + splits[1] + "." + splits[2] + "." + splits[3];
	}
	
	public static long getTimeZoneOffset()
	{
	    Calendar date = new GregorianCalendar(); 
	    TimeZone timezone = date.getTimeZone();
	    // Includes daylight saving time in effect at the current instant.
	    int GMTOffset = timezone.getOffset(date.getTimeInMillis());
	    // Converting cuts off the fraction of an hour: +5:30 (19,800,000 ms) gives 5, and -3:30
	    // gives -3.
	    return TimeUnit.HOURS.convert(GMTOffset, TimeUnit.MILLISECONDS);
	}

	/**
	 * 检测动态权限
	 *
	 * @param permissions 动态申请的权限列表
	 */
	public static void checkPermission(Activity activity, int requestCode, String[] permissions) {
		if (permissions == null || permissions.length <= 0) {
			return;
		}

		List<String> needRequestPermissionList = new ArrayList<>();
		for (String p : permissions) {
			// Only permissions not yet granted are collected, so permissions the user already
			// granted are not asked for again.
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				needRequestPermissionList.add(p);
			}
		}

		int size = needRequestPermissionList.size();
		// When every permission is already granted, no request is made, so the activity gets no
		// result callback for this requestCode.
		if (size != 0) {
			String[] requestPermissions
					= needRequestPermissionList.toArray(new String[size]);
			ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);
		}
	}

	/**
	 * 启动应用的设置
	 */
	public static void startInstalledAppDetailsActivity(final Activity activity) {
		if (activity == null) {
			throw new NullPointerException("activity is null");
		}
		
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The "package:" URI tells the settings screen which app's details page to show.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen off the back stack and out
		// of the recent apps list once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}
}
