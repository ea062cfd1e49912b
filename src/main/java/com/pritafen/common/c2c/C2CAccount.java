/*
 * Holds a C2C platform uid and password that can be passed through an Android Parcel. Equality
 * compares both strings, and hashCode is built from both so equal accounts hash alike. toString
 * prints only the uid.
 */
package com.pritafen.common.c2c;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.codec.binary.Hex;

/**
 * definition of C2C platform account
 */

public class C2CAccount implements Parcelable {
	
	private String uid					= "";
	private String password				= "";

	public C2CAccount() {}

	/**
	 * Stores the arguments as given; only the setters replace null with an empty string.
	 */
	public C2CAccount(String uid, String password) {
		this.uid = uid;
		this.password = password;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = (uid == null) ? "" : uid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = (password == null) ? "" : password;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(password);
	}

	@Override
	public String toString() {
		String msg = "print the " + C2CAccount.class.getSimpleName() + " content ...";
		msg += ">> account = " + uid;
		return msg;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof C2CAccount)) {
			return false;
		}

		C2CAccount c2c = (C2CAccount) o;
		if(c2c.uid.equals(uid) && c2c.password.equals(password)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Concatenates uid and password, hex-encodes the bytes with Apache Commons Codec, and
		// hashes that string. Equal fields give the same string, which keeps this in line with
		// equals.
		String data = uid + password;
		String encode = String.valueOf(Hex.encodeHex(data.getBytes()));
		return encode.hashCode();
	}

	public static final Parcelable.Creator<C2CAccount> CREATOR = new Creator<C2CAccount>() {

		@Override
		public C2CAccount[] newArray(int size) {
			return new C2CAccount[size];
		}

		@Override
		public C2CAccount createFromParcel(Parcel source) {
			// Read order matches writeToParcel: uid first, then password.
			String uid = source.readString();
			String password = source.readString();
			return new C2CAccount(uid, password);
		}
	};
}
