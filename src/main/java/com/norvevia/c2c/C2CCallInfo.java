/*
 * Serializable holder for a peer ID, a local ID, an int auth level and a custom info string. The
 * string getters turn an unset (null) field into "", while toString prints the raw fields.
 */
package com.norvevia.c2c;

import java.io.Serializable;

@Deprecated
public class C2CCallInfo implements Serializable {

	private static final long serialVersionUID = -623695839778216891L;

	private String peerId;
	private String localId;
	private int authLevel;
	private String customInfo;

	public C2CCallInfo() { }
	public C2CCallInfo(String peerId, String localId, int authLevel, String customInfo) { 
		this.peerId = peerId;
		this.localId = localId;
		this.authLevel = authLevel;
		this.customInfo = customInfo;
	}
	
	public String getPeerId() {
		// Only the returned value becomes ""; the field stays null until set.
		return (peerId == null)? "" : peerId;
	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public String getLocalId() {
		return (localId == null)? "" : localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public int getAuthLevel() {
		return authLevel;
	}

	public void setAuthLevel(int authLevel) {
		this.authLevel = authLevel;
	}

	public String getCustomInfo() {
		return (customInfo == null)? "" : customInfo;
	}

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}
	
	@Override
	public String toString(){
		// Reads the fields directly, so an unset string prints as "null" here even though its
		// getter returns "".
		String info = "Class : C2CCallInfo";
		info += "\n>> Peer ID = " + peerId;
		info += "\n>> Local ID = " + localId;
		info += "\n>> AuthLevel = " + authLevel;
		info += "\n>> Custom Info = " + customInfo;
		return info;
	}
}
