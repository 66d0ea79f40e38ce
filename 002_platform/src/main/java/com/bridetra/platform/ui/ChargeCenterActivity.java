/*
 * Shows the pay center for the current order and keeps it in step with the server. onCreate fills
 * the user name and the order text from CallbackManager and leaves both action buttons off; each
 * onResume asks for the balance, and a successful answer stores ratio and currency name in
 * CallbackManager, fills the two labels and turns the buttons on. A need-login failure reports the
 * lost session and returns to the game, any other failure only toasts.
 */
package com.bridetra.platform.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.net.HttpClient;
import com.bridetra.platform.net.HttpResponseListener;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.util.DkUtils;
import com.bridetra.platform.util.ResourceUtil;
import com.bridetra.platform.util.ToastUtil;

/**
 * The pay center: the user's balance and the game's ratio as the server answers them; pay opens
 * the pay page for the order, exchange turns balance into game money.
 */
public class ChargeCenterActivity extends DKBaseActivity implements View.OnClickListener {
	private TextView remainView;
	private TextView ratioView;
	private Button payButton;
	private Button exchangeButton;
	/**
	 * Balance text from the latest answer; null until one arrives, and handed on to the exchange
	 * screen.
	 */
	private String remainKubi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "dk_charge_center"));
		((TextView) findViewById(ResourceUtil.getViewId(this, "dk_charge_user_name")))
				.setText(DkPlatform.getInstance().dkGetLoginUserName());
		CallbackManager order = CallbackManager.getInstance();
		((TextView) findViewById(ResourceUtil.getViewId(this, "dk_charge_order")))
				.setText(order.getPayDesc() + " " + order.getAmount());
		remainView = (TextView) findViewById(ResourceUtil.getViewId(this, "dk_charge_remain_kubi"));
		ratioView = (TextView) findViewById(ResourceUtil.getViewId(this, "dk_charge_ratio"));
		exchangeButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_charge_exchange"));
		exchangeButton.setOnClickListener(this);
		payButton = (Button) findViewById(ResourceUtil.getViewId(this, "dk_btn_charge_pay"));
		payButton.setOnClickListener(this);
		// exchange needs the balance and ratio first, the pay page the ratio and game currency's name
		exchangeButton.setEnabled(false);
		payButton.setEnabled(false);
		findViewById(ResourceUtil.getViewId(this, "dk_btn_charge_back2game")).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, so coming back from the pay page or the exchange screen refreshes
		// the balance.
		String body = RequestBuilder.getInstance().build("userid", CallbackManager.getInstance().getUserId(),
				"sessionid", CallbackManager.getInstance().getSessionId());
		HttpClient.getInstance().sendRequest("http://sdk-api.example/gamesdk/queryBalance", 30, body,
				new HttpResponseListener() {
					@Override
					public void onSuccess(int id, BaseResponse response, int order) {
						remainKubi = response.optString("remainkubi");
						// Ratio and currency name go to the shared CallbackManager, so they
						// outlive this screen.
						CallbackManager.getInstance().setRatio(response.optString("ratio"));
						CallbackManager.getInstance().setGameBiName(response.optString("gamebiname"));
						remainView.setText(getString(ResourceUtil.getStringId(ChargeCenterActivity.this,
								"dk_charge_remain"), remainKubi));
						ratioView.setText(getString(ResourceUtil.getStringId(ChargeCenterActivity.this,
								"dk_charge_ratio"), DkUtils.getRatio(), DkUtils.getGameBiName()));
						exchangeButton.setEnabled(true);
						payButton.setEnabled(true);
					}

					@Override
					public void onFailure(int id, int state, int errorCode, String msg) {
						// A failure before any success leaves both buttons disabled, since only
						// onSuccess enables them.
						if (errorCode == DkErrorCode.DK_NEEDLOGIN) {
							// as in ExchangeActivity, the game hears of the session before onPlatformBackground
							DkProCallbackListener.onSessionInvalid();
							backToGame();
						} else {
							ToastUtil.showToast(ChargeCenterActivity.this, "网络异常，请稍候重试！");
						}
					}

					@Override
					public void onStatusChanged(ResultStatus status, int id) {
					}

					@Override
					public void onProgress(long current, long total, int id) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceUtil.getViewId(this, "dk_btn_charge_pay")) {
			// An implicit view intent: the pay URL opens in whatever app handles it, and with none
			// startActivity throws ActivityNotFoundException.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DkUtils.buildPayUrl())));
		} else if (id == ResourceUtil.getViewId(this, "dk_btn_charge_exchange")) {
			Bundle bundle = new Bundle();
			bundle.putString("remainKubi", remainKubi);
			Intent intent = new Intent(this, ExchangeActivity.class);
			// The bundle is nested under the extra name ChargeCenterActivity, so the receiver must
			// read it by that name with getBundleExtra.
			intent.putExtra("ChargeCenterActivity", bundle);
			startActivity(intent);
		} else {
			backToGame();
		}
	}

	private void backToGame() {
		// The game is brought forward and told the platform went to background before this screen
		// finishes.
		DkProCallbackListener.backToCpGame(this);
		DkProCallbackListener.onPlatformBackground();
		finish();
	}
}
