package com.bridetra.platform.model;

/**
 * Answer of the password recovery: 1 when an SMS went to the bound phone, 2 when no phone is bound.
 */
public class ForgetPwdResponse {
	private final int resultCode;
	private final String phoneNumber;

	public ForgetPwdResponse(int resultCode, String phoneNumber) {
		this.resultCode = resultCode;
		this.phoneNumber = phoneNumber;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
