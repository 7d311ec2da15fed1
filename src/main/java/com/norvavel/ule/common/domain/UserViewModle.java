package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UserViewModle extends ResultViewModle
{
	/**
	 * Read from "userInfo" (as HQUserViewModle does); null when absent.
	 */
	public UserInfo UserInfo;

	public UserViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject u = jsn.optJSONObject("userInfo");
		if (u != null)
		{
			UserInfo = new UserInfo(u);
		}
	}
}
