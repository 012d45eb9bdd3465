/*
 * Plain data holder with a single integer switch flag.
 */
package com.melbetec.ipcui;

public class AlarmMdCfg {
	public int flag; //开关是否打开
}
