/*
 * Adds, subtracts or multiplies two decimal strings exactly with BigDecimal and converts only the
 * result to double, so "0.1" plus "0.2" gives 0.3.
 */
package com.norvavel.ule.android.util;

import java.math.BigDecimal;

/**
 * 金额字符串的精确加减乘，结果转成double
 */
public class String2Double {

	public static double sum(String a, String b) {
		return new BigDecimal(a).add(new BigDecimal(b)).doubleValue();
	}

	public static double sub(String a, String b) {
		return new BigDecimal(a).subtract(new BigDecimal(b)).doubleValue();
	}

	public static double mul(String a, String b) {
		return new BigDecimal(a).multiply(new BigDecimal(b)).doubleValue();
	}
}
