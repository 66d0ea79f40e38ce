/*
 * Runs an account-management screen that swaps between five layouts in one window: account info,
 * bind phone, verify old phone, enter new phone, and change password. The launching intent
 * supplies the user id, name, bound number, login type and a bind flag, which applyIntentData
 * copies into fields before it shows the info layout as the base of viewStack. Moving forward
 * pushes the new layout onto viewStack, and the top-bar back button or system back pops it off.
 * Each code request starts a 60-second countdown on the shared handler and stores the server's
 * accept time and phone number in LocalStorage; the matching submit step reads these back and
 * sends them with the code. A successful bind, rebind or password change notifies CallbackManager
 * and closes the activity.
 */
package com.bridetra.platform.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.response.BindVerifyCodeInfo;
import com.bridetra.platform.request.AccountRequestManager;
import com.bridetra.platform.request.OnRegisterListener;
import com.bridetra.platform.util.LocalStorage;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;
import com.bridetra.platform.view.ClickGuard;
import com.bridetra.platform.view.LoadingDialog;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账户管理页面
 *
 */
public class DKAccountManagerActivity extends DKBaseActivity implements OnClickListener{
	
	/**
	 * 是否绑定了手机号
	 */
	private boolean isBindPhone;
	
	/**
	 * 提示绑定手机号
	 */
	private LinearLayout bindPhoneHint;
	
	/**
	 * 绑定/修改手机号按钮
	 */
	private Button bindOrModifyPhoneBtn;
	/**
	 * 修改密码按钮
	 */
	private Button modifyPwdBtn;
	/**
	 * 登出
	 */
	private Button logoutBtn;
	/**
	 * 关闭当前界面
	 */
	private ImageView closeBtn;
	/**
	 * Filled in onCreate from getResources(); the string lookups below call getResources()
	 * directly instead.
	 */
	private Resources resources;
	
	private LinearLayout accountInfoLayout;//账户信息
	/**
	 * 具体账户名
	 */
	private TextView accountText;
	/**
	 * 具体已绑定的手机号
	 */
	private TextView phoneText;
	/**
	 * Shown when no phone is bound; the first step of the first-time bind flow.
	 */
	private LinearLayout bindPhoneLayout;//绑定手机号布局
	/**
	 * First step of the rebind flow, where the user proves ownership of the currently bound number
	 * with a code.
	 */
	private LinearLayout checkPrePhoneLayout;//验证原手机号布局
	
	
	/**
	 * The launching intent, kept so applyIntentData can read its extras after every view has been
	 * bound.
	 */
	private Intent intent;
	
	/**
	 * 账户id
	 */
	private String userId;
	/**
	 * 账户名
	 */
	private String userName;
	/**
	 * 账户绑定的手机号
	 */
	private String bindPhone;
	
	/**
	 * Read from the "sessionid" extra in applyIntentData; no other method in this class reads it.
	 */
	private String sessionId;
	/**
	 * 登录类型，不为1时不能修改密码
	 */
	private int loginType;
	
	/**
	 * 页面窗口，用于回退查看
	 */
	private Stack<View> viewStack;
	
	/**
	 * Top-bar back arrow; its click branch in onClick pops viewStack exactly as onBackPressed
	 * does.
	 */
	private ImageView backBtn;
	/**
	 * 手机号
	 */
	private EditText phoneEdit;
	/**
	 * 手机验证码
	 */
	private EditText verifyCodeEdit;
	/**
	 * 获取手机验证码
	 */
	private Button getVerifyCodeBtn;
	/**
	 * 手机号码
	 */
	private String	phone;
	/**
	 * 验证码
	 */
	private String verifyCode;
	/**
	 * 绑定手机
	 */
	private Button commitBtn;
	
	/**
	 * 标题显示
	 */
	private TextView titleText;
	
	/**
	 * 修改绑定手机布局
	 */
	private LinearLayout modifyBindPhoneLayout;
	/**
	 * 修改密码布局
	 */
	private LinearLayout modifyPwdLayout;

	/**
	 * 原密码
	 */
	private EditText prePwdEdit;
	/**
	 * 新密码
	 */
	private EditText newPwdEdit;
	/**
	 * 确认新密码
	 */
	private EditText checkNewPwdEdit;

	/**
	 * 提交密码修改
	 */
	private Button commitModifyPwdBtn;
	
	/**
	 * 原密码
	 */
	private String prePwd;
	/**
	 * 新密码
	 */
	private String newPwd;
	
	/**
	 * 确认新密码
	 */
	private String checkNewPwd;
	
	/**
	 * 显示原手机号
	 */
	private TextView modifyPhonePrePhoneText;
	/**
	 * 修改绑定手机
	 */
	private EditText modifyPhoneEdit;
	/**
	 * 修改绑定手机获取验证码
	 */
	private Button modifyPhoneGetVerifyBtn;
	/**
	 * 下一步
	 */
	private Button nextStepModifyPhoneBtn;
	/**
	 * 输入原手机收到的验证码
	 */
	private EditText preVerifyCodeEdit;
	
	/**
	 * 修改绑定手机
	 */
	private String modifyPhone;
	/**
	 * 输入原手机收到的验证码
	 */
	private String preVerifyCode;
	
	/**
	 * 输入新手机
	 */
	private EditText newPhoneEdit;
	
	/**
	 * 输入新手机收到的验证码
	 */
	private EditText newVerifyCodeEdit;
	/**
	 * 获取新手机验证码
	 */
	private Button newPhoneGetVerifyBtn;
	/**
	 * 确定，绑定手机号
	 */
	private Button nextStepNewPhoneBtn;
	/**
	 * 新手机号
	 */
	private String newPhone;
	/**
	 * 新手机验证码
	 */
	private String newVerifyCode;
	
	/**
	 * Customer-service numbers; a tap dials the number shown in the view's own text, so the layout
	 * supplies the digits.
	 */
	private TextView kfCall1Text;
	/**
	 * 客服电话2
	 */
	private TextView kfCall2Text;
	/**
	 * 客服电话3
	 */
	private TextView kfCall3Text;
	/**
	 * 客服电话4
	 */
	private TextView kfCall4Text;
	/**
	 * 客服电话5
	 */
	private TextView kfCall5Text;
	
	/**
	 * Created inside showLoading's posted runnable and dismissed by hideLoading; stays null until
	 * the first showLoading runs.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Binds every view by resource name, sets up click and focus listeners, then hands off to
	 * applyIntentData for the data-driven state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name through ResourceUtil, so the XML names must
		// match these strings exactly or findViewById returns null.
		setContentView(ResourceUtil.getLayoutId(this, "dk_account_manager"));
		// Must exist before applyIntentData pushes the base layout onto it.
		viewStack = new Stack<View>();
		resources = getResources();
		intent = getIntent();
		// A missing extra counts as not bound, which sends the bind button into the first-time
		// bind flow.
		isBindPhone = intent.getBooleanExtra("if_bind_phone",false);
		bindPhoneHint = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "dk_bind_phone_hint_account_manager"));
		bindOrModifyPhoneBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_bind_or_modify_phone_account_manager"));
		bindOrModifyPhoneBtn.setOnClickListener(this);
		modifyPwdBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_modify_pwd_account_manager"));
		modifyPwdBtn.setOnClickListener(this);

		logoutBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_logout_account_manager"));
		logoutBtn.setOnClickListener(this);
		closeBtn = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_close_account_manager"));
		closeBtn.setOnClickListener(this);
		
		accountInfoLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this,"dk_account_info_account_manager"));
		// Each layout's tag holds its title text; every push or pop copies the tag of the
		// now-visible layout into titleText.
		accountInfoLayout.setTag("帐户管理");
		bindPhoneLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this, "dk_bind_phone_account_manager"));
		bindPhoneLayout.setTag("绑定手机");
		
		checkPrePhoneLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this,"dk_check_pre_phone"));
		checkPrePhoneLayout.setTag("核实绑定手机");
		
		modifyBindPhoneLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this,"dk_modify_bind_phone_account_manager"));
		modifyBindPhoneLayout.setTag("修改绑定手机");
		
		
		modifyPwdLayout = (LinearLayout) findViewById(ResourceUtil.getViewId(this,"dk_modify_pwd_account_manager"));
		modifyPwdLayout.setTag("修改密码");
		
		accountText = (TextView) findViewById(ResourceUtil.getViewId(this, "dk_account_account_manager"));
		phoneText = (TextView) findViewById(ResourceUtil.getViewId(this, "dk_phone_account_manager"));
		
		backBtn = (ImageView) findViewById(ResourceUtil.getViewId(this, "dk_btn_back_account_manager"));
		backBtn.setOnClickListener(this);
		
		
		phoneEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_phone_edit_account_manager"));
		// Phone keypad only; the get-code handler still strips spaces and checks length and
		// digits.
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		verifyCodeEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_verify_bind_phone_edit_account_manager"));
		phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		// Validation failures give a field the dk_editview_account_wrong background; regaining
		// focus puts back the normal selector. The same pattern repeats for every input below.
		phoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		verifyCodeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		getVerifyCodeBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_bind_phone_get_verify_code_account_manager"));
		getVerifyCodeBtn.setOnClickListener(this);
		commitBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_commit_account_manager"));
		commitBtn.setOnClickListener(this);
		
		titleText = (TextView) findViewById(ResourceUtil.getViewId(this,"dk_title_account_manager"));
		
		prePwdEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_account_manager_pre_pwd"));
		newPwdEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_account_manager_new_pwd"));
		checkNewPwdEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_account_manager_check_new_pwd"));
		 
		prePwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		prePwdEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					prePwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		
		newPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		newPwdEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					newPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});

		checkNewPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		checkNewPwdEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					checkNewPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		
		
		commitModifyPwdBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_commit_modify_pwd"));
		commitModifyPwdBtn.setOnClickListener(this);
		
		modifyPhonePrePhoneText = (TextView) findViewById(ResourceUtil.getViewId(this, "dk_modify_phone_pre_phone"));
		modifyPhoneEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_phone_edit_account_manager_mofidy_phone"));
		
		modifyPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		modifyPhoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		modifyPhoneGetVerifyBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_bind_phone_get_verify_code_account_manager_modify_phone"));
		modifyPhoneGetVerifyBtn.setOnClickListener(this);
		nextStepModifyPhoneBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_next_step_account_manager_modify_phone"));
		nextStepModifyPhoneBtn.setOnClickListener(this);
		
		preVerifyCodeEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_pre_verifycode_account_manager"));
		
		preVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		preVerifyCodeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					preVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		
		
		newPhoneEdit = (EditText) findViewById(ResourceUtil.getViewId(this, "dk_phone_edit_account_manager_mofidy_phone_1"));
		newPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		newPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		newPhoneEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					newPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		newPhoneGetVerifyBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_bind_phone_get_verify_code_account_manager_modify_phone_1"));
		newPhoneGetVerifyBtn.setOnClickListener(this);
		nextStepNewPhoneBtn = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_next_step_account_manager_modify_phone_1"));
		nextStepNewPhoneBtn.setOnClickListener(this);
		
		newVerifyCodeEdit = (EditText) findViewById(ResourceUtil.getViewId(this,"dk_new_verifycode_account_manager"));
		newVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
		newVerifyCodeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					newVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_edittext_selector"));
				}
			}
		});
		
		kfCall1Text = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_kf_call_01_account_manager"));
		// Underlines the number so it reads as a tappable link; the click goes to the
		// customer-service branch of onClick.
		kfCall1Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		kfCall1Text.setOnClickListener(this);
		
		kfCall2Text = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_kf_call_02_account_manager"));
		kfCall2Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		kfCall2Text.setOnClickListener(this);
		kfCall3Text = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_kf_call_03_account_manager"));
		kfCall3Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		kfCall3Text.setOnClickListener(this);
		kfCall4Text = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_kf_call_04_account_manager"));
		kfCall4Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		kfCall4Text.setOnClickListener(this);
		kfCall5Text = (TextView) findViewById(ResourceUtil.getViewId(this, "tv_kf_call_05_account_manager"));
		kfCall5Text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		kfCall5Text.setOnClickListener(this);
		// Runs last because it changes the visibility and text of views bound above.
		applyIntentData();
	}
	
	/**
	 * Copies the intent extras into fields and sets the starting screen: info layout visible and
	 * pushed as viewStack's base, the other four hidden. Missing string extras stay null.
	 */
	private void applyIntentData(){
		userId = intent.getStringExtra("userid");
		userName = intent.getStringExtra("user_name");
		bindPhone = intent.getStringExtra("bind_phone");
		sessionId = intent.getStringExtra("sessionid");
		loginType = intent.getIntExtra("login_type",0);
		// Password change is only offered when login_type is 1; a missing extra defaults to 0,
		// which hides the button.
		if(loginType != 1){
			modifyPwdBtn.setVisibility(View.GONE);
		}
		accountInfoLayout.setVisibility(View.VISIBLE);
		titleText.setText((String)accountInfoLayout.getTag());
		
		// viewStack now has size 1, so a back press at this point finishes the activity.
		viewStack.push(accountInfoLayout);
		
		bindPhoneLayout.setVisibility(View.GONE);
		checkPrePhoneLayout.setVisibility(View.GONE);
		modifyBindPhoneLayout.setVisibility(View.GONE);
		modifyPwdLayout.setVisibility(View.GONE);
		
		
		// The bind flag decides both the label of the shared bind/modify button and which flow
		// onClick starts from it.
		if(!isBindPhone){
			bindPhoneHint.setVisibility(View.VISIBLE);
			bindOrModifyPhoneBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_bind_phone"));
			phoneText.setText("未绑定");
		}else{
			bindPhoneHint.setVisibility(View.INVISIBLE);
			bindOrModifyPhoneBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_modify_phone"));
			phoneText.setText(bindPhone);
		}
		accountText.setText(userName);
		
		// Pre-fills the old-number text in the rebind flow; left untouched when no number was
		// passed.
		if(bindPhone != null) modifyPhonePrePhoneText.setText(bindPhone);
		
	}

	
	/**
	 * Shared main-thread handler that runs the three countdowns; onDestroy clears it.
	 */
	Handler handler = new Handler();
	
	/**
	 * Removing every pending callback stops any running countdown so it cannot keep reposting and
	 * touching views after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * Countdown for the old-number get-code button in the rebind flow; each run updates the label
	 * and reposts itself one second later.
	 */
	class ModifyPhoneCountdownTask implements Runnable{
		
		/**
		 * The initializer is always overwritten by the constructor argument.
		 */
		private int remainingSeconds = 60;

		public ModifyPhoneCountdownTask(int seconds){
			this.remainingSeconds = seconds;
		}
		
		@Override
		public void run() {
			// Trace with 60: the first run shows (60) and leaves 59; the run that shows (1) leaves
			// 0; the next run, about 60 seconds after the first, takes the else branch and
			// restores the button.
			if(remainingSeconds > 0){
				
				modifyPhoneGetVerifyBtn.setText(getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_get_verify_code_again"))+"("+remainingSeconds+")");
				remainingSeconds -= 1;
				handler.postDelayed(this, 1000);
			}else{
				modifyPhoneGetVerifyBtn.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_btn_small_blue_selector"));
				modifyPhoneGetVerifyBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_get_verify_code"));
				modifyPhoneGetVerifyBtn.setEnabled(true);
			}
		}
		
	}
	
	/**
	 * Kept so the request's onFailure can remove this exact runnable from the handler and stop the
	 * countdown early.
	 */
	private Runnable modifyPhoneCountdownRunnable;
	
	/**
	 * Same countdown as ModifyPhoneCountdownTask, but drives the get-code button of the first-time
	 * bind layout.
	 */
	class BindCountdownTask implements Runnable{
		
		private int remainingSeconds = 60;

		public BindCountdownTask(int seconds){
			this.remainingSeconds = seconds;
		}
		
		@Override
		public void run() {
			if(remainingSeconds > 0){
				
				getVerifyCodeBtn.setText(getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_get_verify_code_again"))+"("+remainingSeconds+")");
				remainingSeconds -= 1;
				handler.postDelayed(this, 1000);
			}else{
				getVerifyCodeBtn.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_btn_small_blue_selector"));
				getVerifyCodeBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_get_verify_code"));
				getVerifyCodeBtn.setEnabled(true);
			}
		}
		
	}
	
	/**
	 * Holds the running bind countdown so onFailure can cancel it.
	 */
	private Runnable bindCountdownRunnable;
	
	/**
	 * Same countdown again, for the new-number get-code button in the rebind flow.
	 */
	class NewPhoneCountdownTask implements Runnable{
		
		private int remainingSeconds = 60;

		public NewPhoneCountdownTask(int seconds){
			this.remainingSeconds = seconds;
		}
		
		@Override
		public void run() {
			if(remainingSeconds > 0){
				
				newPhoneGetVerifyBtn.setText(getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_get_verify_code_again"))+"("+remainingSeconds+")");
				remainingSeconds -= 1;
				handler.postDelayed(this, 1000);
			}else{
				newPhoneGetVerifyBtn.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_btn_small_blue_selector"));
				newPhoneGetVerifyBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_get_verify_code"));
				newPhoneGetVerifyBtn.setEnabled(true);
			}
		}
		
	}
	/**
	 * Holds the running new-number countdown so onFailure can cancel it.
	 */
	private Runnable newPhoneCountdownRunnable;

	/**
	 * One listener for every clickable view; the clicked id is compared with ids resolved by name
	 * on each click, and the first matching branch runs.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The shared button opens the rebind flow when a phone is bound, otherwise the first-time
		// bind flow; both push the new layout so back returns to account info.
		if(id == ResourceUtil.getViewId(this, "dk_btn_bind_or_modify_phone_account_manager")){
			if(isBindPhone){
				checkPrePhoneLayout.setVisibility(View.VISIBLE);
				accountInfoLayout.setVisibility(View.GONE);
				modifyBindPhoneLayout.setVisibility(View.GONE);
				bindPhoneLayout.setVisibility(View.GONE);
				modifyPwdLayout.setVisibility(View.GONE);
				viewStack.push(checkPrePhoneLayout);//增加修改绑定手机一步
				titleText.setText((String)checkPrePhoneLayout.getTag());//设置title
				// Locks the old-number field to the bound number; the get-code branch for this
				// layout rejects any other value.
				if(bindPhone != null){
					modifyPhoneEdit.setText(bindPhone);
					modifyPhoneEdit.setEnabled(false);
				}
				preVerifyCodeEdit.setText("");
			}else{
				// Clears old input so reopening the bind layout starts empty.
				bindPhoneLayout.setVisibility(View.VISIBLE);
				viewStack.push(bindPhoneLayout);//增加绑定手机一步
				titleText.setText((String)bindPhoneLayout.getTag());//设置title
				accountInfoLayout.setVisibility(View.GONE);
				checkPrePhoneLayout.setVisibility(View.GONE);
				modifyBindPhoneLayout.setVisibility(View.GONE);
				modifyPwdLayout.setVisibility(View.GONE);
				phoneEdit.setText("");
				verifyCodeEdit.setText("");
			}
		}else if(id == ResourceUtil.getViewId(this, "dk_btn_modify_pwd_account_manager")){
			modifyPwdLayout.setVisibility(View.VISIBLE);
			viewStack.push(modifyPwdLayout);
			titleText.setText((String)modifyPwdLayout.getTag());//设置title
			bindPhoneLayout.setVisibility(View.GONE);
			modifyBindPhoneLayout.setVisibility(View.GONE);
			accountInfoLayout.setVisibility(View.GONE);
			checkPrePhoneLayout.setVisibility(View.GONE);
			prePwdEdit.setText("");
			newPwdEdit.setText("");
			checkNewPwdEdit.setText("");
			
		}else if(id == ResourceUtil.getViewId(this, "dk_logout_account_manager")){
			// Clears stored login data first, then schedules finish 200 ms later on a fresh
			// Handler, separate from the shared one.
			DkPlatform.getInstance().dkWipeUserLoginInfo();//清除用户登录信息
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			}, 200);
			// The logout callback fires immediately, before the delayed finish runs.
			DkProCallbackListener.onUserLogout();
		}else if(id == ResourceUtil.getViewId(this, "dk_close_account_manager")){
			finish();
		}else if(id == ResourceUtil.getViewId(this, "dk_btn_back_account_manager")){
			// Back arrow: with only the base layout on the stack the screen closes; otherwise the
			// top layout is hidden and the one beneath is shown.
			if(viewStack.size() == 1){
				
				finish();
			}else if(viewStack.size() > 1){
				// Example: stack [info, checkPrePhone, modifyBindPhone] becomes [info,
				// checkPrePhone]; checkPrePhone becomes visible and the loop hides info.
				viewStack.pop().setVisibility(View.GONE);
				View viewTemp = viewStack.peek();
				titleText.setText((String)viewTemp.getTag());//设置title
				viewTemp.setVisibility(View.VISIBLE);
				// Hides every entry below the new top so only one layout stays visible; the loop
				// skips the last index, which is the new top.
				for(int i=0; i<viewStack.size()-1; i++){
					viewStack.get(i).setVisibility(View.GONE);
				}
				return;
			}
		}else if(id == ResourceUtil.getViewId(this, "dk_bind_phone_get_verify_code_account_manager")){
			// trim drops leading and trailing whitespace; replaceAll then removes only plain
			// spaces inside, so "138 0000 0000" becomes "13800000000".
			phone = phoneEdit.getText().toString().trim();
			phone = phone.replaceAll(" ", "");
			Exception e = null;
			
			// Accepts exactly 11 characters beginning with '1'; "1380000000" (10 digits) and
			// "23800000000" are both rejected here.
			if(phone.length() != 11 || !phone.startsWith("1")){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入正确的手机号！");
				phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			// Any non-digit, such as a '-' the phone keypad allows, makes parseLong throw; the
			// exception is kept only to choose the error path.
			try{
				Long.parseLong(phone);
			}catch(Exception e1){
				e = e1;
			}
			if(e!=null){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入正确的手机号！");
				
				phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				
				return;
			}
			
			phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
			//设置60s
			getVerifyCodeBtn.setEnabled(false);
			// The button is disabled and greyed before the request goes out, so a second tap
			// cannot send another request while one is pending.
			getVerifyCodeBtn.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_btn_small_01_dis"));
			bindCountdownRunnable = new BindCountdownTask(60);
			handler.post(bindCountdownRunnable);
			
			// On success the response's accept time and number are saved under the bind keys; the
			// commit branch later reads both back.
			AccountRequestManager.getInstance().requestBindVerifyCode(phone, new OnRegisterListener() {
				
				@Override
				public void onSuccess(int requestCode, Object result) {
					BindVerifyCodeInfo info = (BindVerifyCodeInfo)result;
					
					String acceptTime = info.getAcceptTime();
					String phone = info.getPhoneNumber();
					
					// The number saved is the one in the response, held in a local that shadows
					// the field; commit compares the typed number with it.
					LocalStorage.getInstance(DKAccountManagerActivity.this).put("dk_bind_phone_verifycode_last_accesstime", acceptTime);
					LocalStorage.getInstance(DKAccountManagerActivity.this).put("dk_bind_phone_verifycode_phone_number", phone);
				}
				
				@Override
				public void onFailure(int requestCode, int errorCode, String msg) {
					// The three network error codes share one message; DK_HAVE_BIND means the
					// number already belongs to another account.
					switch(errorCode){
					case DkErrorCode.DK_NET_TIME_OUT:
					case DkErrorCode.DK_NET_DATA_ERROR:
					case DkErrorCode.DK_NET_GENER_ERROR:
							ToastUtil.showToast(DKAccountManagerActivity.this,"网络异常，请稍候重试！");
							break;
					case DkErrorCode.DK_HAVE_BIND:
							ToastUtil.showToast(DKAccountManagerActivity.this, "该手机号已绑定其他账号！");
							break;
							
					default:
							ToastUtil.showToast(DKAccountManagerActivity.this,"获取验证码失败！");
							break;
					}
					
					// On any failure the countdown is cancelled and the button restored at once,
					// instead of waiting out the 60 seconds.
					handler.removeCallbacks(bindCountdownRunnable);
					getVerifyCodeBtn.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_btn_small_blue_selector"));
					getVerifyCodeBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_get_verify_code"));
					getVerifyCodeBtn.setEnabled(true);
				}
			});
		}else if(id == ResourceUtil.getViewId(this, "dk_btn_commit_account_manager")){
				// Commits the first-time bind: needs a non-empty code and a typed number equal to
				// the one the last code was sent to.
				if(verifyCodeEdit.getText() == null) return;
				verifyCode = verifyCodeEdit.getText().toString().trim();
				phone = phoneEdit.getText().toString().trim();
				phone = phone.replaceAll(" ", "");
				
				// Both values come from the last successful get-code for the bind flow; they are
				// absent if no code was ever received.
				String lastAcceptTime = LocalStorage.getInstance(DKAccountManagerActivity.this).get("dk_bind_phone_verifycode_last_accesstime");
				String storedPhone = LocalStorage.getInstance(DKAccountManagerActivity.this).get("dk_bind_phone_verifycode_phone_number");
				
				
				if(verifyCode.equals("")){
					ToastUtil.showToast(DKAccountManagerActivity.this, "请输入验证码!");
					verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
					return;
				}
				verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
				// If the user edited the number after requesting a code, the mismatch is caught
				// here and no request is sent.
				if(!phone.equals(storedPhone)){
					ToastUtil.showToast(DKAccountManagerActivity.this, "手机号与验证码不匹配，请重新输入");
					return;
				}
			// The stored accept time is sent with the number and code.
			AccountRequestManager.getInstance().bindPhone(phone, verifyCode, lastAcceptTime, new OnRegisterListener() {
					
					@Override
					public void onSuccess(int requestCode, Object result) {
						//清除本地验证码数据
						LocalStorage.getInstance(DKAccountManagerActivity.this).remove("dk_bind_phone_verifycode_last_accesstime");
						LocalStorage.getInstance(DKAccountManagerActivity.this).remove("dk_bind_phone_verifycode_phone_number");
						
						ToastUtil.showToast(DKAccountManagerActivity.this, "手机绑定成功!");
						// Updates the cached account with the newly bound number, keyed by the
						// user id from the intent.
						AccountInfo acInfo=new AccountInfo();
						acInfo.setUserId(userId);
						acInfo.setPhoneNumber(phone);
						AccountRequestManager.getInstance().updateAccountInfo(acInfo);
						// Tells the registered callback activity the account changed, then closes
						// this screen.
						CallbackManager.getInstance().notifyResult(DkProCallbackListener.callbackActivity);
						finish();
					}
					
					@Override
					public void onFailure(int requestCode, int errorCode, String msg) {
						// DK_VERIFYCODE_ERROR also marks the code field; the other errors only
						// show a message, so the user can retry from this layout.
						switch(errorCode){
						case DkErrorCode.DK_VERIFYCODE_TIMEOUT:
							ToastUtil.showToast(DKAccountManagerActivity.this, "手机验证码已过期!");
							break;
						case DkErrorCode.DK_HAVE_BIND:
							ToastUtil.showToast(DKAccountManagerActivity.this,getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this,"dk_phonenum_had_bind")));
							break;
						case DkErrorCode.DK_VERIFYCODE_ERROR:
							ToastUtil.showToast(DKAccountManagerActivity.this, getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_verifycode_error")));
							verifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_editview_account_wrong"));
							break;
						default:
							ToastUtil.showToast(DKAccountManagerActivity.this, "手机绑定失败，请稍候重试!");
							break;
						}
					}
				});
		}else if(id == ResourceUtil.getViewId(this, "dk_btn_commit_modify_pwd")){    
			// Ignores taps that ClickGuard reports as too quick after the previous one, so one
			// burst sends one request.
			if(ClickGuard.getInstance().isRapidClick())
				return;
			prePwd = prePwdEdit.getText().toString();
			newPwd = newPwdEdit.getText().toString();
			checkNewPwd = checkNewPwdEdit.getText().toString();
			// Checks run in a fixed order and stop at the first failure: old empty, new empty, old
			// format, new format, confirmation match. Each passed check resets that field's
			// background.
			if(prePwd==null||prePwd.length()==0){
				ToastUtil.showToast(this, this.getResources().getString(ResourceUtil.getStringId(this, "dk_password_null")));
				prePwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			if(newPwd==null||newPwd.length()==0){
				ToastUtil.showToast(this, this.getResources().getString(ResourceUtil.getStringId(this, "dk_password_null")));
				newPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;

			}
			// Both passwords must match isValidPassword; "abc12" fails at 5 characters, "abc_123"
			// passes.
			if(!isValidPassword(prePwd)){
				ToastUtil.showToast(this, this.getResources().getString(ResourceUtil.getStringId(this, "dk_pre_pwd_error")));
				prePwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			prePwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));

			if(!isValidPassword(newPwd)){
				ToastUtil.showToast(this, this.getResources().getString(ResourceUtil.getStringId(this, "dk_new_pwd_rule_error")));
				newPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			newPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));

			// The confirmation is only compared with the new password, so an empty confirmation
			// fails here with the mismatch message.
			if(!newPwd.equals(checkNewPwd)){
				ToastUtil.showToast(this, this.getResources().getString(ResourceUtil.getStringId(this, "dk_new_pwd_check_error")));
				checkNewPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			checkNewPwdEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
			
			// Sends the user id from the intent with the old and new passwords; DK_BADPWD from the
			// server means the old password was wrong.
			AccountRequestManager.getInstance().modifyPassword(userId, prePwd, newPwd, new OnRegisterListener() {
				
				@Override
				public void onSuccess(int requestCode, Object result) {
					ToastUtil.showToast(DKAccountManagerActivity.this, "修改密码成功!");
					CallbackManager.getInstance().notifyResult(DkProCallbackListener.callbackActivity);
					finish();
				}
				
				@Override
				public void onFailure(int requestCode, int errorCode, String msg) {
					switch(errorCode){
					
					case DkErrorCode.DK_BADPWD:
						ToastUtil.showToast(DKAccountManagerActivity.this, "修改密码失败，原密码输入不正确！");
						break;
					
					default:
						ToastUtil.showToast(DKAccountManagerActivity.this, "修改密码失败, 请重试!");
						break;
					}
					
				}
			});
			
			
			
		}else if(id == ResourceUtil.getViewId(this, "dk_bind_phone_get_verify_code_account_manager_modify_phone")){
			//原手机获取验证码
			modifyPhone = modifyPhoneEdit.getText().toString().trim();
			// Old-number get-code: the number must equal the bound number exactly before the usual
			// length, prefix and digit checks run.
			modifyPhone = modifyPhone.replaceAll(" ", "");
			// When no number was passed, bindPhone is null and equals always returns false, so
			// this branch always shows the error.
			if(!modifyPhone.equals(bindPhone)){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入正确的手机号！");
				modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
			Exception e=null;
			// Same 11-character, leading-'1' rule as the bind flow.
			if(modifyPhone.length()!=11||!modifyPhone.startsWith("1")){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入正确的手机号！");
				modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			try{
				Long.parseLong(modifyPhone);
			}catch(Exception e1){
				e = e1;
			}
			if(e!=null){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入正确的手机号！");
				modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			
			// Resets the field background after all checks pass, then starts the countdown before
			// sending the request.
			modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
			//设置60s
			modifyPhoneGetVerifyBtn.setEnabled(false);
			modifyPhoneGetVerifyBtn.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_btn_small_01_dis"));
			modifyPhoneCountdownRunnable = new ModifyPhoneCountdownTask(60);
			handler.post(modifyPhoneCountdownRunnable);
			
			// Uses requestModifyVerifyCode rather than requestBindVerifyCode, and stores the
			// result under the pre_phone keys.
			AccountRequestManager.getInstance().requestModifyVerifyCode(modifyPhone, new OnRegisterListener() {
				
				@Override
				public void onSuccess(int requestCode, Object result) {
					
					BindVerifyCodeInfo info = (BindVerifyCodeInfo)result;
					String acceptTime = info.getAcceptTime();
					String phone = info.getPhoneNumber();
					
					// These pre_phone keys are read by the next-step branch and removed only after
					// the whole rebind succeeds.
					LocalStorage.getInstance(DKAccountManagerActivity.this).put("dk_modify_phone_verifycode_for_pre_phone_last_accesstime", acceptTime);
					LocalStorage.getInstance(DKAccountManagerActivity.this).put("dk_modify_phone_verifycode_for_pre_phone_phone_number", phone);
				}
				
				
				
				@Override
				public void onFailure(int requestCode, int errorCode, String msg) {
					switch(errorCode){
					case DkErrorCode.DK_NET_TIME_OUT:
					case DkErrorCode.DK_NET_DATA_ERROR:
					case DkErrorCode.DK_NET_GENER_ERROR:
							ToastUtil.showToast(DKAccountManagerActivity.this,"网络异常，请稍候重试！");
							break;
					default:
							ToastUtil.showToast(DKAccountManagerActivity.this,"获取验证码失败！");
							break;
					}
					
					// Stops this flow's countdown and re-enables its button.
					handler.removeCallbacks(modifyPhoneCountdownRunnable);
					modifyPhoneGetVerifyBtn.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_btn_small_blue_selector"));
					modifyPhoneGetVerifyBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_get_verify_code"));
					modifyPhoneGetVerifyBtn.setEnabled(true);
				}
			});
		}else if(id == ResourceUtil.getViewId(this, "dk_btn_next_step_account_manager_modify_phone")){
				// Old-number next step: needs a code, a number, and a number equal to the one the
				// stored code was sent to before contacting the server.
				if(preVerifyCodeEdit.getText() == null) return;
				if(modifyPhoneEdit.getText() == null) return;
				preVerifyCode = preVerifyCodeEdit.getText().toString().trim();
				modifyPhone = modifyPhoneEdit.getText().toString().trim();
				modifyPhone = modifyPhone.replaceAll(" ", "");
				
				// Read from the previous successful old-number get-code.
				String storedPhone = LocalStorage.getInstance(DKAccountManagerActivity.this).get("dk_modify_phone_verifycode_for_pre_phone_phone_number");
				String lastAcceptTime = LocalStorage.getInstance(DKAccountManagerActivity.this).get("dk_modify_phone_verifycode_for_pre_phone_last_accesstime");
				// Empty code is checked before empty number; each failed check marks only its own
				// field.
				if(preVerifyCode.equals("")){
					ToastUtil.showToast(DKAccountManagerActivity.this, "请输入验证码!");
					preVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
					return;
				}
				preVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
				if(modifyPhone.equals("")){
					ToastUtil.showToast(DKAccountManagerActivity.this, "请输入手机号!");
					modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
					return;
				}
				modifyPhoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
				// A typed number that differs from the stored number is refused locally with the
				// mismatch message.
				if(!storedPhone.equals(modifyPhone)){
					ToastUtil.showToast(DKAccountManagerActivity.this, "手机号与验证码不匹配，请重新输入");
					return;
				}
				// The loading dialog is created through a posted runnable; cancelling it cancels
				// the pending account request.
				showLoading(DKAccountManagerActivity.this, "正在检测验证码...");
				// Only the code and accept time are sent; the number was already checked against
				// local storage.
				AccountRequestManager.getInstance().verifyPrePhone(preVerifyCode, lastAcceptTime, new OnRegisterListener() {
					
					@Override
					public void onSuccess(int requestCode, Object result) {
						// On success the new-number layout is pushed on top, giving a stack of
						// depth 3, so back returns to the old-number step.
						DKAccountManagerActivity.this.hideLoading();
						modifyBindPhoneLayout.setVisibility(View.VISIBLE);
						accountInfoLayout.setVisibility(View.GONE);
						bindPhoneLayout.setVisibility(View.GONE);
						checkPrePhoneLayout.setVisibility(View.GONE);
						modifyPwdLayout.setVisibility(View.GONE);
						viewStack.push(modifyBindPhoneLayout);//增加修改绑定手机一步
						titleText.setText((String)modifyBindPhoneLayout.getTag());//设置title
						
					}
					
					@Override
					public void onFailure(int requestCode, int errorCode, String msg) {
						DKAccountManagerActivity.this.hideLoading();
						switch(errorCode){
						case DkErrorCode.DK_NET_TIME_OUT:
						case DkErrorCode.DK_NET_DATA_ERROR:
						case DkErrorCode.DK_NET_GENER_ERROR:
							ToastUtil.showToast(DKAccountManagerActivity.this,"网络异常，请稍候重试！");
							break;
						case DkErrorCode.DK_VERIFYCODE_TIMEOUT:
							ToastUtil.showToast(DKAccountManagerActivity.this,"手机验证码已过期，请重新获取！");
							break;
						case DkErrorCode.DK_VERIFYCODE_ERROR:
							ToastUtil.showToast(DKAccountManagerActivity.this, getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_verifycode_error")));
							preVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_editview_account_wrong"));
							break;
						// Other error codes close the loading dialog and show no message.
						default:
							
							break;
						}
						
					}
				});
		}else if(id == ResourceUtil.getViewId(this, "dk_btn_next_step_account_manager_modify_phone_1")){
			// New-number submit: same pattern as the first-time bind, but uses the new_phone keys
			// and calls modifyBindPhone.
			if(newVerifyCodeEdit.getText() == null) return;
			newVerifyCode = newVerifyCodeEdit.getText().toString().trim();
			newPhone = newPhoneEdit.getText().toString().trim();
			newPhone = newPhone.replaceAll(" ", "");
			
			// Written by the new-number get-code branch below; the new number must match the one
			// that code was sent to.
			String lastAcceptTime = LocalStorage.getInstance(DKAccountManagerActivity.this).get("dk_modify_phone_verifycode_for_new_phone_last_accesstime");
			String storedPhone = LocalStorage.getInstance(DKAccountManagerActivity.this).get("dk_modify_phone_verifycode_for_new_phone_phone_number");
			if(newVerifyCode.equals("")){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入验证码!");
				newVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_editview_account_wrong"));
				return;
			}
			newVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_edittext_selector"));
			// Catches a number edited after its code was requested.
			if(!newPhone.equals(storedPhone)){
				ToastUtil.showToast(DKAccountManagerActivity.this, "手机号与验证码不匹配，请重新输入");
				return;
			}
			// Sends the new number, its code and the stored accept time.
			AccountRequestManager.getInstance().modifyBindPhone(newPhone, newVerifyCode, lastAcceptTime, new OnRegisterListener() {
				
				@Override
				public void onSuccess(int requestCode, Object result) {
					//清除本地验证码数据
					LocalStorage.getInstance(DKAccountManagerActivity.this).remove("dk_modify_phone_verifycode_for_pre_phone_last_accesstime");
					// Success removes all four rebind keys, old and new number, so a later rebind
					// cannot reuse stale values.
					LocalStorage.getInstance(DKAccountManagerActivity.this).remove("dk_modify_phone_verifycode_for_pre_phone_phone_number");
					LocalStorage.getInstance(DKAccountManagerActivity.this).remove("dk_modify_phone_verifycode_for_new_phone_last_accesstime");
					LocalStorage.getInstance(DKAccountManagerActivity.this).remove("dk_modify_phone_verifycode_for_new_phone_phone_number");
					
					ToastUtil.showToast(DKAccountManagerActivity.this, "修改绑定手机成功！");
					// Updates the cached account with the new number, then notifies the callback
					// and closes, as in the first-time bind.
					AccountInfo acInfo=new AccountInfo();
					acInfo.setUserId(userId);
					acInfo.setPhoneNumber(newPhone);
					AccountRequestManager.getInstance().updateAccountInfo(acInfo);
					CallbackManager.getInstance().notifyResult(DkProCallbackListener.callbackActivity);
					finish();
				}
				
				@Override
				public void onFailure(int requestCode, int errorCode, String msg) {
					switch(errorCode){
					case DkErrorCode.DK_VERIFYCODE_TIMEOUT:
						ToastUtil.showToast(DKAccountManagerActivity.this, "手机验证码已过期!");
						break;
					case DkErrorCode.DK_HAVE_BIND:
						ToastUtil.showToast(DKAccountManagerActivity.this,getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this,"dk_phonenum_had_bind")));
						break;
					case DkErrorCode.DK_VERIFYCODE_ERROR:
						ToastUtil.showToast(DKAccountManagerActivity.this, getResources().getString(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_verifycode_error")));
						newVerifyCodeEdit.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_editview_account_wrong"));
						break;
					default:
						ToastUtil.showToast(DKAccountManagerActivity.this, "手机绑定失败，请稍候重试!");
						break;
					}
				}
			});
		
		
		}else if(id == ResourceUtil.getViewId(this, "dk_bind_phone_get_verify_code_account_manager_modify_phone_1")){
			//新手机获取验证码
			newPhone = newPhoneEdit.getText().toString().trim();
			// New-number get-code: same space stripping and format checks as the bind flow, but a
			// failure does not mark the field background.
			newPhone = newPhone.replaceAll(" ", "");
			Exception e=null;
			
			// Example: "13800000000" passes; "1380000000a" passes the length and prefix check but
			// fails parseLong below.
			if(newPhone.length()!=11||!newPhone.startsWith("1")){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入的正确手机号！");
				return;
			}
			try{
				Long.parseLong(newPhone);
			}catch(Exception e1){
				e = e1;
			}
			if(e!=null){
				ToastUtil.showToast(DKAccountManagerActivity.this, "请输入正确的手机号！");
				return;
			}
			//设置60s
			newPhoneGetVerifyBtn.setEnabled(false);
			// Greys and disables the new-number button before the request, like the other get-code
			// buttons.
			newPhoneGetVerifyBtn.setBackgroundResource(ResourceUtil.getDrawableId(this, "dk_btn_small_01_dis"));
			newPhoneCountdownRunnable = new NewPhoneCountdownTask(60);
			handler.post(newPhoneCountdownRunnable);
			
			// Uses the same request as a first-time bind, so DK_HAVE_BIND rejects a number already
			// tied to another account.
			AccountRequestManager.getInstance().requestBindVerifyCode(newPhone, new OnRegisterListener() {
				
				@Override
				public void onSuccess(int requestCode, Object result) {
					
					BindVerifyCodeInfo info = (BindVerifyCodeInfo)result;
					String acceptTime = info.getAcceptTime();
					String phone = info.getPhoneNumber();
					
					// Saved under the new_phone keys, separate from the first-time bind keys, so
					// the two flows do not overwrite each other.
					LocalStorage.getInstance(DKAccountManagerActivity.this).put("dk_modify_phone_verifycode_for_new_phone_last_accesstime", acceptTime);
					LocalStorage.getInstance(DKAccountManagerActivity.this).put("dk_modify_phone_verifycode_for_new_phone_phone_number", phone);
				}
				
				@Override
				public void onFailure(int requestCode, int errorCode, String msg) {
					switch(errorCode){
					case DkErrorCode.DK_NET_TIME_OUT:
					case DkErrorCode.DK_NET_DATA_ERROR:
					case DkErrorCode.DK_NET_GENER_ERROR:
							ToastUtil.showToast(DKAccountManagerActivity.this,"网络异常，请稍候重试！");
							break;
					case DkErrorCode.DK_HAVE_BIND:
							ToastUtil.showToast(DKAccountManagerActivity.this, "该手机号已绑定其他账号！");
							break;
							
					default:
							ToastUtil.showToast(DKAccountManagerActivity.this,"获取验证码失败！");
							break;
					}
					
					// Cancels this flow's countdown and resets its button on any failure.
					handler.removeCallbacks(newPhoneCountdownRunnable);
					newPhoneGetVerifyBtn.setBackgroundResource(ResourceUtil.getDrawableId(DKAccountManagerActivity.this, "dk_btn_small_blue_selector"));
					newPhoneGetVerifyBtn.setText(ResourceUtil.getStringId(DKAccountManagerActivity.this, "dk_btn_string_get_verify_code"));
					newPhoneGetVerifyBtn.setEnabled(true);
				}
			});
		}else if(id == ResourceUtil.getViewId(this,"tv_kf_call_01_account_manager")
				||id == ResourceUtil.getViewId(this, "tv_kf_call_02_account_manager")
				||id == ResourceUtil.getViewId(this, "tv_kf_call_03_account_manager")
				||id == ResourceUtil.getViewId(this, "tv_kf_call_04_account_manager")
				||id == ResourceUtil.getViewId(this, "tv_kf_call_05_account_manager")){
			// Dials whatever text the tapped view shows, prefixed with "tel:"; ACTION_CALL starts
			// the call directly rather than opening the dialer.
			TextView callText = (TextView)v;
			String tel = callText.getText().toString();
			// Android only lets ACTION_CALL place a call when the app holds the CALL_PHONE
			// permission.
			Intent phoneIntent = new Intent("android.intent.action.CALL",  
			        Uri.parse("tel:" + tel)); 
			startActivity(phoneIntent);
		}
	}
	
	/**
	 * System back follows the same stack rules as the top-bar back arrow: at the base layout it
	 * closes, otherwise it returns one layout.
	 */
	@Override
	public void onBackPressed() {
		if(viewStack.size() == 1){
			finish();
		}else if(viewStack.size() > 1){
			viewStack.pop().setVisibility(View.GONE);
			View viewTemp = viewStack.peek();
			titleText.setText((String)viewTemp.getTag());//设置title
			viewTemp.setVisibility(View.VISIBLE);
			// Hides everything beneath the new top so the stack and what is visible stay in step.
			for(int i=0; i<viewStack.size()-1; i++){
				viewStack.get(i).setVisibility(View.GONE);
			}
			return;
		}
	}

	
	/**
	 * True only for 6 to 16 word characters (ASCII letters, digits, underscore) over the whole
	 * string; null returns false.
	 */
	private boolean isValidPassword(String password){
		if(password == null) return false;
		// matches() must cover the whole input, so "abcdef!" fails even though it contains six
		// word characters.
		Pattern pwdPattern = Pattern.compile("\\w{6,16}");
		 Matcher matcher = pwdPattern.matcher(password);
		 if(matcher.matches()){
			return true;
		 }
		return false;
	}
	
	
	
	/**
	 * 显示加载框，取消时取消当前请求
	 */
	private void showLoading(final Activity activity, final String message) {
		// Posting on a new Handler defers creating the dialog until the current click handling
		// returns.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				// Exceptions while building the dialog are swallowed, which leaves loadingDialog
				// as it was.
				try {
					loadingDialog = new LoadingDialog(activity);
					loadingDialog
							.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling the dialog cancels the pending account request,
									// so its callbacks are not expected afterwards.
									AccountRequestManager.getInstance().cancelRequest();
								}
							});
					loadingDialog.setMessage(message);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Also posts its work, so a dismiss asked for right after showLoading runs after the
	 * dialog-creating runnable.
	 */
	private void hideLoading() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				// The null check covers a hide with no earlier show, or one whose dialog creation
				// threw; isShowing prevents dismissing a dialog that is not on screen.
				if (null != loadingDialog && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}
	
	
}
