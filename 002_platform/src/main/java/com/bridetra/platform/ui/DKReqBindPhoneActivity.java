/*
 * Shows a prompt asking a user who has just logged in to bind a phone number, followed by a form
 * that requests an SMS code and submits the binding. onCreate reads the user id from the launching
 * intent, shows the prompt panel and routes every button to onClick, which picks a branch by view
 * id. Requesting a code starts a CountdownRunnable on the shared handler. On success it saves the
 * server's accept time and phone number in LocalStorage, and the commit branch reads both back and
 * sends them with the code. Skipping, going back and a successful bind all report DK_LOGIN_SUCCESS
 * and close every platform activity, while some commit failures relaunch this screen instead.
 */
package com.bridetra.platform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.request.AccountRequestManager;
import com.bridetra.platform.request.OnRegisterListener;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.response.BindVerifyCodeInfo;
import com.bridetra.platform.util.LocalStorage;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;

public class DKReqBindPhoneActivity extends DKAsynBaseActivity implements
	View.OnClickListener {

    private Button bindPhoneButton;

    private Button bindPhoneLaterButton;

    private ImageView backButton;

    private Button commitButton;

    /**
     * Created when the activity is constructed, so countdown ticks run on the UI thread and may
     * update the button directly.
     */
    Handler handler = new Handler();

    /**
     * Holds the countdown that is currently posted. Each code request replaces it, and both a
     * failed request and onDestroy remove it.
     */
    private Runnable countdownTask;

    private Intent launchIntent;

    private Button getVerifyCodeButton;

    private EditText phoneEdit;

    private EditText verifyCodeEdit;

    private LinearLayout bindPhoneLayout;

    private LinearLayout reqBindPhoneLayout;

    /**
     * Taken from the "userid" extra. It is used to build the updated AccountInfo and is passed on
     * when the screen relaunches itself.
     */
    private String userId;

    private String phoneNumber;

    private String verifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(ResourceUtil
		.getLayoutId(this, "dk_req_bind_phone"));
	setupWindow(true);
	launchIntent = getIntent();
	// A missing or empty id reports a server failure and closes all activities. The method does
	// not return here, so the views below are still set up.
	userId = launchIntent.getStringExtra("userid");
	if (userId == null || userId.equals("")) {
	    DkProCallbackListener
		    .onLoginProcess(DkErrorCode.DK_PLATFORM_ERROR_SERVER_FAIL);
	    ActivityNavigator.getInstance().finishAllActivities();
	}
	bindPhoneLayout = (LinearLayout) this
		.findViewById(ResourceUtil.getViewId(this,
			"dk_bind_phone_view"));
	reqBindPhoneLayout = (LinearLayout) this
		.findViewById(ResourceUtil.getViewId(this,
			"dk_req_bind_phone_view"));
	// The activity starts on the prompt panel. The bind button swaps the panels, and nothing in
	// this class swaps them back.
	reqBindPhoneLayout.setVisibility(View.VISIBLE);
	bindPhoneLayout.setVisibility(View.GONE);
	bindPhoneButton = (Button) findViewById(ResourceUtil.getViewId(this,
		"dk_btn_bind_phone"));
	bindPhoneButton.setOnClickListener(this);
	bindPhoneLaterButton = (Button) findViewById(ResourceUtil.getViewId(this,
		"dk_btn_bind_phone_later"));
	bindPhoneLaterButton.setOnClickListener(this);
	backButton = (ImageView) findViewById(ResourceUtil.getViewId(this,
		"dk_btn_back_req_bind_phone"));
	backButton.setOnClickListener(this);
	getVerifyCodeButton = (Button) findViewById(ResourceUtil.getViewId(this,
		"dk_bind_phone_get_verify_code"));
	getVerifyCodeButton.setOnClickListener(this);
	phoneEdit = (EditText) findViewById(ResourceUtil.getViewId(this,
		"dk_phone_edit"));

	phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
	verifyCodeEdit = (EditText) findViewById(ResourceUtil.getViewId(this,
		"dk_ver_code_bind_phone_edit"));
	phoneEdit
		.setBackgroundResource(ResourceUtil.getDrawableId(
			this, "dk_edittext_selector"));
	// Gaining focus restores the normal selector, which clears the red "wrong" background set
	// after failed validation.
	phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
		    phoneEdit.setBackgroundResource(ResourceUtil
			    .getDrawableId(DKReqBindPhoneActivity.this,
				    "dk_edittext_selector"));
		}
	    }
	});
	verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
		"dk_edittext_selector"));
	verifyCodeEdit
		.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
			    verifyCodeEdit
				    .setBackgroundResource(ResourceUtil.getDrawableId(
					    DKReqBindPhoneActivity.this,
					    "dk_edittext_selector"));
			}
		    }
		});
	commitButton = (Button) findViewById(ResourceUtil.getViewId(this,
		"dk_btn_bind_commit"));
	commitButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
	// Pressing back counts as skipping the binding, so login is still reported as successful
	// before everything closes.
	DkProCallbackListener
		.onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
	ActivityNavigator.getInstance().finishAllActivities();
	super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
	int id = v.getId();
	// Each branch resolves its view id by resource name at click time and compares it with the
	// clicked view's id.
	if (id == ResourceUtil.getViewId(this,
		"dk_btn_bind_phone")) { // 点击绑定手机号按钮
	    reqBindPhoneLayout.setVisibility(View.GONE);
	    bindPhoneLayout.setVisibility(View.VISIBLE);
	} else if (id == ResourceUtil.getViewId(this,
		"dk_btn_bind_phone_later")) { // 点击下次再说按钮
	    DkProCallbackListener
		    .onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
	    ActivityNavigator.getInstance().finishAllActivities();
	} else if (id == ResourceUtil.getViewId(this,
		"dk_btn_back_req_bind_phone")) { // 点击窗口返回按钮
	    DkProCallbackListener
		    .onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
	    ActivityNavigator.getInstance().finishAllActivities();
	} else if (id == ResourceUtil.getViewId(this,
		"dk_bind_phone_get_verify_code")) { // 点击获取验证码按钮
	    // Spaces are stripped before the checks. For example, "139 1234 5678" becomes
	    // "13912345678", which is 11 characters long and starts with 1, so it passes.
	    phoneNumber = phoneEdit.getText().toString().trim();
	    phoneNumber = phoneNumber.replaceAll(" ", "");
	    if (phoneNumber.length() != 11 || !phoneNumber.startsWith("1")) {
		ToastUtil.showToast(this, "请输入正确的手机号！");
		phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
			"dk_editview_account_wrong"));
		return;
	    }

	    // Parsing rejects non-digit input such as "1391234567a", which gets past the length and
	    // prefix check. Any exception counts as invalid.
	    Exception phoneException = null;
	    try {
		Long.parseLong(phoneNumber);
	    } catch (Exception e) {
		phoneException = e;
	    }
	    if (phoneException != null) {
		ToastUtil.showToast(this, "请输入正确的手机号！");
		phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
			"dk_editview_account_wrong"));
		return;
	    }
	    // The button is disabled and greyed before the request is sent, so further taps cannot
	    // start another request while the countdown runs.
	    getVerifyCodeButton.setEnabled(false);
	    getVerifyCodeButton.setBackgroundResource(ResourceUtil.getDrawableId(this,
		    "dk_btn_small_01_dis"));
	    // The 60-second countdown starts immediately rather than after the response, and onFailure
	    // cancels it.
	    countdownTask = new CountdownRunnable(60);
	    handler.post(countdownTask);
	    AccountRequestManager.getInstance().requestBindVerifyCode(phoneNumber,
		    new OnRegisterListener() {
			@Override
			public void onSuccess(int operateCode, Object responseObj) {
			    // The accept time and the phone number echoed by the server are stored under fixed
			    // keys. Commit compares against this phone and sends this time.
			    BindVerifyCodeInfo info = (BindVerifyCodeInfo) responseObj;
			    String lastAccessTime = info.getAcceptTime();
			    String boundPhoneNumber = info.getPhoneNumber();
			    LocalStorage
				    .getInstance(DKReqBindPhoneActivity.this)
				    .put("dk_bind_phone_verifycode_last_accesstime",
					    lastAccessTime);
			    LocalStorage
				    .getInstance(DKReqBindPhoneActivity.this)
				    .put("dk_bind_phone_verifycode_phone_number",
					    boundPhoneNumber);
			}

			@Override
			public void onFailure(int operateCode, int errorCode,
				String message) {
			    switch (errorCode) {
			    case DkErrorCode.DK_NET_TIME_OUT:
			    case DkErrorCode.DK_NET_DATA_ERROR:
			    case DkErrorCode.DK_NET_GENER_ERROR:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"网络异常，请稍候重试！");
				break;
			    case DkErrorCode.DK_HAVE_BIND:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"该手机号已绑定其他账号！");
				break;
			    default:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"获取验证码失败！");
				break;
			    }
			    // The button is restored to the same enabled, blue state with default text that
			    // the countdown's final tick leaves.
			    handler.removeCallbacks(countdownTask);
			    getVerifyCodeButton
				    .setBackgroundResource(ResourceUtil
					    .getDrawableId(DKReqBindPhoneActivity.this,
						    "dk_btn_small_blue_selector"));
			    getVerifyCodeButton
				    .setText(ResourceUtil.getStringId(
					    DKReqBindPhoneActivity.this,
					    "dk_btn_string_get_verify_code"));
			    getVerifyCodeButton.setEnabled(true);
			}

		    });
	} else if (id == ResourceUtil.getViewId(this,
		"dk_btn_bind_commit")) { // 点击提交按钮
	    // Guard against a null Editable before calling toString below.
	    if (verifyCodeEdit.getText() == null) {
		return;
	    }
	    verifyCode = verifyCodeEdit.getText().toString().trim();
	    phoneNumber = phoneEdit.getText().toString().trim();
	    phoneNumber = phoneNumber.replaceAll(" ", "");
	    // These are the values saved by the last successful code request, possibly from an earlier
	    // visit to this screen.
	    final String storageLastAccessTime = LocalStorage
		    .getInstance(DKReqBindPhoneActivity.this)
		    .get("dk_bind_phone_verifycode_last_accesstime");
	    final String storagePhoneNumber = LocalStorage
		    .getInstance(DKReqBindPhoneActivity.this)
		    .get("dk_bind_phone_verifycode_phone_number");
	    if (verifyCode.equals("")) {
		ToastUtil.showToast(this, "请输入验证码!");
		verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this,
			"dk_editview_account_wrong"));
		return;
	    }
	    // The number typed now must match the number the code was sent to. On a mismatch no
	    // request is made.
	    if (!phoneNumber.equals(storagePhoneNumber)) {
		ToastUtil.showToast(this, "手机号与验证码不匹配，请重新输入");
		return;
	    }
	    AccountRequestManager.getInstance().bindPhone(phoneNumber,
		    verifyCode, storageLastAccessTime,
		    new OnRegisterListener() {
			@Override
			public void onSuccess(int operateCode, Object responseObj) {
			    // Both stored keys are cleared so that a later binding needs a fresh code. The
			    // local account record then gets the new phone number.
			    LocalStorage
				    .getInstance(DKReqBindPhoneActivity.this)
				    .remove("dk_bind_phone_verifycode_last_accesstime");
			    LocalStorage
				    .getInstance(DKReqBindPhoneActivity.this)
				    .remove("dk_bind_phone_verifycode_phone_number");
			    AccountInfo user = new AccountInfo();
			    user.setUserId(userId);
			    user.setPhoneNumber(phoneNumber);
			    AccountRequestManager.getInstance().updateAccountInfo(user);
			    ToastUtil.showToast(
				    DKReqBindPhoneActivity.this, "绑定成功");
			    DkProCallbackListener
				    .onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
			    ActivityNavigator.getInstance().finishAllActivities();
			}

			@Override
			public void onFailure(int operateCode, int errorCode,
				String message) {
			    Intent relaunchIntent;
			    // Network, parse and unknown errors relaunch a fresh instance with the same userid
			    // and finish this one, so the user lands back on the prompt panel. Code and
			    // duplicate-binding errors keep the form open and clear or mark the affected
			    // field.
			    switch (errorCode) {
			    case DkErrorCode.DK_NET_TIME_OUT:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"网络超时，请稍候重试!");
				relaunchIntent = new Intent(
					DKReqBindPhoneActivity.this,
					DKReqBindPhoneActivity.class);
				relaunchIntent.putExtra("userid", userId);
				startActivity(relaunchIntent);
				ActivityNavigator.getInstance().finishActivity(
					DKReqBindPhoneActivity.this);
				break;
			    case DkErrorCode.DK_NET_GENER_ERROR:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"网络异常，请稍候重试！");
				relaunchIntent = new Intent(
					DKReqBindPhoneActivity.this,
					DKReqBindPhoneActivity.class);
				relaunchIntent.putExtra("userid", userId);
				startActivity(relaunchIntent);
				ActivityNavigator.getInstance().finishActivity(
					DKReqBindPhoneActivity.this);
				break;
			    case DkErrorCode.DK_VERIFYCODE_TIMEOUT:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"手机验证码已过期!");
				verifyCodeEdit.setText("");
				break;
			    case DkErrorCode.DK_HAVE_BIND:
				ToastUtil
					.showToast(DKReqBindPhoneActivity.this,
						getResources()
							.getString(ResourceUtil.getStringId(
								DKReqBindPhoneActivity.this,
								"dk_phonenum_had_bind")));
				phoneEdit.setText("");
				verifyCodeEdit.setText("");
				break;
			    case DkErrorCode.DK_VERIFYCODE_ERROR:
				ToastUtil.showToast(DKReqBindPhoneActivity.this,
					getResources().getString(ResourceUtil.getStringId(
						DKReqBindPhoneActivity.this, "dk_verifycode_error")));
				verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(
					DKReqBindPhoneActivity.this, "dk_editview_account_wrong"));
				break;
			    case DkErrorCode.DK_JSON_PARSER_ERROR:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"数据解析异常，请稍候重试!");
				relaunchIntent = new Intent(
					DKReqBindPhoneActivity.this,
					DKReqBindPhoneActivity.class);
				relaunchIntent.putExtra("userid", userId);
				startActivity(relaunchIntent);
				ActivityNavigator.getInstance().finishActivity(
					DKReqBindPhoneActivity.this);
				break;
			    default:
				ToastUtil.showToast(
					DKReqBindPhoneActivity.this,
					"手机绑定失败，请稍候重试!");
				relaunchIntent = new Intent(
					DKReqBindPhoneActivity.this,
					DKReqBindPhoneActivity.class);
				relaunchIntent.putExtra("userid", userId);
				startActivity(relaunchIntent);
				ActivityNavigator.getInstance().finishActivity(
					DKReqBindPhoneActivity.this);
				break;
			    }
			}
		    });
	}
    }

    @Override
    protected void onDestroy() {
	// Removes a pending tick so it cannot update the button after the activity is gone.
	handler.removeCallbacks(countdownTask);
	super.onDestroy();
    }

    /**
     * Each run shows the retry text with the seconds left, decrements, and re-posts itself one
     * second later. Started with 60, the label counts 60 down to 1, and the 61st run, about 60 s
     * after the first, restores the button.
     */
    class CountdownRunnable implements Runnable {
	/**
	 * The constructor always overwrites this initial value.
	 */
	private int remainingSeconds = 60;

	public CountdownRunnable(int time) {
	    remainingSeconds = time;
	}

	@Override
	public void run() {
	    if (remainingSeconds > 0) {
		getVerifyCodeButton
			.setText(getResources()
				.getString(
					ResourceUtil
						.getStringId(DKReqBindPhoneActivity.this,
							"dk_get_verify_code_again"))
				+ "(" + remainingSeconds + ")");
		remainingSeconds--;
		handler.postDelayed(this, 1000);
	    } else {
		getVerifyCodeButton
			.setBackgroundResource(ResourceUtil
				.getDrawableId(DKReqBindPhoneActivity.this,
					"dk_btn_small_blue_selector"));
		getVerifyCodeButton
			.setText(ResourceUtil.getStringId(
				DKReqBindPhoneActivity.this,
				"dk_btn_string_get_verify_code"));
		getVerifyCodeButton.setEnabled(true);

	    }
	}
    }
}
