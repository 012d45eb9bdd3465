/*
 * Plain holder of integer image settings with public fields.
 */
package com.melbetec.ipcui;

public class ImageCfg {
	public int bright;
	public int saturation;
	public int contrast;
	public int mirror;
	public int hue;
	public int wdflag;
}
