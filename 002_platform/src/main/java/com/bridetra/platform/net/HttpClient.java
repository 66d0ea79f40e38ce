/*
 * Runs each POST on a cached thread pool and posts its outcome to the main looper. There the JSON
 * answer is checked and turned into success or failure for the listener. Every request gets a
 * rising id; START is reported on the caller's thread before sending, and FINISH on the main
 * thread before the result.
 */
package com.bridetra.platform.net;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.response.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts JSON to the platform's server off the main thread and hands the answer back on it.
 */
public class HttpClient {
	private static HttpClient instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so results reach listeners on the UI thread whatever thread built
	 * the client.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Ids start at 1, so 0 never names a request.
	 */
	private final AtomicInteger nextId = new AtomicInteger(1);

	public static synchronized void init() {
		if (instance == null) {
			instance = new HttpClient();
		}
	}

	public static synchronized HttpClient getInstance() {
		init();
		return instance;
	}

	/**
	 * @return the request id that the listener's calls carry
	 */
	public int sendRequest(final String url, final int timeoutSeconds, final String body,
			final HttpResponseListener listener) {
		final int id = nextId.getAndIncrement();
		listener.onStatusChanged(HttpResponseListener.ResultStatus.START, id);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int code;
				String text;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Seconds become milliseconds, so 30 gives 30000 for both the connect and read
					// timeouts.
					conn.setConnectTimeout(timeoutSeconds * 1000);
					conn.setReadTimeout(timeoutSeconds * 1000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					byte[] bytes = body.getBytes("UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(bytes);
					out.close();
					// Any status other than 200 fails with DK_NET_DATA_ERROR and the text "HTTP"
					// plus the code; the return keeps the result from being delivered twice.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						deliver(id, url, DkErrorCode.DK_NET_DATA_ERROR, "HTTP " + conn.getResponseCode(), listener);
						return;
					}
					text = readAll(conn.getInputStream());
					code = DkErrorCode.DC_OK;
				} catch (SocketTimeoutException e) {
					// A timeout is told apart from other I/O errors; both deliver the exception
					// text as the message.
					code = DkErrorCode.DK_NET_TIME_OUT;
					text = e.toString();
				} catch (IOException e) {
					code = DkErrorCode.DK_NET_GENER_ERROR;
					text = e.toString();
				}
				deliver(id, url, code, text, listener);
			}
		});
		return id;
	}

	private void deliver(final int id, final String url, final int netCode, final String text,
			final HttpResponseListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStatusChanged(HttpResponseListener.ResultStatus.FINISH, id);
				// In these calls the state and order arguments are always 0.
				if (netCode != DkErrorCode.DC_OK) {
					listener.onFailure(id, 0, netCode, text);
					return;
				}
				JSONObject json;
				try {
					json = new JSONObject(text);
				} catch (JSONException e) {
					listener.onFailure(id, 0, DkErrorCode.DK_JSON_PARSER_ERROR, text);
					return;
				}
				// Any endpoint whose name ends with login in any case, such as login, sessionLogin
				// or thirdLogin, is parsed as a LoginResponse.
				BaseResponse response = url.toLowerCase().endsWith("login") ? new LoginResponse(json)
						: new BaseResponse(json);
				// A well-formed answer can still fail: the server's own error code and its
				// errormsg field go to onFailure.
				if (response.getErrorCode() != DkErrorCode.DC_OK) {
					listener.onFailure(id, 0, response.getErrorCode(), response.optString("errormsg"));
				} else {
					listener.onSuccess(id, response, 0);
				}
			}
		});
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		// Reads until the end of the stream, then decodes all bytes at once as UTF-8, so
		// multi-byte characters split across chunks stay intact.
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		in.close();
		return buffer.toString("UTF-8");
	}
}
