package com.bridetra.platform.entry;

import com.bridetra.platform.util.DkNoProguard;

/**
 * What the game may know of a logged-in user.
 */
public class DkBaseUserInfo implements DkNoProguard {
	protected String uid = "";
	protected String userName = "";
	protected String sessionId = "";

	public String getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getSessionId() {
		return sessionId;
	}
}
