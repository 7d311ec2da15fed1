package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Ule cards with balances.
 */
public class CardsViewModle extends ResultViewModle {
	/**
	 * Never null; stays empty when "cardsInfo" is absent (e.g. on an error reply).
	 */
	public List<Card> cardsInfo = new ArrayList<Card>();

	public CardsViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("cardsInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				cardsInfo.add(new Card(data.getJSONObject(i)));
			}
		}
	}
}
