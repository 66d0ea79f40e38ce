// Stand-in for the Weibo sign-in SDK's entry object (not the real service): it only holds the
// app key and redirect URL that SsoHandler sends to the Weibo app.
package com.weibo.sdk.android;

public class Weibo {

	private static Weibo instance;

	private final String appKey;
	private final String redirectUrl;

	private Weibo(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	/** The last call's key and URL win, as there is one Weibo per app. */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null || !eq(instance.appKey, appKey) || !eq(instance.redirectUrl, redirectUrl)) {
			instance = new Weibo(appKey, redirectUrl);
		}
		return instance;
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String getAppKey() {
		return appKey;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
