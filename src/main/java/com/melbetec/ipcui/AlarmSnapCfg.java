package com.melbetec.ipcui;

/**
 * Alarm snapshot settings, held as plain public fields.
 */
public class AlarmSnapCfg {
	public int flag; //开关是否打开
	public int interval_time; //抓拍间隔
	public int pics_num; //抓拍张数
}
