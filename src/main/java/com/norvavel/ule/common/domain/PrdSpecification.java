/*
 * Holds a specification's display name and id, read from a JSON object with "" for absent keys.
 */
package com.norvavel.ule.common.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class PrdSpecification
{
	public String specificationName;
	public String specificationId;

	public PrdSpecification(JSONObject jsn) throws JSONException
	{
		specificationName = jsn.optString("specificationName");
		specificationId = jsn.optString("specificationId");
	}
}
