package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 银行卡支付验证码 (pay code of a bank-card payment).
 */
public class CodeBankPostModle extends ResultViewModle {
	public String payApySerNo;	// serial number, sent back with the payment

	public CodeBankPostModle(JSONObject jsn) throws JSONException {
		super(jsn);
		payApySerNo = jsn.optString("payApySerNo");
	}
}
