/*
 * Shows toasts from text or a string resource id; showToast is showText with the short length, the
 * others take the length from the caller.
 */
package com.bridetra.platform.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, String text) {
		showText(context, text, Toast.LENGTH_SHORT);
	}

	public static void showText(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showRes(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}
}
