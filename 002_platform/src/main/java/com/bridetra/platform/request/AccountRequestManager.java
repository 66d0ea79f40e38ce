/*
 * Every request posts key and value pairs, built into a body by RequestBuilder, to the server's
 * action path with a 30-second timeout, and a Call turns the answer into the object its listener
 * gets. Calls for the logged-in account prepend its user id and session id. Calls share
 * cancelledRequestId with the manager, so a cancelled answer is dropped. LoginCall writes the
 * account into UserSession before the listener runs.
 */
package com.bridetra.platform.request;

import com.bridetra.platform.manager.UserSession;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.model.ForgetPwdResponse;
import com.bridetra.platform.net.HttpClient;
import com.bridetra.platform.net.HttpResponseListener;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.response.BindVerifyCodeInfo;

import java.util.Date;

/**
 * The account requests of the login, register and account screens. A successful login of any
 * kind makes its account the logged-in user.
 */
public class AccountRequestManager {
	private static final String SERVER = "http://gamesdk.platform.example/gamesdk/";
	private static final int TIMEOUT_SECONDS = 30;
	private static AccountRequestManager instance;

	/**
	 * Id of the request sent last; every send updates it.
	 */
	private int lastRequestId;
	/**
	 * Only one id is cancelled at a time; since ids start at 1, nothing is dropped before the
	 * first cancelRequest.
	 */
	private int cancelledRequestId;

	public static synchronized AccountRequestManager getInstance() {
		if (instance == null) {
			instance = new AccountRequestManager();
		}
		return instance;
	}

	/** Drops the result of the request sent last; its listener is not called. */
	public void cancelRequest() {
		// With id 5 sent last, 5 is dropped; once 6 is sent, a new cancel drops 6, and 5's result
		// would then be delivered again.
		cancelledRequestId = lastRequestId;
	}

	public void login(OnRegisterListener listener, String userName, String password, int loginType,
			String verifyCode, String secondaryToken, String tertiaryToken, String signature) {
		send("login", new LoginCall(listener, loginType), "username", userName, "password", password,
				"logintype", loginType, "verifycode", verifyCode, "token2", secondaryToken,
				"token3", tertiaryToken, "sign", signature);
	}

	/** Returns the request id, which the listener receives too, so the caller can tell its requests apart. */
	public int loginBySession(OnRegisterListener listener, String userId, String sessionId) {
		AccountInfo saved = UserSession.getInstance().find(userId);
		// The login type comes from the saved account with that uid, or is 1 when this device has
		// no such account.
		return send("sessionLogin", new LoginCall(listener, saved == null ? 1 : saved.getLoginType()), "userid",
				userId, "sessionid", sessionId);
	}

	public void loginByThirdParty(String thirdUid, String thirdToken, int channel, OnRegisterListener listener) {
		// The channel doubles as the account's login type.
		send("thirdLogin", new LoginCall(listener, channel), "thirduid", thirdUid, "thirdtoken", thirdToken,
				"channel", channel);
	}

	/** A taken name fails with 1010 and the server's free suggestions as "a,b". */
	public void register(OnRegisterListener listener, String userName, String password, String userId,
			String sessionId) {
		// New accounts are saved with login type 1.
		send("register", new LoginCall(listener, 1), "username", userName, "password", password,
				"userid", userId, "sessionid", sessionId);
	}

	public void findPassword(OnRegisterListener listener, String userName) {
		send("findPwd", new Call(listener) {
			@Override
			Object result(BaseResponse response) {
				// result is parsed as an int, for example "2" when no phone is bound.
				return new ForgetPwdResponse(Integer.parseInt(response.optString("result")),
						response.optString("phone"));
			}
		}, "username", userName);
	}

	public void requestBindVerifyCode(String phone, OnRegisterListener listener) {
		sendForUser("bindVerifyCode", new VerifyCodeCall(listener), "phone", phone);
	}

	public void requestModifyVerifyCode(String phone, OnRegisterListener listener) {
		sendForUser("modifyVerifyCode", new VerifyCodeCall(listener), "phone", phone);
	}

	public void bindPhone(String phone, String verifyCode, String acceptTime, OnRegisterListener listener) {
		sendForUser("bindPhone", new Call(listener), "phone", phone, "verifycode", verifyCode,
				"accepttime", acceptTime);
	}

	public void verifyPrePhone(String verifyCode, String acceptTime, OnRegisterListener listener) {
		sendForUser("verifyPrePhone", new Call(listener), "verifycode", verifyCode, "accepttime", acceptTime);
	}

	public void modifyBindPhone(String phone, String verifyCode, String acceptTime, OnRegisterListener listener) {
		sendForUser("modifyBindPhone", new Call(listener), "phone", phone, "verifycode", verifyCode,
				"accepttime", acceptTime);
	}

	public void modifyPassword(String userId, String oldPassword, String newPassword, OnRegisterListener listener) {
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		// Takes the user id from the caller but the session id from the current user, empty
		// without a login.
		send("modifyPwd", new Call(listener), "userid", userId, "sessionid", user == null ? "" : user.getSessionId(),
				"oldpassword", oldPassword, "newpassword", newPassword);
	}

	/** Keeps the account's new bound phone on this device. */
	public void updateAccountInfo(AccountInfo info) {
		// Only the bind phone is kept; the other fields of info are not copied.
		UserSession.getInstance().updateBindPhone(info.getUserId(), info.getBindPhone());
	}

	private int sendForUser(String action, Call call, Object... fields) {
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		// Four extra slots hold the user's pairs first, so one phone pair gives [userid, uid,
		// sessionid, sid, phone, value].
		Object[] all = new Object[fields.length + 4];
		all[0] = "userid";
		all[1] = user == null ? "" : user.getUserId();
		all[2] = "sessionid";
		all[3] = user == null ? "" : user.getSessionId();
		System.arraycopy(fields, 0, all, 4, fields.length);
		return send(action, call, all);
	}

	private int send(String action, Call call, Object... fields) {
		// Each send replaces the id that cancelRequest will drop.
		lastRequestId = HttpClient.getInstance().sendRequest(SERVER + action, TIMEOUT_SECONDS,
				RequestBuilder.getInstance().build(fields), call);
		return lastRequestId;
	}

	/** Passes one request's result to its listener, unless the request was cancelled. */
	private class Call implements HttpResponseListener {
		final OnRegisterListener listener;

		Call(OnRegisterListener listener) {
			this.listener = listener;
		}

		/**
		 * The default result is the raw response; subclasses override it to build the listener's
		 * object.
		 */
		Object result(BaseResponse response) {
			return response;
		}

		@Override
		public void onSuccess(int id, BaseResponse response, int order) {
			// result runs only here, after the cancel check, so a cancelled login saves nothing.
			if (id != cancelledRequestId) {
				listener.onSuccess(id, result(response));
			}
		}

		@Override
		public void onFailure(int id, int state, int errorCode, String msg) {
			if (id != cancelledRequestId) {
				listener.onFailure(id, errorCode, msg);
			}
		}

		@Override
		public void onStatusChanged(ResultStatus status, int id) {
		}

		@Override
		public void onProgress(long current, long total, int id) {
		}
	}

	private class VerifyCodeCall extends Call {
		VerifyCodeCall(OnRegisterListener listener) {
			super(listener);
		}

		@Override
		Object result(BaseResponse response) {
			// The answer's accepttime and phone are handed on in a BindVerifyCodeInfo.
			return new BindVerifyCodeInfo(response.optString("accepttime"), response.optString("phone"));
		}
	}

	/** Saves the logged-in account and hands it on. */
	private class LoginCall extends Call {
		final int loginType;

		LoginCall(OnRegisterListener listener, int loginType) {
			super(listener);
			this.loginType = loginType;
		}

		@Override
		Object result(BaseResponse response) {
			AccountInfo account = new AccountInfo();
			account.setUserId(response.optString("userid"));
			account.setUserName(response.optString("username"));
			account.setNickName(response.optString("nickname"));
			account.setSessionId(response.optString("sessionid"));
			account.setBindPhone(response.optString("bindphone"));
			// Both types take the login type the request was made with.
			account.setAccountType(loginType);
			account.setLoginType(loginType);
			String time = response.optString("accepttime");
			// accepttime is in epoch milliseconds; when it is empty, the local time is used.
			account.setLoginTime(new Date(time.equals("") ? System.currentTimeMillis() : Long.parseLong(time)));
			// Saving makes the account current and first in the list before the listener sees it.
			UserSession.getInstance().saveAccount(account);
			return account;
		}
	}
}
