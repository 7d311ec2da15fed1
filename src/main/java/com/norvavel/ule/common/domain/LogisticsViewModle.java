package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 包裹物流 (logistics of a package); no field is read.
 */
public class LogisticsViewModle extends ResultViewModle {

	public LogisticsViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
