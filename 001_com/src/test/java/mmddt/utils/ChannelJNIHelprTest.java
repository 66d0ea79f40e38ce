/*
 * Checks ChannelJNIHelpr as a two-way bridge. The receiveJNICall methods and the other game-facing
 * calls are forwarded to the listener given to initHelp. The result methods reach the native side,
 * which a shadow replaces here by recording what each one receives. setUp installs a fresh
 * activity and a recording proxy as the listener before every test, and the URL and settings calls
 * are checked through the activities they start on that activity.
 */
package mmddt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"mmddt.utils"}, shadows = ChannelJNIHelprTest.ShadowChannelJNIHelpr.class)
public class ChannelJNIHelprTest {
	/** Stands in for the game's native code: records what each native result receives. */
	@Implements(ChannelJNIHelpr.class)
	public static class ShadowChannelJNIHelpr {
		/**
		 * Static, so it outlives a single test; setUp clears it, and the assertions compare it in
		 * call order.
		 */
		static final List<String> got = new ArrayList<>();
		@Implementation protected static void loginResualt(int t, String id, String name) { got.add("login " + t + " " + id + " " + name); }
		@Implementation protected static void logoutResualt(Boolean ok) { got.add("logout " + ok); }
		@Implementation protected static void logoInitResualt(Boolean ok) { got.add("init " + ok); }
		@Implementation protected static void networkStatus(int s) { got.add("network " + s); }
		@Implementation protected static void isLoginResualt(int s) { got.add("isLogin " + s); }
		@Implementation protected static void deviceInfo(String s) { got.add("device " + s); }
	}

	private final List<String> calls = new ArrayList<>();
	private Activity activity;

	@Before
	public void setUp() {
		ShadowChannelJNIHelpr.got.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A dynamic proxy stands in for any listener: each call logs the method name, followed by
		// Arrays.toString of its arguments when there are any, so doPurshase(9.5f, "gem") logs
		// "doPurshase[9.5, gem]".
		ChannelJNIHelpr.initHelp((ChannelJNIHelpr.ChannelJNIHelpListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ChannelJNIHelpr.ChannelJNIHelpListener.class},
				(p, m, a) -> {
					calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return null;
				}), activity);
	}

	@Test
	public void bridgesGameAndListener() {
		// initHelp is expected to set FLAG_KEEP_SCREEN_ON on the activity's window; the mask
		// isolates that one bit from the other window flags.
		assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ChannelJNIHelpr.receiveJNICallInitSDK();
		ChannelJNIHelpr.receiveJNICallLogin();
		ChannelJNIHelpr.receiveJNICallLogout();
		ChannelJNIHelpr.receiveJNICallIsLogin();
		ChannelJNIHelpr.receiveJNICallPurshase(9.5f, "gem");
		ChannelJNIHelpr.receiveJNICallShowInfo();
		ChannelJNIHelpr.showAnnounceWebView("http://a.b/n");
		ChannelJNIHelpr.doInsertUserIDAndAreaToShGame("u1", "s2");
		// Calls without arguments log only the method name, so the forwarding order must match the
		// calls above exactly.
		assertEquals(Arrays.asList("initSDK", "doLogin", "doLogout", "doIslogin", "doPurshase[9.5, gem]",
				"ShowInfo", "showAnnounceWebView[http://a.b/n]", "insertRoleIDAndAreaIDToSohaSDK[u1, s2]"), calls);

		// The network and device checks answer through the shadowed native methods with the values
		// MMDDTUtils computes, so the expected device entry is built from the same checkDevice
		// call.
		ChannelJNIHelpr.receiveJNICallCheckNetwork();
		ChannelJNIHelpr.receiveJNICallCheckDeviceInfo();
		ChannelJNIHelpr.onLoginSuccess(1, "u1", "Ann");
		ChannelJNIHelpr.onLogout(true);
		ChannelJNIHelpr.onIslogin(10);
		ChannelJNIHelpr.onLogoInit(false);
		// Robolectric's default network: mobile connected, Wi-Fi not
		assertEquals(Arrays.asList("network 102",
				"device " + new MMDDTUtils().checkDevice(), "login 1 u1 Ann", "logout true", "isLogin 10",
				"init false"), ShadowChannelJNIHelpr.got);

		ChannelJNIHelpr.receiveJNICallShowURL("http://a.b/c");
		// A URL opens as an ACTION_VIEW intent whose data is the parsed URI.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://a.b/c"), view.getData());
	}

	@Test
	public void opensWifiAndWirelessSettings() {
		ChannelJNIHelpr.receiveJNICallOpenWifiSetting();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		ChannelJNIHelpr.receiveJNICallOpenWirelessSetting();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void emptyOrNullUrlStartsNothing() {
		// Both an empty string and null are expected to be ignored without starting any activity.
		ChannelJNIHelpr.receiveJNICallShowURL("");
		ChannelJNIHelpr.receiveJNICallShowURL(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
