/*
 * Keeps the device's saved accounts in memory, newest first, together with the logged-in one.
 * After every change it writes the whole list plus the current uid to LocalStorage. load rebuilds
 * the in-memory state from storage; on a fresh instance the list is empty and nobody is logged in
 * until load or saveAccount runs. Public methods synchronize on the one shared instance.
 */
package com.bridetra.platform.manager;

import android.content.Context;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.util.LocalStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The logged-in user and the accounts saved on this device (newest first), kept in LocalStorage.
 */
public class UserSession {
	private static UserSession instance;

	private final List<AccountInfo> accounts = new ArrayList<AccountInfo>();
	private AccountInfo currentUser;

	public static synchronized UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}

	/**
	 * Reads the saved accounts. The last user is still logged in only when the login screens
	 * remembered the login state.
	 */
	public synchronized void load(Context context) {
		accounts.clear();
		currentUser = null;
		LocalStorage storage = LocalStorage.getInstance(context);
		try {
			String saved = storage.get("dk_accounts");
			// An empty stored value counts as no accounts, and malformed JSON also leaves the list
			// empty instead of failing the load.
			JSONArray array = new JSONArray(saved.equals("") ? "[]" : saved);
			for (int i = 0; i < array.length(); i++) {
				accounts.add(fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			accounts.clear();
		}
		if (storage.getBoolean("dk_remember_login_state")) {
			// A stored uid that no saved account has leaves no current user.
			currentUser = find(storage.get("dk_current_uid"));
		}
	}

	public synchronized List<DkBaseUserInfo> getUserList() {
		// A copy, so callers can't change the saved list through it.
		return new ArrayList<DkBaseUserInfo>(accounts);
	}

	public synchronized AccountInfo getCurrentUser() {
		return currentUser;
	}

	public synchronized String getUserId() {
		return currentUser == null ? "" : currentUser.getUserId();
	}

	public synchronized AccountInfo find(String uid) {
		for (AccountInfo account : accounts) {
			// The first match wins; saveAccount removes any earlier entry with the same uid, and a
			// null uid matches nothing.
			if (account.getUserId().equals(uid)) {
				return account;
			}
		}
		return null;
	}

	/** The account becomes the logged-in user and the first of the saved ones. */
	public synchronized void saveAccount(AccountInfo account) {
		// Removing null does nothing when the uid is new, so with [A, B, C], saving B again gives
		// [B, A, C] and saving D gives [D, A, B, C].
		accounts.remove(find(account.getUserId()));
		accounts.add(0, account);
		currentUser = account;
		persist();
	}

	public synchronized void removeUser(String uid) {
		accounts.remove(find(uid));
		// The current user is dropped only when it is the removed uid.
		if (getUserId().equals(uid)) {
			currentUser = null;
		}
		persist();
	}

	public synchronized void updateBindPhone(String uid, String phone) {
		AccountInfo account = find(uid);
		// An unknown uid changes nothing and writes nothing.
		if (account != null) {
			account.setPhoneNumber(phone);
			persist();
		}
	}

	public synchronized void logout() {
		// The saved accounts stay; only the stored current uid becomes empty.
		currentUser = null;
		persist();
	}

	private void persist() {
		JSONArray array = new JSONArray();
		try {
			for (AccountInfo account : accounts) {
				// A null login time is stored as 0, which fromJson reads back as a Date at epoch 0
				// rather than null.
				array.put(new JSONObject().put("uid", account.getUserId()).put("username", account.getUserName())
						.put("sessionid", account.getSessionId()).put("nickname", account.getNickName())
						.put("bindphone", account.getBindPhone()).put("logintype", account.getLoginType())
						.put("accounttype", account.getAccountType())
						.put("logintime", account.getLoginTime() == null ? 0 : account.getLoginTime().getTime()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// Writes through the platform's application context, not the context given to load.
		LocalStorage storage = LocalStorage.getInstance(DkPlatform.getInstance().getApplicationContext());
		storage.put("dk_accounts", array.toString());
		storage.put("dk_current_uid", currentUser == null ? "" : currentUser.getUserId());
	}

	private static AccountInfo fromJson(JSONObject json) {
		AccountInfo account = new AccountInfo();
		// Missing fields read back as empty strings or 0.
		account.setUserId(json.optString("uid"));
		account.setUserName(json.optString("username"));
		account.setSessionId(json.optString("sessionid"));
		account.setNickName(json.optString("nickname"));
		account.setBindPhone(json.optString("bindphone"));
		account.setLoginType(json.optInt("logintype"));
		account.setAccountType(json.optInt("accounttype"));
		account.setLoginTime(new Date(json.optLong("logintime")));
		return account;
	}
}
