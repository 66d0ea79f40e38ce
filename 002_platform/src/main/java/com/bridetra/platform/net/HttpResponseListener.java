package com.bridetra.platform.net;

import com.bridetra.platform.response.BaseResponse;

/**
 * Results of one HttpClient request, delivered on the main thread. onFailure's errorCode is a
 * DkErrorCode or the server's own code.
 */
public interface HttpResponseListener {

	public static enum ResultStatus {
		START, FINISH
	}

	public void onSuccess(int id, BaseResponse response, int order);

	public void onFailure(int id, int state, int errorCode, String msg);

	public void onStatusChanged(ResultStatus status, int id);

	public void onProgress(long current, long total, int id);
}
