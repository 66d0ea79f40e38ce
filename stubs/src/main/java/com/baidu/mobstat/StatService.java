// Stand-in for the Baidu statistics service (not the real service): it sends nothing and only
// keeps what it is told, in public static fields a test can read.
package com.baidu.mobstat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;

public class StatService {

	public static volatile String appKey;
	public static volatile String appChannel;
	public static volatile SendStrategyEnum sendStrategy;
	/** The interval passed with the strategy (hours in the SDK's call). */
	public static volatile int sendInterval;
	public static volatile boolean sendOnlyWifi;
	/** One {eventId, label} per onEvent call, in order. */
	public static final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

	private StatService() {
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setAppChannel(String channel) {
		appChannel = channel;
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval, boolean onlyWifi) {
		sendStrategy = strategy;
		sendInterval = interval;
		sendOnlyWifi = onlyWifi;
	}

	public static void onEvent(Context context, String eventId, String label) {
		events.add(new String[] { eventId, label });
	}
}
