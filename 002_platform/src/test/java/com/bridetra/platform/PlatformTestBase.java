/*
 * Gives every test a game Activity with DkPlatform initialised against one shared
 * PlatformStubServer that the SDK reaches as its HTTP proxy, plus helpers that act as a user on
 * the SDK's screens. initPlatform runs before each test: it restores the proxy and the app entry,
 * re-inits the platform and registers listeners that append a name to events, while login results
 * from openLogin go to loginCodes. Any step that reaches the server must be followed by await,
 * which runs the main looper until the answer has been handled. View lookups go through
 * ResourceUtil by resource name and fail the test if the view is missing.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.view.ClickGuard;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.PlatformStubServer;

/** A game that inits DkPlatform against the stand-in server, and what a user does on the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestBase {
	/**
	 * Must match both the id passed to init and the app registered on the server.
	 */
	protected static final String APP_ID = "100";
	/**
	 * Static, so names stay unique across all tests in the JVM, since the shared server keeps
	 * every account it has made.
	 */
	private static final AtomicInteger names = new AtomicInteger();
	/**
	 * Started once and kept for the whole run; every test shares its users and balances.
	 */
	protected static PlatformStubServer server;
	protected final List<Integer> loginCodes = new ArrayList<Integer>();
	protected final List<String> events = new ArrayList<String>();
	protected Activity game;

	@Before
	public void initPlatform() throws Exception {
		if (server == null) {
			// Port 0 lets the system choose a free port.
			server = PlatformStubServer.start(0);
		}
		// Called on every run so a proxy left pointing at a closed port by serverDown cannot leak
		// into the next test.
		server.useAsProxy();
		// Sets the ratio back to 10, because some tests register the app with another ratio.
		server.addApp(APP_ID, 10, "金币");
		DkPlatform.getInstance().init(RuntimeEnvironment.getApplication(), new DkPlatformSettings(
				DkPlatformSettings.GameCategory.ONLINE_Game, APP_ID, "key100", "secret100"));
		DkProCallbackListener.setOnLoginProcessListener(null);
		DkPlatform p = DkPlatform.getInstance();
		p.dkSetExitPlatformListener(() -> events.add("background"));
		p.dkSetSessionInvalideListener(() -> events.add("sessionInvalid"));
		p.dkSetOnUserLogoutListener(() -> events.add("logout"));
		p.dkSetOnLoginPageDestroyedListener(() -> events.add("loginPageDestroyed"));
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	protected static String unique(String prefix) {
		// For example, the first call with "alice" returns "alice1".
		return prefix + names.incrementAndGet();
	}

	/** The screen the given activity started last, created and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, and the screen is built
		// from that same intent so its extras arrive.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected DKLoginActivity openLogin() {
		DkPlatform.getInstance().dkLogin(game, code -> loginCodes.add(code));
		return next(game, DKLoginActivity.class);
	}

	/** Logs a new user in through the login page; returns its uid. */
	protected String loginNewUser(String name, String password) throws Exception {
		String uid = server.addUser(name, password);
		DKLoginActivity login = openLogin();
		type(login, "dk_account_input_edit", name);
		type(login, "dk_pwd_input_edit", password);
		click(login, "dk_btn_login");
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
		return uid;
	}

	protected static View view(Activity a, String id) {
		View v = a.findViewById(ResourceUtil.getViewId(a, id));
		assertTrue(id, v != null);
		return v;
	}

	protected static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	protected static String str(Activity a, String name) {
		return a.getString(ResourceUtil.getStringId(a, name));
	}

	/** Whether the view's background is the named drawable. */
	protected static boolean marked(Activity a, String id, String drawable) {
		// Drawables loaded from the same resource share one ConstantState, so the comparison
		// detects which drawable is set as the background.
		return view(a, id).getBackground().getConstantState() == a.getResources()
				.getDrawable(ResourceUtil.getDrawableId(a, drawable)).getConstantState();
	}

	/** Points the SDK at a closed port until server.useAsProxy(). */
	protected static void serverDown() throws Exception {
		// The socket is closed before the SDK connects, so the proxy port points at a port where
		// nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	protected static void type(Activity a, String id, String text) {
		((EditText) view(a, id)).setText(text);
	}

	protected static void click(Activity a, String id) {
		ClickGuard.getInstance().ignoreNextClick();
		view(a, id).performClick();
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// The test fails after 10 seconds; the condition is checked after each idle, so a
		// condition that is already true returns after one pass.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
