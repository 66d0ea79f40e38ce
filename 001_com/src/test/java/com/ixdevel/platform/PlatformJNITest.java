/*
 * Checks that PlatformJNI's static entry points forward each call to the PlatformSdk built most
 * recently, and that they throw once the binding is cleared to null.
 */
package com.ixdevel.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformJNITest {
	/**
	 * Records each callback as text; pay's float count prints with a decimal, so pay(3, "gem")
	 * logs "3.0 gem;".
	 */
	static class Rec extends PlatformSdk {
		final StringBuilder log = new StringBuilder();
		@Override public void init() { log.append("init;"); }
		@Override public void login() { log.append("login;"); }
		@Override public void logout() { log.append("logout;"); }
		@Override public void pay(float count, String goodName) { log.append(count + " " + goodName + ";"); }
		@Override public void enterCenter() { log.append("center;"); }
	}

	@Test
	public void nativeCallsReachTheNewestSdk() {
		Rec first = new Rec();
		PlatformJNI.init();
		// From here on the calls are expected to reach second only, which leaves first with just
		// init.
		Rec second = new Rec();
		PlatformJNI.login();
		PlatformJNI.logout();
		PlatformJNI.pay(3, "gem");
		PlatformJNI.enterPlatformCenter();
		assertEquals("init;", first.log.toString());
		assertEquals("login;logout;3.0 gem;center;", second.log.toString());
	}

	@Test(expected = NullPointerException.class)
	public void callsWithNoSdkBoundThrow() {
		// With no SDK bound, the forwarded call is expected to hit null and throw.
		PlatformJNI.bindingPlatform(null);
		PlatformJNI.init();
	}
}
