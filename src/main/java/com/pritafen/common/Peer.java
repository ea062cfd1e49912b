package com.pritafen.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One camera: its peer id ("uid@domain"), credentials, name, the SSID of its access point and
 * the last live-view thumbnail. PeerManager stores it serialized and screens hand it on as a
 * Parcelable. Two peers are equal when their peer ids are (ignoring case); the order is by
 * innerId, the time PeerManager inserted it, so the list keeps the order cameras were added in.
 */
public class Peer implements Parcelable, Serializable, Comparable<Peer>, Cloneable {

    private static final long serialVersionUID = 1L;

    long innerId;
    private String peerId;
    private String account;
    private String password;
    private String description;
    private String targetSsid;
    private byte[] thumbnail;
    /** 1 for a camera shared by QR code */
    private int added;
    private int enableNotification = 1;

    public static final Creator<Peer> CREATOR = new Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel in) {
            Peer peer = new Peer(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
            peer.innerId = in.readLong();
            peer.thumbnail = in.createByteArray();
            peer.added = in.readInt();
            peer.enableNotification = in.readInt();
            return peer;
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };

    public Peer(String peerId, String account, String password, String description, String targetSsid) {
        this.peerId = peerId;
        this.account = account;
        this.password = password;
        this.description = description;
        this.targetSsid = targetSsid;
    }

    public String getPeerId() {
        return peerId;
    }

    public Peer setPeerId(String peerId) {
        this.peerId = peerId;
        return this;
    }

    public String getAccount() {
        return account;
    }

    public Peer setAccount(String account) {
        this.account = account;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Peer setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Peer setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getTargetSsid() {
        return targetSsid;
    }

    public Peer setTargetSsid(String targetSsid) {
        this.targetSsid = targetSsid;
        return this;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int isAdded() {
        return added;
    }

    public Peer setAdded(int added) {
        this.added = added;
        return this;
    }

    public int isEnableNotification() {
        return enableNotification;
    }

    public void enableNotification(int enable) {
        enableNotification = enable;
    }

    @Override
    public Peer clone() {
        try {
            return (Peer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private String key() {
        return String.valueOf(peerId).toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Peer && key().equals(((Peer) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    /**
     * By insert time, then by peer id, so peers inserted in the same millisecond stay apart.
     */
    @Override
    public int compareTo(Peer other) {
        int c = Long.compare(innerId, other.innerId);
        return c != 0 ? c : key().compareTo(other.key());
    }

    @Override
    public String toString() {
        return "Peer{" + peerId + ", " + description + ", inner=" + innerId + ", added=" + added + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(peerId);
        dest.writeString(account);
        dest.writeString(password);
        dest.writeString(description);
        dest.writeString(targetSsid);
        dest.writeLong(innerId);
        dest.writeByteArray(thumbnail);
        dest.writeInt(added);
        dest.writeInt(enableNotification);
    }
}
