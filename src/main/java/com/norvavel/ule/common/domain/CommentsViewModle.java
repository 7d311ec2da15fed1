package com.norvavel.ule.common.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * 商品评论列表 (comments); returnCode 1902 = no comments.
 */
public class CommentsViewModle extends ResultViewModle {
	/**
	 * Never null; stays empty when "commentInfo" is absent (e.g. on an error reply).
	 */
	public List<Comment> commentInfo = new ArrayList<Comment>();

	public CommentsViewModle(JSONObject jsn) throws JSONException {
		super(jsn);
		JSONArray data = jsn.optJSONArray("commentInfo");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				commentInfo.add(new Comment(data.getJSONObject(i)));
			}
		}
	}
}
