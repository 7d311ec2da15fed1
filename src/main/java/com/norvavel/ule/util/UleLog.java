package com.norvavel.ule.util;

import android.util.Log;

/**
 * 日志工具
 * <p>
 * The five switches of setEnable are verbose, debug, info, warn, error; only debug, info and error
 * have methods. A null message is logged as "null". Off Android (where Log is a stub or has no
 * native part) the line goes to System.out.
 */
public class UleLog {

	private static boolean verbose = true;
	private static boolean debug = true;
	private static boolean info = true;
	private static boolean warn = true;
	private static boolean error = true;

	public static void setEnable(boolean verbose_enable, boolean debug_enable, boolean info_enable,
			boolean warn_enable, boolean error_enable) {
		verbose = verbose_enable;
		debug = debug_enable;
		info = info_enable;
		warn = warn_enable;
		error = error_enable;
	}

	public static void debug(String tag, String msg) {
		if (debug)
			print(Log.DEBUG, tag, msg);
	}

	public static void info(String tag, String msg) {
		if (info)
			print(Log.INFO, tag, msg);
	}

	public static void error(String tag, String msg) {
		if (error)
			print(Log.ERROR, tag, msg);
	}

	private static void print(int priority, String tag, String msg) {
		String t = String.valueOf(tag);
		String m = String.valueOf(msg);
		try {
			Log.println(priority, t, m);
		} catch (RuntimeException | LinkageError e) {
			System.out.println(t + ": " + m);
		}
	}
}
