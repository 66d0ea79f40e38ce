package com.bridetra.platform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridetra.platform.util.ResourceUtil;

/**
 * Tells how the password is recovered: by the SMS sent to the bound phone, or through support.
 */
public class DKFindPwdHintActivity extends DKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "dk_find_pwd_hint"));
		((TextView) findViewById(ResourceUtil.getViewId(this, "dk_find_pwd_hint_text")))
				.setText(getIntent().getStringExtra("hint_msg"));
		findViewById(ResourceUtil.getViewId(this, "dk_btn_back_find_pwd_hint")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
