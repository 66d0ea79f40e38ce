/*
 * Tests drive the DkPlatform singleton against the test server for three areas: app-version checks
 * and their result codes, login with a uid and session id kept from an earlier run, and login
 * status, screen orientation and the listeners the platform hands to its screens. The codes list
 * is state shared by the helpers, and versionUpdate clears it before each check. useApp re-inits
 * the singleton for one app id, so a test picks its app before it checks. versionUpdate waits
 * until either a code arrives or a dialog shows. choose builds on it: it clicks one dialog button
 * and expects exactly one code, which lets a test run several checks in a row.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.bridetra.platform.entry.DkLoginStatus;
import com.bridetra.platform.entry.DkNewAppVersionInfo;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.DKAccountManagerActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.util.DkUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class VersionAndApiTest extends PlatformTestBase {
	/**
	 * Result codes from the version callbacks, in arrival order. Assertions compare its toString,
	 * such as "[code]", so a duplicate or extra code fails them.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();

	/** Inits the platform with a fresh app id that the server knows; returns it. */
	private String useNewApp() {
		String app = unique("app");
		// The test only needs the app to exist: for an unknown app id the server answers
		// checkVersion with its unknown-app error instead of version fields.
		server.addApp(app, 10, "金币");
		useApp(app);
		return app;
	}

	private void useApp(String app) {
		// Re-inits the singleton; key and secret are fixed, so only the app id differs between
		// checks.
		DkPlatform.getInstance().init(RuntimeEnvironment.getApplication(), new DkPlatformSettings(
				DkPlatformSettings.GameCategory.ONLINE_Game, app, "key", "secret"));
	}

	/** Runs dkAppVersionUpdate; returns the dialog when one shows, else null once the code arrived. */
	private AlertDialog versionUpdate() throws Exception {
		codes.clear();
		// Without the reset, getLatestAlertDialog could return a dialog from an earlier check, and
		// the wait below would end at once.
		ShadowAlertDialog.reset();
		DkPlatform.getInstance().dkAppVersionUpdate(game, (code, t) -> codes.add(t));
		// Whichever comes first ends the wait. A code with no dialog means no choice is asked, and
		// the method returns null; a dialog means the user must choose.
		await(() -> !codes.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private int choose(int button) throws Exception {
		AlertDialog dialog = versionUpdate();
		// A check that shows no dialog makes this throw NullPointerException, so choose only suits
		// versions the server reports as newer.
		dialog.getButton(button).performClick();
		await(() -> !codes.isEmpty());
		// One click must give exactly one code; a second callback would fail here.
		assertEquals(1, codes.size());
		return codes.get(0);
	}

	@Test
	public void recommendedUpdateAsksAndOpensDownload() throws Exception {
		String app = useNewApp();
		int current = DkUtils.getAppVersionCode(game);
		// current + 1 makes the server's version newer, and forced false makes it a recommended
		// update, so a dialog asks.
		server.setNewestVersion(app, current + 1, "2.5", 3145728, "http://dl.example/g.apk", false);
		AlertDialog dialog = versionUpdate();
		String message = shadowOf(dialog).getMessage().toString();
		// The size is checked as DkUtils formats 3145728, so the assertion does not depend on how
		// sizes are written.
		assertTrue(message, message.contains("2.5") && message.contains(DkUtils.formatFileSize("3145728")));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !codes.isEmpty());
		// Confirming starts an ACTION_VIEW intent on the game activity, with the download URL as
		// its data.
		Intent download = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://dl.example/g.apk", download.getDataString());
		assertEquals("[" + DkErrorCode.UPDATESTATUS_APP_RECOMMAND_UPDATE + "]", codes.toString());

		// The server still holds the newer version, so a fresh check shows the dialog again;
		// declining gives the cancel code and starts no activity.
		assertEquals(DkErrorCode.UPDATESTATUS_CANCEL_RECOMMEND_UPDATE, choose(DialogInterface.BUTTON_NEGATIVE));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void versionUpdateOutcomes() throws Exception {
		String app = useNewApp();
		int current = DkUtils.getAppVersionCode(game);
		// Same version code as the installed app: the server answers hasnew 0, so no dialog shows
		// and the only code is UPDATESTATUS_NONE.
		server.setNewestVersion(app, current, "1.0", 10, "http://dl.example/same.apk", true);
		assertNull(versionUpdate());
		assertEquals("[" + DkErrorCode.UPDATESTATUS_NONE + "]", codes.toString());

		server.setNewestVersion(app, current + 2, "3.0", 10, "http://dl.example/f.apk", true);
		// Each choose runs a fresh check of the forced version current + 2; confirming and
		// declining give the two forced-update codes.
		assertEquals(DkErrorCode.UPDATESTATUS_APP_FORCES_UPDATE, choose(DialogInterface.BUTTON_POSITIVE));
		assertEquals(DkErrorCode.UPDATESTATUS_CANCEL_FORCES_UPDATE, choose(DialogInterface.BUTTON_NEGATIVE));

		// An app id the server never registered gives UPDATESTATUS_APP_NOT_EXIST and no dialog.
		useApp(unique("unknownApp"));
		assertNull(versionUpdate());
		assertEquals("[" + DkErrorCode.UPDATESTATUS_APP_NOT_EXIST + "]", codes.toString());

		serverDown();
		try {
			assertNull(versionUpdate());
		} finally {
			// Re-points the JVM's HTTP proxy at the server even when the assertion throws, so
			// later tests are not left with what serverDown set.
			server.useAsProxy();
		}
		assertEquals("[" + DkErrorCode.UPDATESTATUS_CHECK_FAILURE + "]", codes.toString());
	}

	@Test
	public void checkVersionUpdateHandsOverTheAnswer() throws Exception {
		String app = useNewApp();
		int newer = DkUtils.getAppVersionCode(game) + 1;
		server.setNewestVersion(app, newer, "2.1", 2048, "http://dl.example/c.apk", true);
		List<DkNewAppVersionInfo> infos = new ArrayList<DkNewAppVersionInfo>();
		// dkCheckVersionUpdate shows no dialog. It hands the answer to the caller with code
		// UPDATESTATUS_NONE, even though a forced update exists; the update details travel in the
		// info object.
		DkPlatform.getInstance().dkCheckVersionUpdate(game, (code, info) -> {
			codes.add(code);
			infos.add(info);
		});
		await(() -> !infos.isEmpty());
		DkNewAppVersionInfo info = infos.get(0);
		assertEquals("[" + DkErrorCode.UPDATESTATUS_NONE + "]", codes.toString());
		assertTrue(info.hasNewVersion() && info.isForceUpdate());
		assertEquals("2.1 " + newer + " 2048 http://dl.example/c.apk",
				info.getVersionName() + " " + info.getVersionCode() + " " + info.getFileSize() + " "
						+ info.getDownloadUrl());
	}

	@Test
	public void preApiLoginUsesOldAccountOrOpensPage() throws Exception {
		String uid = loginNewUser(unique("kim"), "secret1");
		String token = DkPlatform.getInstance().dkGetSessionId();
		// With the local login wiped, the success below can only come from the uid and session id
		// passed in.
		DkPlatform.getInstance().dkWipeUserLoginInfo();
		loginCodes.clear();
		DkPlatform.getInstance().dkLoginSupportPreApi(game, code -> loginCodes.add(code), uid, token, true);
		await(() -> !loginCodes.isEmpty());
		assertEquals("[" + DkErrorCode.DK_LOGIN_SUCCESS + "]", loginCodes.toString());
		assertEquals(uid, DkPlatform.getInstance().dkGetLoginUid());
		assertNull(shadowOf(game).getNextStartedActivity());

		// An empty uid with a null session id opens the login page instead.
		DkPlatform.getInstance().dkLoginSupportPreApi(game, code -> loginCodes.add(code), "", null, false);
		next(game, DKLoginActivity.class);

		DkPlatform.getInstance().dkWipeUserLoginInfo();
		// Removing the uid's sessions on the server makes the stored session id fail. The platform
		// then opens the login page and stays logged out, and the earlier success stays the only
		// code.
		server.expireSessions(uid);
		DkPlatform.getInstance().dkLoginSupportPreApi(game, code -> loginCodes.add(code), uid, token, false);
		await(() -> shadowOf(game).peekNextStartedActivity() != null);
		next(game, DKLoginActivity.class);
		assertFalse(DkPlatform.getInstance().dkIsLogined());
		assertEquals(1, loginCodes.size());
	}

	@Test
	public void loginStatusAndLandscapeScreens() throws Exception {
		DkPlatform p = DkPlatform.getInstance();
		String uid = loginNewUser(unique("lee"), "secret1");
		assertEquals(DkLoginStatus.DK_LOGIN_STATUS_LOGINED, p.dkGetLoginStatus(uid));
		// The status belongs to a uid: another uid, or null, reads as not logged in while this
		// user is logged in.
		assertEquals(DkLoginStatus.DK_LOGIN_STATUS_NOT_LOGINED, p.dkGetLoginStatus(uid + "0"));
		assertEquals(DkLoginStatus.DK_LOGIN_STATUS_NOT_LOGINED, p.dkGetLoginStatus(null));
		p.dkLogout(game);
		assertEquals(DkLoginStatus.DK_LOGIN_STATUS_NOT_LOGINED, p.dkGetLoginStatus(uid));

		// The login page is portrait until dkSetScreenOrientation asks for landscape; the
		// landscape page must still have its login button.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, openLogin().getRequestedOrientation());
		p.dkSetScreenOrientation(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
		DKLoginActivity login = openLogin();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, login.getRequestedOrientation());
		view(login, "dk_btn_login");
	}

	/** Session refused in the pay center, logout in the account manager, back on the login page. */
	private void platformEvents() throws Exception {
		loginCodes.clear();
		String uid = loginNewUser(unique("max"), "secret1");
		server.expireSessions(uid);
		DkPlatform.getInstance().dkUniPayForCoin(game, "gems", "100", "e", "c", "o1");
		ChargeCenterActivity charge = next(game, ChargeCenterActivity.class);
		// The charge center finishes by itself once the server refuses the expired session.
		await(charge::isFinishing);
		DkPlatform.getInstance().dkAccountManager(game);
		click(next(game, DKAccountManagerActivity.class), "dk_logout_account_manager");
		click(openLogin(), "dk_btn_back");
	}

	@Test
	public void listenersSetThroughThePlatformHearTheScreens() throws Exception {
		platformEvents();
		// The order follows the steps in platformEvents: the refused session, leaving the charge
		// center, logout in the account manager, then closing the login page with its back button.
		assertEquals("[sessionInvalid, background, logout, loginPageDestroyed]", events.toString());

		events.clear();
		DkPlatform p = DkPlatform.getInstance();
		// Setting each listener to null must silence it, so the same flow then records no events.
		p.dkSetExitPlatformListener(null);
		p.dkSetSessionInvalideListener(null);
		p.dkSetOnUserLogoutListener(null);
		p.dkSetOnLoginPageDestroyedListener(null);
		platformEvents();
		assertEquals("[]", events.toString());
	}
}
