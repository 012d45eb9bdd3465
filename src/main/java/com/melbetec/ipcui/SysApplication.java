/*
 * Process-wide list of activities added through addActivity.
 */
package com.melbetec.ipcui;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/**
 * Keeps the open screens so that exit() can close them all.
 */
public class SysApplication {
	/**
	 * The instance is created lazily under the class lock, so concurrent first calls get one
	 * instance.
	 */
	private static SysApplication instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized SysApplication getInstance() {
		if (instance == null)
			instance = new SysApplication();
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every added activity; the process itself keeps running.
	 */
	public void exit() {
		for (Activity activity : activities)
			activity.finish();
		// The list is cleared so that a second exit finishes nothing again.
		activities.clear();
	}
}
