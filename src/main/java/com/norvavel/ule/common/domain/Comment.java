/*
 * Holds one product comment copied as text from a reply object; the three ratings stay strings, so
 * callers parse them before any arithmetic.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 商品评论 (product comment).
 */
public class Comment {
	public String usrName;	// commenter
	public String commentContent;
	public String createTime;	// "yyyy-MM-dd HH:mm:ss"
	public String productQuality;	// integer string
	public String serviceQuality;	// integer string
	public String logisticsSpeed;	// integer string

	/**
	 * A missing rating becomes "", which Integer.parseInt would reject.
	 */
	public Comment(JSONObject jsn) throws JSONException {
		usrName = jsn.optString("usrName");
		commentContent = jsn.optString("commentContent");
		createTime = jsn.optString("createTime");
		productQuality = jsn.optString("productQuality");
		serviceQuality = jsn.optString("serviceQuality");
		logisticsSpeed = jsn.optString("logisticsSpeed");
	}
}
