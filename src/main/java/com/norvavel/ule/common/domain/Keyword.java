/*
 * Wraps one hot search keyword string read from a keyword list reply.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 热门搜索关键字 (hot search keyword).
 */
public class Keyword {
	public String keyWord;

	public Keyword(JSONObject jsn) throws JSONException {
		keyWord = jsn.optString("keyWord");
	}
}
