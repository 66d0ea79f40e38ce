/*
 * Activity for creating an account with a username and password. On a click of the common register
 * button it reads and checks the fields, requires the agreement box, strips spaces, and rejects
 * names that look like 11-digit phone numbers. It then sends a request through requestManager with
 * a listener. On success it sets the remember-login flag, closes the flow and opens the
 * phone-binding screen with the new user id; on failure it turns the error code, and for an
 * existing name the suggested names in the error text, into a toast. A launching intent with flag
 * 1 supplies a user id and session id that go with the request.
 */
package com.bridetra.platform.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.request.OnRegisterListener;
import com.bridetra.platform.util.LocalStorage;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;
import com.bridetra.platform.view.ClickGuard;

public class DKRegisterActivity extends DKAsynBaseActivity implements
		View.OnClickListener {

	private Button phoneRegisterButton;
	private Button commRegisterButton;
	private ImageView backButton;
	private EditText accountEdit;
	private EditText passwordEdit;
	private CheckBox showPasswordCheckbox;
	private CheckBox agreementCheckbox;
	private Button licenceButton;

	private String account;
	private String password;

	/**
	 * These stay empty unless the launching intent carries flag 1, and are passed to the register
	 * call as they are.
	 */
	private String userId = "";
	private String sessionId = "";
	private Handler handler;

	private int flag;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(this, "dk_user_register"));
		// Created here but not used in the code below.
		handler = new Handler();

		setupWindow(true);

		backButton = (ImageView) findViewById(ResourceUtil.getViewId(this,
				"dk_btn_back_register"));
		backButton.setOnClickListener(this);

		commRegisterButton = (Button) findViewById(ResourceUtil.getViewId(this,
				"dk_btn_register_comm"));
		commRegisterButton.setOnClickListener(this);

		phoneRegisterButton = (Button) findViewById(ResourceUtil.getViewId(this,
				"dk_btn_register_phone"));
		phoneRegisterButton.setOnClickListener(this);

		agreementCheckbox = (CheckBox) findViewById(ResourceUtil.getViewId(this,
				"dk_user_checkbox_register"));
		showPasswordCheckbox = (CheckBox) findViewById(ResourceUtil.getViewId(this,
				"dk_user_show_passord"));
		// Switches the password field between visible and masked text by changing its input type.
		showPasswordCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						else
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);

					}
				});

		showPasswordCheckbox.setChecked(true);

		accountEdit = (EditText) findViewById(ResourceUtil.getViewId(this,
				"dk_account_input_edit_register"));
		passwordEdit = (EditText) findViewById(ResourceUtil.getViewId(this,
				"dk_pwd_input_edit_register"));
		accountEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
				"dk_edittext_selector"));

		// Restores the normal background when a field gains focus, undoing the error background
		// set in onClick.
		accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					accountEdit.setBackgroundResource(ResourceUtil.getDrawableId(
							DKRegisterActivity.this, "dk_edittext_selector"));
			}
		});

		passwordEdit
				.setBackgroundResource(ResourceUtil.getDrawableId(this,
						"dk_edittext_selector"));

		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					passwordEdit.setBackgroundResource(ResourceUtil.getDrawableId(
							DKRegisterActivity.this, "dk_edittext_selector"));
			}
		});

		licenceButton = (Button) findViewById(ResourceUtil.getViewId(this,
				"dk_btn_agreement_licence"));
		licenceButton.setOnClickListener(this);

		// getIntExtra returns -1 when no flag extra is present, which leaves the id strings empty.
		Intent intent = getIntent();
		flag = intent.getIntExtra("flag", -1);
		if (flag == 1) {
			userId = intent.getStringExtra("userid");
			sessionId = intent.getStringExtra("sessionid");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {

			View currentView = getCurrentFocus();
			if (currentView != null) {
				imm.hideSoftInputFromWindow(
						currentView.getApplicationWindowToken(), 0); 
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(ClickGuard.getInstance().isRapidClick()){
			return ;
		}
	

		// Each branch resolves its id by name at click time through ResourceUtil, the same way the
		// views were found in onCreate.
		int id = v.getId();
		if (id == ResourceUtil.getViewId(this, "dk_btn_back_register")) {
			finish();
		} else if (id == ResourceUtil.getViewId(this, "dk_btn_register_comm")) {
			// Register by username and password
			if (accountEdit.getText() != null)
				account = accountEdit.getText().toString();

			if (passwordEdit.getText() != null)
				password = passwordEdit.getText().toString();

			// On a failed check the field gets an error background and the click ends; the order
			// of checks is username, then password, then agreement.
			if (!checkNotEmpty(account, "请输入用户名!")) {
				accountEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
						"dk_editview_account_wrong"));
				return;
			} else {
				accountEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
						"dk_edittext_selector"));
			}

			if (!checkPassword(password)) {
				passwordEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
						"dk_editview_account_wrong"));
				return;
			} else {
				passwordEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
						"dk_edittext_selector"));
			}

			// Spaces are removed only after all checks pass, so the checks saw the text as typed;
			// "a b" passes and is sent as "ab".
			if (!agreementCheckbox.isChecked()) {
				ToastUtil.showText(this, "注册前请先同意《注册协议》！",
						Toast.LENGTH_SHORT);
				return;
			} else {
				account = account.replaceAll(" ", "");
				password = password.replaceAll(" ", "");
			}

			// an 11-digit number starting with 1 looks like a phone number and is rejected
			if (account.length() == 11 && account.startsWith("1")) {
				// parseLong succeeds only when all 11 characters are digits, so "13800000000" is
				// rejected while "1380000000a" is allowed.
				Long number = null;
				try{
					number = Long.parseLong(account);
				}catch(Exception e)
				{

				}
				if(number != null) {
					ToastUtil.showRes(this,
							ResourceUtil.getStringId(this, "dk_username_digit_11"),
							Toast.LENGTH_SHORT);
					return;
				}
			}
			// Any other username continues to the network request with the stripped credentials.
			showLoading("正在注册...");
			hideSoftKeyboard();
			requestManager.register(new OnRegisterListener() {

				@Override
				public void onSuccess(int id, Object result) {
					dismissLoading();
					String userId = ((AccountInfo) result).getUserId();
					ToastUtil.showToast(DKRegisterActivity.this, "注册成功！");
					// Closes the open flow and sets the remember-login flag before the
					// phone-binding screen is started with the new user id.
					ActivityNavigator.getInstance().finishAllActivities();
					LocalStorage.getInstance(DKRegisterActivity.this).putBoolean(
							"dk_remember_login_state", true);
					Intent intent = new Intent(DKRegisterActivity.this,
							DKReqBindPhoneActivity.class);
					intent.putExtra("userid", userId);
					startActivity(intent);
				}

				@Override
				public void onFailure(int id, int errorCode, String errorMsg) {
					dismissLoading();

					// Starts as the server's text, so a case below that sets nothing leaves the
					// raw error message in the toast.
					String message = errorMsg;
					if (errorCode == DkErrorCode.DK_NET_TIME_OUT) {
						message = "网络超时";
					} else if (errorCode == DkErrorCode.DK_JSON_PARSER_ERROR) {
						message = "数据解析异常";
					} else if (errorCode == DkErrorCode.DK_NET_GENER_ERROR) {
						message = "网络异常，请稍候重试！";
					} else if (errorCode == DkErrorCode.DK_EXIST_USER) {
						try {
							// An existing name returns suggested names as comma-separated text;
							// for example "alice1,alice2" yields two names for the toast.
							String[] suggestedNames = errorMsg.split(",");
							if (suggestedNames != null && suggestedNames.length > 0) {
								// A single non-blank name is appended to the suggestion prefix; a
								// single blank name sets nothing, so the raw error text is shown.
								if (suggestedNames.length == 1
										&& !suggestedNames[0].replaceAll(" ", "")
												.equals("")) {
									message = getResources().getString(
											ResourceUtil.getStringId(
													DKRegisterActivity.this,
													"dk_username_cover"))
											+ suggestedNames[0];
								} else if (suggestedNames.length > 1) {
									String firstName = suggestedNames[0].replace(" ", "");
									String secondName = suggestedNames[1]
											.replaceAll(" ", "");
									// With two names, any blank one is dropped and the other is
									// shown; if both are blank a generic already-registered
									// message is used.
									if (firstName.equals("") || secondName.equals("")) {
										if (!firstName.equals("")
												&& secondName.equals("")) {
											message = getResources()
													.getString(
															ResourceUtil
																	.getStringId(DKRegisterActivity.this,
																			"dk_username_cover"))
													+ firstName;
										} else if (firstName.equals("")
												&& !secondName.equals("")) {
											message = getResources()
													.getString(
															ResourceUtil
																	.getStringId(DKRegisterActivity.this,
																			"dk_username_cover"))
													+ secondName;
										} else {
											message = "用户名已被注册！";
										}
									} else {
										// When both are present the names are shown as split,
										// keeping their own spaces.
										message = getResources()
												.getString(
														ResourceUtil
																.getStringId(DKRegisterActivity.this,
																		"dk_username_cover"))
												+ suggestedNames[0] + ", " + suggestedNames[1];
									}
								}
							} else {
								message = "用户名已被注册！";
							}
						} catch (Exception e) {
							// Covers errors while building the message, such as a null errorMsg
							// making split throw.
							message = "用户名已被注册！";
						}
					} else {
						// Any error code not handled above gets the generic network message.
						message = "网络异常，请稍候重试！";
					}

					ToastUtil.showToast(DKRegisterActivity.this, message);
				}
			}, account, password, userId, sessionId);
		} else if (id == ResourceUtil.getViewId(this, "dk_btn_register_phone")) {
		} else if (id == ResourceUtil.getViewId(this, "dk_btn_agreement_licence")) {
			// Opens the licence screen on top of the registration screen, which stays open.
			Intent intent = new Intent();
			intent.setClass(this, DKLicenceActivity.class);
			startActivity(intent);
		} else if (id == ResourceUtil.getViewId(this, "dk_user_show_passord")) {

		}
	}
}
