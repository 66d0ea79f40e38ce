package com.bridetra.platform.request;

/**
 * Result of an account request, on the main thread.
 */
public interface OnRegisterListener {
	public void onSuccess(int requestId, Object result);

	public void onFailure(int requestId, int errorCode, String errorMsg);
}
