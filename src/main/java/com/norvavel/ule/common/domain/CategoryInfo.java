/*
 * Reads a category reply object into a list of child categories; each element of the
 * "childCategories" array becomes one ChildCategoryInfo holding id, name and item count as
 * strings.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 分类 (category) with its child categories.
 */
public class CategoryInfo {
	/**
	 * Never null; empty when "childCategories" is absent.
	 */
	public List<CategoryInfo.ChildCategoryInfo> childCategories = new ArrayList<CategoryInfo.ChildCategoryInfo>();

	public static class ChildCategoryInfo {
		public String childCategoryId;
		public String childCategoryName;
		public String itemCount;	// numeric string

		public ChildCategoryInfo(JSONObject jsn) throws JSONException {
			childCategoryId = jsn.optString("childCategoryId");
			childCategoryName = jsn.optString("childCategoryName");
			itemCount = jsn.optString("itemCount");
		}
	}

	public CategoryInfo(JSONObject jsn) throws JSONException {
		JSONArray data = jsn.optJSONArray("childCategories");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, so one bad
				// element aborts the whole CategoryInfo.
				childCategories.add(new ChildCategoryInfo(data.getJSONObject(i)));
			}
		}
	}
}
