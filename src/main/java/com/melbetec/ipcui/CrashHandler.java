/*
 * Installs itself process-wide once init is called, keeping whatever default handler was set
 * before. When a thread dies uncaught, it logs the trace to a file named by the current
 * millisecond in the context's files dir, then passes the same thread and exception along. init
 * must run before any crash, because uncaughtException uses the stored context.
 */
package com.melbetec.ipcui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import android.content.Context;

/**
 * Default uncaught-exception handler: writes the stack trace to crash-<time>.log in the app's
 * files dir, then hands the exception on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	/**
	 * This is null when no handler was installed before, and then the exception is not passed on.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// The context is updated even on a repeated init, so the newest context chooses the log
		// directory.
		mContext = context;
		// A second init must not make this handler its own successor.
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			return;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File log = new File(mContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log");
		// try-with-resources closes the writer even if printing fails. A file that cannot be
		// created raises FileNotFoundException, which this catch handles.
		try (PrintWriter out = new PrintWriter(log)) {
			ex.printStackTrace(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Forwarding happens after the log is written, so the file exists before the previous
		// handler runs.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
