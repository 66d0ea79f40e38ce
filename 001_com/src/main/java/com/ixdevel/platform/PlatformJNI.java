/*
 * Static bridge for native code: each static method forwards to the PlatformSdk registered through
 * bindingPlatform, and results return to native code through the on*Succ methods.
 */
package com.ixdevel.platform;

public class PlatformJNI {
	
	/**
	 * This is set only by bindingPlatform, so any forwarding call made before a PlatformSdk is
	 * constructed throws NullPointerException.
	 */
	private static PlatformSdk sPlatformSdk;
	
	public static void bindingPlatform(PlatformSdk platformSdk) {
		sPlatformSdk = platformSdk;
	}

	//--------------------------------------
	// interfaces to jni
	//--------------------------------------
	public static void init() {
		sPlatformSdk.init();
	}
	
	public static void login() {
		sPlatformSdk.login();
	}
	
	public static void logout() {
		sPlatformSdk.logout();
	}
	
	/**
	 * The int count widens to float for IPlatformSdk.pay.
	 */
	public static void pay(int count, String goodName) {
		sPlatformSdk.pay(count, goodName);
	}
	
	public static void enterPlatformCenter() {
		sPlatformSdk.enterCenter();
	}

	//--------------------------------------
	// interfaces to client
	//--------------------------------------
	public static native void onInitSucc();
	public static native void onPaySucc();
	
	public static native void onLoginSucc(String userName, String sessionID);
	public static native void onLogoutSucc();
	
}
