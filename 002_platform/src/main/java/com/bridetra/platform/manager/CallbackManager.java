/*
 * Holds the flow behind DkPlatform. Login state is read from UserSession. Screens open only after
 * the caller's activity and listener are stored in DkProCallbackListener, so those screens can
 * report back. The current order is kept here for the pay center to read. The version check posts
 * to the server through HttpClient and reports either a plain status code or, for
 * appVersionUpdate, the button chosen in an update dialog. beginInit clears the order and
 * completeInit loads the saved accounts, so a remembered login is seen only after completeInit.
 */
package com.bridetra.platform.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bridetra.platform.DkErrorCode;
import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.DkProCallbackListener;
import com.bridetra.platform.DkProCallbackListener.OnAppVersionUpdateListener;
import com.bridetra.platform.DkProCallbackListener.OnLoginProcessListener;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.entry.DkLoginStatus;
import com.bridetra.platform.entry.DkNewAppVersionInfo;
import com.bridetra.platform.model.AccountInfo;
import com.bridetra.platform.net.HttpClient;
import com.bridetra.platform.net.HttpResponseListener;
import com.bridetra.platform.request.AccountRequestManager;
import com.bridetra.platform.request.OnRegisterListener;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.response.BaseResponse;
import com.bridetra.platform.ui.ChargeCenterActivity;
import com.bridetra.platform.ui.DKAccountManagerActivity;
import com.bridetra.platform.ui.DKLoginActivity;
import com.bridetra.platform.util.DkUtils;

/**
 * What DkPlatform delegates to: the login state, the screens it opens, the order being paid and
 * the version check.
 */
public class CallbackManager {
	private static final String VERSION_URL = "http://gamesdk.platform.example/gamesdk/checkVersion";
	private static CallbackManager instance;

	/**
	 * These three are set by uniPayForCoin and cleared by beginInit, so they are null until an
	 * order is placed.
	 */
	private String orderId;
	private String amount;
	private String payDesc;
	/**
	 * These two change only through their setters; beginInit leaves them as they are.
	 */
	private String ratio;
	private String gameBiName;
	/** The login listener that uniPayForCoin installed last, and the game's listener inside it. */
	private OnLoginProcessListener payLoginListener;
	private OnLoginProcessListener payGameListener;

	public static synchronized CallbackManager getInstance() {
		if (instance == null) {
			instance = new CallbackManager();
		}
		return instance;
	}

	/** Forgets the order of an earlier session. */
	public void beginInit() {
		orderId = null;
		amount = null;
		payDesc = null;
	}

	/** Reads the saved accounts and the remembered login. */
	public void completeInit() {
		UserSession.getInstance().load(DkPlatform.getInstance().getApplicationContext());
	}

	public boolean isLogined() {
		return UserSession.getInstance().getCurrentUser() != null;
	}

	public String getSessionId() {
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		return user == null ? null : user.getSessionId();
	}

	public String getLoginUid() {
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	public String getLoginUserName() {
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		return user == null ? null : user.getUserName();
	}

	public DkLoginStatus getLoginStatus(String uid) {
		// A null uid, or any uid other than the logged-in one, answers not logged in; without a
		// login getLoginUid is null and nothing matches.
		return uid != null && uid.equals(getLoginUid()) ? DkLoginStatus.DK_LOGIN_STATUS_LOGINED
				: DkLoginStatus.DK_LOGIN_STATUS_NOT_LOGINED;
	}

	public DkBaseUserInfo getMyBaseInfo() {
		return UserSession.getInstance().getCurrentUser();
	}

	public boolean hadBindPhoneNumber() {
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		// An empty bind phone means none; AccountInfo never holds null there.
		return user != null && !user.getBindPhone().equals("");
	}

	public void login(Activity activity, OnLoginProcessListener listener) {
		// The listener and activity are stored globally before the screen starts, since the login
		// screen reports through them; a later call replaces both.
		DkProCallbackListener.setOnLoginProcessListener(listener);
		DkProCallbackListener.callbackActivity = activity;
		activity.startActivity(new Intent(activity, DKLoginActivity.class));
	}

	/**
	 * With the uin and token of an old account the login goes by session without the page; when
	 * they are missing or refused, the login page opens.
	 */
	public void loginSupportPreApi(final Activity activity, final OnLoginProcessListener listener, String uin,
			String token, boolean needGuild) {
		if (uin == null || uin.equals("") || token == null || token.equals("")) {
			login(activity, listener);
			return;
		}
		DkProCallbackListener.setOnLoginProcessListener(listener);
		DkProCallbackListener.callbackActivity = activity;
		// The session login saves the returned account as the current user before onSuccess runs,
		// so the game's listener sees a logged-in state. Any failure, including a refused token,
		// falls back to the login page with the same listener.
		AccountRequestManager.getInstance().loginBySession(new OnRegisterListener() {
			@Override
			public void onSuccess(int requestId, Object result) {
				DkProCallbackListener.onLoginProcess(DkErrorCode.DK_LOGIN_SUCCESS);
			}

			@Override
			public void onFailure(int requestId, int errorCode, String errorMsg) {
				login(activity, listener);
			}
		}, uin, token);
	}

	public void logout(Activity activity) {
		// Only the current user is cleared; the saved accounts stay, and the activity is not used.
		wipeUserLoginInfo();
	}

	public void wipeUserLoginInfo() {
		UserSession.getInstance().logout();
	}

	public void openAccountManager(Activity activity) {
		// The activity is recorded even when no user is logged in and nothing opens.
		DkProCallbackListener.callbackActivity = activity;
		AccountInfo user = UserSession.getInstance().getCurrentUser();
		if (user == null) {
			return;
		}
		Intent intent = new Intent(activity, DKAccountManagerActivity.class);
		intent.putExtra("userid", user.getUserId());
		intent.putExtra("user_name", user.getUserName());
		intent.putExtra("bind_phone", user.getBindPhone());
		intent.putExtra("sessionid", user.getSessionId());
		intent.putExtra("login_type", user.getLoginType());
		// Derived from the bind phone, so "" gives false.
		intent.putExtra("if_bind_phone", !user.getBindPhone().equals(""));
		activity.startActivity(intent);
	}

	/**
	 * Keeps the order and opens the pay center; without a login, the login page opens first and
	 * the pay center follows a successful login.
	 */
	public void uniPayForCoin(final Activity activity, String orderTitle, String price, String extra,
			String cpExtra, String cpOrderId) {
		// The order is kept before the login check, so the pay center can read it on either path.
		this.payDesc = orderTitle;
		this.amount = price;
		this.orderId = cpOrderId;
		if (isLogined()) {
			DkProCallbackListener.callbackActivity = activity;
			activity.startActivity(new Intent(activity, ChargeCenterActivity.class));
			return;
		}
		// If an earlier unfinished pay login left its wrapper installed, the game's listener is
		// taken from inside that wrapper, so wrappers never nest. For example, the first call
		// installs W1 around G; a second call before login finds W1, so W2 wraps G again and not
		// W1.
		OnLoginProcessListener current = DkProCallbackListener.mOnLoginProcessListener;
		final OnLoginProcessListener gameListener = current == payLoginListener ? payGameListener : current;
		payGameListener = gameListener;
		payLoginListener = new OnLoginProcessListener() {
			@Override
			public void onLoginProcess(int action) {
				// The game's listener is put back first, so later logins report to it directly;
				// the pay center opens only on DK_LOGIN_SUCCESS, and any other result is only
				// forwarded.
				DkProCallbackListener.setOnLoginProcessListener(gameListener);
				if (gameListener != null) {
					gameListener.onLoginProcess(action);
				}
				if (action == DkErrorCode.DK_LOGIN_SUCCESS) {
					activity.startActivity(new Intent(activity, ChargeCenterActivity.class));
				}
			}
		};
		login(activity, payLoginListener);
	}

	public void appVersionUpdate(final Context context, OnAppVersionUpdateListener<Integer> callback) {
		// Stored globally; the answer arrives later on the main thread through HttpClient.
		DkProCallbackListener.setOnAppVersionUpdateListener(callback);
		queryNewestVersion(context, new VersionResult() {
			@Override
			public void onResult(int code, final DkNewAppVersionInfo info) {
				// No answer, or no newer version, reports the status code as both the code and the
				// result, for example UPDATESTATUS_NONE when the server's hasnew was not "1".
				if (info == null || !info.hasNewVersion()) {
					DkProCallbackListener.onAppVersionUpdateListener(code, (Integer) code);
					return;
				}
				final boolean forced = info.isForceUpdate();
				// The dialog cannot be cancelled, so the game hears back only after a button is
				// pressed; both result codes depend on whether the update is forced.
				new AlertDialog.Builder(context)
						.setTitle("发现新版本")
						.setMessage("版本：" + info.getVersionName() + "\n大小：" + DkUtils.formatFileSize(info.getFileSize())
								+ "\n" + info.getDescription())
						.setCancelable(false)
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getDownloadUrl()));
								// Starting an activity from a context that is not an Activity,
								// such as an application context, needs FLAG_ACTIVITY_NEW_TASK.
								if (!(context instanceof Activity)) {
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								context.startActivity(intent);
								int result = forced ? DkErrorCode.UPDATESTATUS_APP_FORCES_UPDATE
										: DkErrorCode.UPDATESTATUS_APP_RECOMMAND_UPDATE;
								DkProCallbackListener.onAppVersionUpdateListener(result, (Integer) result);
							}
						})
						.setNegativeButton(forced ? "退出游戏" : "以后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int result = forced ? DkErrorCode.UPDATESTATUS_CANCEL_FORCES_UPDATE
										: DkErrorCode.UPDATESTATUS_CANCEL_RECOMMEND_UPDATE;
								DkProCallbackListener.onAppVersionUpdateListener(result, (Integer) result);
							}
						}).show();
			}
		});
	}

	public void checkVersionUpdate(Context context, OnAppVersionUpdateListener<DkNewAppVersionInfo> callback) {
		DkProCallbackListener.setOnAppVersionUpdateListener(callback);
		queryNewestVersion(context, new VersionResult() {
			@Override
			public void onResult(int code, DkNewAppVersionInfo info) {
				// info is null when the check failed, so the game receives a null second argument
				// then.
				DkProCallbackListener.onAppVersionUpdateListener(code, info);
			}
		});
	}

	private interface VersionResult {
		void onResult(int code, DkNewAppVersionInfo info);
	}

	/** Asks the server for the app's newest version; info is null when there is no answer. */
	private void queryNewestVersion(Context context, final VersionResult result) {
		// The app's own version code is the only field sent; 30 is the timeout in seconds.
		String body = RequestBuilder.getInstance().build("versioncode", DkUtils.getAppVersionCode(context));
		HttpClient.getInstance().sendRequest(VERSION_URL, 30, body, new HttpResponseListener() {
			@Override
			public void onSuccess(int id, BaseResponse response, int order) {
				// Success always reports UPDATESTATUS_NONE; the flags are true only for "1", and
				// an empty versioncode becomes 0.
				result.onResult(DkErrorCode.UPDATESTATUS_NONE, new DkNewAppVersionInfo(
						response.optString("hasnew").equals("1"), response.optString("versionname"),
						response.optString("versioncode").equals("") ? 0
								: Integer.parseInt(response.optString("versioncode")), response.optString("size"),
						response.optString("downloadurl"), response.optString("forceupdate").equals("1"),
						response.optString("desc")));
			}

			@Override
			public void onFailure(int id, int state, int errorCode, String msg) {
				// Only the app-not-exist error keeps its own status; timeouts, HTTP and JSON
				// errors, and any other server error all map to check failure.
				result.onResult(errorCode == DkErrorCode.DK_PLATFORM_ERROR_APP_NOT_EXIST
						? DkErrorCode.UPDATESTATUS_APP_NOT_EXIST : DkErrorCode.UPDATESTATUS_CHECK_FAILURE, null);
			}

			@Override
			public void onStatusChanged(ResultStatus status, int id) {
			}

			@Override
			public void onProgress(long current, long total, int id) {
			}
		});
	}

	/** Brings the game's activity back to the front. */
	public void notifyResult(Activity gameActivity) {
		// A null activity is ignored rather than passed on.
		if (gameActivity != null) {
			DkProCallbackListener.backToCpGame(gameActivity);
		}
	}

	public Activity getGameActivity() {
		// The activity stored by the last login, session login, pay or account manager call.
		return DkProCallbackListener.callbackActivity;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getAmount() {
		return amount;
	}

	public String getPayDesc() {
		return payDesc;
	}

	public String getRatio() {
		return ratio;
	}

	public void setRatio(String ratio) {
		this.ratio = ratio;
	}

	public String getGameBiName() {
		return gameBiName;
	}

	public void setGameBiName(String gameBiName) {
		this.gameBiName = gameBiName;
	}

	public String getUserId() {
		// Unlike getLoginUid, this gives an empty string rather than null when nobody is logged
		// in.
		return UserSession.getInstance().getUserId();
	}

	public String getAppId() {
		return DkPlatform.getInstance().getGameSettings().getmAppid();
	}
}
