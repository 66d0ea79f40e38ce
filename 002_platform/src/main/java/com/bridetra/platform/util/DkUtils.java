/*
 * Static helpers that read shared singletons (platform game settings, user session, callback
 * manager, device info) to build a payment page URL and convert amounts using the callback
 * manager's ratio. They also read the host app's package version and format byte counts for
 * display. The payment values come from whatever those singletons hold when a method is called, so
 * payment data should be set before building the URL.
 */
package com.bridetra.platform.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.manager.UserSession;

import java.math.BigDecimal;

public class DkUtils {
	private static DkLogger logger = DkLogger.getLogger(DkUtils.class.getName());

	/**
	 * Starts the target's class from `from`. CLEAR_TOP with SINGLE_TOP reuses an existing instance
	 * in the task, finishes activities above it and delivers the intent to it instead of
	 * recreating it. setFlags replaces any earlier flags, so addFlags must come after it.
	 */
	public static void openActivityClearTop(Activity from, Activity target)
	{
	    Intent intent = new Intent();
	    intent.setClass(from, target.getClass());

	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	    from.startActivity(intent);
	}
	public static String buildPayUrl(){
		int gameType =1;
		
		
		// Maps the game category to gametype: online gives 1, weakline gives 2, and any other
		// value gives 0, so the initial 1 is always overwritten.
		switch (DkPlatform.getInstance().getGameSettings().getGameCategory()) {
		case ONLINE_Game:
			gameType=1;
			break;
		case WEAKLINE_Game:
			gameType=2;
			break;
		default:
			gameType=0;
			break;
		}
		
		StringBuilder builder =new StringBuilder("http://api.platform.example/wap/?pageid=I7ruwgy9");
		// Values are concatenated as they are, and only the currency name and pay description go
		// through Uri.encode. A null from any getter appears in the URL as the text "null".
		builder.append("&usid="+getUserId())
		.append("&gameid="+getAppId())
		.append("&clientid="+getAppKey())
		.append("&gametype="+gameType)
		.append("&orderid="+getOrderId())
		.append("&ratio="+getRatio())
		.append("&gamebiname="+Uri.encode(getGameBiName()))
		.append("&amount="+getAmount())
		.append("&sdkversion="+getSdkVersion())
		.append("&paydesc="+Uri.encode(getPayDesc()))
		.append("&imei="+getImei())
		.append("&gameversion="+getGameVersion())
		.append("&channel="+getChannel());
		
		return builder.toString();
	}
	
	public static String getAppId() {
		return DkPlatform.getInstance().getGameSettings().getmAppid();

	}
	
	
	public static String getAppKey() {
		return DkPlatform.getInstance().getGameSettings().getmAppkey();

	}
	
	public static String getUserId() {
		return UserSession.getInstance().getUserId();
	}
	
	public static String getOrderId() {
		return CallbackManager.getInstance().getOrderId();
	}
	
	/**
	 * Parses the amount exactly and multiplies it by the integer ratio; longValue drops any
	 * fraction. With ratio 10, "1.5" gives 15 and "0.05" gives 0. A non-numeric amount or ratio
	 * throws NumberFormatException.
	 */
	public static long toCoinAmount(String amount)
	{		
		BigDecimal money=new BigDecimal(amount);
		int ratioInt=Integer.valueOf(CallbackManager.getInstance().getRatio());
		return money.multiply(BigDecimal.valueOf(ratioInt)).longValue();
	}
	
	public static String getRatio() {
		return CallbackManager.getInstance().getRatio();
	}
	
	public static String getGameBiName() {
		return CallbackManager.getInstance().getGameBiName();
	}
	
	public static String getAmount() {
		return CallbackManager.getInstance().getAmount();
	}
	
	public static String getSdkVersion() {
		return  "1.0.2";
	}
	
	public static String getPayDesc() {
		return CallbackManager.getInstance().getPayDesc();
	}
	
	//获取设备imei
	public static String getImei() {
		return  DeviceInfo.getImei();
	}
	
	// 获取手机游戏版本
	public static String getGameVersion() {
		return DeviceInfo.getGameVersion();
	}
	
	public static String getChannel() {
		return DeviceInfo.getMetaData("DUOKUSDK_CHANNEL");
	}
	
	/**
	 * Reverses toCoinAmount in double arithmetic: "150" with ratio 10 gives 15.0.
	 */
	public static double calcRatioAmount(String money) {
		return Double.valueOf(money)/Double.valueOf(getRatio());
		
	}
	
	public static String getCommissionText(){
		
	       // One percent of the ratio, with the fraction cut off: ratio 250 gives "2", and ratio
	       // 50 gives "0".
	       return ((long)(0.01*Long.valueOf(getRatio())))+"";
	}
	
	/**
	 * Returns null when the package lookup fails.
	 */
	public static String getAppVersionName(Context context)
	{
	    String appVersionName = null;
	    PackageManager pm = context.getPackageManager();
	    PackageInfo packageInfo = null;
	    try
	    {
	      packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	      appVersionName = packageInfo.versionName;
	    }
	    catch (NameNotFoundException e)
	    {
	      e.printStackTrace();
	    }

	    return appVersionName;
	  }
	
	public static int getAppVersionCode(Context context)
	{
	    // Stays -1 when the package lookup fails, so callers can tell a failed lookup apart.
	    int versionCode = -1;
	    PackageManager manager = context.getPackageManager();
	    PackageInfo info = null;
	    try {
	      info = manager.getPackageInfo(
	        context.getPackageName(), 0);
	      versionCode = info.versionCode;
	    }
	    catch (NameNotFoundException e)
	    {
	      e.printStackTrace();
	    }

	    return versionCode;
	  }
	
	/**
	 * Returns the input unchanged if it is not a long. Larger units keep two decimals, truncated:
	 * "1536" becomes 150 / 100 = "1.5KB", and "500" becomes "500B".
	 */
	public static String formatFileSize(String str)
	{
		String size = str;
		try
		{
			long length = Long.parseLong(str);
			if (length < 1024L)
			{
				size += "B";
			}
			else if (length < 1048576L)
			{
				float t = length / 1024.0F * 100.0F;
				size = (int)t / 100.0F + "KB";
			}
			else if (length < 1073741824L)
			{
				float t = length / 1048576.0F * 100.0F;
				size = (int)t / 100.0F + "MB";
			}
			else
			{
				float t = length / 1073741824.0F * 100.0F;
				size = (int)t / 100.0F + "GB";
			}

		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
		}

		return size;
	}
}
