/*
 * Each value is written through LocalStorage and committed at once; the expiry time is kept as
 * text because LocalStorage stores strings.
 */
package com.bridetra.platform.util;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Weibo sign-in's token and uid in the SDK's storage.
 */
public class WeiboTokenKeeper {

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		LocalStorage storage = LocalStorage.getInstance(context);
		storage.put("dk_weibo_token", token.getToken());
		// The expiry number is saved as its decimal string, so a reader must parse it back.
		storage.put("dk_weibo_expires_time", String.valueOf(token.getExpiresTime()));
	}

	public static void keepUid(Context context, String uid) {
		LocalStorage.getInstance(context).put("dk_weibo_uid", uid);
	}
}
