package com.ixdevel.platform;

/**
 * Contract for one platform channel. Init, login and pay results go back to the game.
 */
public interface IPlatformSdk {
	
	//初始化SDK服务等，登录时需要回调结果给游戏
	void init();
	//退出游戏
	void exit();
	//登录
	void login();
	//注销
	void logout();
	
	void enterCenter();
	//充值，充值成功需要回调给游戏
	void pay(float count, String goodName);
}
