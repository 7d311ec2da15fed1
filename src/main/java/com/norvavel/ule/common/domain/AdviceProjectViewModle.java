package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 意见反馈项目 (suggestion projects); no field is read.
 */
public class AdviceProjectViewModle extends ResultViewModle {

	public AdviceProjectViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
