package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 热门搜索关键字 (hot keywords).
 */
public class KeywordViewModle extends ResultViewModle {
	/**
	 * Never null; stays empty when "keyWordInfo" is absent (e.g. on an error reply).
	 */
	public List<Keyword> keyWordInfo = new ArrayList<Keyword>();

	public KeywordViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("keyWordInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				keyWordInfo.add(new Keyword(data.getJSONObject(i)));
			}
		}
	}
}
