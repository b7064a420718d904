/*
 * Fluent builder that gathers the eleven handshake values through chained setters, each returning
 * the builder itself. create() passes all eleven to the HandshakeInfo constructor. Fields never
 * set keep Java defaults (null strings, zero ints, false booleans), which HandshakeInfo.toString
 * prints literally as "null", "0" and "false". create can be called repeatedly, and each call
 * yields a new HandshakeInfo from the current values.
 */
package com.allara.teamwork.base.connection.handshake;

public class HandShakeInfoBuilder {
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
	
	public HandshakeInfo create() {
		return new HandshakeInfo(token, tbId, clientType, udId, appVersion, locale, appKey, isRequestOnlineUpdates, 
				cloudMessageOption, subscription, isSupportResendProtocol);
	}
	
	public HandShakeInfoBuilder setAppKey(String appKey) {
		this.appKey = appKey;
		return this;
	}
	
	public HandShakeInfoBuilder setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		return this;
	}
	
	public HandShakeInfoBuilder setClientType(String clientType) {
		this.clientType = clientType;
		return this;
	}
	
	public HandShakeInfoBuilder setCloudMessageOption(int cloudMessageOption) {
		this.cloudMessageOption = cloudMessageOption;
		return this;
	}
	
	public HandShakeInfoBuilder setLocale(String locale) {
		this.locale = locale;
		return this;
	}
	
	public HandShakeInfoBuilder setRequestOnlineUpdates(boolean isRequestOnlineUpdates) {
		this.isRequestOnlineUpdates = isRequestOnlineUpdates;
		return this;
	}
	
	public HandShakeInfoBuilder setSubscription(String subscription) {
		this.subscription = subscription;
		return this;
	}
	
	public HandShakeInfoBuilder setSupportResendProtocol(boolean isSupportResendProtocol) {
		this.isSupportResendProtocol = isSupportResendProtocol;
		return this;
	}

	public HandShakeInfoBuilder setTbId(int tbId) {
		this.tbId = tbId;
		return this;
	}
	
	public HandShakeInfoBuilder setToken(String token) {
		this.token = token;
		return this;
	}
	
	public HandShakeInfoBuilder setUdId(String udId) {
		this.udId = udId;
		return this;
	}
}
