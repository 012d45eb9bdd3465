/*
 * Holds the display settings that the native call fills and sends.
 */
package com.melbetec.ipcui;

public class OsdCfg {
	public int time_flag;
	public int osd_flag;
	public String osd_info;
}
