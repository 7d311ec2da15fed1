package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 区县列表 (districts of a city).
 */
public class AreaListViewModle extends ResultViewModle {
	/**
	 * Never null; stays empty when "areaInfo" is absent (e.g. on an error reply).
	 */
	public List<Area> areaInfo = new ArrayList<Area>();

	public AreaListViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("areaInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				areaInfo.add(new Area(data.getJSONObject(i)));
			}
		}
	}
}
