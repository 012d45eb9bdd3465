/*
 * Plain data holder for an alarm recording switch flag and duration.
 */
package com.melbetec.ipcui;

public class AlaramRecCfg {
	public int flag; //开关是否打开
	public int duration; //录像时间
}
