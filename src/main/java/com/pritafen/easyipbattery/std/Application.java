/*
 * Application subclass that keeps a process-wide flag for whether notifications are processed and
 * stores, in the "notify.setting" shared preferences, the set of peer ids with notifications set.
 * It also offers helpers that start or finish an activity with slide animations. The flag
 * mNotifyEnable turns off when a MonitorActivity is created and back on when one is destroyed,
 * through the lifecycle callbacks registered in onCreate; setNotificationProcess can also set it
 * directly.
 */
package com.pritafen.easyipbattery.std;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pritafen.easyipbattery.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks
{
    public static final String TAG = Application.class.getSimpleName();
    /**
     * Static state read by isNotificationProcess; it starts true and is written by the lifecycle
     * callbacks and setNotificationProcess.
     */
    private static boolean mNotifyEnable = true;
    public static final int NOTIFY_ID_SERVICE = 32771;
    public static final int NOTIFY_ID_SERVICE_ALERT = 32772;

    @Override
    public void onCreate()
    {
        // Registers this object for lifecycle callbacks of every activity in the process, which
        // drive the mNotifyEnable updates below.
        registerActivityLifecycleCallbacks ( this );
    }

    public static boolean isNotificationProcess() {
        return mNotifyEnable;
    }

    public static void setNotificationProcess(boolean enable , String classname) {
        Log.e ( TAG,"setNotificationProcess classname = " + classname );
        Log.e ( TAG,"setNotificationProcess enable = " + enable );
        mNotifyEnable = enable;
    }

    /**
     * Linear scan of the stored "peer" set; returns false when no set has been stored yet, when
     * the id is absent, or when peerId is null.
     */
    public static boolean isSetNotificationPeerId( Context c,String peerId)
    {
        boolean isSet = false;
        SharedPreferences sp = c.getSharedPreferences ( "notify.setting",
                Context.MODE_PRIVATE );
        Set<String> notifyPeers = sp.getStringSet("peer", null);
        if ( null != notifyPeers )
        {
            for ( Iterator<String> it = notifyPeers.iterator (); it.hasNext(); )
            {
                String storedPeerId = it.next ();
                if ( storedPeerId.equals(peerId) )
                {
                    isSet = true;
                    break;
                }
            }
        }

        return isSet;
    }

    /**
     * Adds (setting true) or removes (setting false) peerId and returns the result of commit,
     * which writes synchronously. With no stored set, a removal changes nothing and returns false,
     * while an add creates a one-element set; a duplicate add leaves the set unchanged but still
     * commits.
     */
    public static boolean setNotificationPeerId( Context c,String peerId,boolean setting)
    {
        boolean commitSetting = false;
        SharedPreferences sp = c.getSharedPreferences ( "notify.setting",
                Context.MODE_PRIVATE );

        Set<String> notifyPeers = sp.getStringSet("peer",null);
        if ( null == notifyPeers && setting )
        {
            notifyPeers = new HashSet<>();
            notifyPeers.add(peerId);
            commitSetting = sp.edit ().putStringSet("peer", notifyPeers ).commit ();
        }
        else
        {
            if ( null != notifyPeers )
            {
                // the set returned by the preferences must not be modified in place
                notifyPeers = new HashSet<>( notifyPeers );
                if ( setting )
                {
                    notifyPeers.add ( peerId );
                }
                else
                {
                    notifyPeers.remove ( peerId );
                }
                commitSetting = sp.edit ().putStringSet("peer",notifyPeers ).commit ();
            }
        }
        return commitSetting;
    }


    @Override
    public void onActivityCreated ( Activity activity , Bundle savedInstanceState ) {
        // Only MonitorActivity changes the flag; other activities are just logged.
        if ( activity instanceof MonitorActivity ) {
            mNotifyEnable = false;
        }
        Log.e(TAG, "onActivityCreated mNotifyEnable = " + mNotifyEnable);
    }

    @Override
    public void onActivityStarted ( Activity activity ) {

    }

    @Override
    public void onActivityResumed ( Activity activity ) {

    }

    @Override
    public void onActivityPaused ( Activity activity ) {

    }

    @Override
    public void onActivityStopped ( Activity activity ) {

    }

    @Override
    public void onActivitySaveInstanceState ( Activity activity , Bundle outState ) {

    }

    @Override
    public void onActivityDestroyed ( Activity activity ) {
        if ( activity instanceof MonitorActivity ) {
            mNotifyEnable = true;
        }
        Log.e(TAG, "onActivityDestroyed mNotifyEnable = " + mNotifyEnable);
    }

    /**
     * Each helper calls overridePendingTransition straight after startActivity or finish. Starting
     * uses the right-in/right-out animations and finishing the left ones, and the Inverse variants
     * swap the two sides.
     */
    public static void startActivityWithAnime(Activity activity , Intent intent)
    {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }

    public static void startActivityWithInverseAnime(Activity activity , Intent intent)
    {
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public static void finishActivityWithAnime(Activity activity)
    {
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_move_left_in, R.anim.activity_move_left_out);
    }

    public static void finishActivityWithInverseAnime(Activity activity)
    {
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_move_right_in, R.anim.activity_move_right_out);
    }
}
