package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ViewCarViewModle extends ResultViewModle
{
	/**
	 * null when the reply has no "cartInfo".
	 */
	public Car cartInfo;
	/**
	 * null when the reply has no "promotionInfo".
	 */
	public PromotionInfo promotionInfo;

	public ViewCarViewModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONObject car = jsn.optJSONObject("cartInfo");
		if (car != null)
		{
			cartInfo = new Car(car);
		}
		JSONObject prom = jsn.optJSONObject("promotionInfo");
		if (prom != null)
		{
			promotionInfo = new PromotionInfo(prom);
		}
	}
}
