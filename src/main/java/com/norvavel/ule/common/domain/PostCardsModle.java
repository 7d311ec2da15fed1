/*
 * Parses the card-list reply: base result fields, then one PostCard per element of "cardsInfo", in
 * array order; an absent array leaves the list empty.
 */
package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PostCardsModle extends ResultViewModle
{
	public List<PostCard> cardsInfo = new ArrayList<PostCard>();

	public PostCardsModle(JSONObject jsn) throws JSONException
	{
		super(jsn);
		JSONArray data = jsn.optJSONArray("cardsInfo");
		for (int i = 0; data != null && i < data.length(); i++)
		{
			cardsInfo.add(new PostCard(data.getJSONObject(i)));
		}
	}
}
