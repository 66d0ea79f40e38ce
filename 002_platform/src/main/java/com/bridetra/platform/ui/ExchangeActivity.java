/*
 * Lets a logged-in user convert the balance passed in from the charge screen into game currency.
 * onCreate picks the landscape or portrait layout, binds views and buttons, then calls setupViews
 * to fill in the balance, tip and ratio text and to install a watcher that caps the typed amount.
 * submitExchange checks the amount, converts it with DkUtils and posts the request. The outcome
 * goes to TradeResultActivity through showResult, to a toast, or to the session callbacks. The
 * launching intent must carry a bundle under "ChargeCenterActivity" holding "remainKubi".
 */
package com.bridetra.platform.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkPlatformSettings;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.net.HttpClient;
import com.bridetra.platform.net.HttpResponseListener;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.util.DkUtils;
import com.bridetra.platform.util.ResourceUtil;

public class ExchangeActivity extends DKBaseActivity {
    private Button exchangeButton;

    private Button telButton;

    private ImageView backButton;

    private ImageView chargeBackButton;

    private TextView remainKubiView;

    private TextView tipView;

    private TextView ratioView;

    private TextView gamebiUnitView;

    private TextView userNameView;

    private EditText amountEdit;

    private LinearLayout amountLayout;

    /**
     * The balance string from the launching bundle. It is displayed and converted into the input
     * cap.
     */
    private String remainKubi;

    /**
     * Set by submitExchange just before the request. Both the success and failure callbacks
     * dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Android requires window features to be requested before setContentView, so this call must
	// stay above the layout choice.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	if (getScreenOrientation() == DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE) {
	    setContentView(ResourceUtil
		    .getLayoutId(this, "dk_exchange_landscape"));
	} else {
	    setContentView(ResourceUtil
		    .getLayoutId(this, "dk_exchange"));
	}

	amountEdit = (EditText) this.findViewById(ResourceUtil.getViewId(
		this, "exchange_amount"));
	exchangeButton = (Button) this.findViewById(ResourceUtil.getViewId(
		this, "exchange_button"));
	telButton = (Button) this.findViewById(ResourceUtil.getViewId(this,
		"exchange_button_tel"));
	backButton = (ImageView) this.findViewById(ResourceUtil
		.getViewId(this, "exchange_back"));
	chargeBackButton = (ImageView) this.findViewById(ResourceUtil
		.getViewId(this, "exchange_chargeback2game"));
	remainKubiView = (TextView) this.findViewById(ResourceUtil.getViewId(
		this, "exchange_remainkubi"));
	tipView = (TextView) this.findViewById(ResourceUtil.getViewId(this,
		"exchange_tipinfo"));
	ratioView = (TextView) this.findViewById(ResourceUtil.getViewId(this,
		"exchange_ratio"));
	gamebiUnitView = (TextView) this.findViewById(ResourceUtil
		.getViewId(this, "exchange_editview_gamebi_uint"));
	amountLayout = (LinearLayout) this.findViewById(ResourceUtil
		.getViewId(this, "exchange_edit_linear"));
	userNameView = (TextView) this.findViewById(ResourceUtil.getViewId(
		this, "user_name"));

	exchangeButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		submitExchange();
	    }
	});
	telButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		callService(getResources().getString(
			ResourceUtil.getStringId(ExchangeActivity.this,
				"dk_telnum")));
	    }
	});
	backButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
	chargeBackButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		returnToGame();
	    }
	});
	setupViews();
    }

    private void setupViews() {
	userNameView
		.setText(DkPlatform.getInstance().dkGetLoginUserName());
	String customServiceString = getResources()
		.getString(
			ResourceUtil.getStringId(ExchangeActivity.this,
				"dk_custom_service_dialnum"));
	SpannableStringBuilder ssb = new SpannableStringBuilder(
		customServiceString);
	// Characters 0 to 10 are underlined and coloured opaque orange. The string must be at least 10
	// characters long, or setSpan throws.
	ssb.setSpan(new UnderlineSpan(), 0, 10,
		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	ssb.setSpan(new ForegroundColorSpan(Color.argb(255, 0xff, 0x66,
		0x00)), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	telButton.setText(ssb);
	// If the bundle is missing, curBundle is null and the next line throws.
	Bundle curBundle = getIntent().getBundleExtra(
		"ChargeCenterActivity");
	remainKubi = curBundle.getString("remainKubi");
	remainKubiView.setText(remainKubi
		+ getResources().getString(
			ResourceUtil.getStringId(this, "dk_kubi")));
	// The largest amount of game currency the balance allows. It appears in the tip and is the
	// watcher's cap; it is final so the anonymous watcher can capture it.
	final long maxAmount = DkUtils
		.toCoinAmount(remainKubi);
	String tip = getResources().getString(
		ResourceUtil.getStringId(this, "dk_exchange_tip"))
		+ maxAmount + DkUtils.getGameBiName();
	tipView.setText(tip);
	gamebiUnitView.setText(DkUtils.getGameBiName());
	ratioView.setText("(1酷币=" + DkUtils.getRatio()
		+ DkUtils.getGameBiName() + ")");

	amountEdit.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
		    int count) {
		// Empty text counts as 0, and intValue truncates, so "12.9" is compared as 12. Example
		// with a cap of 500: typing "5001" calls setText("500"), which re-enters this method and
		// sets the normal border. Control then returns here, moves the cursor to the end and sets
		// the red border, so red stays.
		String amountString = s.toString();
		if (amountString.equals(""))
		    amountString = "0";
		Float inputAmount = Float.valueOf(amountString);
		if (inputAmount.intValue() > maxAmount) {
		    amountEdit.setText(String.valueOf(maxAmount));
		    amountEdit
			    .setSelection(String
				    .valueOf(maxAmount).length());
		    amountLayout
			    .setBackgroundResource(ResourceUtil.getDrawableId(
				    ExchangeActivity.this,
				    "dk_editview_account_wrong"));
		} else
		    amountLayout
			    .setBackgroundResource(ResourceUtil.getDrawableId(
				    ExchangeActivity.this,
				    "dk_editview_account_normal"));
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
		    int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});
    }

    public void submitExchange() {
	// Blank input is rejected before any conversion.
	if (amountEdit.getText().toString().trim().equals("")) {
	    Toast.makeText(
		    ExchangeActivity.this,
		    getResources().getString(
			    ResourceUtil.getStringId(this, "dk_input_exchange_money")),
		    Toast.LENGTH_LONG).show();
	    return;
	}

	// The typed game-currency amount is converted to money. Anything under 0.01 is rejected with a
	// message built from the minimum, the commission text and the currency name.
	double exchangeMoney = DkUtils
		.calcRatioAmount(amountEdit.getText().toString());
	if (exchangeMoney < 0.01) {
	    Toast.makeText(
		    ExchangeActivity.this,
		    getResources().getString(
			    ResourceUtil.getStringId(this,
				    "dk_exchange_least_money"))
			    + DkUtils.getCommissionText()
			    + DkUtils.getGameBiName()
			    + getResources().getString(
				    ResourceUtil.getStringId(this,
					    "dk_reinput_exchange_money")),
		    Toast.LENGTH_LONG).show();
	    return;
	}
	// The request combines the user, session and app ids from CallbackManager with the money as
	// String.valueOf(double); for example, 1.5 becomes "1.5".
	String submitString = RequestBuilder.getInstance().buildExchangeRequest(CallbackManager
		.getInstance().getUserId(), String.valueOf(exchangeMoney), CallbackManager.getInstance()
		.getSessionId(), CallbackManager.getInstance().getAppId());
	progressDialog = showProgress(getResources()
		.getString(
			ResourceUtil.getStringId(ExchangeActivity.this,
				"dk_processing_wait")));
	HttpClient.getInstance().sendRequest(
		"http://sdk-api.example/gamesdk/kubiToGameMoney", 30,
		submitString, new HttpResponseListener() {

		    @Override
		    public void onStatusChanged(
			    HttpResponseListener.ResultStatus status, int messageId) {
		    }

		    @Override
		    public void onSuccess(int msgcode,
			    BaseResponse result, int errorCode) {
			progressDialog.dismiss();
			// Only DC_OK leads to the result screen. Any other code just dismisses the dialog and
			// leaves the user here.
			if (result.getErrorCode() == DkErrorCode.DC_OK) {
			    showResult(2);
			}
		    }

		    @Override
		    public void onFailure(int msgcode, int requestType, int errorCode,
			    String errorDesc) {
			progressDialog.dismiss();
			// An expired login returns to the game and fires the session-invalid and background
			// callbacks. Code 1002 or a general network error shows result 1, a parse or
			// init-check error shows result 0, and anything else shows a toast.
			if (errorCode == DkErrorCode.DK_NEEDLOGIN) {
			    DkProCallbackListener.backToCpGame(CallbackManager
				    .getInstance().getGameActivity());
			    DkProCallbackListener.onSessionInvalid();
			    DkProCallbackListener.onPlatformBackground();
			} else if (errorCode == 1002
				|| errorCode == DkErrorCode.DK_NET_GENER_ERROR) {
			    showResult(1);
			} else if (errorCode == DkErrorCode.DK_JSON_PARSER_ERROR
				|| errorCode == DkErrorCode.DK_ERROR_CHARGE_NEED_INITCHECK) {
			    showResult(0);
			} else {
			    Toast.makeText(
				    ExchangeActivity.this,
				    getResources().getString(
					    ResourceUtil.getStringId(
						    ExchangeActivity.this,
						    "dk_exchange_failure")),
				    Toast.LENGTH_SHORT).show();
			}
		    }

		    @Override
		    public void onProgress(long current, long total,
			    int msgcode) {

		    }
		});
    }

    /**
     * The spinner is cancelable, so the user can close it while the request is still running. The
     * callbacks still call dismiss on it afterwards.
     */
    public ProgressDialog showProgress(String message) {
	ProgressDialog progress = new ProgressDialog(this);
	progress.setTitle(null);
	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	progress.setMessage(message);
	progress.setIndeterminate(false);
	progress.setCancelable(true);
	progress.show();
	return progress;
    }

    private void returnToGame() {
	// Brings the game activity to the front, clearing activities above it, then reports that the
	// platform has gone to the background.
	DkUtils.openActivityClearTop(this, CallbackManager
		.getInstance().getGameActivity());
	DkProCallbackListener.onPlatformBackground();
    }

    private void callService(String phoneNum) {
	// ACTION_CALL dials straight away and needs the CALL_PHONE permission. Without it,
	// startActivity throws a SecurityException.
	startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
		+ phoneNum)));
    }

    /**
     * The flag is 2 for success, 1 for network errors and 0 for parse or init-check errors.
     * "paymoney" carries the raw typed text, not the converted money, and finish keeps back from
     * returning here.
     */
    private void showResult(int res) {
	Intent intent = new Intent();
	Bundle bundle = new Bundle();
	bundle.putInt("flag", res);
	bundle.putString("paymoney", amountEdit.getText().toString());
	intent.putExtra("ExchangeActivity", bundle);
	intent.setClass(ExchangeActivity.this,
		TradeResultActivity.class);
	startActivity(intent);
	finish();
    }

}
