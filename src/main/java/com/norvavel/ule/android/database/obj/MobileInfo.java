package com.norvavel.ule.android.database.obj;

/**
 * 手机的信息
 *
 */
public class MobileInfo {

	/**
	 * Both identifiers are plain public strings and stay null until assigned.
	 */
	public String imsi;// 手机的imsi
	public String msisdn;// 手机的msisdn

}
