/*
 * An Android activity that calls the platform in a set order when it is created: init, then the
 * four listeners, then dkLogin, whose login page ExampleRun finds among the activity's started
 * intents.
 */
package com.bridetra.example;

import android.app.Activity;
import android.os.Bundle;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;
import com.bridetra.platform.DkProCallbackListener;

/**
 * An example game: it inits the platform with its settings, registers its listeners and opens the
 * login page. The listeners print what they receive.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DkPlatform platform = DkPlatform.getInstance();
		// init runs before any other platform call here, with the online-game category and app id
		// "100".
		platform.init(getApplicationContext(), new DkPlatformSettings(DkPlatformSettings.GameCategory.ONLINE_Game,
				"100", "example-key", "example-secret"));
		platform.dkSetOnUserLogoutListener(new DkProCallbackListener.OnUserLogoutLister() {
			@Override
			public void onUserLogout() {
				System.out.println("game: user logged out");
			}
		});
		platform.dkSetOnLoginPageDestroyedListener(new DkProCallbackListener.OnLoginPageDestroyedListener() {
			@Override
			public void onLoginPageDestroyed() {
				System.out.println("game: login page closed");
			}
		});
		// The background event comes through dkSetExitPlatformListener, whose listener type is
		// named after the charge center.
		platform.dkSetExitPlatformListener(new DkProCallbackListener.OnExitChargeCenterListener() {
			@Override
			public void onPlatformBackground() {
				System.out.println("game: back from the platform");
			}
		});
		platform.dkSetSessionInvalideListener(new DkProCallbackListener.OnSessionInvalidListener() {
			@Override
			public void onSessionInvalid() {
				System.out.println("game: session invalid");
			}
		});
		platform.dkLogin(this, new DkProCallbackListener.OnLoginProcessListener() {
			@Override
			public void onLoginProcess(int code) {
				// Name and uid are read from the singleton when the result arrives, not passed
				// with the code.
				DkPlatform p = DkPlatform.getInstance();
				System.out.println("game: login result " + code + ", user " + p.dkGetLoginUserName()
						+ " (uid " + p.dkGetLoginUid() + ")");
			}
		});
	}
}
