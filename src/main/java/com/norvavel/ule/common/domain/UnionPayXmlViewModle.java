/*
 * Parses the reply carrying payment XML, adding the "content" string as received to the base
 * result fields.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class UnionPayXmlViewModle extends ResultViewModle
{
	/**
	 * 银联支付xml; "" when absent.
	 */
	public String content;

	public UnionPayXmlViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		content = jsn.optString("content");
	}
}
