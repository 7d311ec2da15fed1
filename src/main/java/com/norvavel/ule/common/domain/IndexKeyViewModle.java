package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 首页模块key (index keys); no field is read.
 */
public class IndexKeyViewModle extends ResultViewModle {

	public IndexKeyViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
