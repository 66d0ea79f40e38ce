/*
 * Robolectric tests of the account page that dkAccountManager opens: showing the user, binding and
 * changing a phone, changing the password, and leaving by service call, back or logout. Each test
 * logs in a fresh user, drives views by resource name and waits on toasts, the finishing flag or
 * the server double, which also supplies the verify codes the screen never stores.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bridetra.platform.manager.UserSession;
import com.bridetra.platform.request.AccountRequestManager;
import com.bridetra.platform.request.OnRegisterListener;
import com.bridetra.platform.ui.DKAccountManagerActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.util.LocalStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountManagerTest extends PlatformTestBase {
	private static final String BIND = "dk_btn_bind_or_modify_phone_account_manager", PHONE = "dk_phone_edit_account_manager",
			GET = "dk_bind_phone_get_verify_code_account_manager", CODE = "dk_verify_bind_phone_edit_account_manager",
			COMMIT = "dk_btn_commit_account_manager", PWD = "dk_btn_modify_pwd_account_manager",
			OLD = "dk_account_manager_pre_pwd", NEW = "dk_account_manager_new_pwd",
			CHECK = "dk_account_manager_check_new_pwd", SEND_PWD = "dk_btn_commit_modify_pwd",
			TITLE = "dk_title_account_manager", BACK = "dk_btn_back_account_manager";

	private static String phone() {
		// Makes an 11-digit number starting 1474 from unique's text, zero-padded to seven digits;
		// e.g. a unique value of 42 gives 14740000042, so unique must return digits that fit an
		// int.
		return String.format("1474%07d", Integer.parseInt(unique("")));
	}

	private DKAccountManagerActivity open() {
		// The page is reached the way a game reaches it, then the started screen is taken from
		// game.
		DkPlatform.getInstance().dkAccountManager(game);
		return next(game, DKAccountManagerActivity.class);
	}

	private static void toast(String text) throws Exception {
		// Waits for this exact text as the latest toast, then resets, so a later check cannot
		// match the same toast again.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Types the phone, asks for a code and returns the one sent to the phone; the screen keeps only its time. */
	private static String code(Activity a, String phoneId, String phone, String getId, String key) throws Exception {
		// Clearing the time key first makes the await below wait for this request's write rather
		// than pass on an earlier one.
		LocalStorage.getInstance(a).remove(key + "_last_accesstime");
		type(a, phoneId, phone);
		click(a, getId);
		await(() -> !LocalStorage.getInstance(a).get(key + "_last_accesstime").equals(""));
		assertEquals("", LocalStorage.getInstance(a).get(key));
		return server.lastVerifyCode(phone);
	}

	@Test
	public void accountPageShowsTheUser() throws Exception {
		String name = unique("amy");
		String uid = loginNewUser(name, "secret1");
		DKAccountManagerActivity a = open();
		assertEquals(uid, a.getIntent().getStringExtra("userid"));
		assertEquals(DkPlatform.getInstance().dkGetSessionId(), a.getIntent().getStringExtra("sessionid"));
		assertEquals(name, text(a, "dk_account_account_manager"));
		// With no phone bound, the unbound label, the bind hint and the bind wording on the button
		// all show.
		assertEquals("未绑定", text(a, "dk_phone_account_manager"));
		assertEquals(View.VISIBLE, view(a, "dk_bind_phone_hint_account_manager").getVisibility());
		assertEquals(str(a, "dk_btn_string_bind_phone"), text(a, BIND));
		assertEquals(View.VISIBLE, view(a, PWD).getVisibility());

		// After a third-party login, a newly opened page hides the password button.
		AccountRequestManager.getInstance().loginByThirdParty(unique("t"), "token", 3, new OnRegisterListener() {
			public void onSuccess(int id, Object result) {
				events.add("third");
			}

			public void onFailure(int id, int code, String msg) {
			}
		});
		await(() -> events.contains("third"));
		assertEquals(View.GONE, view(open(), PWD).getVisibility());

		// With login info wiped, dkAccountManager starts no screen at all.
		DkPlatform.getInstance().dkWipeUserLoginInfo();
		DkPlatform.getInstance().dkAccountManager(game);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void bindPhone() throws Exception {
		String uid = loginNewUser(unique("ben"), "secret1");
		DKAccountManagerActivity a = open();
		click(a, BIND);
		// A number the screen rejects draws a toast and marks the field.
		type(a, PHONE, "23800001111");
		click(a, GET);
		toast("请输入正确的手机号！");
		assertTrue(marked(a, PHONE, "dk_editview_account_wrong"));

		String phone = phone();
		String code = code(a, PHONE, phone, GET, "dk_bind_phone_verifycode");
		TextView get = (TextView) view(a, GET);
		// Right after a request the button is disabled and counts down from 60; idling 61 seconds
		// of main-looper time re-enables it.
		assertFalse(get.isEnabled());
		assertEquals(str(a, "dk_get_verify_code_again") + "(60)", get.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(get.isEnabled());

		// Picks a wrong code that cannot equal the real one.
		type(a, CODE, code.equals("000000") ? "111111" : "000000");
		click(a, COMMIT);
		toast(str(a, "dk_verifycode_error"));
		assertTrue(marked(a, CODE, "dk_editview_account_wrong"));
		// The right code with a different phone is still refused, so a code only counts for the
		// phone it was sent to.
		type(a, CODE, code);
		type(a, PHONE, phone());
		click(a, COMMIT);
		toast("手机号与验证码不匹配，请重新输入");
		type(a, PHONE, phone);
		click(a, COMMIT);
		// Success finishes the page, stores the phone on the server and returns to the game
		// activity with the clear-top flag alone.
		await(() -> a.isFinishing());
		assertEquals(phone, server.bindPhoneOf(uid));
		assertTrue(DkPlatform.getInstance().dkHadBindPhoneNumber(game));
		Intent back = shadowOf(game).getNextStartedActivity();
		assertEquals(Activity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());

		// A second user asking for a code for the bound phone is refused and the button stays
		// enabled, so no countdown starts.
		loginNewUser(unique("ben"), "secret1");
		DKAccountManagerActivity other = open();
		click(other, BIND);
		type(other, PHONE, phone);
		click(other, GET);
		toast("该手机号已绑定其他账号！");
		assertTrue(view(other, GET).isEnabled());
	}

	private void bind(String phone) throws Exception {
		DKAccountManagerActivity a = open();
		click(a, BIND);
		type(a, CODE, code(a, PHONE, phone, GET, "dk_bind_phone_verifycode"));
		click(a, COMMIT);
		await(() -> a.isFinishing());
	}

	@Test
	public void changeBoundPhone() throws Exception {
		String uid = loginNewUser(unique("cat"), "secret1");
		String old = phone();
		bind(old);
		DKAccountManagerActivity a = open();
		// A bound phone is shown and the bind hint goes invisible rather than gone.
		assertEquals(old, text(a, "dk_phone_account_manager"));
		assertEquals(View.INVISIBLE, view(a, "dk_bind_phone_hint_account_manager").getVisibility());
		click(a, BIND);
		String prePhone = "dk_phone_edit_account_manager_mofidy_phone";
		String preGet = "dk_bind_phone_get_verify_code_account_manager_modify_phone";
		// Changing starts on the old phone; any other number is rejected there.
		type(a, prePhone, phone());
		click(a, preGet);
		toast("请输入正确的手机号！");
		assertTrue(marked(a, prePhone, "dk_editview_account_wrong"));

		// Old and new phone codes are tracked under separate storage keys, so each needs its own
		// request.
		String preCode = code(a, prePhone, old, preGet, "dk_modify_phone_verifycode_for_pre_phone");
		type(a, "dk_pre_verifycode_account_manager", preCode.equals("000000") ? "111111" : "000000");
		click(a, "dk_btn_next_step_account_manager_modify_phone");
		toast(str(a, "dk_verifycode_error"));
		type(a, "dk_pre_verifycode_account_manager", preCode);
		click(a, "dk_btn_next_step_account_manager_modify_phone");
		await(() -> view(a, "dk_modify_bind_phone_account_manager").getVisibility() == View.VISIBLE);
		String neu = phone();
		type(a, "dk_new_verifycode_account_manager", code(a, "dk_phone_edit_account_manager_mofidy_phone_1", neu,
				"dk_bind_phone_get_verify_code_account_manager_modify_phone_1", "dk_modify_phone_verifycode_for_new_phone"));
		click(a, "dk_btn_next_step_account_manager_modify_phone_1");
		await(() -> a.isFinishing());
		assertEquals(neu, server.bindPhoneOf(uid));
		// The local session's user carries the new phone too, not only the server.
		assertEquals(neu, UserSession.getInstance().getCurrentUser().getBindPhone());
	}

	@Test
	public void changePassword() throws Exception {
		String name = unique("dan");
		loginNewUser(name, "secret1");
		DKAccountManagerActivity a = open();
		click(a, PWD);
		// An empty old password fails first and marks the old field.
		click(a, SEND_PWD);
		toast(str(a, "dk_password_null"));
		assertTrue(marked(a, OLD, "dk_editview_account_wrong"));
		// A five-character old password is refused with the old-password error, while the wrong
		// seven-character one further down gets a different refusal.
		type(a, OLD, "abc12");
		type(a, NEW, "secret2");
		click(a, SEND_PWD);
		toast(str(a, "dk_pre_pwd_error"));
		type(a, OLD, "secret1");
		// New passwords of 17 characters fail the rule and 16 pass; the confirmation must then
		// match exactly.
		type(a, NEW, "abcdefghijklmno17");
		click(a, SEND_PWD);
		toast(str(a, "dk_new_pwd_rule_error"));
		type(a, NEW, "abcdefghijklmn16");
		type(a, CHECK, "abcdefghijklmn15");
		click(a, SEND_PWD);
		toast(str(a, "dk_new_pwd_check_error"));
		type(a, CHECK, "abcdefghijklmn16");
		type(a, OLD, "wrong12");
		click(a, SEND_PWD);
		toast("修改密码失败，原密码输入不正确！");
		type(a, OLD, "secret1");
		click(a, SEND_PWD);
		toast("修改密码成功!");
		assertTrue(a.isFinishing());

		// Afterwards the old password no longer logs in and the new one does.
		DKLoginActivity login = openLogin();
		type(login, "dk_account_input_edit", name);
		type(login, "dk_pwd_input_edit", "secret1");
		click(login, "dk_btn_login");
		toast("用户名或密码错误，请重试！");
		type(login, "dk_pwd_input_edit", "abcdefghijklmn16");
		click(login, "dk_btn_login");
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
	}

	@Test
	public void logoutBackAndServiceCall() throws Exception {
		loginNewUser(unique("eve"), "secret1");
		DKAccountManagerActivity a = open();
		// The service number is dialled with ACTION_CALL to tel: plus the dk_kf_tel_2 string.
		click(a, "tv_kf_call_02_account_manager");
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + str(a, "dk_kf_tel_2"), call.getDataString());

		click(a, PWD);
		assertEquals("修改密码", text(a, TITLE));
		// Back from the password view restores the account title and hides that view.
		click(a, BACK);
		assertEquals("帐户管理", text(a, TITLE));
		assertEquals(View.GONE, view(a, "dk_modify_pwd_account_manager").getVisibility());
		click(a, BIND);
		// Back from the bind view first returns to the account info; only a second back finishes
		// the page.
		a.onBackPressed();
		assertEquals(View.VISIBLE, view(a, "dk_account_info_account_manager").getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		a = open();
		// Logout ends the login at once and leaves exactly one logout event; the page finishes
		// later, so the main looper is idled 200 ms.
		click(a, "dk_logout_account_manager");
		assertFalse(DkPlatform.getInstance().dkIsLogined());
		assertEquals("[logout]", events.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(a.isFinishing());
	}
}
