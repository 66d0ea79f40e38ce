// Stand-in for the Weibo sign-in SDK's single sign-on handler (not the real service): authorize
// asks the Weibo app's SSO screen for a result, authorizeCallBack turns that result into the
// listener's onComplete, onCancel or onError.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

public class SsoHandler {

	/** The action of the Weibo app's SSO screen. */
	public static final String ACTION_SSO = "com.weibo.sdk.android.action.SSO_AUTHORIZE";
	public static final String EXTRA_APP_KEY = "app_key";
	public static final String EXTRA_REDIRECT_URL = "redirect_url";
	public static final int REQUEST_CODE = 32973;

	private final Activity activity;
	private final Weibo weibo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_SSO);
		intent.putExtra(EXTRA_APP_KEY, weibo.getAppKey());
		intent.putExtra(EXTRA_REDIRECT_URL, weibo.getRedirectUrl());
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data == null ? null : data.getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			if (extras.containsKey("error")) {
				listener.onError(new WeiboDialogError(String.valueOf(extras.get("error"))));
				return;
			}
			Bundle values = new Bundle();
			values.putString("access_token", str(extras.get("access_token")));
			values.putString("expires_in", str(extras.get("expires_in")));
			values.putString("uid", str(extras.get("uid")));
			listener.onComplete(values);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		}
	}

	private static String str(Object value) {
		return value == null ? null : String.valueOf(value);
	}
}
