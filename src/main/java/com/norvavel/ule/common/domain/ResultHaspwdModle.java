/*
 * Parses a reply telling whether a payment password is set, adding that one boolean to the base
 * result fields.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ResultHaspwdModle extends ResultViewModle
{
	/**
	 * false when absent.
	 */
	public boolean isSetPaymentPwd;

	public ResultHaspwdModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		isSetPaymentPwd = jsn.optBoolean("isSetPaymentPwd");
	}
}
