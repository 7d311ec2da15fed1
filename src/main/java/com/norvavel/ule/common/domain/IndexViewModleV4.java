package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 首页 (index sections).
 */
public class IndexViewModleV4 extends ResultViewModle {
	/**
	 * Never null; stays empty when "indexInfo" is absent (e.g. on an error reply).
	 */
	public List<IndexItem> indexInfo = new ArrayList<IndexItem>();

	public IndexViewModleV4(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("indexInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				indexInfo.add(new IndexItem(data.getJSONObject(i)));
			}
		}
	}
}
