/*
 * Helpers that inspect connectivity, open system network settings and describe the device;
 * checkNetworkState relies on isConnectingToInternet and returns one of the codes 101 to 104. Each
 * method works on the Context it is given and holds no state between calls.
 */
package mmddt.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class MMDDTUtils {
	private int ChannelManagerPhoneNetworkNone = 104;

	public static final int ChannelManagerPhoneNetworkWIFI = 101;

	public static final int ChannelManagerPhoneNetworkMobile = 102;

	public static final int ChannelManagerPhoneNetworkClose = 103;

	public static final int ChannelManagerLoginStateLoginSuccess = 50;

	public static final int ChannelManagerLoginStateLoginError = 51;

	public static final int ChannelManagerLoginStateLoginCancel = 52;

	public static final int ChannelManagerUserInfoStatusIsLogin = 10;

	public static final int ChannelManagerUserInfoStatusNotLogin = 11;

	public static final int ChannelManagerUserInfoStatusNull = 12;
	
	

	/**
	 * The codes are 103 when no network at all is connected, 102 when mobile is connected (even if
	 * wifi is too), 101 when only wifi is, and 104 when some other network type is the connected
	 * one.
	 */
	public int checkNetworkState(Context aContext) {
		int type = ChannelManagerPhoneNetworkNone;
		if (isConnectingToInternet(aContext)) {
			ConnectivityManager conMan = (ConnectivityManager) aContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// mobile data network; devices without it return no info
			NetworkInfo mobileInfo = conMan.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo can return null, so a missing network type is treated as not
			// connected.
			State mobile = mobileInfo != null ? mobileInfo.getState() : null;
			State wifi = wifiInfo != null ? wifiInfo.getState() : null;
			if (mobile == State.CONNECTED) {
				// mobile
				type = ChannelManagerPhoneNetworkMobile;
			} else {
				if (wifi == State.CONNECTED) {
					// wifi
					type = ChannelManagerPhoneNetworkWIFI;
				}
			}
		} else {
			type = ChannelManagerPhoneNetworkClose;
		}
		
		Log.d("mmddt", "network:" + type);
		return type;
	}

	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED; a null
	 * service or a null array gives false.
	 */
	public boolean isConnectingToInternet(Context aContext) {
		ConnectivityManager connectivity = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public void openWIFISetting(Context aContext) {
		aContext.startActivity(new Intent(
				Settings.ACTION_WIFI_SETTINGS));
	}

	public void openWirelessSetting(Context aContext) {
		aContext.startActivity(new Intent(
				Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * The result joins the parts with commas and no spaces, so an SDK_INT of 30 appears as
	 * ",SDK_INT:30,".
	 */
	public String checkDevice() {
		String deviceString = "Product MODEL: " + Build.MODEL + ",SDK_INT:"
				+ Build.VERSION.SDK_INT + ",RELEASE:"
				+ Build.VERSION.RELEASE;
		Log.d("mmddt", "deviceString:" + deviceString);
		return deviceString;
	}

}
