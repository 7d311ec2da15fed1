/*
 * Holds one province's name and id from a JSON object, with "" for absent keys.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class Province
{
	public String provinceName;
	public String provinceId;

	public Province(JSONObject jsn) throws JSONException
	{
		provinceName = jsn.optString("provinceName");
		provinceId = jsn.optString("provinceId");
	}
}
