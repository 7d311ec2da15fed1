package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 分类 (a category with its children).
 */
public class CategoryViewModle extends ResultViewModle {
	/**
	 * Null when the reply carries no "categoryInfo" object (error replies).
	 */
	public CategoryInfo categoryInfo;

	public CategoryViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONObject data = jsn.optJSONObject("categoryInfo");
		if (data != null) {
			categoryInfo = new CategoryInfo(data);
		}
	}
}
