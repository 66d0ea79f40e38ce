/*
 * Runs GameActivity end to end under Robolectric. It starts the server on a free port and routes
 * the JVM's HTTP through it, then adds a user. Creating the activity inits the platform and starts
 * the login page, which the test builds from the captured intent. It fills in the name and
 * password, taps login, waits for the login, logs out and stops the server.
 */
package com.bridetra.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.util.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlatformStubServer;

/** Runs the example game under Robolectric against the stand-in server: a user logs in, then out. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Port 0 lets the server take a free port.
		PlatformStubServer server = PlatformStubServer.start(0);
		server.useAsProxy();
		server.addUser("player1", "secret1");
		// setup runs onCreate, so the login intent that dkLogin started is already waiting in the
		// shadow.
		Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		Intent page = shadowOf(game).getNextStartedActivity();
		DKLoginActivity login = Robolectric.buildActivity(DKLoginActivity.class, page).setup().get();
		System.out.println("user: types player1 and the password, taps login");
		((EditText) login.findViewById(ResourceUtil.getViewId(login, "dk_account_input_edit"))).setText("player1");
		((EditText) login.findViewById(ResourceUtil.getViewId(login, "dk_pwd_input_edit"))).setText("secret1");
		login.findViewById(ResourceUtil.getViewId(login, "dk_btn_login")).performClick();
		// The login answer arrives asynchronously. The loop idles the main looper every 10 ms so
		// posted callbacks run, for at most 10 seconds, and the assert below fails if that time
		// runs out.
		long deadline = System.currentTimeMillis() + 10000;
		while (!DkPlatform.getInstance().dkIsLogined() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(DkPlatform.getInstance().dkIsLogined());
		System.out.println("game: logs the user out");
		DkPlatform.getInstance().dkLogout(game);
		System.out.println("game: logged in now? " + DkPlatform.getInstance().dkIsLogined());
		server.stop();
	}
}
