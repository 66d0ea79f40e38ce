/*
 * Static readers of the device id, the host app version and manifest meta-data, each going through
 * the application context held by DkPlatform, which must therefore be set up first.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.bridetra.platform.DkPlatform;

/**
 * Facts about the device and the host app, read through the context given to DkPlatform.init.
 */
public class DeviceInfo {

	private static Context context() {
		return DkPlatform.getInstance().getApplicationContext();
	}

	public static String getImei() {
		// A denied phone permission or an absent id gives empty text rather than an exception.
		try {
			TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			// READ_PHONE_STATE not granted
			return "";
		}
	}

	public static String getGameVersion() {
		return DkUtils.getAppVersionName(context());
	}

	public static String getMetaData(String name) {
		try {
			Context ctx = context();
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			// An absent entry, or one that is not a string, also reads as empty text.
			return info.metaData == null ? "" : info.metaData.getString(name, "");
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
