package com.norvavel.ule.util;

import java.text.DecimalFormat;

/**
 * 字符串工具
 */
public class StringHelper {

	/**
	 * 价格格式, two decimals (0 gives "0.00"). DecimalFormat is not thread-safe; use it on the UI
	 * thread.
	 */
	public static final DecimalFormat priceformat = new DecimalFormat("0.00");
}
