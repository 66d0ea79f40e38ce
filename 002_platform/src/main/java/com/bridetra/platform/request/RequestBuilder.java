/*
 * Turns alternating field names and values into a JSON request body, first writing the app id and
 * key from the game settings when settings exist. One shared builder is created lazily under the
 * class lock by init or getInstance, and the named helpers only fix the field names they hand to
 * build.
 */
package com.bridetra.platform.request;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies of the server requests. Each carries the game's app id and key.
 */
public class RequestBuilder {
	private static RequestBuilder instance;

	public static synchronized void init() {
		if (instance == null) {
			instance = new RequestBuilder();
		}
	}

	public static synchronized RequestBuilder getInstance() {
		init();
		return instance;
	}

	/**
	 * @param keysAndValues field names, each followed by its value
	 */
	public String build(Object... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			DkPlatformSettings settings = DkPlatform.getInstance().getGameSettings();
			if (settings != null) {
				json.put("appid", settings.getmAppid());
				json.put("appkey", settings.getmAppkey());
			}
			// Steps over pairs; with an odd count the last name has no value and is dropped, so
			// three arguments give one field.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				// put replaces an existing name, so the appid passed by buildExchangeRequest
				// overrides the settings value written above.
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	public String buildBaiduLoginRequest(String userName, String password, String verifyCode,
			String secondaryToken, String tertiaryToken, String signature) {
		return build("username", userName, "password", password, "verifycode", verifyCode,
				"token2", secondaryToken, "token3", tertiaryToken, "sign", signature);
	}

	public String buildExchangeRequest(String userId, String money, String sessionId, String appId) {
		return build("userid", userId, "money", money, "sessionid", sessionId, "appid", appId);
	}
}
