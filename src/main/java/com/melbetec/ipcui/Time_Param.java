/*
 * Plain data holder for time settings: an NTP flag and server, date, time of day and time zone.
 */
package com.melbetec.ipcui;

/**
 * 时间参数
 * 
 */
public class Time_Param {

	public int ntp_flag;
	public String ntp_server;
	public int year;
	public int month;
	public int mday;
	public int hour;
	public int mins;
	public int secs;
	public int tz;
	

}
