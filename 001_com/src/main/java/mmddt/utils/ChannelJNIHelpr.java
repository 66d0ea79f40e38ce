/*
 * Routes calls both ways between native game code and an Android channel SDK. initHelp must run
 * first, because it stores the listener and context that the receiveJNICall methods use. Native
 * requests go to the listener or to a new MMDDTUtils, while the on* callbacks and the network and
 * device checks send results back through the private native methods.
 */
package mmddt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

public class ChannelJNIHelpr {

	/**
	 * Both fields stay null until initHelp runs, so any method routed through them before then
	 * throws NullPointerException.
	 */
	private static ChannelJNIHelpListener mJNIHelpListener;
	private static Context mUtilsContext;

	public static interface ChannelJNIHelpListener {
		public void initSDK();
		public void doLogin();
		public void doLogout();
		public void doIslogin();
		public void doPurshase(float cost, String name);
		public void insertRoleIDAndAreaIDToSohaSDK(String RoleID, String RoleArea);
		public void showAnnounceWebView(String url);
		public void ShowInfo();
	}

	/**
	 * aContext must be an Activity, since it is cast to one to set the keep-screen-on window flag;
	 * it is kept for starting activities later.
	 */
	public static void initHelp(ChannelJNIHelpListener aListener, Context aContext)
	{
		mJNIHelpListener = aListener ;
		mUtilsContext = aContext;
		((Activity)aContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The channel side calls this after login; type, user ID and name go unchanged to native
	 * loginResualt.
	 */
	public static void onLoginSuccess(int aType, String aUserID, String aUserName) {
		Log.e("mmddt", "onLoginSuccess jvaa");
		loginResualt(aType, aUserID, aUserName);
	}

	public static void onLogout(Boolean isSuccess) {
		Log.e("mmddt", "onLogout jvaa");
		logoutResualt(isSuccess);
	}

	public static void onIslogin(int type) {
		Log.e("mmddt", "onIslogin jvaa");
		isLoginResualt(type);
	}


	public static void onLogoInit(Boolean isSuccess) {
		logoInitResualt(isSuccess);
	}
	
	public static void receiveJNICallLogin() {
		mJNIHelpListener.doLogin();
	}
	
	public static void showAnnounceWebView(String aURL){
		mJNIHelpListener.showAnnounceWebView(aURL);
	}
	
	public static void receiveJNICallInitSDK() {
		mJNIHelpListener.initSDK();
	}

	public static void receiveJNICallPurshase(float cost, String name) {
		mJNIHelpListener.doPurshase(cost, name);
		
	}
	
	public static void receiveJNICallShowInfo(){
		mJNIHelpListener.ShowInfo();
	}

	public static void receiveJNICallLogout() {
		mJNIHelpListener.doLogout();
	}

	public static void receiveJNICallIsLogin() {
		mJNIHelpListener.doIslogin();
	}

	public static void receiveJNICallOpenWifiSetting() {
		new MMDDTUtils().openWIFISetting(mUtilsContext);
	}

	public static void receiveJNICallOpenWirelessSetting() {
		new MMDDTUtils().openWirelessSetting(mUtilsContext);
	}

	/**
	 * Computes a code with checkNetworkState, for example 103 when no network is connected, and
	 * passes it to native networkStatus instead of returning it.
	 */
	public static void receiveJNICallCheckNetwork() {
		int state = new MMDDTUtils().checkNetworkState(mUtilsContext);
		Log.d("mmddt", Integer.toString(state));
		networkStatus(state);
	}
	
	/**
	 * The device string goes back through native deviceInfo rather than as a return value.
	 */
	public static void receiveJNICallCheckDeviceInfo() {
		String deviceStr = new MMDDTUtils().checkDevice();
		Log.d("mmddt", deviceStr);
		deviceInfo(deviceStr);
	}

	public static void receiveJNICallShowURL(String aUrl){
		// Null or empty URLs are ignored; otherwise a view intent is started from the stored
		// context.
		if(aUrl != null && aUrl.length() > 0){
			Uri uri = Uri.parse(aUrl);
			Intent  it  =   new  Intent (Intent.ACTION_VIEW, uri);
			mUtilsContext.startActivity(it);
		}
	}
	
	public static void doInsertUserIDAndAreaToShGame(String aUserID, String aArea) {
		mJNIHelpListener.insertRoleIDAndAreaIDToSohaSDK(aUserID, aArea);
		
	}
	
	private static native void loginResualt(int type, String aUserID, String userName);

	private static native void logoutResualt(Boolean isSuccess);

	private static native void logoInitResualt(Boolean isSuccess);

	private static native void networkStatus(int aStatus);

	private static native void isLoginResualt(int aStatus);
	
	private static native void deviceInfo(String aInfo);
}
