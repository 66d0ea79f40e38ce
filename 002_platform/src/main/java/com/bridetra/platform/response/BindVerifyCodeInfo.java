package com.bridetra.platform.response;

/**
 * A phone verify code as the server issued it, kept by the screens to check the typed code.
 */
public class BindVerifyCodeInfo {
	private final String verifyCode;
	private final String acceptTime;
	private final String phoneNumber;

	public BindVerifyCodeInfo(String verifyCode, String acceptTime, String phoneNumber) {
		this.verifyCode = verifyCode;
		this.acceptTime = acceptTime;
		this.phoneNumber = phoneNumber;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public String getAcceptTime() {
		return acceptTime;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
