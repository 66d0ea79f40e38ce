/*
 * Exposes the platform to the game as a lazily created singleton that forwards most calls to the
 * CallbackManager singleton. init must run first: it stores the context and settings, initialises
 * the HTTP and request layers, runs the manager's two init steps and configures Baidu Mobile
 * Statistics with the app id as channel. Only getApplicationContext, getGameSettings,
 * dkSetScreenOrientation and dkUniPayForCoin check that init has run, and they do so by testing
 * the stored context. The listener setters write straight into the static slots of
 * DkProCallbackListener, from which later results are dispatched.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.bridetra.platform.DkProCallbackListener.OnAppVersionUpdateListener;
import com.bridetra.platform.DkProCallbackListener.OnExitChargeCenterListener;
import com.bridetra.platform.DkProCallbackListener.OnLoginPageDestroyedListener;
import com.bridetra.platform.DkProCallbackListener.OnLoginProcessListener;
import com.bridetra.platform.DkProCallbackListener.OnSessionInvalidListener;
import com.bridetra.platform.DkProCallbackListener.OnUserLogoutLister;
import com.bridetra.platform.manager.CallbackManager;
import com.bridetra.platform.request.RequestBuilder;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.bridetra.platform.entry.DkLoginStatus;
import com.bridetra.platform.entry.DkNewAppVersionInfo;
import com.bridetra.platform.net.HttpClient;
import com.bridetra.platform.util.DkLogger;
import com.bridetra.platform.util.DkNoProguard;

/**
 * 支付中心用于用户通过游戏应用进行虚拟充值的平台。
 * 
 * 该类用于调用支付中心提供的相应接口，其中包括:初始化、启动支付中心进行充值、支付页的选择、查询版本更新
 * 
 * @ 初始化函数init时必须优先调用，另外查询版本更新函数dkCheckVersionUpdate可以在初始化完成后的任意时间调用，
 * 其它函数的调用则必须在初始化并检测了版本更新后实现。
 * 
 */

public class DkPlatform implements DkNoProguard {
	private static DkLogger log = DkLogger.getLogger(DkPlatform.class.getName());
	/**
	 * Created on the first getInstance call and never reset, so a second init call overwrites the
	 * context and settings on the same object.
	 */
	private static DkPlatform mInstance;
	/**
	 * Null until init. initCheck treats a null context as not initialised, so passing a null
	 * context to init leaves the platform reporting uninitialised.
	 */
	private Context mContext;

	/**
	 * Captured once in the constructor; every forwarding method goes through this reference.
	 */
	private CallbackManager mPlatformInternal;
	private DkPlatformSettings mDkPlatformSettings;

	private DkPlatform() {
		mPlatformInternal = CallbackManager.getInstance();
	}

	/**
	 * Way to get instance.
	 * 
	 * @return DkPlatform 单例对象
	 */
	public static synchronized DkPlatform getInstance() {
		// The check and the creation both run under the class lock taken by synchronized, so
		// concurrent first calls still produce a single instance.
		if (mInstance == null) {
			mInstance = new DkPlatform();
		}
		return mInstance;
	}

	/**
	 * 
	 * 初始化支付中心专用函数,该函数必须在支付中心所有接口函数调用之前调用
	 * 
	 * @param context
	 *            传入游戏Session所在类的context
	 * @param platformSettings
	 *            传入了游戏应用的信息（包括游戏分类、多酷开发者身份号等） 
	 */
	public void init(Context context, DkPlatformSettings platformSettings) {
		// Stored first, so initCheck passes from here on even if a later step in this method
		// throws.
		this.mContext = context;
		HttpClient.init();
		RequestBuilder.init();
		this.mDkPlatformSettings = platformSettings;
		// beginInit and completeInit are called back to back, so the manager's initialisation
		// finishes within init itself.
		mPlatformInternal.beginInit();
		mPlatformInternal.completeInit();
		
		
		//百度初始化
		StatService.setAppKey("YOUR_BAIDU_MTJ_APP_KEY");//在百度mtj上注册的appkey
		// Dereferences the settings object. A null platformSettings therefore throws
		// NullPointerException here, after the context, HTTP and request layers have already been
		// set.
		StatService.setAppChannel(mDkPlatformSettings.getmAppid());//设置app的渠道为cpid
		StatService.setSendLogStrategy(mContext, SendStrategyEnum.APP_START, 24, false);
	}

	/**
	 * Returns whatever Context was passed to init, which need not be the application context;
	 * returns null before init.
	 */
	public Context getApplicationContext() {
		if (!initCheck()) {
			return null;
		}
		return mContext;
	}

	public DkPlatformSettings getGameSettings() {
		if (!initCheck()) {
			return null;
		}
		return mDkPlatformSettings;
	}

	/**
	 * Initialisation is judged solely by mContext. The settings can still be null here when init
	 * stored a null settings object and then threw.
	 */
	private boolean initCheck() {
		if (mContext == null) {
			// Logs at debug level and reports false; each caller turns this into a null or an
			// error code.
			log.d("Context \u4e3a\u7a7a\uff0c\u8bf7\u5148\u8c03\u7528initBrideTraGame(Context context, BrideTraGameSettings brideTraGameSettings)\u65b9\u6cd5\uff01");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * 检测游戏最新版本，如有新版本会提示用户选择是否更新，结果通过回调返回。
	 * 
     * @param context
     *            传入游戏Session所在类的context
     * @param callback
     *            获取到查询结果后的回调处理函数
	 */
	public void dkAppVersionUpdate(Context context, OnAppVersionUpdateListener<Integer> callback) {
		// Unlike dkCheckVersionUpdate, this callback is typed for Integer results. Neither method
		// checks init before forwarding.
		this.mPlatformInternal.appVersionUpdate(context, callback);
	}

	/**
	 * 
	 * 查询游戏最新版本信息，结果通过回调返回。
	 * 
	 * @param context
	 *            传入游戏Session所在类的context
	 * @param callback
	 *            传入获取新版本信息时的回调处理函数，系统在得到相应数据时会调用该回调函数
	 */
	public void dkCheckVersionUpdate(Context context,
			OnAppVersionUpdateListener<DkNewAppVersionInfo> callback) {
		this.mPlatformInternal.checkVersionUpdate(context, callback);
	}

	/**
	 * 
	 * 判断当前是否存在登录用户。
	 * 
	 * @return bool 是否有登录用户
	 */
	public boolean dkIsLogined() {
		// Answered entirely by the manager, with no init check, so a result before init depends on
		// the manager's own state.
		return this.mPlatformInternal.isLogined();
	}

	/**
	 * 
	 * 获取用户登录的session_id ，成功登录后才能获取到。
	 * 
	 * @return String 返回session_id
	 */
    public String dkGetSessionId() {
        return this.mPlatformInternal.getSessionId();
    }

    /**
     * 
     * 获取当前登录用户的uid ，成功登录后才能获取到。
     * 
     * @return String 返回uid
     */
    public String dkGetLoginUid() {
        return this.mPlatformInternal.getLoginUid();
    }

    /**
     * 
     * 获取指定UID的用户登录状态。
     * 
     * @param uid 用户uid
     * @return DkLoginStatus 登录状态
     */
    public DkLoginStatus dkGetLoginStatus(String uid) {
        return this.mPlatformInternal.getLoginStatus(uid);
    }

	/**
	 * 
	 * 取当前登录用户名。
	 * 
	 * @return String 返回用户名
	 */
	public String dkGetLoginUserName() {
		return this.mPlatformInternal.getLoginUserName();
	}
	
	
	public DkBaseUserInfo dkGetMyBaseInfo(Context context)
	{
		return this.mPlatformInternal.getMyBaseInfo();
	}

	public boolean dkHadBindPhoneNumber(Context context) 
	{
		return this.mPlatformInternal.hadBindPhoneNumber();
	}
	
    
	/**
	 * 
	 * 弹出登陆对话窗口。
	 * 
	 * @param context
	 *            传入游戏Session所在类的context
	 * @param callback
	 *            登录过程的回调处理函数
	 */
   public void dkLogin(Activity context, OnLoginProcessListener callback) {
		this.mPlatformInternal.login(context, callback);
	}

  /**
   * 
   * 弹出登陆对话窗口，支持原D酷游戏平台的账户信息。
   * 
   * @param activity
   *            传入游戏Session所在类的context
   * @param callback
   *            登录过程的回调处理函数
   * @preApi 预调用方法，参数依次为:
   *           原D酷游戏平台的uin
   *           原D酷游戏平台的token
   *           是否使用指引界面登录
   */
	 public void dkLoginSupportPreApi(Activity activity, OnLoginProcessListener callback, String uin, String token, boolean needGuild) {
		 // Adds nothing of its own: the uin, token and needGuild values go to the manager
		 // unchanged.
		 this.mPlatformInternal.loginSupportPreApi(activity, callback, uin, token, needGuild);
	 }
	
	/**
	 * 
	 * 退出当前登录用户
	 * 
	 */
	 public void dkLogout(Activity activity) {
		this.mPlatformInternal.logout(activity);
	}
	
 

	/**
	 * 
	 * 清除本地登录信息。该函数用于注销用户时，立即清空本地用户信息。
	 * 
	 */
    public synchronized void dkWipeUserLoginInfo() {
        // synchronized locks this instance, and no other method shown here takes that lock, so it
        // only serialises concurrent wipe calls with each other.
        this.mPlatformInternal.wipeUserLoginInfo();
    }

	/**
	 * 
	 * 启动支付中心的账户管理窗口
	 * 
	 * @param context
	 *            传入游戏Session所在类的context
	 */
   public void dkAccountManager(Activity context) {
	    this.mPlatformInternal.openAccountManager(context);
	}

	/**
	 * 
	 * 设置退出平台回到游戏时的回调。
	 * 
	 * @param mOnPlatformBackgroundListener 监听器对象
	 */
	public void dkSetExitPlatformListener(OnExitChargeCenterListener mOnPlatformBackgroundListener) {
		// Replaces whatever listener is in the static slot. Passing null silences the callback,
		// because onPlatformBackground checks for null before dispatching. The slot is shared
		// process-wide, so the last caller wins.
		DkProCallbackListener.mOnPlatformBackgroundListener = mOnPlatformBackgroundListener;
	}

	/**
	 * 
	 * session失效监听。
	 * 
	 * @param mOnSessionInvalidListener 监听器对象
	 */
	public void dkSetSessionInvalideListener(OnSessionInvalidListener mOnSessionInvalidListener) {
		// Same static-slot replacement, read by DkProCallbackListener.onSessionInvalid.
		DkProCallbackListener.mOnSessionInvalidListener = mOnSessionInvalidListener;
	}

	/**
	 * 
	 * 设置支付中心的屏幕显示方向，只支持垂直方向或是水平方向显示
	 * @param orient
	 *            屏幕显示方向，SCREEN_ORIENTATION_PORTRAIT或SCREEN_ORIENTATION_LANDSCAPE
	 */
	public void dkSetScreenOrientation(int orient) {
		// getGameSettings returns null both before init and when init stored a null settings
		// object, so this single guard covers both cases.
		if (getGameSettings() == null) {
			log.d("BrideTraGameSettings\u4e3a\u7a7a\uff0c\u8bf7\u6b63\u786e\u8bbe\u7f6e\u53c2\u6570\uff01");
			return;
		}
		// Mutates the settings object the game passed to init, so the game's own reference sees
		// the new orientation too.
		getGameSettings().setmOrient(orient);

	}
	
	/**
	 * 用户充值
	 * 
	 * @param activity 当前Activity
	 * @param orderTitle 订单名称
	 * @param price 充值金额[单位是分]
	 * @param extra 扩展字段(把游戏的订单号传过来，用于统计)
	 * @param cp_extra 游戏透传扩展字段
	 * @param cp_orderId 游戏透传订单号
	 * @return 未初始化时返回DK_ERROR_CHARGE_NEED_INITCHECK，否则返回DK_CHARGE_SUCCESSIN
	 */
	public int dkUniPayForCoin(Activity activity,String orderTitle, String price, String extra, String cp_extra, String cp_orderId) {
		// Before init, this returns 1018 and neither records the statistics event nor starts
		// payment.
		if (!initCheck()) {
			return DkErrorCode.DK_ERROR_CHARGE_NEED_INITCHECK;
		}
		
		// Records the event, with extra as its label, before payment starts, so attempts the user
		// later abandons are counted as well.
		StatService.onEvent(mContext, "cp_orderid_statistic", extra);
		
		this.mPlatformInternal.uniPayForCoin(activity, orderTitle, price, extra, cp_extra, cp_orderId);
		// DK_CHARGE_SUCCESSIN (1020) only means the request was handed to the manager; it says
		// nothing about whether the payment succeeded.
		return DkErrorCode.DK_CHARGE_SUCCESSIN;
	}

	/**
	 * 用户注销回调。
	 * 
	 * @param mOnUserLogoutLister 监听器对象
	 */
	public void dkSetOnUserLogoutListener(OnUserLogoutLister mOnUserLogoutLister) {
	    // Writes the static slot directly, with the same effect as
	    // DkProCallbackListener.setOnUserLogoutLister.
	    DkProCallbackListener.mOnUserLogoutLister = mOnUserLogoutLister;
	}
	
	/**
	 * 退出登陆界面回调。
	 * 
	 * @param mOnLoginPageDestroyedListener 监听器对象
	 */
	public void dkSetOnLoginPageDestroyedListener(OnLoginPageDestroyedListener mOnLoginPageDestroyedListener) {
	    // Same direct static-slot write, read by DkProCallbackListener.onLoginPageDestroyed.
	    DkProCallbackListener.mOnLoginPageDestroyedListener = mOnLoginPageDestroyedListener;
	}
	
	private void openDebugLog(boolean isOpen) {
	}
	
}
