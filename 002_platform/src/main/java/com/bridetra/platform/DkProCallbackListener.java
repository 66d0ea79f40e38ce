/*
 * Holds process-wide static listener slots for login progress, session expiry, logout, login-page
 * closing, leaving the platform and version updates, plus a static Activity to return to. Each
 * slot has a setter and a dispatch method that forwards to the listener if one is set and
 * otherwise does nothing. Events raised before registration are therefore dropped, not queued.
 * Setting a slot again replaces the previous listener, and DkPlatform writes some slots directly
 * instead of calling the setters.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Intent;

import com.bridetra.platform.util.DkNoProguard;

/**
 * 系统回调接口函数，在支付中心操作过程中返回操作结果。
 * 
 * 该类中定义，其中包括登录回调、session失效回调、用户注销回调、登录界面关闭回调、退出平台回调、 版本更新回调。这個回調函數的的作用是当操作完成后，系统通过该回调将操作结果返回给游戏应用。
 * 
 * 
 */

public class DkProCallbackListener implements DkNoProguard {
    public static OnLoginProcessListener mOnLoginProcessListener;
    public static OnSessionInvalidListener mOnSessionInvalidListener;
    public static OnAppVersionUpdateListener mOnAppVersionUpdateListener;
    public static OnUserLogoutLister mOnUserLogoutLister;
    public static OnLoginPageDestroyedListener mOnLoginPageDestroyedListener;

    /**
     * 返回游戏时要启动的Activity
     */
    public static Activity callbackActivity;

    public static void setOnLoginProcessListener(OnLoginProcessListener listener) {
        DkProCallbackListener.mOnLoginProcessListener = listener;
    }

    /**
     * The int is passed through unchanged; with no listener registered the call is silently
     * dropped.
     */
    public static void onLoginProcess(int code) {
        if (mOnLoginProcessListener != null) {
            mOnLoginProcessListener.onLoginProcess(code);
        }
    }

    public static void setOnSessionInvalidListener(OnSessionInvalidListener listener) {
        DkProCallbackListener.mOnSessionInvalidListener = listener;
    }

    public static void onSessionInvalid() {
        if (mOnSessionInvalidListener != null) {
            mOnSessionInvalidListener.onSessionInvalid();
        }
    }

    public static void setOnUserLogoutLister(OnUserLogoutLister listener) {
        DkProCallbackListener.mOnUserLogoutLister = listener;
    }

    public static void onUserLogout() {
        if (mOnUserLogoutLister != null) {
            mOnUserLogoutLister.onUserLogout();
        }
    }

    public static void setOnLoginPageDestroyedListener(OnLoginPageDestroyedListener listener) {
        DkProCallbackListener.mOnLoginPageDestroyedListener = listener;
    }

    public static void onLoginPageDestroyed() {
        if (mOnLoginPageDestroyedListener != null) {
            mOnLoginPageDestroyedListener.onLoginPageDestroyed();
        }
    }

    public static OnExitChargeCenterListener mOnPlatformBackgroundListener;

    public static void setOnPlatformBackgroundListener(OnExitChargeCenterListener listener) {
        mOnPlatformBackgroundListener = listener;
    }

    public static void onPlatformBackground() {
        if (mOnPlatformBackgroundListener != null) {
            mOnPlatformBackgroundListener.onPlatformBackground();
        }
    }

    /**
     * The parameter shadows the static callbackActivity field, so the field is reached by its
     * qualified name. The parameter is the Activity that starts the Intent, and only the field's
     * class is used as the target. Nothing happens if no return Activity has been stored.
     */
    public static void backToCpGame(Activity callbackActivity) {
        if (DkProCallbackListener.callbackActivity == null) {
            return;
        }
        Intent target = new Intent(callbackActivity, DkProCallbackListener.callbackActivity.getClass());
        // If the target already runs in the task, CLEAR_TOP closes every activity above it, which
        // removes the platform screens from the back stack.
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        callbackActivity.startActivity(target);
    }

    public static void setOnAppVersionUpdateListener(OnAppVersionUpdateListener listener) {
        DkProCallbackListener.mOnAppVersionUpdateListener = listener;
    }

    /**
     * The slot is raw-typed, so t is passed unchecked. A listener declared for a type other than
     * t's class fails with ClassCastException inside its callback.
     */
    public static <T> void onAppVersionUpdateListener(int code, T t) {
        if (mOnAppVersionUpdateListener != null) {
            mOnAppVersionUpdateListener.callback(code, t);
        }
    }

    /**
     * Receives the action code that onLoginProcess forwards unchanged.
     */
    public static interface OnLoginProcessListener extends DkNoProguard {
        /**
         * 登陆界面回调
         */
        public void onLoginProcess(int action);
    }

    public static interface OnSessionInvalidListener extends DkNoProguard {
        /**
         * session失效回调
         */
        public void onSessionInvalid();
    }

    /**
     * Generic over the result type, so one interface serves both the Integer and the
     * DkNewAppVersionInfo callbacks of DkPlatform's version methods.
     */
    public static interface OnAppVersionUpdateListener<T> extends DkNoProguard {
        /**
         * 更新回调
         */
        public void callback(int code, T t);

    }

    public static interface OnUserLogoutLister extends DkNoProguard {
        /**
         * 平台切换用户回调
         */
        public void onUserLogout();
    }

    public static interface OnLoginPageDestroyedListener extends DkNoProguard {
        /**
         * 登陆关闭回调
         */
        public void onLoginPageDestroyed();
    }

    public static interface OnExitChargeCenterListener extends DkNoProguard {
        /**
         * 退出平台回调
         */
        public void onPlatformBackground();
    }

}
