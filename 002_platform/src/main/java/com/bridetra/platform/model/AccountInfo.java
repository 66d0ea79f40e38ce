/*
 * Mutable account record that adds setters and device-side details to the read-only user info the
 * game sees; login replies and the stored JSON are copied into it field by field.
 */
package com.bridetra.platform.model;

import com.bridetra.platform.entry.DkBaseUserInfo;

import java.util.Date;

/**
 * One account as the SDK keeps it. Login type 1 is a password login, 2 a Bd login, 3 a third-party one.
 */
public class AccountInfo extends DkBaseUserInfo {
	private String nickName = "";
	private String bindPhone = "";
	private int accountType;
	private int loginType;
	/**
	 * Null until set; UserSession stores it as 0 when null.
	 */
	private Date loginTime;

	/**
	 * The user id is the inherited uid field.
	 */
	public String getUserId() {
		return uid;
	}

	public void setUserId(String userId) {
		this.uid = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getBindPhone() {
		return bindPhone;
	}

	public void setBindPhone(String bindPhone) {
		// Null becomes "", so callers can test for no bound phone with equals("").
		this.bindPhone = bindPhone == null ? "" : bindPhone;
	}

	/**
	 * Same as setBindPhone; UserSession uses it when a phone binding changes.
	 */
	public void setPhoneNumber(String phone) {
		setBindPhone(phone);
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
}
