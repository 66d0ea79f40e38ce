/*
 * Drives DkPlatform's login and register screens as a user would, against the PlatformStubServer
 * set up by PlatformTestBase. Each test types into views found by resource name, clicks, then uses
 * await to pump the main looper until the asynchronous server answer shows up as a login code, a
 * toast or changed platform state. Saved accounts, remembered logins and session expiry are
 * checked through the same DkPlatform and UserSession singletons the screens write to. Tests that
 * use reinit rely on what init restores from local storage.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mobstat.StatService;
import com.bridetra.platform.manager.UserSession;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.ui.DKLicenceActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.ui.DKRegisterActivity;
import com.bridetra.platform.ui.DKReqBindPhoneActivity;
import com.bridetra.platform.util.ResourceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class DkPlatformLoginTest extends PlatformTestBase {

	@Test
	public void initKeepsSettingsAndTellsStatistics() throws Exception {
		// Clearing mInstance by reflection makes getInstance build a new, uninitialised object;
		// otherwise the instance set up in initPlatform would already hold settings and a context.
		Field instance = DkPlatform.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		DkPlatform fresh = DkPlatform.getInstance();
		assertNull(fresh.getApplicationContext());
		assertNull(fresh.getGameSettings());
		// Before init, paying is refused with the need-init error code instead of opening any
		// screen.
		assertEquals(DkErrorCode.DK_ERROR_CHARGE_NEED_INITCHECK, fresh.dkUniPayForCoin(game, "t", "100", "e", "c", "o"));

		DkPlatformSettings settings = new DkPlatformSettings(DkPlatformSettings.GameCategory.ONLINE_Game, "77", "k", "s");
		fresh.init(RuntimeEnvironment.getApplication(), settings);
		assertEquals(settings, fresh.getGameSettings());
		assertEquals(RuntimeEnvironment.getApplication(), fresh.getApplicationContext());
		// init hands the app id ("77") to StatService as the channel, while the statistics key is
		// a fixed value that does not come from the settings.
		assertEquals("77", StatService.appChannel);
		assertEquals("YOUR_BAIDU_MTJ_APP_KEY", StatService.appKey);
		// RequestBuilder picks up the new settings, so every built request carries "77" as appid.
		assertEquals("77", new JSONObject(RequestBuilder.getInstance().build("a", "b")).getString("appid"));
	}

	@Test
	public void passwordLoginDescribesTheUser() throws Exception {
		String name = unique("alice");
		String uid = server.addUser(name, "secret1");
		DKLoginActivity login = openLogin();
		type(login, "dk_account_input_edit", name);
		type(login, "dk_pwd_input_edit", "secret1");
		click(login, "dk_btn_login");
		// The login request runs off the main thread, so the test polls until the callback from
		// openLogin has recorded success.
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));

		assertTrue(login.isFinishing());
		DkPlatform p = DkPlatform.getInstance();
		assertTrue(p.dkIsLogined());
		assertEquals(uid, p.dkGetLoginUid());
		assertEquals(name, p.dkGetLoginUserName());
		assertFalse(p.dkGetSessionId().isEmpty());
		assertEquals(uid, p.dkGetMyBaseInfo(game).getUid());
		assertEquals(p.dkGetSessionId(), p.dkGetMyBaseInfo(game).getSessionId());
	}

	@Test
	public void loginErrorsAndBack() throws Exception {
		String name = unique("bob");
		server.addUser(name, "secret1");
		DKLoginActivity login = openLogin();
		type(login, "dk_account_input_edit", name);
		type(login, "dk_pwd_input_edit", "wrong1");
		click(login, "dk_btn_login");
		// A wrong password and an unknown name both end in this same toast text.
		await(() -> "用户名或密码错误，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		// Resetting the toast means the next await can only pass on a toast from the second
		// attempt, not the one already shown.
		ShadowToast.reset();
		type(login, "dk_account_input_edit", unique("nobody"));
		click(login, "dk_btn_login");
		await(() -> "用户名或密码错误，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(DkPlatform.getInstance().dkIsLogined());

		// Cleared so that the null check below sees only dialogs opened by the empty-name click.
		ShadowDialog.reset();
		type(login, "dk_account_input_edit", "");
		click(login, "dk_btn_login");
		// An empty account name is refused locally: the field gets the error background and no
		// dialog opens.
		assertTrue(marked(login, "dk_account_input_edit", "dk_editview_account_wrong"));
		assertNull(ShadowDialog.getLatestDialog());

		click(login, "dk_btn_back");
		assertTrue(login.isFinishing());
		// Leaving by the back button reports only the page-destroyed event and no login code.
		assertEquals("[loginPageDestroyed]", events.toString());
	}

	/** The row of the saved-accounts dropdown at the given position. */
	private static View accountRow(DKLoginActivity login, int position) {
		// Opening the fold/unfold control shows the saved-accounts popup; its content is a
		// ListView, and the row is built straight from the adapter with no recycled view.
		click(login, "dk_account_pop_fold_unfold");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void savedAccountLogsInBySession() throws Exception {
		String name = unique("carol");
		String uid = loginNewUser(name, "secret1");
		// Cleared so that the await below waits for this second login and not the one from
		// loginNewUser.
		loginCodes.clear();
		DKLoginActivity login = openLogin();
		View row = accountRow(login, 0);
		row.findViewById(ResourceUtil.getViewId(login, "dk_adapter_item_textview")).performClick();
		assertEquals(name, ((EditText) view(login, "dk_account_input_edit")).getText().toString());
		String shown = ((EditText) view(login, "dk_pwd_input_edit")).getText().toString();
		// Choosing a saved account fills the password field with a leading part of the stored
		// session id rather than a password.
		assertTrue(DkPlatform.getInstance().dkGetSessionId().startsWith(shown));
		click(login, "dk_btn_login");
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
		assertEquals(uid, DkPlatform.getInstance().dkGetLoginUid());
	}

	@Test
	public void unknownSessionAsksReloginAndRowDeleteRemoves() throws Exception {
		String uid = loginNewUser(unique("dave"), "secret1");
		String other = loginNewUser(unique("erin"), "secret1");
		// Row 0 holds the most recent login, erin, whose server sessions are now expired.
		server.expireSessions(other);
		DKLoginActivity login = openLogin();
		accountRow(login, 0).findViewById(ResourceUtil.getViewId(login, "dk_adapter_item_textview")).performClick();
		click(login, "dk_btn_login");
		String relogin = login.getString(ResourceUtil.getStringId(login, "dk_need_relogin"));
		await(() -> relogin.equals(ShadowToast.getTextOfLatestToast()));
		// After the server refuses the session, the saved account is dropped from UserSession and
		// the platform is fully logged out.
		assertNull(UserSession.getInstance().find(other));
		DkPlatform p = DkPlatform.getInstance();
		assertFalse(p.dkIsLogined());
		assertNull(p.dkGetLoginUid());
		assertNull(p.dkGetSessionId());

		// erin's row is gone, so row 0 is now dave's; its delete icon removes that saved account.
		accountRow(login, 0).findViewById(ResourceUtil.getViewId(login, "dK_adaper_item_delete")).performClick();
		assertNull(UserSession.getInstance().find(uid));
		// With the account deleted, a fresh init has nothing to restore.
		reinit();
		assertFalse(p.dkIsLogined());
	}

	private DKRegisterActivity openRegister() {
		DKLoginActivity login = openLogin();
		click(login, "dk_btn_register");
		return next(login, DKRegisterActivity.class);
	}

	@Test
	public void registerLogsInAndAsksToBindPhone() throws Exception {
		String name = unique("frank");
		DKRegisterActivity register = openRegister();
		// Unchecking and then checking makes the change listener run with true, which switches the
		// field to a visible-password input type.
		CheckBox show = (CheckBox) view(register, "dk_user_show_passord");
		show.setChecked(false);
		show.setChecked(true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				((EditText) view(register, "dk_pwd_input_edit_register")).getInputType());
		type(register, "dk_account_input_edit_register", name);
		type(register, "dk_pwd_input_edit_register", "secret1");
		click(register, "dk_btn_register_comm");
		// The test waits on login state and not on loginCodes, because after registering the
		// success code is reported only when the bind-phone screen ends (see ThirdPartyLoginTest).
		await(() -> DkPlatform.getInstance().dkIsLogined());
		assertEquals(name, DkPlatform.getInstance().dkGetLoginUserName());
		DKReqBindPhoneActivity bind = next(register, DKReqBindPhoneActivity.class);
		// The bind-phone screen gets the new uid in its "userid" extra.
		assertEquals(DkPlatform.getInstance().dkGetLoginUid(), bind.getIntent().getStringExtra("userid"));
	}

	@Test
	public void registerRefusals() throws Exception {
		String taken = unique("gina");
		server.addUser(taken, "secret1");
		DKRegisterActivity register = openRegister();
		type(register, "dk_account_input_edit_register", taken);
		type(register, "dk_pwd_input_edit_register", "secret1");
		((CheckBox) view(register, "dk_user_checkbox_register")).setChecked(false);
		click(register, "dk_btn_register_comm");
		assertEquals("注册前请先同意《注册协议》！", ShadowToast.getTextOfLatestToast());

		((CheckBox) view(register, "dk_user_checkbox_register")).setChecked(true);
		click(register, "dk_btn_register_comm");
		// For a taken name the server's answer leads to a toast that starts with the
		// dk_username_cover text and contains the name with 1 appended.
		await(() -> ShadowToast.getTextOfLatestToast().contains(taken + "1"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
				register.getString(ResourceUtil.getStringId(register, "dk_username_cover"))));

		// An 11-digit name is refused locally, with no await, before any request is sent.
		type(register, "dk_account_input_edit_register", "13800001111");
		click(register, "dk_btn_register_comm");
		assertEquals(register.getString(ResourceUtil.getStringId(register, "dk_username_digit_11")),
				ShadowToast.getTextOfLatestToast());
		assertFalse(DkPlatform.getInstance().dkIsLogined());

		click(register, "dk_btn_agreement_licence");
		next(register, DKLicenceActivity.class);
	}

	/**
	 * Re-runs init with the current settings so a test can see which login state init restores
	 * from storage.
	 */
	private void reinit() {
		DkPlatform.getInstance().init(RuntimeEnvironment.getApplication(), DkPlatform.getInstance().getGameSettings());
	}

	@Test
	public void logoutWipeAndRememberedLogin() throws Exception {
		String name = unique("hank");
		server.addUser(name, "secret1");
		DKLoginActivity login = openLogin();
		((CheckBox) view(login, "dk_user_login_checkbox")).setChecked(false);
		type(login, "dk_account_input_edit", name);
		type(login, "dk_pwd_input_edit", "secret1");
		click(login, "dk_btn_login");
		await(() -> DkPlatform.getInstance().dkIsLogined());
		reinit();
		assertFalse(DkPlatform.getInstance().dkIsLogined());

		String remembered = unique("ivy");
		// Logged in with the box left as the screen sets it, the user is restored by init, and
		// both dkLogout and dkWipeUserLoginInfo then stop that.
		loginNewUser(remembered, "secret1");
		reinit();
		assertEquals(remembered, DkPlatform.getInstance().dkGetLoginUserName());
		DkPlatform.getInstance().dkLogout(game);
		assertFalse(DkPlatform.getInstance().dkIsLogined());

		loginNewUser(unique("jack"), "secret1");
		DkPlatform.getInstance().dkWipeUserLoginInfo();
		assertFalse(DkPlatform.getInstance().dkIsLogined());
		reinit();
		assertFalse(DkPlatform.getInstance().dkIsLogined());
	}
}
