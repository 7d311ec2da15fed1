/*
 * Copies one card's number, phone, id and certificate number from a JSON object into strings,
 * turning non-string values into text.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 绑定的邮政储蓄卡. Missing keys give "".
 */
public class PostCard
{
	public String cardNo;
	public String mobileNumber;
	public String cardId;
	public String certNo;

	public PostCard(JSONObject jsn) throws JSONException
	{
		cardNo = jsn.optString("cardNo");
		mobileNumber = jsn.optString("mobileNumber");
		cardId = jsn.optString("cardId");
		certNo = jsn.optString("certNo");
	}
}
