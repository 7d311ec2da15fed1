/*
 * Formats the current time to the millisecond for log lines, building a new SimpleDateFormat on
 * each call.
 */
package com.norvavel.ule.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志辅助
 */
public class LogUtility {

	/**
	 * 当前时间，精确到毫秒，如 "2024-03-05 18:30:01.123"
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
