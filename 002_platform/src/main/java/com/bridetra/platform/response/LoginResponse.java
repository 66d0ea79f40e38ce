package com.bridetra.platform.response;

import org.json.JSONObject;

/**
 * A login answer. An empty verify-code URL means logged in; otherwise the captcha to show and the
 * tokens to send back with the typed code.
 */
public class LoginResponse extends BaseResponse {

	public LoginResponse(JSONObject json) {
		super(json);
	}

	public String getVerifyCodeUrl() {
		return optString("verifycodeurl");
	}

	public String getErrorString() {
		return optString("errorstr");
	}

	public String getSecondaryToken() {
		return optString("token2");
	}

	public String getTertiaryToken() {
		return optString("token3");
	}

	public String getSignature() {
		return optString("sign");
	}

	public String getUserId() {
		return optString("userid");
	}

	public String getUserName() {
		return optString("username");
	}

	public String getNickName() {
		return optString("nickname");
	}

	public String getSessionId() {
		return optString("sessionid");
	}

	public String getBindPhone() {
		return optString("bindphone");
	}

	/** Milliseconds since the epoch, as text. */
	public String getAcceptTime() {
		return optString("accepttime");
	}
}
