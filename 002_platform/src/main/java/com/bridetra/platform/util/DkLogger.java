/*
 * Debug logger tagged with the name after its last dot, e.g. a.b.Foo logs as Foo, and a name
 * without dots as itself.
 */
package com.bridetra.platform.util;

import android.util.Log;

public class DkLogger {
	private final String tag;

	private DkLogger(String tag) {
		this.tag = tag;
	}

	public static DkLogger getLogger(String name) {
		return new DkLogger(name.substring(name.lastIndexOf('.') + 1));
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}
}
