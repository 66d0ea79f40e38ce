/*
 * Holds the integer result codes used across the platform: a generic failure and success pair, a
 * timeout code, a block from 1000 upward for network, account, verification, charge, login, guest
 * and phone-binding outcomes, a 2000 block for platform interface calls, and a separate set of
 * version-update states starting at zero. The class has no behaviour of its own. Callers compare
 * returned or callback codes against these constants, so a published value must not change.
 */
package com.bridetra.platform;

import com.bridetra.platform.util.DkNoProguard;

/**
 * 错误返回码
 */
public final class DkErrorCode implements DkNoProguard {

	/**
	 * Negative, so it cannot collide with any positive code here; DC_OK is 0, which
	 * UPDATESTATUS_NONE also uses.
	 */
	public static final int DC_Error = -1; // 未知类型（C库返回错误码）
	public static final int DC_OK = 0;
	/**
	 * Matches the HTTP 504 Gateway Timeout status number, which sits outside the 1000 range used
	 * by the other network codes.
	 */
	public static final int DK_NET_TIME_OUT = 504;
	// 1000-
	public static final int DK_NET_DATA_ERROR = 1000; // 服务器数据错误
	public static final int DK_NET_GENER_ERROR = 1001; // (网络/非上述错误)
	public static final int DK_BADPWD = 1003; // 用户名或密码错误
	public static final int DK_NEEDLOGIN = 1004; // 需要用户重新登录
	public static final int DK_BADPARAM = 1005; // 参数错误

	public static final int DK_EXIST_USER = 1010; // 用户已存在
	public static final int DK_USER_NOT_EXIST = 1011; // 用户不存在
	public static final int DK_HAVE_BIND = 1012; // 用户已绑定
	public static final int DK_VERIFYCODE_ERROR = 1013; // 验证码错误
	public static final int DK_JSON_PARSER_ERROR = 1017; // Json解析失败
	/**
	 * Numbered 1008 although it is listed after 1017. Codes in this block are not in ascending
	 * order, so check every constant, not only the last one, before picking a new number.
	 */
	public static final int DK_VERIFYCODE_TIMEOUT = 1008; // 验证码过期

	public static final int DK_ERROR_CHARGE_NEED_INITCHECK = 1018; // 未调用初始化函数init
	public static final int DK_ERROR_CHARGE_NEEDLOGIN = 1019; // 用户必须先登录
	public final static int DK_CHARGE_SUCCESSIN = 1020; // 已进入充值流程
	public final static int DK_PLATFORM_SUCCESS = 2001; // 调用平台接口成功
	public final static int DK_PLATFORM_ERROR_SERVER_FAIL = 2002; // 接口调用失败
	public final static int DK_PLATFORM_ERROR_PERMISSION_FORBID = 2003; // 没有权限
	public final static int DK_PLATFORM_ERROR_USER_NOT_EXIST = 2004; // 无效用户
	/**
	 * Uses 1012, the same value as DK_HAVE_BIND, so a received 1012 matches both constants and the
	 * number alone cannot tell the two cases apart.
	 */
	public final static int DK_PLATFORM_ERROR_APP_NOT_EXIST = 1012; // 游戏不存在

	/**
	 * Login success is 1021 while the login failures sit at 1101 to 1105, so a range test on
	 * 1101–1105 matches failures only.
	 */
	public final static int DK_LOGIN_SUCCESS = 1021; // 用户标准登陆成功
	public final static int DK_LOGIN_FAILED_USERNAME_OR_PWD_ERROR = 1101; // 用户名或密码错误
	public final static int DK_LOGIN_FAILED_BAD_NET = 1102; // 网络错误
	public final static int DK_LOGIN_FAILED_NET_TIME_OUT = 1103; // 网络超时
	public final static int DK_LOGIN_FAILED_DATA_ERROR = 1104; // 网络数据错误
	public final static int DK_LOGIN_FAILED_SERVER_FAIL = 1105; // 登陆失败,服务器错误

	public final static int DK_GUEST_LOGIN_SUCCESS = 1023; // 游客登录成功
	public final static int DK_GUEST_LOGIN_CANCEL = 1024; // 取消游客登录
	public final static int DK_GUEST_TO_OFFICIAL_SUCCESS = 1025; // 游客升级成功
	public final static int DK_GUEST_TO_OFFICIAL_CANCEL = 1026; // 取消游客升级
	public final static int DK_PHONE_INVALID = 1027; // 手机号无效
	public final static int DK_SMS_VERIFYCODE_ERROR = 1028; // 验证码错误
	public final static int DK_SMS_VERIFYCODE_INVALID = 1029; // 验证码无效
	public final static int DK_PHONENUMBER_REBIND = 1030; // 手机号已绑定
	public final static int DK_PHONENUMBER_INCONSISTENT = 1031; // 与已绑定的手机号不一致
	public final static int DK_PHONENUMBER_HAD_BIND = 1032; // 当前账号已绑定手机

	// 版本更新状态值
	/**
	 * 初始默认值
	 */
	public static final int UPDATESTATUS_NONE = 0x00;
	/**
	 * 检测更新失败
	 */
	public static final int UPDATESTATUS_CHECK_FAILURE = 0x01;
	/**
	 * SD卡不存在或者不可读写
	 */
	public static final int UPDATESTATUS_UNMOUNTED_SDCARD = 0x02;
	/**
	 * 取消推荐更新
	 */
	public static final int UPDATESTATUS_CANCEL_RECOMMEND_UPDATE = 0x03;
	/**
	 * 取消强制更新
	 */
	public static final int UPDATESTATUS_CANCEL_FORCES_UPDATE = 0x04;
	/**
	 * 推荐更新下载失败
	 */
	public static final int UPDATESTATUS_RECOMMEND_LOADING = 0x05;
	/**
	 * 强制更新下载失败
	 */
	public static final int UPDATESTATUS_FORCES_LOADING = 0x06;
	/**
	 * 游戏不存在
	 */
	public static final int UPDATESTATUS_APP_NOT_EXIST = 0x07;
	/**
	 * 用户选择 推荐更新
	 */
	public static final int UPDATESTATUS_APP_RECOMMAND_UPDATE = 0x08;
	/**
	 * 用户选择强制更新
	 */
	public static final int UPDATESTATUS_APP_FORCES_UPDATE = 0x09;



}
