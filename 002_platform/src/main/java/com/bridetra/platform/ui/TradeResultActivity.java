/*
 * Shows the exchange result text and one button back to the game, which reopens the game activity
 * with clear-top, reports the platform in background and finishes.
 */
package com.bridetra.platform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.util.DkUtils;
import com.bridetra.platform.util.ResourceUtil;

/**
 * Outcome of an exchange, from ExchangeActivity's bundle: flag 0 failed, 1 network error (outcome
 * unknown), 2 done for paymoney.
 */
public class TradeResultActivity extends DKBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "dk_trade_result"));
		// The intent must carry this bundle; without it the next line throws NullPointerException.
		Bundle bundle = getIntent().getBundleExtra("ExchangeActivity");
		int flag = bundle.getInt("flag");
		((TextView) findViewById(ResourceUtil.getViewId(this, "dk_trade_result_text"))).setText(getString(
				ResourceUtil.getStringId(this, "dk_trade_result_" + flag), bundle.getString("paymoney")));
		findViewById(ResourceUtil.getViewId(this, "dk_btn_trade_result_back2game")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DkUtils.openActivityClearTop(TradeResultActivity.this,
								CallbackManager.getInstance().getGameActivity());
						DkProCallbackListener.onPlatformBackground();
						finish();
					}
				});
	}
}
