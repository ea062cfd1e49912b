/*
 * Keeps small app settings in one private SharedPreferences file named after this class: a single
 * push token, an indexed list of push tokens, a device-support flag, a server list index and a
 * notification type. Each method opens the same file itself, so callers only pass a Context. All
 * writes use commit(), which writes synchronously and returns whether the write succeeded.
 */
package com.pritafen.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppPreference
{
	private final static String TAG = AppPreference.class.getSimpleName();
	public static String readGcmToken(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		// An empty string, not null, means no token has been saved.
		String token = sp.getString("gcm.token", "");
		return token;
	}
	
	/**
	 * Stored under "gcm.token", which is separate from the indexed list kept by saveGcmTokens.
	 */
	public static boolean saveGcmToken(Context context, String token)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		boolean saveOk = sp.edit().putString("gcm.token", token).commit();
		if(!saveOk)
		{
			Log.e(TAG, "save gcm token fail");
		}
		return saveOk;
	}
	
	public static boolean isGcmTokensSaved(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		// The list counts as saved only if a nonzero count was stored; saving an empty array
		// writes count 0 and reads back as not saved.
		int count = sp.getInt("gcm.token.count", 0);
		return count != 0;
	}
	
	public static String[] readGcmTokens(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		int count = sp.getInt("gcm.token.count", 0);
		// Returns null rather than an empty array when no list is stored.
		if(count == 0)
			return null;
		
		String[] tokens = new String[count];
		for(int i=0; i<tokens.length; i++)
		{
			// Keys run "gcm.token.0" to "gcm.token.(count-1)"; a missing key reads as "".
			tokens[i] = sp.getString("gcm.token." + i, "");
		}
		return tokens;
	}
	
	public static boolean saveGcmTokens(Context context, String[] tokens)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The count is written first in the same edit; entries left over from a longer earlier
		// list are not removed, but reads stop at the new count.
		editor.putInt("gcm.token.count", tokens.length);
		for(int i=0; i<tokens.length; i++)
		{
			editor.putString("gcm.token." + i, tokens[i]);
		}
		boolean saveOk = editor.commit();
		if(!saveOk)
		{
			Log.e(TAG, "save gcm tokens fail");
		}
		return saveOk;
	}
	
	public static boolean isGcmDeviceSupported(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		boolean supported = sp.getBoolean("gcm.device.support", false);
		return supported;
	}
	
	public static boolean setGcmDeviceSupported(Context context, boolean supported)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		// Unlike the token and index savers, a failed write here is not logged; the caller gets
		// only the false result.
		boolean setOk = sp.edit().putBoolean("gcm.device.support", supported).commit();
		return setOk;
	}
	
	public static int readServerListIndex(Context context)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been saved, so the first entry is used.
		int index = sp.getInt("server.index", 0);
		return index;
	}
	
	public static boolean saveServerListIndex(Context context, int index)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		boolean saveOk = sp.edit().putInt("server.index", index).commit();
		if(!saveOk)
		{
			Log.e(TAG, "save server list fail");
		}
		return saveOk;
	}
	
	public static boolean setNotificationType(Context context, int type)
	{
		SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
		boolean setOk = sp.edit().putInt("notification.type", type).commit();
		return setOk;
	}

    public static int getNotificationType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AppPreference.class.getSimpleName(), Context.MODE_PRIVATE);
        // Defaults to 0 when no type has been set.
        return sp.getInt("notification.type", 0);
    }
}
