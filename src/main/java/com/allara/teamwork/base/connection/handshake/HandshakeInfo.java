/*
 * Holds the client parameters of a handshake and turns them into a semicolon-separated line
 * through toString. HandshakeTCPSSLStrategy encodes that line as UTF-8 and sends it. All fields
 * stay mutable through setters after construction, so the text reflects the values at the moment
 * toString runs.
 */
package com.allara.teamwork.base.connection.handshake;

import java.util.HashMap;
import java.util.Map;

public class HandshakeInfo {
	private String token;
	private int tbId;
	private String clientType;
	private String udId;
	private String appVersion;
	private String locale;
	private String appKey;
	private boolean isRequestOnlineUpdates;
	private int cloudMessageOption;
	private String subscription;
	private boolean isSupportResendProtocol;
	private Map<String, Object> handshakeResultInfo;

	public HandshakeInfo(String token, int tbId, String clientType, String udId, String appVersion, String locale,
			String appKey, boolean isRequestOnlineUpdates, int cloudMessageOption, String subscription,
			boolean isSupportResendProtocol) {
		this.token = token;
		this.tbId = tbId;
		this.clientType = clientType;
		this.udId = udId;
		this.appVersion = appVersion;
		this.locale = locale;
		this.appKey = appKey;
		this.isRequestOnlineUpdates = isRequestOnlineUpdates;
		this.cloudMessageOption = cloudMessageOption;
		this.subscription = subscription;
		this.isSupportResendProtocol = isSupportResendProtocol;
		this.handshakeResultInfo = new HashMap<String, Object>();
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public void setCloudMessageOption(int cloudMessageOption) {
		this.cloudMessageOption = cloudMessageOption;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public void setRequestOnlineUpdates(boolean isRequestOnlineUpdates) {
		this.isRequestOnlineUpdates = isRequestOnlineUpdates;
	}
	
	public void setSubscription(String subscription) {
		this.subscription = subscription;
	}
	
	public void setSupportResendProtocol(boolean isSupportResendProtocol) {
		this.isSupportResendProtocol = isSupportResendProtocol;
	}
	
	public void setTbId(int tbId) {
		this.tbId = tbId;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setUdId(String udId) {
		this.udId = udId;
	}
	
	@Override
	public String toString() {
		// Fixed field order; for example, token "abc", tbId 7, clientType "a", udId "u",
		// appVersion "1.0", locale "en", appKey "k", online updates true and option 2 give
		// "abc;7;a;u;1.0;en;k;true;2;tw". Null strings print as "null", and a value containing ";"
		// would shift every later field for a reader that splits on it.
		String handshake = token + ";" + Integer.toString(tbId) + ";" + clientType + ";" + udId + ";" + appVersion
				+ ";" + locale + ";" + appKey + ";" + (isRequestOnlineUpdates ? "true" : "false") + ";"
				+ Integer.toString(cloudMessageOption) + ";tw";

		// With resend support the example becomes "abc;7;a;u;1.0;en;k;true;2;tw;1"; without it
		// nothing follows "tw".
		if (this.isSupportResendProtocol)
			handshake += ";1";
		return handshake;
	}
}
