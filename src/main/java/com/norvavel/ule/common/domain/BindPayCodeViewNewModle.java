package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 绑卡支付验证码 (pay code of a bank-card payment); no field is read.
 */
public class BindPayCodeViewNewModle extends ResultViewModle {

	public BindPayCodeViewNewModle(JSONObject jsn) throws JSONException {
		super(jsn);
	}
}
