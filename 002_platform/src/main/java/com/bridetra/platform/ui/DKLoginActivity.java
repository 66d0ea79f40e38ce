/*
 * Drives the account login screen: it picks a layout by orientation and screen height, sends every
 * control through one onClick dispatcher, and offers account-and-password login, login with a
 * saved session picked from a drop-down of stored users, Weibo SSO, and a separate activity opened
 * from the dk_login_thirdparty_baidu button. The drop-down is a PopupWindow over a ListView whose
 * AccountListAdapter is rebuilt from UserSession's user list whenever a stored account is removed.
 * Picking a row fills both fields and records uid, sessionId, savedAccountName and savedPassword,
 * and the login button compares the fields with the two saved values to choose between a password
 * login and a session login. The password, session and third-party requests all report success to
 * DkProCallbackListener and close every activity through ActivityNavigator. The forgot-password
 * dialog sends a lookup request and opens a hint screen chosen from the response.
 */
package com.bridetra.platform.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.manager.UserSession;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.model.ForgetPwdResponse;
import com.bridetra.platform.request.AccountRequestManager;
import com.bridetra.platform.request.OnRegisterListener;
import com.bridetra.platform.util.LocalStorage;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;
import com.bridetra.platform.util.WeiboTokenKeeper;
import com.bridetra.platform.view.ClickGuard;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DKLoginActivity extends DKAsynBaseActivity implements
		View.OnClickListener {
	private EditText accountInput;
	private EditText passwordInput;
	private CheckBox rememberCheckBox;
	private Button loginButton;
	private Button registerButton;
	private LinearLayout baiduLoginLayout;
	private ImageView baiduLoginButton;
	private ImageView backButton;
	private Button forgotPwdButton;
	private Dialog findPwdDialog;
	/**
	 * uid and sessionId hold the last account picked from the drop-down and are what
	 * doLoginWithSession sends; both start empty, so nothing is sent for them until a row has been
	 * picked.
	 */
	private String uid = "";
	private String sessionId = "";
	private String accountName;
	private String password;
	/**
	 * savedPassword is the trimmed session id written into the password field on a pick, and
	 * savedAccountName is the picked name; the login button takes the session path only while both
	 * fields still equal these values exactly.
	 */
	private String savedPassword = "";
	private String savedAccountName = "";
	private SsoHandler ssoHandler;
	/**
	 * Static, so the last Weibo token is shared by every instance of this activity;
	 * WeiboLoginListener.onComplete replaces it on each authorization, valid or not.
	 */
	public static Oauth2AccessToken weiboAccessToken;
	/**
	 * userInfoList is the list read from UserSession; arr_userInfo is the copy made by
	 * resetFilteredList, and it is the list whose positions the adapter rows index into.
	 */
	private List<DkBaseUserInfo> userInfoList;
	private List<DkBaseUserInfo> arr_userInfo;
	private SimpleAdapter accountAdapter;
	private ListView lv;
	private PopupWindow accountPopup;
	private ImageButton foldButton;
	private View foldContainer;
	private int selectedIndex = -1;
	private List<HashMap<String, Object>> adapterList;
	/**
	 * Set by showAccountPopup and cleared on dismiss; it can be true while nothing is on screen,
	 * when the list was empty at show time.
	 */
	private boolean popupShowing = false;
	private ImageView weiboLoginButton;
	/**
	 * Maps a session-login request id to the uid it was sent for; loginBySession's failure
	 * callback reads its entry and then removes it.
	 */
	private SparseArray<String> mRequestUids = new SparseArray<String>();
	
	/**
	 * Lets the adapter empty both input fields after it deletes the account that is currently
	 * typed into the account field.
	 */
	interface ClearInputCallback {
		public void clearInputs();
	}

	private ClearInputCallback clearCallback;

	private void putRequestUid(int requestId, String uid) {
		mRequestUids.put(requestId, uid);
	}
	
	private void removeRequestUid(int requestId) {
		mRequestUids.remove(requestId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);   
		// Example: landscape with heightPixels 480 loads the compact landscape layout and 720
		// loads the large one; portrait always loads the plain layout.
		if(getScreenOrientation() == DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE){
			if(metric.heightPixels < 500){
				setContentView(ResourceUtil.getLayoutId(this, "dk_user_login_bridetra_landscape"));
			}else{
				setContentView(ResourceUtil.getLayoutId(this, "dk_user_login_bridetra_landscape_large"));
			}
		}else{
			setContentView(ResourceUtil.getLayoutId(this, "dk_user_login_bridetra"));
		}
		setupWindow(true);
		loginButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_login"));
		loginButton.setOnClickListener(this);
		registerButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_register"));
		registerButton.setOnClickListener(this);
		accountInput = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_account_input_edit"));
		accountInput.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		// Restores the normal background when the field gains focus, undoing the error background
		// that doLogin sets on a failed check; the password field below does the same.
		accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					accountInput.setBackgroundResource(ResourceUtil.getDrawableId(
							DKLoginActivity.this, "dk_edittext_selector"));
				} 
			}
		});
        passwordInput = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_pwd_input_edit"));
        passwordInput.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					passwordInput.setBackgroundResource(ResourceUtil.getDrawableId(
							DKLoginActivity.this, "dk_edittext_selector"));
				} 
			}
        });
		rememberCheckBox = (CheckBox) findViewById(ResourceUtil.getViewId(this, "dk_user_login_checkbox"));
		baiduLoginLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "dk_login_bd"));
		baiduLoginLayout.setOnClickListener(this);
		baiduLoginButton = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_login_thirdparty_baidu"));
		baiduLoginButton.setOnClickListener(this);
		weiboLoginButton = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_login_thirdparty_xinlang"));
		weiboLoginButton.setOnClickListener(this);
		backButton = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_btn_back"));
		backButton.setOnClickListener(this);

		forgotPwdButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_forgot_pwd"));
		forgotPwdButton.setOnClickListener(this);

		foldContainer = findViewById(ResourceUtil.getViewId(this, "dk_account_pop_fold_unfold_container"));
		foldContainer.setOnClickListener(this);
		
		foldButton = (ImageButton) findViewById(ResourceUtil.getViewId(this, "dk_account_pop_fold_unfold"));
		foldButton.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_image_btn_unfold"));
		foldButton.setOnClickListener(this);

		// accountInput has not been laid out yet in onCreate, so its width here can be 0; the fold
		// handler calls setWidth with the field's current width before each show.
		userInfoList =UserSession.getInstance().getUserList();
		lv = new ListView(this);
		accountPopup = new PopupWindow(lv,
				accountInput.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		lv.setCacheColorHint(0x00000000);

		accountPopup.setFocusable(true);
		accountPopup.setOutsideTouchable(true);
		Drawable listBackground = getResources().getDrawable(ResourceUtil.getDrawableId(this, "dk_bg_list_unfold"));
		accountPopup.setBackgroundDrawable(listBackground);

		// Keeps popupShowing and the fold icon in step when the popup closes by an outside touch
		// or a row pick, not only through the fold button.
		accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				
				popupShowing = false;
				foldButton.setBackgroundResource(ResourceUtil.getDrawableId(DKLoginActivity.this, "dk_image_btn_unfold"));
			}
		});

		clearCallback = new ClearInputCallback() {

			@Override
			public void clearInputs() {
				// clear account and pw

				accountInput.setText("");
				passwordInput.setText("");
			}

		};

		// clearCallback has to be assigned before buildAccountList, because the adapter keeps the
		// reference it receives at construction.
		resetFilteredList(-1);

		buildAccountList();
	}

/**
 * Only -1 has an effect: it copies the whole user list into arr_userInfo. Any other value leaves
 * the previous list in place.
 */
private void resetFilteredList(int selectedId) {
	if (selectedId == -1) {
		arr_userInfo = new ArrayList<DkBaseUserInfo>(userInfoList);
	}
}

	/**
	 * Called after a stored user is removed: it re-reads the users, rebuilds the copy and a new
	 * adapter so row positions match the new list, and closes the popup once no account is left.
	 */
	private void refreshAccounts() {
		userInfoList = UserSession.getInstance().getUserList();
		resetFilteredList(-1);
		buildAccountList();

		if (arr_userInfo.size() < 1) {
			accountPopup.dismiss();
		}
	}

	/**
	 * Each row map holds the name under "user_name" and a drawable id under "delete_drawable";
	 * SimpleAdapter binds them, through the from/to arrays, to the row's text view and its delete
	 * image.
	 */
	private void buildAccountList() {

		adapterList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0, size = arr_userInfo.size(); i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("user_name", arr_userInfo.get(i).getUserName());
			map.put("delete_drawable",
					ResourceUtil.getDrawableId(this, "dk_list_unfold_selector"));

			adapterList.add(map);
		}

		accountAdapter = new AccountListAdapter(
				this,
				adapterList,
				ResourceUtil.getLayoutId(this,
						"dk_simple_adapter_item"),
				new String[] { "user_name", "delete_drawable" },
				new int[] {ResourceUtil.getViewId(this, "dk_adapter_item_textview"),ResourceUtil.getViewId(this, "dK_adaper_item_delete") }, arr_userInfo,
				clearCallback);

		lv.setAdapter(accountAdapter);

	}

	/**
	 * Hands the result to ssoHandler so the Weibo SSO started from onClick can finish; before any
	 * Weibo click ssoHandler is null and only super runs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			}
		}
	}

	/**
	 * All controls share this handler; a click that ClickGuard reports as rapid is dropped before
	 * any id is checked.
	 */
	@Override
	public void onClick(View v) {
		if (ClickGuard.getInstance().isRapidClick()) {
			return;
		}
		if (v.getId() == ResourceUtil.getViewId(this, "dk_btn_login")) {
			accountName = accountInput.getText().toString();
			// If the user picks an account and leaves both fields untouched, the saved session is
			// used; editing either field, or an empty or blank account name, falls back to a
			// password login with the typed text.
			if(savedAccountName.equals(accountName )){
				if(!accountName.trim().equals("")){
					password = passwordInput.getText().toString();
					if(savedPassword.equals(password)){
						doLoginWithSession();
					}else{
						doLogin();
					}
				}else{
					doLogin();
				}
			}else{
				doLogin();
			}
			hideKeyboard();
		} else if (v.getId() == ResourceUtil.getViewId(this, "dk_btn_register")) {
			// With a current user the register screen gets flag 1 plus that user's uid and session
			// id; without one it gets flag 2 and empty userid and user_name extras.
			DkBaseUserInfo userInfo = UserSession.getInstance().getCurrentUser();
			if(null != userInfo){
				String uid = userInfo.getUid();
				String sessionId = userInfo.getSessionId();
				Intent intentRegister = new Intent(this,
						DKRegisterActivity.class);
				intentRegister.putExtra("flag", 1);
				intentRegister.putExtra("userid", uid);
				intentRegister.putExtra("sessionid", sessionId);
				startActivity(intentRegister);
			}else{
				Intent intentRegister = new Intent(this,
						DKRegisterActivity.class);
				intentRegister.putExtra("flag", 2);
				intentRegister.putExtra("userid", "");
				intentRegister.putExtra("user_name", "");
				startActivity(intentRegister);
			}
		} else if (v.getId() == ResourceUtil.getViewId(this, "dk_btn_back")) {
			// The login-page callback fires before finish, as it also does in onBackPressed.
			DkProCallbackListener.onLoginPageDestroyed();
			finish();
		}else if (v.getId() == ResourceUtil.getViewId(this, "dk_btn_forgot_pwd")) {
			// Spaces are removed from the typed name before it pre-fills the forgot-password
			// dialog.
			accountName = accountInput.getText().toString().replaceAll(" ", "");
			createFindPwdDialog(accountName).show();
		} else if (v.getId() == ResourceUtil.getViewId(this, "dk_login_thirdparty_baidu")) {
			Intent baiduIntent = new Intent();
			baiduIntent.setClass(this, DKLoginBdActivity.class);
			startActivity(baiduIntent);
		} else if (v.getId() == ResourceUtil.getViewId(this, "dk_login_thirdparty_xinlang")) {
			// The checkbox state is stored before SSO starts; WeiboLoginListener sets it back to
			// false on cancel, error or exception.
			saveRememberLoginState();
			Weibo weibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY",
					"http://callback.example");
			ssoHandler = new SsoHandler(DKLoginActivity.this, weibo);
			ssoHandler.authorize(new WeiboLoginListener());
		} else if (v.getId() == ResourceUtil.getViewId(this, "dk_account_pop_fold_unfold_container")) {
			// Forwards the container tap to the fold button; performClick runs onClick again at
			// once and passes the isRapidClick check a second time, which is why ignoreNextClick
			// is called first.
			ClickGuard.getInstance().ignoreNextClick();
			foldButton.performClick();
		} else if (v.getId() == ResourceUtil.getViewId(this, "dk_account_pop_fold_unfold")) {
			// Three cases: the popup is showing, so it is dismissed; the flag is set but nothing
			// is showing, so the flag and icon are reset; otherwise the popup is resized to the
			// field and shown.
			if (accountPopup != null) {
				if (accountPopup.isShowing()) {
					accountPopup.dismiss();
					
					popupShowing = false;
					foldButton.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_image_btn_unfold"));
				} else if (popupShowing) {
					accountPopup.dismiss();
					
					popupShowing = false;
					foldButton.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_image_btn_unfold"));
				} else if (!accountPopup.isShowing()) {
					accountPopup.setWidth(accountInput.getWidth());
					showAccountPopup(accountInput);
				
					foldButton.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_image_btn_fold"));
				}
			}
		}
	}

	/**
	 * An empty adapter shows nothing, yet the flag is still set, so the next fold tap goes to the
	 * reset branch instead of trying to show again.
	 */
	private void showAccountPopup(View parent) {
		if(accountAdapter.getCount()>0){
			accountPopup.showAsDropDown(parent);
		}
		
		popupShowing = true;
	}

	/**
	 * getCount and getItem read the map list passed in, and userInfos is the arr_userInfo list it
	 * was built from, so position i in both refers to the same user.
	 */
	class AccountListAdapter extends SimpleAdapter {
		private List<HashMap<String, Object>> items;
		private List<DkBaseUserInfo> userInfos;
		private ClearInputCallback clearCallback;

		public AccountListAdapter(Context context,
				List<HashMap<String, Object>> data, int resource, String[] from,
				int[] to, List<DkBaseUserInfo> userInfos,
				ClearInputCallback callback) {
			super(context, data, resource, from, to);
			this.items = data;
			this.userInfos = userInfos;
			this.clearCallback = callback;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are inflated here with a holder, and the click listeners are set again on every
		 * call because a reused row shows a different position; super.getView then binds the text
		 * and delete image into this same view, since SimpleAdapter reuses a non-null convertView.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final AccountViewHolder holder;
			if (convertView == null) {
				holder = new AccountViewHolder();
				convertView = LayoutInflater.from(
						DKLoginActivity.this).inflate(ResourceUtil.getLayoutId(DKLoginActivity.this, "dk_simple_adapter_item"),
						null);
				holder.nameView = (TextView) convertView.findViewById(ResourceUtil.getViewId(DKLoginActivity.this, "dk_adapter_item_textview"));
				holder.deleteButton = (ImageButton) convertView.findViewById(ResourceUtil.getViewId(DKLoginActivity.this, "dK_adaper_item_delete"));
				holder.deleteContainer = (Button) convertView.findViewById(ResourceUtil.getViewId(DKLoginActivity.this, "dK_adaper_item_delete_container"));
				convertView.setTag(holder);
			} else {
				holder = (AccountViewHolder) convertView.getTag();
			}

			final String userName = (String) items.get(position).get(
					"user_name");
			holder.nameView.setText(userName);
			holder.nameView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Picking a row puts the name and the trimmed session id into the
							// fields, cursors at their ends, then closes the popup.
							accountInput.setText(userName);
							accountInput.setSelection(userName.length());
							String sessionid = userInfos.get(position).getSessionId();
							passwordInput.setText(trimSessionId(sessionid));
							passwordInput.setSelection(trimSessionId(sessionid).length());

							// These four fields are what the login button compares against and
							// what doLoginWithSession sends.
							uid = userInfos.get(position).getUid();
							sessionId = userInfos.get(position).getSessionId();
							savedPassword = trimSessionId(sessionid);
							accountPopup.dismiss();
							savedAccountName = userName;
						}

					});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The user is read before refreshAccounts runs, because the refresh replaces
					// both the list and the adapter that position refers to.
					DkBaseUserInfo userinfo = userInfos.get(position);
					String uid = userinfo.getUid();
					UserSession.getInstance().removeUser(uid);

					refreshAccounts();

					if (accountInput.getText().toString().equals(userinfo.getUserName())) {
						if (clearCallback != null) {
							clearCallback.clearInputs();
						}
					}
				}
			});
			// The wider container button forwards its tap to the delete button, so both run the
			// same removal.
			holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					holder.deleteButton.performClick();
				}
			});
			return super.getView(position, convertView, parent);
		}

	}
	
	/**
	 * Example: null gives "", an id of 13 characters is returned whole, and an id of 20 characters
	 * gives its first 12.
	 */
	private String trimSessionId(final String sessionId) {
		if (sessionId == null)
			return "";
		if (sessionId.length() > 13) {
			return sessionId.substring(0, 12);
		}
		return sessionId;
	}

	class AccountViewHolder {
		private TextView nameView;
		private ImageButton deleteButton;
		private Button deleteContainer;
	}

	// 用户普通登录
	private void doLogin() {
		// The typed text is read here, not reused from onClick, because this method is also the
		// fallback for every non-session case.
		if (accountInput.getText() != null)
			accountName = accountInput.getText().toString();
		
		if (passwordInput.getText() != null)
			password = passwordInput.getText().toString();

		// Checks stop at the first failing field and mark it with the error background; they run
		// on the raw text, and spaces are removed only afterwards.
		if (checkUserName(accountName, getResources().getString(ResourceUtil.getStringId(this, "dk_username_null")))) {
			accountInput.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		} else {
			accountInput.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
			return;
		}

		if (checkPassword(password)) {
			passwordInput.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		} else {
			passwordInput.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
			return;
		}

		accountName = accountName.replaceAll(" ", "");
		password = password.replaceAll(" ", "");

		// The remember flag is written before the request and set back to false by onFailure.
		saveRememberLoginState();
		showLoading("正在登录...");
		OnRegisterListener listener = new OnRegisterListener() {

			@Override
			public void onSuccess(int requestId, Object responseObj) {
				
				// 隐藏登录进度指示
				dismissLoading();
				DkProCallbackListener.onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
				
				ActivityNavigator.getInstance().finishAllActivities();
			}

			@Override
			public void onFailure(int requestId, int errorCode, String errorMsg) {
				
				// 隐藏登录进度指示
				dismissLoading();
				LocalStorage.getInstance(DKLoginActivity.this).putBoolean(
						"dk_remember_login_state", false);
				switch (errorCode) {
				case DkErrorCode.DK_NET_TIME_OUT:
				case DkErrorCode.DK_NET_DATA_ERROR:
				case DkErrorCode.DK_NET_GENER_ERROR:
					ToastUtil.showToast(DKLoginActivity.this,"网络异常，请稍候重试！");
					break;
				// A wrong password and an unknown user show the same message.
				case DkErrorCode.DK_BADPWD:
					ToastUtil.showToast(DKLoginActivity.this, "用户名或密码错误，请重试！");
					break;
				case DkErrorCode.DK_USER_NOT_EXIST:
					ToastUtil.showToast(DKLoginActivity.this, "用户名或密码错误，请重试！");
					break;
				default:
					ToastUtil.showToast(DKLoginActivity.this, "登录失败，请稍候重试");
					break;
				}
			}

		};

		requestManager.login(listener, accountName, password, 1, "", "", "", "");
	}

	// 根据用户登录信息进行登录
	private void doLoginWithSession() {
		saveRememberLoginState();
		showLoading("正在登录...");
		OnRegisterListener listener = new OnRegisterListener() {
			@Override
			public void onSuccess(int requestId, Object responseObj) {
				// 隐藏登录进度指示
				dismissLoading();
				DkProCallbackListener.onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
				
				ActivityNavigator.getInstance().finishAllActivities();
			}
			@Override
			public void onFailure(int requestId, int errorCode, String errorMsg) {
				// 隐藏登录进度指示
				dismissLoading();
				// The request id is the mRequestUids key that putRequestUid filled, so the entry for this
				// request is looked up and then dropped below.
				switch (errorCode) {
				case DkErrorCode.DK_NET_TIME_OUT:
					ToastUtil.showToast(DKLoginActivity.this, "网络请求超时，请稍候重试！");
					break;
				case DkErrorCode.DK_NET_DATA_ERROR:
					ToastUtil.showToast(DKLoginActivity.this, "服务异常，请稍候重试！");
					break;
				case DkErrorCode.DK_NET_GENER_ERROR:
					ToastUtil.showToast(DKLoginActivity.this, "网络异常，请稍候重试！");
					break;
				case DkErrorCode.DK_NEEDLOGIN:
				{
					// DK_NEEDLOGIN means the stored session no longer works: the password field is
					// cleared and focused, and the stored user this request was sent for is
					// deleted and the list rebuilt.
					passwordInput.setText("");
					passwordInput.requestFocus();
					ToastUtil.showToast(DKLoginActivity.this,getString(getStringId("dk_need_relogin")));

					UserSession.getInstance().removeUser(mRequestUids.get(requestId));
					refreshAccounts();
				}
					break;

				default:
					ToastUtil.showToast(DKLoginActivity.this, getString(getStringId("dk_net_error")));
					break;
				}

				removeRequestUid(requestId);
			}
		};

		int requestId = AccountRequestManager.getInstance().loginBySession(listener, uid, sessionId);
		// Maps this request's id to the uid it was sent for, so the DK_NEEDLOGIN failure branch can find
		// which saved account to remove.
		putRequestUid(requestId, uid);
	}

	/**
	 * Receives the Weibo SSO outcome; only onComplete goes on to a platform login, the other
	 * callbacks just reset the remember flag.
	 */
	class WeiboLoginListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			clearRememberLoginState();
		}

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");

			// The token and uid are stored only when isSessionValid is true, but thirdPartyLogin
			// below runs either way with the Weibo uid, token and channel 3.
			weiboAccessToken = new Oauth2AccessToken(token, expires_in);
			if (weiboAccessToken.isSessionValid()) {
				WeiboTokenKeeper.keepAccessToken(DKLoginActivity.this, weiboAccessToken);
				WeiboTokenKeeper.keepUid(DKLoginActivity.this, uid);
			}

			thirdPartyLogin(uid, token, 3);
		}

		@Override
		public void onError(WeiboDialogError e) {
			clearRememberLoginState();
			Toast.makeText(
					getApplicationContext(),
					ResourceUtil.getStringId(
							DKLoginActivity.this, "dk_thirdparty_login_failure"),
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// 获取到用户的Token、uid 错误信息
			clearRememberLoginState();
		}
	}

	/**
	 * Writes the checkbox state under "dk_remember_login_state", the same key that the failure
	 * paths and clearRememberLoginState set to false.
	 */
	private void saveRememberLoginState() {
		if (rememberCheckBox.isChecked()) {
			LocalStorage.getInstance(this).putBoolean("dk_remember_login_state",
					true);
		} else {
			LocalStorage.getInstance(this).putBoolean("dk_remember_login_state", false);
		}
	}

	private void clearRememberLoginState() {
		LocalStorage.getInstance(this).putBoolean("dk_remember_login_state", false);
	}

	/**
	 * get string id
	 */
	private int getStringId(String key) {
		return ResourceUtil.getStringId(this, key);
	}

	/**
	 * 重置密码弹出框
	 */
	private Dialog createFindPwdDialog(String accountName) {
		// A new dialog is built on each call and kept in findPwdDialog, so the listeners below
		// dismiss the one that is showing.
		findPwdDialog = new Dialog(this);
		findPwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		findPwdDialog.setContentView(ResourceUtil.getLayoutId(this, "dk_layout_dialog"));
		findPwdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		findPwdDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout parentPanel = (LinearLayout) findPwdDialog.findViewById(ResourceUtil.getViewId(this, "parent_panel"));

		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int screenWidth = metric.widthPixels;
		float density = this.getResources().getDisplayMetrics().density;
		int orient = DkPlatform.getInstance().getGameSettings().getmOrient();

		// Example: density 2.0 on a 1080-pixel-wide portrait screen gives diff 40 and a panel
		// width of 1040; in landscape diff is 160. Orientation here comes from DkPlatform's game
		// settings, not from getScreenOrientation.
		int diff = (int) (20 * density + 0.5f);
		if (orient == DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE) {
			diff = (int) (80 * density + 0.5f);
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parentPanel.getLayoutParams();
		layoutParams.width = screenWidth - diff;
		layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		parentPanel.setLayoutParams(layoutParams);

		TextView titleText = ((TextView) findPwdDialog.findViewById(ResourceUtil.getViewId(this, "dialog_title")));
		titleText.setText(getStringId("dk_userlogin_forgetpwd_confirm"));
		LinearLayout custom = (LinearLayout) findPwdDialog.findViewById(ResourceUtil.getViewId(this, "content"));
		final LinearLayout customBody = (LinearLayout) getLayoutInflater().inflate(ResourceUtil.getLayoutId(this, "dk_dialog_with_edit_text"), null);

		// Detaches only when the inflated body already has a parent; inflated with a null root it
		// has none, so the branch is usually skipped.
		ViewParent oldParent = customBody.getParent();
		if (oldParent != null) {
			((ViewGroup) oldParent).removeAllViews();
		}
		custom.addView(customBody, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final EditText accountInputEdit = (EditText)customBody.findViewById(ResourceUtil.getViewId(this, "dk_find_pwd_username_edit"));
		accountInputEdit.setVisibility(View.VISIBLE);
		TextView hintText = ((TextView) customBody.findViewById(ResourceUtil.getViewId(this, "dk_dialog_text")));
		hintText.setText(getStringId("dk_tv_string_account_input"));
		
		// A null or blank name leaves the edit field empty for the user to type.
		if (accountName != null && !accountName.trim().equals("")) {
			accountInputEdit.setText(accountName);
			accountInputEdit.setSelection(accountName.length());
		}
		
		LinearLayout layout = (LinearLayout) parentPanel.findViewById(ResourceUtil.getViewId(this, "dk_two_button"));
		Button leftBtn = (Button) layout.findViewById(ResourceUtil.getViewId(this, "dk_button_left"));
		Button rightBtn = (Button) layout.findViewById(ResourceUtil.getViewId(this, "dK_button_right"));
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name is trimmed and validated before the request, and the dialog stays open
				// until a response arrives.
				String userName = accountInputEdit.getText().toString().trim();
				if (checkUserName(userName, getResources().getString(ResourceUtil.getStringId(
						DKLoginActivity.this, "dk_username_null")))) {
					AccountRequestManager.getInstance().findPassword(
							new OnRegisterListener() {
								@Override
								public void onSuccess(int requestId,Object responseObj) {
									ForgetPwdResponse forgetPwdResp = (ForgetPwdResponse) responseObj;
									int responseCode = forgetPwdResp.getResultCode();
									String phoneNum = forgetPwdResp.getPhoneNumber();
									// Result code 1 opens the SMS hint with the returned phone
									// number and if_bind_phone true, 2 opens the service-line hint
									// with false, and any other code opens nothing; the dialog is
									// dismissed in every case.
									if (responseCode == 1) {
										Intent intent = new Intent(DKLoginActivity.this, DKFindPwdHintActivity.class);
										intent.putExtra(
												"hint_msg",
												"已下发短信到您的手机" + phoneNum
														+ "， 回复短信即可找回密码。");
										intent.putExtra("if_bind_phone", true);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									} else if (responseCode == 2) {
										Intent intent = new Intent(DKLoginActivity.this, DKFindPwdHintActivity.class);
										intent.putExtra(
												"hint_msg",
												"请通过客服电话4000-123-456找回密码.");
										intent.putExtra("if_bind_phone", false);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
									
									if(findPwdDialog.isShowing()){
										findPwdDialog.dismiss();
									}
								}

								@Override
								public void onFailure(int requestId, int errorCode, String errorMsg) {
									// Network errors and unknown users only show a toast and keep
									// the dialog open for another try; any other code opens the
									// service-line hint and closes the dialog.
									switch (errorCode) {
									case DkErrorCode.DK_NET_TIME_OUT:
									case DkErrorCode.DK_NET_DATA_ERROR:
									case DkErrorCode.DK_NET_GENER_ERROR:
										ToastUtil.showToast(DKLoginActivity.this,"网络异常，请稍候重试！");
										break;
									case DkErrorCode.DK_USER_NOT_EXIST:
										ToastUtil.showToast(DKLoginActivity.this,"用户名不存在,请重新输入！");
										break;
									default:
										Intent intent = new Intent(DKLoginActivity.this, DKFindPwdHintActivity.class);
										intent.putExtra(
												"hint_msg",
												"请通过客服电话4000-123-456找回密码.");
										intent.putExtra("if_bind_phone", false);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										
										if(findPwdDialog.isShowing()){
											findPwdDialog.dismiss();
										}
										break;
									}
								}

							}, userName);
				}
			}

		});

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findPwdDialog.isShowing()) {
					findPwdDialog.dismiss();
				}
			}
		});
		return findPwdDialog;
	}

	/**
	 * Shared sign-in for a third-party uid and token; in this class only the Weibo listener calls
	 * it. A failure shows a toast and leaves the remember flag as it was.
	 */
	private void thirdPartyLogin(String thirdPartyUid, String thirdPartyToken, int channel) {
		showLoading(getResources().getString(ResourceUtil.getStringId(this, "dk_logining")));

		OnRegisterListener listener = new OnRegisterListener() {

			@Override
			public void onSuccess(int requestId, Object responseObj) {
				dismissLoading();
				DkProCallbackListener.onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
				
				ActivityNavigator.getInstance().finishAllActivities();
			}

			@Override
			public void onFailure(int requestId, int errorCode, String errorMsg) {
				dismissLoading();
				Toast.makeText(
						DKLoginActivity.this,
						getResources().getString(ResourceUtil.getStringId(DKLoginActivity.this,
								"dk_user_thirdparty_login_failure")),
						Toast.LENGTH_LONG).show();
			}
		};

		requestManager.loginByThirdParty(thirdPartyUid, thirdPartyToken, channel, listener);
	}
	
	/**
	 * super runs first, then the login-page callback fires, the same notice the back button sends
	 * before finish.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DkProCallbackListener.onLoginPageDestroyed();
	}

}
