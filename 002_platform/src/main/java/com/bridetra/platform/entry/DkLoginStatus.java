package com.bridetra.platform.entry;

import com.bridetra.platform.util.DkNoProguard;

/**
 * Login state of one uid, as answered by DkPlatform.dkGetLoginStatus.
 */
public enum DkLoginStatus implements DkNoProguard {
	DK_LOGIN_STATUS_LOGINED, DK_LOGIN_STATUS_NOT_LOGINED
}
