/*
 * Builds a result model that also reads the userId string; any failure there is swallowed, leaving
 * userId null.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class YYLUserViewModle extends ResultViewModle
{
	public String userId;

	public YYLUserViewModle(JSONObject json) throws JSONException
	{
		super(json);
		try
		{
			userId = json.getString("userId");
		} catch (Exception ex)
		{
		}
	}
}
