/*
 * Each check returns true, meaning reject, when the gap since the last accepted click is positive
 * and below its limit: 1000, 2000 or 1500 ms. Otherwise it records the click. A zero or negative
 * gap is accepted.
 */
package com.melbetec.ipcui;

/*防止按钮多次被快速点击的工具类
 * 
 */
public class CommonUtils {

	// 两次点击按钮之间的点击间隔不能少于1000毫秒
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	/**
	 * Shared by all three checks, so a click accepted by one restarts the window for the others.
	 */
	private static long lastClickTime;

	public static boolean isFastDoubleClick() {
		boolean flag = false;
		long curClickTime = System.currentTimeMillis();
		long timeD = curClickTime - lastClickTime;
		if (0 < timeD && timeD < MIN_CLICK_DELAY_TIME) {
			flag = true;
		} else {
			lastClickTime = curClickTime;
		}
		return flag;
	}
	
	public static boolean isFastMoreClick() {
		boolean flag = false;
		long curClickTime = System.currentTimeMillis();
		long timeD = curClickTime - lastClickTime;
		if (0 < timeD && timeD < MIN_CLICK_DELAY_TIME*2) {
			flag = true;
		} else {
			lastClickTime = curClickTime;
		}
		return flag;
	}
	
	private static final int MIN_CTL_CLICK_DELAY_TIME = 1500;
	public static boolean isCtlClick() {
		boolean flag = false;
		long curClickTime = System.currentTimeMillis();
		long timeD = curClickTime - lastClickTime;
		if (0 < timeD && timeD < MIN_CTL_CLICK_DELAY_TIME) {
			flag = true;
		} else {
			lastClickTime = curClickTime;
		}
		return flag;
	}
}
