/*
 * Follows DkPlatform's coin purchase flow. dkUniPayForCoin stores the order in CallbackManager and
 * opens ChargeCenterActivity, which asks the server for the user's balance before enabling its
 * buttons; from there the user goes to a web pay URL or to ExchangeActivity, whose outcome is
 * shown by TradeResultActivity. Every back-to-game button restarts the game activity and fires the
 * exit listener, recorded as "background". serverDown and expireSessions are used to check the
 * network-failure and invalid-session paths, and each serverDown is undone in a finally block so
 * later steps reach the server again.
 */
package com.bridetra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.ui.ExchangeActivity;
import com.bridetra.platform.ui.TradeResultActivity;
import com.bridetra.platform.util.DkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


public class PayCenterTest extends PlatformTestBase {

	private void assertBackInGame(Activity from) {
		// Going back to the game means starting an intent aimed at the game activity's class.
		assertEquals(game.getClass().getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private ChargeCenterActivity payCenter() {
		// The description holds spaces, non-ASCII text and "&", so later checks show it reaching
		// the pay URL intact.
		assertEquals(DkErrorCode.DK_CHARGE_SUCCESSIN,
				DkPlatform.getInstance().dkUniPayForCoin(game, "宝箱 & 钥匙", "600", "ex7", "cpx", "o1"));
		return next(game, ChargeCenterActivity.class);
	}

	private ExchangeActivity openExchange(String uid, String kubi) throws Exception {
		// The credit has to be in place before the center opens, because the center reads the
		// balance only once, when it starts.
		server.credit(uid, kubi);
		ChargeCenterActivity center = payCenter();
		// The exchange button is enabled only once the balance query has answered.
		await(() -> view(center, "dk_btn_charge_exchange").isEnabled());
		click(center, "dk_btn_charge_exchange");
		return next(center, ExchangeActivity.class);
	}

	/** Submits the amount and follows the result page. */
	private Bundle exchange(ExchangeActivity ex, String amount) throws Exception {
		type(ex, "exchange_amount", amount);
		click(ex, "exchange_button");
		// Waits for any started screen, then next asserts that it is the result page; the outcome
		// arrives in a bundle under the "ExchangeActivity" key.
		await(() -> shadowOf(ex).peekNextStartedActivity() != null);
		return next(ex, TradeResultActivity.class).getIntent().getBundleExtra("ExchangeActivity");
	}

	@Test
	public void payForCoinKeepsOrderAndOpensPayCenter() throws Exception {
		loginNewUser(unique("pam"), "secret1");
		payCenter();
		String[] event = StatService.events.get(StatService.events.size() - 1);
		// The last statistics event records the game's own order id ("ex7") under
		// cp_orderid_statistic.
		assertEquals("cp_orderid_statistic ex7", event[0] + " " + event[1]);
		CallbackManager order = CallbackManager.getInstance();
		assertEquals("600 o1 宝箱 & 钥匙", order.getAmount() + " " + order.getOrderId() + " " + order.getPayDesc());

		// When the user is logged out, paying opens the login page; pressing back there drops that
		// order.
		DkPlatform.getInstance().dkLogout(game);
		String name = unique("quin");
		server.addUser(name, "secret1");
		DkPlatform.getInstance().dkUniPayForCoin(game, "宝箱", "600", "ex7", "cpx", "o1");
		click(next(game, DKLoginActivity.class), "dk_btn_back");
		loginCodes.clear();
		DkPlatform.getInstance().dkUniPayForCoin(game, "宝剑", "300", "ex8", "cpx", "o2");
		DKLoginActivity login = next(game, DKLoginActivity.class);
		type(login, "dk_account_input_edit", name);
		type(login, "dk_pwd_input_edit", "secret1");
		click(login, "dk_btn_login");
		await(() -> loginCodes.contains(DkErrorCode.DK_LOGIN_SUCCESS));
		next(game, ChargeCenterActivity.class);
		// Only one pay center is opened, so the dropped first order is not replayed.
		assertNull(shadowOf(game).getNextStartedActivity());
		// The kept order is the second one, and loginCodes holds a single success code (1021).
		assertEquals("o2 [1021]", order.getOrderId() + " " + loginCodes);

		DkPlatform.getInstance().dkLogout(game);
		loginNewUser(unique("ross"), "secret1");
		// A later plain login does not reopen the pay center for an earlier order.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void payCenterShowsServerBalanceAndLeadsOn() throws Exception {
		// Sets the ratio to 20 units of game money per coin for this app; initPlatform sets it
		// back to 10 for the next test.
		server.addApp(APP_ID, 20, "钻石");
		String uid = loginNewUser(unique("rita"), "secret1");
		server.credit(uid, "12.5");
		ChargeCenterActivity center = payCenter();
		await(() -> view(center, "dk_btn_charge_exchange").isEnabled());
		assertEquals("余额：12.5酷币", text(center, "dk_charge_remain_kubi"));
		assertEquals("1酷币=20钻石", text(center, "dk_charge_ratio"));

		// The pay button opens a browser view of buildPayUrl, whose query carries the order id,
		// amount, description and ratio.
		click(center, "dk_btn_charge_pay");
		Intent page = shadowOf(center).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(DkUtils.buildPayUrl(), page.getDataString());
		Uri url = page.getData();
		assertEquals("o1 600 宝箱 & 钥匙 20", url.getQueryParameter("orderid") + " " + url.getQueryParameter("amount") + " "
				+ url.getQueryParameter("paydesc") + " " + url.getQueryParameter("ratio"));

		click(center, "dk_btn_charge_exchange");
		// The exchange screen gets the balance the center read, under "remainKubi" in the
		// "ChargeCenterActivity" bundle.
		assertEquals("12.5", next(center, ExchangeActivity.class).getIntent()
				.getBundleExtra("ChargeCenterActivity").getString("remainKubi"));
		click(center, "dk_btn_charge_back2game");
		assertBackInGame(center);
		assertTrue(center.isFinishing());
		assertEquals("[background]", events.toString());
	}

	@Test
	public void payCenterQueryFailures() throws Exception {
		String uid = loginNewUser(unique("vic"), "secret1");
		serverDown();
		try {
			ChargeCenterActivity offline = payCenter();
			// With the proxy pointing at a closed port, the balance query fails with a network
			// toast and both buttons stay disabled.
			await(() -> "网络异常，请稍候重试！".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(view(offline, "dk_btn_charge_pay").isEnabled());
			assertFalse(view(offline, "dk_btn_charge_exchange").isEnabled());
		} finally {
			server.useAsProxy();
		}
		server.expireSessions(uid);
		ChargeCenterActivity expired = payCenter();
		await(() -> events.contains("background"));
		// An expired session reports sessionInvalid first, then background, and sends the user
		// back to the game.
		assertEquals("[sessionInvalid, background]", events.toString());
		assertBackInGame(expired);
		assertTrue(expired.isFinishing());
	}

	@Test
	public void exchangeBuysGameMoney() throws Exception {
		server.addApp(APP_ID, 50, "金币");
		String uid = loginNewUser(unique("sam"), "secret1");
		ExchangeActivity ex = openExchange(uid, "2.1");
		assertEquals("2.1酷币", text(ex, "exchange_remainkubi"));
		// The upper limit is balance × ratio: 2.1 coins × 50 = 105.
		assertEquals("最多可兑换：105金币", text(ex, "exchange_tipinfo"));
		assertEquals("(1酷币=50金币)", text(ex, "exchange_ratio"));
		Bundle result = exchange(ex, "105");
		// Flag 2 is the success result; exchanging the full 105 leaves a balance of 0 on the
		// server.
		assertEquals(2, result.getInt("flag"));
		assertEquals("105", result.getString("paymoney"));
		assertEquals("0", server.balance(uid));
	}

	@Test
	public void exchangeAmountChecksAndBackToGame() throws Exception {
		server.addApp(APP_ID, 1000, "金币");
		String uid = loginNewUser(unique("tess"), "secret1");
		ExchangeActivity ex = openExchange(uid, "2");
		click(ex, "exchange_button");
		assertEquals("请输入兑换数量！", ShadowToast.getTextOfLatestToast());
		type(ex, "exchange_amount", "5000");
		// With ratio 1000 and a balance of 2, typing 5000 is cut to the 2000 limit and the field
		// is marked with the error background.
		assertEquals("2000", text(ex, "exchange_amount"));
		assertTrue(marked(ex, "exchange_edit_linear", "dk_editview_account_wrong"));
		type(ex, "exchange_amount", "5");
		assertTrue(marked(ex, "exchange_edit_linear", "dk_editview_account_normal"));
		// 5 is within the limit but below the 10-unit minimum, so no request is made and the
		// balance stays at 2.
		click(ex, "exchange_button");
		assertEquals("最少兑换10金币，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ex).getNextStartedActivity());

		click(ex, "exchange_chargeback2game");
		assertBackInGame(ex);
		assertEquals("[background]", events.toString());
		assertEquals("2", server.balance(uid));
	}

	@Test
	public void exchangeFailures() throws Exception {
		String uid = loginNewUser(unique("uma"), "secret1");
		ExchangeActivity offline = openExchange(uid, "3");
		serverDown();
		try {
			// An exchange that cannot reach the server reports flag 1, meaning the result is
			// unknown.
			assertEquals(1, exchange(offline, "10").getInt("flag"));
		} finally {
			server.useAsProxy();
		}

		ExchangeActivity refused = openExchange(uid, "0");
		// The server balance drops after the screen has read it, so an exchange of 10 units (1
		// coin at the default ratio of 10) is refused by the server and no result page opens.
		server.credit(uid, "-3"); // spent elsewhere meanwhile
		type(refused, "exchange_amount", "10");
		click(refused, "exchange_button");
		await(() -> "兑换失败，请稍候重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(refused).getNextStartedActivity());

		ExchangeActivity expired = openExchange(uid, "3");
		server.expireSessions(uid);
		type(expired, "exchange_amount", "10");
		click(expired, "exchange_button");
		await(() -> events.contains("background"));
		// An expired session during the exchange reports sessionInvalid, then background, and the
		// balance is left unchanged.
		assertEquals("[sessionInvalid, background]", events.toString());
		assertBackInGame(game);
		assertEquals("3", server.balance(uid));
	}

	@Test
	public void tradeResultShowsEachFlagAndReturns() {
		DkPlatform.getInstance().dkUniPayForCoin(game, "宝箱", "600", "ex7", "cpx", "o1");
		String[] shown = { "兑换失败，请稍候重试", "网络异常，兑换结果未知，请稍后查询", "兑换成功：50" };
		// Builds the result page directly for flags 0, 1 and 2; only success adds paymoney to the
		// text, and every back button returns to the game.
		for (int flag = 0; flag < 3; flag++) {
			Bundle bundle = new Bundle();
			bundle.putInt("flag", flag);
			bundle.putString("paymoney", "50");
			TradeResultActivity result = Robolectric.buildActivity(TradeResultActivity.class,
					new Intent(game, TradeResultActivity.class).putExtra("ExchangeActivity", bundle)).setup().get();
			assertEquals(shown[flag], text(result, "dk_trade_result_text"));
			click(result, "dk_btn_trade_result_back2game");
			assertBackInGame(result);
			assertTrue(result.isFinishing());
		}
		assertEquals("[background, background, background]", events.toString());
	}
}
