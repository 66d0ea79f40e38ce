package com.bridetra.platform.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;

/**
 * Base of the SDK's screens: they take the orientation of the game settings and are known to
 * ActivityNavigator while open.
 */
public class DKBaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(getScreenOrientation() == DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActivityNavigator.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityNavigator.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public int getScreenOrientation() {
		DkPlatformSettings settings = DkPlatform.getInstance().getGameSettings();
		return settings == null ? DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT : settings.getmOrient();
	}
}
