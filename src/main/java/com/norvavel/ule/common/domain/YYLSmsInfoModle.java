/*
 * Builds a result model that also reads the mobile string; any failure there is swallowed, leaving
 * mobileNum null.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class YYLSmsInfoModle extends ResultViewModle
{
	public String mobileNum;

	public YYLSmsInfoModle(JSONObject json) throws JSONException
	{
		super(json);
		try
		{
			mobileNum = json.getString("mobile");
		} catch (Exception ex)
		{
		}
	}
}
