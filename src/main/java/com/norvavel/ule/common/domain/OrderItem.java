/*
 * Holds one product line of an order package as plain strings, copied by the constructor from a
 * JSON object without any checking or conversion to numbers.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * A product line of a package (BigOrderDetail.Delevery.prd). Missing keys give "".
 */
public class OrderItem
{
	public String product_name;
	public String product_num;
	public String sal_price;
	/** image urls separated by "|*|" */
	public String product_pic;
	/** "颜色:A|.|规格:B" */
	public String attributes;
	public String listing_id;
	public String is_comment;

	public OrderItem(JSONObject jsn) throws JSONException
	{
		// optString turns a non-string value into text, so a numeric product_num of 2 is stored as
		// "2".
		product_name = jsn.optString("product_name");
		product_num = jsn.optString("product_num");
		sal_price = jsn.optString("sal_price");
		product_pic = jsn.optString("product_pic");
		attributes = jsn.optString("attributes");
		listing_id = jsn.optString("listing_id");
		is_comment = jsn.optString("is_comment");
	}
}
