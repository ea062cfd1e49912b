/*
 * Holds one battery camera's settings as plain ints plus a nickname. Each int starts at
 * DEFAULT_NOT_SETTING (-99), which means unset. Each range-checked setter either clamps a value to
 * its bounds or swaps in a fixed fallback, and lets -99 through so a field can be put back to
 * unset. writeToParcel and CREATOR.createFromParcel move the eleven ints and the nickname in one
 * fixed order, so the two lists must change together. The reader assigns fields directly, so
 * parcelled values are not checked again.
 */
package com.pritafen.common.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class BatteryCamParam implements Parcelable {
    private static final String TAG = BatteryCamParam.class.getSimpleName();

    // Maximum and Minimum Parameter
    public static int PIR_SENSITIVITY_MAX = 5;
    /**
     * These limits are public non-final statics read on every setter call, so assigning one
     * changes the checks for all instances.
     */
    public static int PIR_SENSITIVITY_MIN = 1;
    public static int PIR_SENSITIVITY_OFF = 0;

    public static int SD_REC_DURATION_MAX = 180;
    public static int SD_REC_DURATION_MIN = 20;

    public static int NIGHT_VISION_OFF = 0;
    public static int NIGHT_VISION_ALWAYS_ON = 1;
    public static int NIGHT_VISION_AUTO = 2;

    public static int BATTERY_WARM_LEVEL_MAX = 99;
    public static int BATTERY_WARM_LEVEL_MIN = 1;

    public static int AWAKE_DURATION_MAX = 180;
    public static int AWAKE_DURATION_MIN = 30;
    public static int AWAKE_DURATION_ALWAYS = 0;

    public static int BATTERY_LIFE_MAX = 100;
    public static int BATTERY_LIFE_MIN = 1;

    public static int TIMEZONE_TAIPEI = 8;
    public static int TIMEZONE_MAX = 12;
    public static int TIMEZONE_MIN = -12;

    public static int POWERLINE_FREQ_50HZ = 1;
    public static int POWERLINE_FREQ_60HZ = 2;

    public static int NOTIFY_DURATION_MAX = 359940;
    public static int NOTIFY_DURATION_MIN = 0;
    /**
     * -99 lies below every MIN here, so each range check must exclude it explicitly or it would be
     * clamped. The flip-mirror and SD-record setters store any int, so -99 passes there without a
     * check.
     */
    public static int DEFAULT_NOT_SETTING = -99;

    // Default Content
    private int mPirSensivity = DEFAULT_NOT_SETTING;
    private int mFlipMirrorEnabled = DEFAULT_NOT_SETTING;
    private int mSDRecEnabled = DEFAULT_NOT_SETTING;
    private int mNightVision = DEFAULT_NOT_SETTING;
    private int mSDRecDur = DEFAULT_NOT_SETTING;
    private int mBatteryWarmLevel = DEFAULT_NOT_SETTING;
    private int mAwakeDur = DEFAULT_NOT_SETTING;
    private int mBatteryLife = DEFAULT_NOT_SETTING;
    private int mTimeZone = DEFAULT_NOT_SETTING;
    private int mPowerLine = DEFAULT_NOT_SETTING;
    private int mNotifyDur = DEFAULT_NOT_SETTING;
    private String mDevNickName = "";

    public int getPirSensitivity() {
        return mPirSensivity;
    }

    /**
     * Above 5 clamps to 5. Any negative other than -99 becomes PIR_SENSITIVITY_OFF (0) rather than
     * MIN (1), so 0 is kept and means off. Example: 7 gives 5, -3 gives 0, and 3 and -99 are kept.
     */
    public void setPirSensitivity(int sensivity) {
        if(sensivity > PIR_SENSITIVITY_MAX) {
            mPirSensivity = PIR_SENSITIVITY_MAX;
            Log.w(TAG, "over maximum PIR sensivity, setting to maximum " + PIR_SENSITIVITY_MAX);
        } else if (sensivity < PIR_SENSITIVITY_OFF && sensivity != DEFAULT_NOT_SETTING) {
            mPirSensivity = PIR_SENSITIVITY_OFF;
            Log.w(TAG, "less minimum PIR sensivity, setting to off " + PIR_SENSITIVITY_OFF);
        } else {
            mPirSensivity = sensivity;
        }
    }

    public int isFlipMirrorEnabled() {
        return mFlipMirrorEnabled;
    }

    /**
     * Stored without any check, as in setSDRecordEnabled, so any int is kept, and the matching
     * getter returns this int, not a boolean.
     */
    public void setFlipMirrorEnabled(int enabled) {
        mFlipMirrorEnabled = enabled;
    }

    public int isSDRecordEnabled() {
        return mSDRecEnabled;
    }

    public void setSDRecordEnabled(int enabled) {
        mSDRecEnabled = enabled;
    }

    public int getNightVision() {
        return mNightVision;
    }

    /**
     * Only 0, 1, 2 and -99 are kept; any other value silently becomes NIGHT_VISION_AUTO with no
     * log. Example: 5 gives 2.
     */
    public void setNightVision(int mode) {
        if(mode != NIGHT_VISION_OFF &&
                mode != NIGHT_VISION_ALWAYS_ON &&
                mode != NIGHT_VISION_AUTO &&
                mode != DEFAULT_NOT_SETTING) {
            mNightVision = NIGHT_VISION_AUTO;
        } else {
            mNightVision = mode;
        }
    }

    public int getSDRecordDuration() {
        return mSDRecDur;
    }

    /**
     * Range is 20 to 180 with no off value, so 0 is raised to 20, 200 gives 180, and -99 is kept.
     */
    public void setSDRecordDuration(int duration) {
        if(duration > SD_REC_DURATION_MAX) {
            mSDRecDur = SD_REC_DURATION_MAX;
            Log.w(TAG, "over maximum SD record duration, setting to maximum " + SD_REC_DURATION_MAX);
        } else if (duration < SD_REC_DURATION_MIN && duration != DEFAULT_NOT_SETTING) {
            mSDRecDur = SD_REC_DURATION_MIN;
            Log.w(TAG, "less minimum SD record duration, setting to minimum " + SD_REC_DURATION_MIN);
        } else {
            mSDRecDur = duration;
        }
    }

    public int getBatteryWarmLevel() {
        return mBatteryWarmLevel;
    }

    /**
     * Range is 1 to 99: 0 gives 1, 100 gives 99, and -99 is kept.
     */
    public void setBatteryWarmLevel(int percent) {
        if(percent > BATTERY_WARM_LEVEL_MAX) {
            mBatteryWarmLevel = BATTERY_WARM_LEVEL_MAX;
            Log.w(TAG, "over maximum battery warning level, setting to maximum "     + BATTERY_WARM_LEVEL_MAX);
        } else if (percent < BATTERY_WARM_LEVEL_MIN && percent != DEFAULT_NOT_SETTING) {
            mBatteryWarmLevel = BATTERY_WARM_LEVEL_MIN;
            Log.w(TAG, "less minimum battery warning level, setting to minimum " + BATTERY_WARM_LEVEL_MIN);
        } else {
            mBatteryWarmLevel = percent;
        }
    }

    public int getAwakeDuration() {
        return mAwakeDur;
    }

    /**
     * Range is 30 to 180, but AWAKE_DURATION_ALWAYS (0) and -99 are also let through. Example: 10
     * gives 30, -5 gives 30, 0 stays 0, and 200 gives 180.
     */
    public void setAwakeDuration(int duration) {
        if(duration > AWAKE_DURATION_MAX) {
            mAwakeDur = AWAKE_DURATION_MAX;
            Log.w(TAG, "over maximum awake duration, setting to maximum " + AWAKE_DURATION_MAX);
        } else if (duration < AWAKE_DURATION_MIN && duration != AWAKE_DURATION_ALWAYS && duration != DEFAULT_NOT_SETTING) {
            mAwakeDur = AWAKE_DURATION_MIN;
            Log.w(TAG, "over minimum awake duration, setting to minimum " + AWAKE_DURATION_MIN);
        } else {
            mAwakeDur = duration;
        }
    }

    public int getBatteryLife() {
        return mBatteryLife;
    }

    /**
     * Package-private, so code outside com.pritafen.common.c2c can read battery life but cannot
     * set it.
     */
    void setBatteryLife(int percent) {
        // Range is 1 to 100 with -99 kept; unlike the other setters, out-of-range input is logged
        // at error level.
        if(percent > BATTERY_LIFE_MAX) {
            mBatteryLife = BATTERY_LIFE_MAX;
            Log.e(TAG, "over maximum battery life, setting to maximum " + BATTERY_LIFE_MAX);
        } else if (percent < BATTERY_LIFE_MIN && percent != DEFAULT_NOT_SETTING) {
            mBatteryLife = BATTERY_LIFE_MIN;
            Log.e(TAG, "over minimum battery life, setting to minimum " + BATTERY_LIFE_MIN);
        } else {
            mBatteryLife = percent;
        }
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    /**
     * Out-of-range values are not clamped to the nearest bound but replaced with TIMEZONE_TAIPEI
     * (8). Example: 13 and -13 both give 8, while -12, 12 and -99 are kept.
     */
    public void setTimeZone(int timezone) {
        if(timezone > TIMEZONE_MAX) {
            mTimeZone = TIMEZONE_TAIPEI;
            Log.w(TAG, "over maximum time zone, setting to default " + TIMEZONE_TAIPEI);
        } else if (timezone < TIMEZONE_MIN && timezone != DEFAULT_NOT_SETTING) {
            mTimeZone = TIMEZONE_TAIPEI;
            Log.w(TAG, "less minimum time zone, setting to default " + TIMEZONE_TAIPEI);
        } else {
            mTimeZone = timezone;
        }
    }

    public int getPowerLine() {
        return mPowerLine;
    }

    /**
     * Only POWERLINE_FREQ_50HZ (1), POWERLINE_FREQ_60HZ (2) and -99 are kept; anything else, 0
     * included, silently becomes 2.
     */
    public void setPowerLine(int powerline) {
        if(powerline != POWERLINE_FREQ_50HZ &&
                powerline != POWERLINE_FREQ_60HZ && powerline != DEFAULT_NOT_SETTING) {
            mPowerLine = POWERLINE_FREQ_60HZ;
        } else {
            mPowerLine = powerline;
        }
    }

    public int getNotifyDuration() {
        return mNotifyDur;
    }

    /**
     * Range is 0 to 359940 with -99 kept, so 0 passes unchanged and any other negative is raised
     * to 0.
     */
    public void setNotifyDuration(int duration) {
        if(duration > NOTIFY_DURATION_MAX) {
            mNotifyDur = NOTIFY_DURATION_MAX;
            Log.w(TAG, "over maximum notify duration, setting to maximum " + NOTIFY_DURATION_MAX);
        } else if (duration < NOTIFY_DURATION_MIN && duration != DEFAULT_NOT_SETTING) {
            mNotifyDur = NOTIFY_DURATION_MIN;
            Log.w(TAG, "over minimum notify duration, setting to minimum " + NOTIFY_DURATION_MIN);
        } else {
            mNotifyDur = duration;
        }
    }

    public String getDeviceNickName() {
        return mDevNickName;
    }

    /**
     * Null becomes an empty string, so a nickname set through here is never null.
     */
    public void setDeviceNickName(String name) {
        if(name == null){
            mDevNickName = "";
            Log.w(TAG, "input name is null, setting to space ");
        } else {
            mDevNickName = name;
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries no field names, so this write order must match the read order in
        // createFromParcel exactly.
        dest.writeInt(mPirSensivity);
        dest.writeInt(mFlipMirrorEnabled);
        dest.writeInt(mSDRecEnabled);
        dest.writeInt(mNightVision);
        dest.writeInt(mSDRecDur);
        dest.writeInt(mBatteryWarmLevel);
        dest.writeInt(mAwakeDur);
        dest.writeInt(mBatteryLife);
        dest.writeInt(mTimeZone);
        dest.writeInt(mPowerLine);
        dest.writeInt(mNotifyDur);
        dest.writeString(mDevNickName);
    }

    public static final Parcelable.Creator<BatteryCamParam> CREATOR = new Creator<BatteryCamParam>() {

        @Override
        public BatteryCamParam[] newArray(int size) {
            return new BatteryCamParam[size];
        }

        @Override
        public BatteryCamParam createFromParcel(Parcel source) {
            // The defaults filled by the no-arg constructor are all overwritten. Fields are
            // assigned directly, bypassing the setters, so -99 and any parcelled value survive a
            // round trip unchanged.
            BatteryCamParam param = new BatteryCamParam();
            param.mPirSensivity     = source.readInt();
            param.mFlipMirrorEnabled = source.readInt();
            param.mSDRecEnabled     = source.readInt();
            param.mNightVision      = source.readInt();
            param.mSDRecDur         = source.readInt();
            param.mBatteryWarmLevel = source.readInt();
            param.mAwakeDur         = source.readInt();
            param.mBatteryLife      = source.readInt();
            param.mTimeZone         = source.readInt();
            param.mPowerLine        = source.readInt();
            param.mNotifyDur        = source.readInt();
            param.mDevNickName      = source.readString();
            return param;
        }
    };
}
