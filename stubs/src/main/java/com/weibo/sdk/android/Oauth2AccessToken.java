// Stand-in for the Weibo sign-in SDK's access token (not the real service).
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private final String token;
	private final long expiresTime;

	/** expiresIn: seconds from now, as text; a missing or bad value gives an expired token. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token == null ? "" : token;
		long time = 0;
		try {
			time = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L;
		} catch (RuntimeException e) {
			time = 0;
		}
		this.expiresTime = time;
	}

	public boolean isSessionValid() {
		return token.length() > 0 && expiresTime > System.currentTimeMillis();
	}

	public String getToken() {
		return token;
	}

	/** Milliseconds since the epoch. */
	public long getExpiresTime() {
		return expiresTime;
	}
}
