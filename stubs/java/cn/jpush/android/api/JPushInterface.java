// Stand-in for JPush's JPushInterface (the push-message cloud service, which can't be had here):
// no service is reached; it only keeps whether push is stopped.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	private static boolean stopped;

	/**
	 * Empty, unlike JPush, whose init sets up its SDK.
	 */
	public static void init(Context context) {
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}
}
