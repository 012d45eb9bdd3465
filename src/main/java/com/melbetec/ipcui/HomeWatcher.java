/*
 * Registers one broadcast receiver for the system-dialog close action and turns its reason extra
 * into listener calls. Callers pair startWatch with stopWatch, and the mWatching flag makes
 * repeated calls harmless. The listener may be set or replaced at any time, and broadcasts that
 * arrive with no listener or no reason are ignored.
 */
package com.melbetec.ipcui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports Home presses, seen as ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" (Home) or
 * "recentapps" (long press).
 */
public class HomeWatcher {
	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private final Context mContext;
	private OnHomePressedListener mListener;
	/**
	 * This flag stops a second registration and an unregister of a receiver that is not
	 * registered, which Android rejects with an exception.
	 */
	private boolean mWatching;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			// Any reason other than the two below is ignored.
			if (mListener == null || reason == null)
				return;
			if (reason.equals("homekey"))
				mListener.onHomePressed();
			else if (reason.equals("recentapps"))
				mListener.onHomeLongPressed();
		}
	};

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		if (!mWatching) {
			// The receiver stays registered on this context until stopWatch, so the owner must
			// call stopWatch before the context goes away.
			mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			mWatching = true;
		}
	}

	/**
	 * Safe to call again after the watch has stopped.
	 */
	public void stopWatch() {
		if (mWatching) {
			mContext.unregisterReceiver(mReceiver);
			mWatching = false;
		}
	}
}
