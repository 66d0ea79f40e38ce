package com.bridetra.platform.response;

/**
 * A phone verify code the server sent to the phone: its time and phone, which the screens send back with the typed code.
 */
public class BindVerifyCodeInfo {
	private final String acceptTime;
	private final String phoneNumber;

	public BindVerifyCodeInfo(String acceptTime, String phoneNumber) {
		this.acceptTime = acceptTime;
		this.phoneNumber = phoneNumber;
	}

	public String getAcceptTime() {
		return acceptTime;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
