package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * A promotion offered as a filter of a product list.
 */
public class ListPromotionInfo {
	public String promotionId;	// promotion filter value
	public String promotionName;

	public ListPromotionInfo(JSONObject jsn) throws JSONException {
		promotionId = jsn.optString("promotionId");
		promotionName = jsn.optString("promotionName");
	}
}
