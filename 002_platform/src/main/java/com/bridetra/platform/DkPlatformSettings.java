package com.bridetra.platform;

import com.bridetra.platform.util.DkNoProguard;

/**
 * 
 * 
 * 该类用户存储游戏应用必须提供的相应信息，其中包括游戏分类、多酷开发者身份号、游戏应用专有标志等， 该类将在调用支付中心初始化(init)函数时被传入。
 * 
 * 
 */
public class DkPlatformSettings implements DkNoProguard {
	/**
	 * 屏幕方向：纵向
	 */
	public static int SCREEN_ORIENTATION_PORTRAIT = 0;

	/**
	 * 屏幕方向：横向
	 */
	public static int SCREEN_ORIENTATION_LANDSCAPE = 1;

	/**
	 * 游戏类型、游戏的网络状态之分。
	 */
	public static enum GameCategory implements DkNoProguard {
		ONLINE_Game, WEAKLINE_Game
	}

	/**
	 * Fields stay null until set by the four-argument constructor or the setters.
	 */
	private GameCategory mGameCategory;
	private String mAppid;
	private String mAppkey;
	private String mAppSecret;
	/**
	 * Defaults to portrait, so settings that never call setmOrient report 0.
	 */
	private int mOrient = SCREEN_ORIENTATION_PORTRAIT;

	/**
	 * Values are stored as given, without null checks. init later reads getmAppid for the
	 * statistics channel.
	 */
	public DkPlatformSettings(GameCategory category, String appId,
			String appKey, String appSecret) {
		this.mGameCategory = category;
		this.mAppid = appId;
		this.mAppkey = appKey;
		this.mAppSecret = appSecret;
	}

	/**
	 * Leaves category and credentials null. Set at least the app id before passing this to init,
	 * which reads it.
	 */
	public DkPlatformSettings() {

	}

	/**
	 * 
	 * Get DkPlatformSettings.GameCategory mGameCategory
	 * 
	 * @return DkPlatformSettings.GameCategory
	 */
	public GameCategory getGameCategory() {
		return mGameCategory;
	}

	/**
	 * 
	 * Set DkPlatformSettings.GameCategory mGameCategory
	 * 
	 * @param mGameCategory
	 *            DkPlatformSettings.GameCategory
	 */
	public void setGameCategory(GameCategory mGameCategory) {
		this.mGameCategory = mGameCategory;
	}

	/**
	 * 
	 * Get String mAppid
	 * 
	 * @return String
	 */
	public String getmAppid() {
		return mAppid;
	}

	/**
	 * 
	 * Set String mAppid
	 * 
	 * @param mAppid
	 *            String
	 */
	public void setmAppid(String mAppid) {
		this.mAppid = mAppid;
	}

	/**
	 * 
	 * Get String mAppkey
	 * 
	 * @return String
	 */
	public String getmAppkey() {
		return mAppkey;
	}

	/**
	 * 
	 * Set String mAppkey
	 * 
	 * @param mAppkey
	 *            String
	 */
	public void setmAppkey(String mAppkey) {
		this.mAppkey = mAppkey;
	}

	/**
	 * 
	 * Get String mApp_secret
	 * 
	 * @return String
	 */
	public String getmApp_secret() {
		// The getter and setter names use mApp_secret, but both read and write the field
		// mAppSecret.
		return mAppSecret;
	}

	/**
	 * 
	 * Set String mApp_secret
	 * 
	 * @param app_secret
	 *            String
	 */
	public void setmApp_secret(String app_secret) {
		this.mAppSecret = app_secret;
	}

	/**
	 * 
	 * Get int mOrient
	 * 
	 * @return int
	 */
	public int getmOrient() {
		return mOrient;
	}

	/**
	 * 
	 * Set int mOrient
	 * 
	 * @param mOrient
	 *            int
	 */
	public void setmOrient(int mOrient) {
		// Any int is kept, and nothing limits it to the two orientation constants.
		this.mOrient = mOrient;
	}

}
