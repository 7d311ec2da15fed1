package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * A brand offered as a filter of a product list.
 */
public class BrandInfo {
	public String brandId;	// brand filter value
	public String brandName;

	public BrandInfo(JSONObject jsn) throws JSONException {
		brandId = jsn.optString("brandId");
		brandName = jsn.optString("brandName");
	}
}
