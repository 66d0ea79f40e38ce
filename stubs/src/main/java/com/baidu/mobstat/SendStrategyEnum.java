// Stand-in for the Baidu statistics service's send strategy (not the real service).
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}
