package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * A node of the index page (首页).
 */
public class IndexItem {
	public String attribute1;	// layout
	public String attribute2;	// action type
	public String attribute3;	// action parameter
	public String attribute4;	// title of the opened view
	public String attribute5;	// label / cell layout
	public String title;	// column id
	public String imgUrl;
	public String checkPrice;

	public IndexItem(JSONObject jsn) throws JSONException {
		attribute1 = jsn.optString("attribute1");
		attribute2 = jsn.optString("attribute2");
		attribute3 = jsn.optString("attribute3");
		attribute4 = jsn.optString("attribute4");
		attribute5 = jsn.optString("attribute5");
		title = jsn.optString("title");
		imgUrl = jsn.optString("imgUrl");
		checkPrice = jsn.optString("checkPrice");
	}
}
