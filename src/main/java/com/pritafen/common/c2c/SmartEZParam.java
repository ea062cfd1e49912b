/*
 * Holds the settings sent to a device over a broadcast address, plus response fields filled in by
 * package code, and carries them between Android components as a Parcelable. The public
 * constructor resolves the broadcast address once. It seeds every string with "" and the time zone
 * with TIMEZONE_TAIPEI. Setters keep strings non-null and the time zone within range.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order,
 * and CREATOR relies on that order to rebuild an instance.
 */
package com.pritafen.common.c2c;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public class SmartEZParam
        implements Parcelable {

    //-----------------------------------------------
    //--- Fields
    //-----------------------------------------------

    private static final String TAG = SmartEZParam.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Default time zone offset, used at construction and whenever setTimeZone gets an out-of-range
     * value. These three fields are public and not final, so changing one at run time moves the
     * default or the bounds for every instance.
     */
    public static int TIMEZONE_TAIPEI   =  8;
    public static int TIMEZONE_MAX   = 20;
    public static int TIMEZONE_MIN   = -20;

    /**
     * Resolved form of the broadcast address, reachable only inside the package through
     * getAddress. mBroadcastAddrStr keeps the caller's original text for getBroadcastAddress and
     * toString.
     */
    private Inet4Address mBroadcastAddr;
    private String mBroadcastAddrStr;
    private String mSenderUid;
    private String mPeerSsid;
    private String mWiFiSsid;
    private String mWiFiKey;
    private int    mTimeZone;
    /**
     * The mRsp* fields have package-private setters, so only code in this package fills them. They
     * start as "" and 0.
     */
    private String mRspPeerId;
    private String mRspPeerAcc;
    private String mRspPeerPwd;
    private int    mRspType;
    private String mRspDevNickName;
    private String mDevNickName;
    private String mNewAuthPassword;

    //-----------------------------------------------
    //--- Constructor
    //-----------------------------------------------

    public SmartEZParam(final String broadcastAddr) {
        super();

        try {
            mBroadcastAddrStr = broadcastAddr;
            // getByName parses an IPv4 literal without a lookup, but a host name may trigger a DNS
            // lookup. An unresolvable name is rethrown as an unchecked RuntimeException, so
            // callers need no try block.
            mBroadcastAddr = (Inet4Address) Inet4Address.getByName(broadcastAddr);
        }
        catch (UnknownHostException e) {
            e.printStackTrace();
            throw new RuntimeException("unknown host (" + broadcastAddr + ")");
        }

        // Every string starts as "" rather than null, so getters and toString never see null on a
        // freshly built instance.
        mSenderUid = "";
        mPeerSsid = "";
        mWiFiSsid = "";
        mWiFiKey = "";
        mTimeZone = TIMEZONE_TAIPEI;
        mRspPeerId = "";
        mRspPeerAcc = "";
        mRspPeerPwd = "";
        mRspType = 0;
        mRspDevNickName = "";
        mDevNickName = "";
        mNewAuthPassword = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Changing or reordering a field
     * in one method without the other shifts every later value into the wrong field.
     */
    private SmartEZParam(Parcel source) {
        super();

        // The address travels as a Serializable, because Inet4Address is not Parcelable.
        mBroadcastAddr = (Inet4Address) source.readSerializable();
        mBroadcastAddrStr = source.readString();
        mSenderUid = source.readString();
        mPeerSsid = source.readString();
        mWiFiSsid = source.readString();
        mWiFiKey = source.readString();
        mTimeZone = source.readInt();
        mRspPeerId = source.readString();
        mRspPeerAcc = source.readString();
        mRspPeerPwd = source.readString();
        mRspType = source.readInt();
        mRspDevNickName = source.readString();
        mDevNickName = source.readString();
        mNewAuthPassword = source.readString();

    }

    //-----------------------------------------------
    //--- Field-method of "self-is-not-final"
    //-----------------------------------------------

    Inet4Address getAddress() {
        return mBroadcastAddr;
    }

    public String getBroadcastAddress() {
        return mBroadcastAddrStr;
    }

    public String getSenderUid() {
        return mSenderUid;
    }

    /**
     * Like every other string setter here, maps null to "" so the getter never returns null.
     */
    public void setSenderUid(final String uid) {
        if (uid == null) {
            mSenderUid = "";
        }
        else {
            mSenderUid = uid;
        }
    }

    public String getPeerSsid() {
        return mPeerSsid;
    }

    public void setPeerSsid(final String ssid) {
        if (ssid == null) {
            mPeerSsid = "";
        }
        else {
            mPeerSsid = ssid;
        }
    }

    public String getWiFiSsid() {
        return mWiFiSsid;
    }

    public void setWiFiSsid(final String ssid) {
        if (ssid == null) {
            mWiFiSsid = "";
        }
        else {
            mWiFiSsid = ssid;
        }
    }

    public String getWiFiKey() {
        return mWiFiKey;
    }

    public void setWiFiKey(final String key) {
        if (key == null) {
            mWiFiKey = "";
        }
        else {
            mWiFiKey = key;
        }
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    /**
     * Accepts TIMEZONE_MIN..TIMEZONE_MAX inclusive, which is -20..20 by default. Anything outside
     * falls back to TIMEZONE_TAIPEI with a warning rather than being clamped: 25 and -21 both
     * become 8, while 20 is kept.
     */
    public void setTimeZone(final int timezone) {
        if (timezone > TIMEZONE_MAX) {
            mTimeZone = TIMEZONE_TAIPEI;
            Log.w(TAG, "over maximum time zone, setting to default " + TIMEZONE_TAIPEI);
        }
        else if (timezone < TIMEZONE_MIN) {
            mTimeZone = TIMEZONE_TAIPEI;
            Log.w(TAG, "less minimum time zone, setting to default " + TIMEZONE_TAIPEI);
        }
        else {
            mTimeZone = timezone;
        }
    }

    void setRspPeerId(final String peerId) {
        if (peerId == null) {
            mRspPeerId = "";
        }
        else {
            mRspPeerId = peerId;
        }
    }

    public String getRspPeerId() {
        return mRspPeerId;
    }

    void setRspPeerAcc(final String peerAcc) {
        if (peerAcc == null) {
            mRspPeerAcc = "";
        }
        else {
            mRspPeerAcc = peerAcc;
        }
    }

    public String getRspPeerAcc() {
        return mRspPeerAcc;
    }

    void setRspPeerPwd(final String peerPwd) {
        if (peerPwd == null) {
            mRspPeerPwd = "";
        }
        else {
            mRspPeerPwd = peerPwd;
        }
    }

    public String getRspPeerPwd() {
        return mRspPeerPwd;
    }

    /**
     * Unlike the string setters, stores any int without a check.
     */
    void setRspType(final int rspType) {
        mRspType = rspType;
    }

    public int getRspType() {
        return mRspType;
    }

    void setRspDevNickName(final String rspDevNickName) {
        if (rspDevNickName == null) {
            mRspDevNickName = "";
        }
        else {
            mRspDevNickName = rspDevNickName;
        }
    }

    public String getRspDevNickName() {
        return mRspDevNickName;
    }

    public void setDevNickName(final String devNickName) {
        if (devNickName == null) {
            mDevNickName = "";
        }
        else {
            mDevNickName = devNickName;
        }
    }

    public String getDevNickName() {
        return mDevNickName;
    }

    public void setNewAuthPassword(final String newAuthPassword) {
        if (newAuthPassword == null) {
            mNewAuthPassword = "";
        }
        else {
            mNewAuthPassword = newAuthPassword;
        }
    }

    public String getNewAuthPassword() {
        return mNewAuthPassword;
    }

    //-----------------------------------------------
    //--- Method of "Parcelable"
    //-----------------------------------------------

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the layout that the private Parcel constructor reads back.
        dest.writeSerializable(mBroadcastAddr);
        dest.writeString(mBroadcastAddrStr);
        dest.writeString(mSenderUid);
        dest.writeString(mPeerSsid);
        dest.writeString(mWiFiSsid);
        dest.writeString(mWiFiKey);
        dest.writeInt(mTimeZone);
        dest.writeString(mRspPeerId);
        dest.writeString(mRspPeerAcc);
        dest.writeString(mRspPeerPwd);
        dest.writeInt(mRspType);
        dest.writeString(mRspDevNickName);
        dest.writeString(mDevNickName);
        dest.writeString(mNewAuthPassword);
    }

    /**
     * Required by Parcelable. Android looks up this static field by name and unparcels instances
     * through the private constructor.
     */
    public static final Parcelable.Creator<SmartEZParam> CREATOR = new Parcelable.Creator<SmartEZParam>(){

        @Override
        public SmartEZParam[] newArray(int size) {
            return new SmartEZParam[size];
        }

        @Override
        public SmartEZParam createFromParcel(Parcel source) {
            return new SmartEZParam(source);
        }
    };

    //-----------------------------------------------
    //--- Method of "Object"
    //-----------------------------------------------

    @Override
    public String toString() {
        // Builds a multi-line dump of every field except the resolved Inet4Address object.
        String msg = "[SmartEZParam] toString() ...\n";
        msg += ">> broadcast ip (" + mBroadcastAddrStr + ")\n";
        msg += ">> sender uid (" + mSenderUid + ")\n";
        msg += ">> peer ssid (" + mPeerSsid + ")\n";
        msg += ">> wifi ssid (" + mWiFiSsid + ")\n";
        msg += ">> wifi key (" + mWiFiKey + ")\n";
        msg += ">> timezone (" + mTimeZone + ")\n";
        msg += ">> rsp peer id (" + mRspPeerId + ")\n";
        msg += ">> rsp peer acc (" + mRspPeerAcc + ")\n";
        msg += ">> rsp peer pwd (" + mRspPeerPwd + ")\n";
        msg += ">> rsp dev type (" + mRspType + ")\n";
        msg += ">> rsp dev nick name (" + mRspDevNickName + ")\n";
        msg += ">> dev nick name (" + mDevNickName + ")\n";
        msg += ">> new auth pwd (" + mNewAuthPassword + ")\n";

        return msg;
    }




}
