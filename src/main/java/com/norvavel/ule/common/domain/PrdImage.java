/*
 * Wraps the single "imgUrl" string of a product image object.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PrdImage
{
	public String imgUrl;

	public PrdImage(JSONObject jsn) throws JSONException
	{
		imgUrl = jsn.optString("imgUrl");
	}
}
