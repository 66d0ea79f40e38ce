/*
 * Shows the agreement layout looked up by name; its back button only finishes this screen,
 * returning to whichever screen opened it.
 */
package com.bridetra.platform.ui;

import android.os.Bundle;
import android.view.View;

import com.bridetra.platform.util.ResourceUtil;

/**
 * The registration agreement.
 */
public class DKLicenceActivity extends DKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "dk_licence"));
		findViewById(ResourceUtil.getViewId(this, "dk_btn_back_licence")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
