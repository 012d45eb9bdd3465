// Stand-in for MediaTek's ElianNative smart-connection library, which broadcasts the Wi-Fi name and
// password to a camera in setup mode: it sends nothing, it only keeps what was started and whether
// it runs (static: one screen starts it, another stops it).
package com.mediatek.elian;

public class ElianNative {
	private static String started;
	private static boolean running;

	public void InitSmartConnection(String target, int sendV1, int sendV4) {
	}

	public void StartSmartConnection(String ssid, String pwd, String id, byte auth) {
		started = ssid + ";" + pwd + ";" + id + ";" + auth;
		running = true;
	}

	public void StopSmartConnection() {
		running = false;
	}

	/** "ssid;pwd;id;auth" of the last start, or null. */
	public static String getStarted() {
		return started;
	}

	public static boolean isRunning() {
		return running;
	}
}
