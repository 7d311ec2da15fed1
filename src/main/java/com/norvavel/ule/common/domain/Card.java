package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Ule card. Every field is "" on a new Card, never null.
 */
public class Card {
	public String cardNum = "";
	public String cardBalance = "";	// numeric string
	public String cardtype = "";

	public Card() {
	}

	public Card(JSONObject jsn) throws JSONException {
		cardNum = jsn.optString("cardNum");
		cardBalance = jsn.optString("cardBalance");
		cardtype = jsn.optString("cardtype");
	}
}
