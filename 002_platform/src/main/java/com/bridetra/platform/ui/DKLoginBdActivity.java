/*
 * Activity that signs a user in with a username and password sent to a remote login endpoint, with
 * an image verification-code step the server may demand. A button click validates the fields into
 * string fields, then doLogin builds a JSON body and posts it. The response listener either saves
 * an AccountInfo into UserSession, reports success and closes the flow, or stores the returned
 * image URL and tokens and downloads the verification image on a background thread. That thread
 * hands its outcome to messageHandler, which shows the image or an error toast. The verifyRequired
 * flag is shared by onClick, validateInput, doLogin and showVerifyImage, and setVerifyVisible
 * keeps it in step with the visibility of the verification layouts.
 */
package com.bridetra.platform.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkPlatformSettings;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.manager.UserSession;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.net.HttpClient;
import com.bridetra.platform.net.HttpResponseListener;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.response.LoginResponse;
import com.bridetra.platform.util.LocalStorage;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;
import com.bridetra.platform.view.ClickGuard;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;

public class DKLoginBdActivity extends DKAsynBaseActivity implements
		View.OnClickListener {
	
	/**
	 * Its bitmap is replaced each time a new verification image arrives, through showVerifyImage.
	 */
	private ImageView verifyImageView;
	private Button verifyLoginButton;
	private Button loginButton;
	private ImageView backButton;
	private EditText accountEdit;
	private EditText passwordEdit;
	private EditText verifyCodeEdit;
	private LinearLayout verifyInputLayout;
	private LinearLayout verifyGetLayout;
	private CheckBox rememberCheckbox;
	
	
	/**
	 * Built only after a response with an empty verification URL, then handed to UserSession.
	 */
	private AccountInfo loginAccount = null;
	private Bitmap verifyBitmap;
	/**
	 * True while the verification panel is shown, and also set just before a request from
	 * verifyLoginButton; it decides whether doLogin shows a loading dialog and whether
	 * showVerifyImage toasts and opens the panel.
	 */
	private boolean verifyRequired = false;
	
	private String username;
	private String password;
	private String verifyCode;
	/**
	 * Set from the latest login response that asked for verification, then read by the download
	 * thread in loadVerifyImage.
	 */
	private String verifyImageUrl;
	private String errorMessage = "";
	/**
	 * These three values come back with a verification challenge and are sent with the next login
	 * request; they stay null until the first challenge arrives.
	 */
	private String secondaryToken;
	private String tertiaryToken;
	private String signature;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The landscape and portrait layouts must both define every view id looked up below, or
		// findViewById returns null and the listener calls fail.
		if(this.getScreenOrientation()==DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE){
			setContentView(ResourceUtil.getLayoutId(this, "dk_login_baidu_landscape"));
		} else {
			setContentView(ResourceUtil.getLayoutId(this,"dk_login_baidu"));
		}
		
		setupWindow(true);
		
		verifyImageView = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_verifycode_img"));
		verifyLoginButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_verify_input_login_baidu"));
		loginButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_login"));
		backButton = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_btn_back_login_baidu"));
		accountEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_account_input_edit_login_baidu"));
		passwordEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_pwd_input_edit_login_baidu"));
		verifyCodeEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_verify_input_login_baidu_edit"));
		verifyInputLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this,"dk_bd_verify_input"));
		verifyGetLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "dk_bd_verify_get"));
		rememberCheckbox = (CheckBox) findViewById(ResourceUtil.getViewId(this, "dk_user_login_checkbox_login_baidu"));
		verifyLoginButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		
	}
	
	/**
	 * Created while the activity is built on the UI thread, so its messages run there and may
	 * touch views; what 0 means the verification image was decoded into verifyBitmap, and 1 means
	 * the download failed.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			
			case 0:
				showVerifyImage(verifyBitmap);
				break;
			case 1:
				dismissLoading();
				ToastUtil.showToast(
						DKLoginBdActivity.this,
						getResources()
								.getString(
										ResourceUtil.getStringId(
												DKLoginBdActivity.this,
												"dk_bdverifycode_error")));
				break;
			}
		}
	};
	
	private void showVerifyImage(Bitmap bitmap)
	{
		// setBackgroundDrawable is the older View API; the bitmap becomes the view background, not
		// its image content.
		verifyImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		verifyImageView.invalidate();
		dismissLoading();
		// When verifyRequired is already true the user only asked for a new image, so the panel
		// stays as it is and no message is shown; otherwise the server's error text is shown and
		// the panel is opened.
		if(!verifyRequired){
			ToastUtil.showToast(DKLoginBdActivity.this, errorMessage);
			setVerifyVisible(true);
		}
	}
	
	/**
	 * Runs the network download off the UI thread, because Android does not allow network access
	 * on the main thread, and reports back through messageHandler.
	 */
	private void loadVerifyImage()
	{
		Runnable fetch = new Runnable() {

			@Override
			public void run() {
				// 0: image loaded, 1: loading failed
				int what = 1;
				try {
					URL url = new URL(verifyImageUrl);
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					verifyBitmap = BitmapFactory.decodeStream(bis);
					bis.close();
					what = 0;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} finally {
					// Runs on success and on either exception, so the return in a catch still
					// sends 1 and the loading dialog is always dismissed.
					messageHandler.sendEmptyMessage(what);
				}

			}
		};

		new Thread(fetch).start();
	}
	
	/**
	 * Uses the focused view's window token, and does nothing when no view has focus.
	 */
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
	
	/**
	 * The remember-me flag is first written from the checkbox, then onFailure or a verification
	 * challenge sets it back to false, so it stays true only after a successful login with the box
	 * ticked.
	 */
	private void doLogin()
	{
		String json = RequestBuilder.getInstance().buildBaiduLoginRequest(username, 
				password, 
				verifyCode,
				secondaryToken,
				tertiaryToken, 
				signature);
		saveRememberCheckState();
		// A request from verifyLoginButton runs without a loading dialog; dismissLoading in the
		// listener still runs.
		if(!verifyRequired)
			showLoading("正在登录...");
		
		hideSoftKeyboard();
		
		// The second argument is passed through to the listener as a request id.
		HttpClient.getInstance().sendRequest("http://gamesdk.platform.example/gamesdk/baiduLogin", 40, json, new HttpResponseListener() {
			@Override
			public void onFailure(int id, int state, int errorCode, String msg) {
				// Any failure hides the verification panel; error codes other than the three below
				// produce no toast.
				setVerifyVisible(false);
				saveRememberLoginState(false);
				dismissLoading();
				switch(errorCode)
				{
				case DkErrorCode.DK_USER_NOT_EXIST:
					ToastUtil.showToast(
							DKLoginBdActivity.this,
							getResources().getString(ResourceUtil.getStringId(DKLoginBdActivity.this, "dk_account_error")));
					break;
				case DkErrorCode.DK_BADPWD:
					ToastUtil.showToast(
							DKLoginBdActivity.this,
							getResources().getString(ResourceUtil.getStringId(DKLoginBdActivity.this, "dk_bdpwd_error")));
					break;
				case DkErrorCode.DK_NET_GENER_ERROR:
					ToastUtil.showToast(DKLoginBdActivity.this,
							getResources().getString(ResourceUtil.getStringId(DKLoginBdActivity.this, "dk_user_requesterror_net_dead")));
					break;
				}
			}

			@Override
			public void onSuccess(int id, BaseResponse baseRes, int order){
				
				LoginResponse loginResponse = (LoginResponse) baseRes;
				
				String imgUrl = loginResponse.getVerifyCodeUrl();
				// An empty verification URL means the credentials were accepted; any other value
				// is a challenge whose image must be shown before the user retries.
				if(imgUrl.equals(""))
				{
					setVerifyVisible(false);
					loginAccount = new AccountInfo();
					loginAccount.setUserId(loginResponse.getUserId());
					loginAccount.setSessionId(loginResponse.getSessionId());
					loginAccount.setNickName(loginResponse.getNickName());
					loginAccount.setAccountType(2);
					loginAccount.setLoginType(2);
					loginAccount.setUserName(loginResponse.getUserName());
					loginAccount.setBindPhone(loginResponse.getBindPhone());
					// acceptTime is parsed as epoch milliseconds; for example "1000" becomes a
					// date one second after the epoch.
					Date date = new Date(Long.parseLong(loginResponse.getAcceptTime()));
					loginAccount.setLoginTime(date);
					
					UserSession.getInstance().saveAccount(loginAccount);
					DkProCallbackListener.onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
					// Closes every activity in the login flow once the success callback has been
					// sent.
					ActivityNavigator.getInstance().finishAllActivities();
					dismissLoading();
				} else {
					errorMessage = loginResponse.getErrorString();
					verifyImageUrl = imgUrl;
					loadVerifyImage();
					// Stored for the retry; the image download started just above runs in parallel
					// and does not need them.
					secondaryToken = loginResponse.getSecondaryToken();
					tertiaryToken = loginResponse.getTertiaryToken();
					signature = loginResponse.getSignature();
					saveRememberLoginState(false);
				}
			}

			@Override
			public void onStatusChanged(HttpResponseListener.ResultStatus state, int id) {
				
			}

			@Override
			public void onProgress(long current, long total, int id) {
				
			}
		});
		
		
	}

	/**
	 * ClickGuard drops clicks that come too quickly one after another, so the same request is not
	 * sent twice.
	 */
	@Override
	public void onClick(View v) {
		
		if(ClickGuard.getInstance().isRapidClick()){
			return ;
		}
		
		if(verifyLoginButton == v)
		{
			if(!validateInput(0))
				return;
			// verifyLoginButton sends the credentials with an empty code so the server answers
			// with a new verification image.
			verifyRequired = true;
			doLogin();
		} else if(loginButton == v) {
			// Validation reads verifyRequired before it is cleared, so when the panel is open the
			// code field must be filled; the flag is then cleared so a loading dialog is shown.
			if(!validateInput(1))
				return;
			verifyRequired = false;
			doLogin();
		} else if(backButton == v) {
			finish();
		}
		
	}
	
	/**
	 * Type 0 copies the fields with no checks and blanks the code; any other type rejects an empty
	 * username, an empty password and, when verifyRequired is true, a code that is empty after
	 * trimming, showing a toast for the first failing field.
	 */
	private boolean validateInput(int type)
	{
		if(type == 0)
		{
			username = accountEdit.getText().toString();
			password = passwordEdit.getText().toString();
			verifyCode = "";
		} else {
			username = accountEdit.getText().toString();
			if(username.equals("")){
				ToastUtil.showToast(DKLoginBdActivity.this, 
						getResources().getString(ResourceUtil.getStringId(DKLoginBdActivity.this, "dk_bdlogin_error_tip_inputusername")));
				return false;
			}
			
			password = passwordEdit.getText().toString();
			if(password.equals("")){
				ToastUtil.showToast(DKLoginBdActivity.this, 
						getResources().getString(ResourceUtil.getStringId(DKLoginBdActivity.this, "dk_bdlgoin_error_tip_inputpassword")));
				return false;
			}
			
			if(verifyRequired){
				verifyCode = verifyCodeEdit.getText().toString().trim();
				if(verifyCode.equals("")){
					ToastUtil.showToast(DKLoginBdActivity.this, 
							getResources().getString(ResourceUtil.getStringId(DKLoginBdActivity.this, "dk_bdlogin_error_tip_inputverifycode")));
					return false;
				}
			} else {
				verifyCode = "";
			}
		}
		
		return true;
	}
	
	/**
	 * verifyInputLayout and verifyGetLayout are always shown or hidden together with the flag.
	 */
	private void setVerifyVisible(boolean visible)
	{
		verifyRequired = visible;
		if(visible)
		{
			verifyInputLayout.setVisibility(View.VISIBLE);
			verifyGetLayout.setVisibility(View.VISIBLE);
		} else {
			verifyInputLayout.setVisibility(View.GONE);
			verifyGetLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Writes the checkbox state under the same key that saveRememberLoginState overwrites.
	 */
	private void saveRememberCheckState() {
		if (rememberCheckbox.isChecked()){
			LocalStorage.getInstance(this).putBoolean("dk_remember_login_state", true);
		} else {
			LocalStorage.getInstance(this).putBoolean("dk_remember_login_state", false);
		}
	}
	
	private void saveRememberLoginState(boolean state){
		LocalStorage.getInstance(this).putBoolean("dk_remember_login_state", state);
	}

}
