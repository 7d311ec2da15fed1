package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 站内信 (inbox page); no field is read.
 */
public class MessageInBoxViewModle extends ResultViewModle {

	public MessageInBoxViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
