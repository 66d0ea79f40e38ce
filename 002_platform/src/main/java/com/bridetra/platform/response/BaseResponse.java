package com.bridetra.platform.response;

import org.json.JSONObject;

/**
 * A server answer: errorcode 0 means success; the other fields are read by name.
 */
public class BaseResponse {
	protected final JSONObject json;

	public BaseResponse(JSONObject json) {
		this.json = json;
	}

	public int getErrorCode() {
		return json.optInt("errorcode", 0);
	}

	public String optString(String key) {
		return json.optString(key, "");
	}
}
