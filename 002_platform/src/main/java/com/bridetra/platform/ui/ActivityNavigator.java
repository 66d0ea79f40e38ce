package com.bridetra.platform.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open screens, so that a finished flow can close them all and return to the game.
 */
public class ActivityNavigator {
	private static ActivityNavigator instance;

	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized ActivityNavigator getInstance() {
		if (instance == null) {
			instance = new ActivityNavigator();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public synchronized void finishActivity(Activity activity) {
		activities.remove(activity);
		activity.finish();
	}

	public synchronized void finishAllActivities() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}
}
