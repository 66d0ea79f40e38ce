/*
 * Covers the login paths beside the plain account form: the Baidu account screen with its captcha,
 * the Weibo SSO result, the bind-phone screen shown after registering, and the forgot-password
 * dialog. Screens are reached through the login page as a user would, except that the bind screen
 * can also be built directly with or without a "userid" extra. The server supplies the values a
 * user would read elsewhere, such as captchaCode for the current captcha id and lastVerifyCode for
 * an SMS code. Login results arrive in loginCodes, and UserSession and LocalStorage are read to
 * check what each path saved.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.bridetra.platform.manager.UserSession;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.ui.DKFindPwdHintActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.ui.DKLoginBdActivity;
import com.bridetra.platform.ui.DKRegisterActivity;
import com.bridetra.platform.ui.DKReqBindPhoneActivity;
import com.bridetra.platform.util.LocalStorage;
import com.bridetra.platform.util.ResourceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class ThirdPartyLoginTest extends PlatformTestBase {

	private DKLoginBdActivity openBd() {
		DKLoginActivity login = openLogin();
		click(login, "dk_login_thirdparty_baidu");
		return next(login, DKLoginBdActivity.class);
	}

	private static void bdLogin(DKLoginBdActivity bd, String name, String password) {
		type(bd, "dk_account_input_edit_login_baidu", name);
		type(bd, "dk_pwd_input_edit_login_baidu", password);
		click(bd, "dk_btn_login");
	}

	/** The captcha the screen shows (token2 is its id). */
	private static String captchaId(DKLoginBdActivity bd) throws Exception {
		// The captcha id is kept only in the private secondaryToken field, so it is read by
		// reflection.
		Field token = DKLoginBdActivity.class.getDeclaredField("secondaryToken");
		token.setAccessible(true);
		return (String) token.get(bd);
	}

	@Test
	public void bdLoginSavesAccountOfTypeTwo() throws Exception {
		String name = unique("bd");
		String uid = server.addUser(name, "secret1");
		DKLoginBdActivity bd = openBd();
		bdLogin(bd, name, "secret1");
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		assertEquals(uid, user.getUserId());
		// Accounts logged in through the Baidu screen are saved with login type 2.
		assertEquals(2, user.getLoginType());
	}

	@Test
	public void bdLoginErrorsAndCaptcha() throws Exception {
		String name = unique("bdc");
		server.addUser(name, "secret1");
		DKLoginBdActivity bd = openBd();
		// Missing name or password is refused locally with a toast, so no await is needed.
		bdLogin(bd, "", "secret1");
		assertEquals(str(bd, "dk_bdlogin_error_tip_inputusername"), ShadowToast.getTextOfLatestToast());
		bdLogin(bd, name, "");
		assertEquals(str(bd, "dk_bdlgoin_error_tip_inputpassword"), ShadowToast.getTextOfLatestToast());
		bdLogin(bd, unique("nobody"), "secret1");
		await(() -> str(bd, "dk_account_error").equals(ShadowToast.getTextOfLatestToast()));
		bdLogin(bd, name, "wrong1");
		await(() -> str(bd, "dk_bdpwd_error").equals(ShadowToast.getTextOfLatestToast()));

		// the wrong password made the stand-in ask for a captcha
		bdLogin(bd, name, "secret1");
		await(() -> view(bd, "dk_bd_verify_get").isShown());
		assertTrue(view(bd, "dk_bd_verify_input").isShown());
		assertNotNull(view(bd, "dk_verifycode_img").getBackground());
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// Submitting with the captcha box empty is refused locally.
		click(bd, "dk_btn_login");
		assertEquals(str(bd, "dk_bdlogin_error_tip_inputverifycode"), ShadowToast.getTextOfLatestToast());

		// another image, shown without a toast
		String first = captchaId(bd);
		Object image = view(bd, "dk_verifycode_img").getBackground();
		ShadowToast.reset();
		// Tapping the captcha field loads a new image and id, with no toast.
		click(bd, "dk_verify_input_login_baidu");
		await(() -> view(bd, "dk_verifycode_img").getBackground() != image);
		assertFalse(first.equals(captchaId(bd)));
		assertEquals(0, ShadowToast.shownToastCount());

		type(bd, "dk_verify_input_login_baidu_edit", server.captchaCode(captchaId(bd)));
		click(bd, "dk_btn_login");
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
	}

	/** Taps the Weibo icon and lets the SSO screen answer. */
	private static void weibo(DKLoginActivity login, int resultCode, Intent data) {
		click(login, "dk_login_thirdparty_xinlang");
		// The icon starts an SSO screen for a result; the test hands the chosen result straight
		// back to the login activity.
		ShadowActivity.IntentForResult sso = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).receiveResult(sso.intent, resultCode, data);
	}

	private static Intent token(String token, String uid) {
		// expires_in is given as a string of seconds, as the SSO result extras carry it here.
		return new Intent().putExtra("access_token", token).putExtra("expires_in", "3600").putExtra("uid", uid);
	}

	@Test
	public void weiboLoginKeepsTokenAndUid() throws Exception {
		String wuid = unique("w");
		DKLoginActivity login = openLogin();
		weibo(login, Activity.RESULT_OK, token("tok-" + wuid, wuid));
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
		LocalStorage storage = LocalStorage.getInstance(login);
		assertEquals("tok-" + wuid, storage.get("dk_weibo_token"));
		assertEquals(wuid, storage.get("dk_weibo_uid"));
		// A Weibo login is named "wb_" plus the Weibo uid and saved with login type 3.
		assertEquals("wb_" + wuid, DkPlatform.getInstance().dkGetLoginUserName());
		assertEquals(3, UserSession.getInstance().getCurrentUser().getLoginType());
	}

	@Test
	public void weiboCancelErrorAndRefusedToken() throws Exception {
		DKLoginActivity login = openLogin();
		LocalStorage storage = LocalStorage.getInstance(login);
		weibo(login, Activity.RESULT_CANCELED, null);
		// Cancelling or an "error" extra stores no remembered login; only the error extra shows
		// the failure toast.
		assertFalse(storage.getBoolean("dk_remember_login_state"));
		weibo(login, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertFalse(storage.getBoolean("dk_remember_login_state"));
		assertEquals(str(login, "dk_thirdparty_login_failure"), ShadowToast.getTextOfLatestToast());

		weibo(login, Activity.RESULT_OK, token("", unique("w")));
		// An empty token is refused by the server, leaves the stored Weibo uid empty and reports
		// no login code.
		await(() -> str(login, "dk_user_thirdparty_login_failure").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", storage.get("dk_weibo_uid"));
		assertTrue(loginCodes.isEmpty());
		assertFalse(DkPlatform.getInstance().dkIsLogined());
	}

	private DKReqBindPhoneActivity openBind(String uid) {
		Intent intent = new Intent(game, DKReqBindPhoneActivity.class);
		if (uid != null) {
			intent.putExtra("userid", uid);
		}
		return Robolectric.buildActivity(DKReqBindPhoneActivity.class, intent).setup().get();
	}

	/** Binds a fresh phone to the logged-in user; returns it. */
	private String bindPhone(DKReqBindPhoneActivity bind) throws Exception {
		// "139" followed by the counter padded to 8 digits, e.g. counter 42 gives "13900000042",
		// so each run binds a new number.
		String phone = String.format("139%08d", Integer.parseInt(unique("")));
		click(bind, "dk_btn_bind_phone");
		type(bind, "dk_phone_edit", phone);
		click(bind, "dk_bind_phone_get_verify_code");
		// The request is done once a last access time is stored; the code itself is never stored
		// locally.
		await(() -> !LocalStorage.getInstance(bind).get("dk_bind_phone_verifycode_last_accesstime").isEmpty());
		assertEquals("", LocalStorage.getInstance(bind).get("dk_bind_phone_verifycode"));
		String code = server.lastVerifyCode(phone);
		// Picks a code that is sure to differ from the real one, so this first submit must fail
		// and keep the screen open.
		type(bind, "dk_ver_code_bind_phone_edit", code.equals("000000") ? "111111" : "000000");
		click(bind, "dk_btn_bind_commit");
		await(() -> str(bind, "dk_verifycode_error").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(bind.isFinishing());
		type(bind, "dk_ver_code_bind_phone_edit", code);
		click(bind, "dk_btn_bind_commit");
		// A correct code ends the bind screen and reports login success.
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
		return phone;
	}

	/** Forgot password for the name typed (with a stray space). */
	private Dialog forgotPassword(DKLoginActivity login, String name) {
		// The trailing space checks that the dialog receives the name trimmed.
		type(login, "dk_account_input_edit", name + " ");
		click(login, "dk_btn_forgot_pwd");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(ResourceUtil.getViewId(login, "dk_find_pwd_username_edit"));
		assertEquals(name, edit.getText().toString());
		// The left button submits the name.
		dialog.findViewById(ResourceUtil.getViewId(login, "dk_button_left")).performClick();
		return dialog;
	}

	private DKFindPwdHintActivity hint(String name) throws Exception {
		DKLoginActivity login = openLogin();
		Dialog dialog = forgotPassword(login, name);
		// The dialog closes only when the server knows the name; the hint screen then follows.
		await(() -> !dialog.isShowing());
		return next(login, DKFindPwdHintActivity.class);
	}

	@Test
	public void forgotPasswordTellsHowToRecover() throws Exception {
		String name = unique("fp");
		String uid = loginNewUser(name, "secret1");
		loginCodes.clear();
		String phone = bindPhone(openBind(uid));
		// A user with a bound phone is told an SMS was sent to that number; a user without one
		// gets the customer-service hint.
		assertEquals("已下发短信到您的手机" + phone + "， 回复短信即可找回密码。",
				text(hint(name), "dk_find_pwd_hint_text"));

		String other = unique("fq");
		server.addUser(other, "secret1");
		assertEquals("请通过客服电话4000-123-456找回密码.", text(hint(other), "dk_find_pwd_hint_text"));
	}

	@Test
	public void forgotPasswordRefusals() throws Exception {
		DKLoginActivity login = openLogin();
		Dialog dialog = forgotPassword(login, unique("nobody"));
		// For an unknown name the dialog stays open with a toast; an empty name is refused without
		// a request.
		await(() -> "用户名不存在,请重新输入！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		dialog = forgotPassword(login, "");
		assertEquals(str(login, "dk_username_null"), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	private DKReqBindPhoneActivity registerAndAsk() throws Exception {
		DKLoginActivity login = openLogin();
		click(login, "dk_btn_register");
		DKRegisterActivity register = next(login, DKRegisterActivity.class);
		type(register, "dk_account_input_edit_register", unique("reg"));
		type(register, "dk_pwd_input_edit_register", "secret1");
		click(register, "dk_btn_register_comm");
		// Registering starts the bind-phone screen once the server has answered.
		await(() -> shadowOf(register).peekNextStartedActivity() != null);
		return next(register, DKReqBindPhoneActivity.class);
	}

	@Test
	public void bindingPhoneAfterRegisterEndsLogin() throws Exception {
		DKReqBindPhoneActivity bind = registerAndAsk();
		String uid = DkPlatform.getInstance().dkGetLoginUid();
		String phone = bindPhone(bind);
		// The bound phone is recorded both on the server and in the current session.
		assertEquals(phone, server.bindPhoneOf(uid));
		assertEquals(phone, UserSession.getInstance().getCurrentUser().getBindPhone());
	}

	@Test
	public void laterBackOrNoUserEndBindScreen() throws Exception {
		// null stands for the system back key; each way out finishes the screen and reports
		// success once.
		for (String button : new String[] { "dk_btn_bind_phone_later", "dk_btn_back_req_bind_phone", null }) {
			DKReqBindPhoneActivity bind = registerAndAsk();
			if (button == null) {
				bind.onBackPressed();
			} else {
				click(bind, button);
			}
			assertEquals("[1021]", loginCodes.toString());
			assertTrue(bind.isFinishing());
			loginCodes.clear();
		}
		// Without a "userid" extra the screen finishes at once and reports 2002.
		assertTrue(openBind(null).isFinishing());
		assertEquals("[2002]", loginCodes.toString());
	}
}
