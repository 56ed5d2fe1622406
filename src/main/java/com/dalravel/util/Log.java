/*
 * Logs with level filtering, forwarding to android.util.Log and, once openSDLog has opened a file
 * on mounted external storage, also appending timestamped lines tagged with the thread. Public
 * methods test `level` and call the package-private log* methods, which write to the file first
 * and then to logcat. closeSDLog stops file output; openSDLog can then open a new file.
 */
package com.dalravel.util;

import android.os.Environment;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	/**
	 * A message goes out when `level` is at least its constant. The default V passes all but x; S
	 * or F suppresses every public method.
	 */
	public final static int S = 0;
	public final static int F = 1;
	public final static int E = 2;
	public final static int W = 3;
	public final static int I = 4;
	public final static int D = 5;
	public final static int V = 6;
	public final static int X = 7;

	public static final String LOG_FILE_NAME = "log.txt";

	private static PrintStream mPS = null;
	private static SimpleDateFormat mDF = null;

	public static int level = V;

	public static void openSDLog() {
		openSDLog(LOG_FILE_NAME);
	}

	public static void openSDLog(String fileName) {
		// A second open while a stream exists does nothing. If the stream cannot be created, mPS
		// stays null and file logging stays off without any error.
		if (mPS == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File log_file = new File(Environment.getExternalStorageDirectory(),
						fileName);
				// Time of day only, down to milliseconds, with no date.
				mDF = new SimpleDateFormat("HH:mm:ss.SSS");
				try {
					mPS = new PrintStream(log_file);
				} catch (Exception e) {
				}
			}
		}
	}

	public static void closeSDLog() {
		if (mPS != null)
			mPS.close();
		mDF = null;
		mPS = null;
	}

	static void printlog(String l, String t, String m) {
		// read once: closeSDLog may clear the fields meanwhile
		PrintStream ps = mPS;
		SimpleDateFormat df = mDF;
		if (ps != null && df != null) {
			// Locking on the stream keeps lines from different threads whole.
			synchronized (ps) {
				ps.format("%s <%s>: %s/%s %s\n", df.format(new Date()),
						Thread.currentThread().toString(), l, t, m);
			}
		}
	}

	static int logd(String t, String m) {
		printlog("D", t, m);
		return android.util.Log.d(t, m);
	}

	static int loge(String t, String m) {
		printlog("E", t, m);
		return android.util.Log.e(t, m);
	}

	static int logi(String t, String m) {
		printlog("I", t, m);
		return android.util.Log.i(t, m);
	}

	static int logv(String t, String m) {
		printlog("V", t, m);
		return android.util.Log.v(t, m);
	}

	static int logw(String t, String m) {
		printlog("W", t, m);
		return android.util.Log.w(t, m);
	}

	/**
	 * Written to the file as "X" but sent to logcat at verbose priority.
	 */
	static int logx(String t, String m) {
		printlog("X", t, m);
		return android.util.Log.v(t, m);
	}

	static int logd(String t, String m, Throwable e) {
		// The file gets only the throwable's message; the stack trace goes to logcat alone.
		printlog("D", t, m + ": " + e.getMessage());
		return android.util.Log.d(t, m, e);
	}

	static int loge(String t, String m, Throwable e) {
		printlog("E", t, m + ": " + e.getMessage());
		return android.util.Log.e(t, m, e);
	}

	static int logi(String t, String m, Throwable e) {
		printlog("I", t, m + ": " + e.getMessage());
		return android.util.Log.i(t, m, e);
	}

	static int logw(String t, String m, Throwable e) {
		printlog("W", t, m + ": " + e.getMessage());
		return android.util.Log.w(t, m, e);
	}

	public static int d(String t, String m) {
		return (level >= D ? logd(t, m) : 0);
	}

	public static int d(String t, String m, Throwable e) {
		return (level >= D ? logd(t, m, e) : 0);
	}

	public static int e(String t, String m) {
		return (level >= E ? loge(t, m) : 0);
	}

	public static int e(String t, String m, Throwable e) {
		return (level >= E ? loge(t, m, e) : 0);
	}

	public static int i(String t, String m) {
		return (level >= I ? logi(t, m) : 0);
	}

	public static int i(String t, String m, Throwable e) {
		return (level >= I ? logi(t, m, e) : 0);
	}

	public static int v(String t, String m) {
		return (level >= V ? logv(t, m) : 0);
	}

	public static int w(String t, String m) {
		return (level >= W ? logw(t, m) : 0);
	}

	public static int w(String t, String m, Throwable e) {
		return (level >= W ? logw(t, m, e) : 0);
	}

	public static int x(String t, String m) {
		return (level >= X ? logx(t, m) : 0);
	}
}
