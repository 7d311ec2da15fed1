package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 大单详情 (a big order: one payment over one or more packages).
 */
public class BigOrderDetail {
	public String order_id;
	public String esc_orderid;	// order number shown to the user
	public String order_type;	// "2601" = mobile recharge order
	public String big_order_amount;	// numeric string: order total
	public String pay_amount;	// numeric string: amount already paid
	public String create_time;
	public String isUsedCoupon;	// "1" = a coupon was used
	public String supportedCod;	// "1" = cash on delivery offered
	/**
	 * Never null; one entry per package.
	 */
	public List<BigOrderDetail.Delevery> delevery = new ArrayList<BigOrderDetail.Delevery>();

	/**
	 * 包裹 (one package of the order).
	 */
	public static class Delevery {
		public String buy_type;	// payment type
		public String package_id;
		public String trans_address;	// consignee address
		public String trans_name;	// consignee
		public String trans_phone;	// consignee phone
		/**
		 * Never null; the products of this package.
		 */
		public List<OrderItem> prd = new ArrayList<OrderItem>();

		public Delevery(JSONObject jsn) throws JSONException {
			buy_type = jsn.optString("buy_type");
			package_id = jsn.optString("package_id");
			trans_address = jsn.optString("trans_address");
			trans_name = jsn.optString("trans_name");
			trans_phone = jsn.optString("trans_phone");
			JSONArray data = jsn.optJSONArray("prd");
			if (data != null) {
				for (int i = 0; i < data.length(); i++) {
					prd.add(new OrderItem(data.getJSONObject(i)));
				}
			}
		}
	}

	public BigOrderDetail(JSONObject jsn) throws JSONException {
		order_id = jsn.optString("order_id");
		esc_orderid = jsn.optString("esc_orderid");
		order_type = jsn.optString("order_type");
		big_order_amount = jsn.optString("big_order_amount");
		pay_amount = jsn.optString("pay_amount");
		create_time = jsn.optString("create_time");
		isUsedCoupon = jsn.optString("isUsedCoupon");
		supportedCod = jsn.optString("supportedCod");
		JSONArray data = jsn.optJSONArray("delevery");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				delevery.add(new Delevery(data.getJSONObject(i)));
			}
		}
	}
}
