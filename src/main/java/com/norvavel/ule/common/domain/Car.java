package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 购物车 (the shopping cart).
 */
public class Car {
	/**
	 * Never null; the cart rows.
	 */
	public List<Car.caritem> itemInfos = new ArrayList<Car.caritem>();
	public String totalPrice;	// numeric string
	public String freight;	// numeric string: freight fee
	public String freightRule;	// numeric string: free shipping above this total
	public String isfreeMail;	// 是否包邮: "1" = free shipping
	public String transAmount;	// integer string: freight shown in the cart; null when absent
	public String dedutible_Price;
	public String pointBanlance;
	public String prePrice;
	public String subPrice;
	public int total;	// item count for the cart badge

	/**
	 * 购物车商品 (one cart row).
	 */
	public static class caritem {
		public int listId;
		public int itemId;
		public int itemCount;
		public String itemsType;	// "1" = selected, "2" = unselected
		public String dcCode;	// "1000" = cash on delivery supported
		/**
		 * Sort order, set locally (not read from the reply).
		 */
		public int priority;
		public String imgUrl;
		public String itemName;
		public String colorName;
		public String specificationName;
		public String price;	// numeric string
		public String itemTotalPrice;	// numeric string
		public String limitWay;	// integer string: 0 = no limit
		public String limitNum;	// integer string
		public int storageNum;	// stock

		public caritem(JSONObject jsn) throws JSONException {
			listId = jsn.optInt("listId");
			itemId = jsn.optInt("itemId");
			itemCount = jsn.optInt("itemCount");
			itemsType = jsn.optString("itemsType");
			dcCode = jsn.optString("dcCode");
			imgUrl = jsn.optString("imgUrl");
			itemName = jsn.optString("itemName");
			colorName = jsn.optString("colorName");
			specificationName = jsn.optString("specificationName");
			price = jsn.optString("price");
			itemTotalPrice = jsn.optString("itemTotalPrice");
			limitWay = jsn.optString("limitWay");
			limitNum = jsn.optString("limitNum");
			storageNum = jsn.optInt("storageNum");
		}
	}

	public Car(JSONObject jsn) throws JSONException {
		JSONArray data = jsn.optJSONArray("itemInfos");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				itemInfos.add(new caritem(data.getJSONObject(i)));
			}
		}
		totalPrice = jsn.optString("totalPrice");
		freight = jsn.optString("freight");
		freightRule = jsn.optString("freightRule");
		isfreeMail = jsn.optString("isfreeMail");
		transAmount = jsn.optString("transAmount", null);
		dedutible_Price = jsn.optString("dedutible_Price");
		pointBanlance = jsn.optString("pointBanlance");
		prePrice = jsn.optString("prePrice");
		subPrice = jsn.optString("subPrice");
		total = jsn.optInt("total");
	}
}
