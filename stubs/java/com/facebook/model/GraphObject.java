// Stand-in for the Facebook SDK 3.x type com.facebook.model.GraphObject: a plain local
// replacement, see README.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject mJson;

	public GraphObject(JSONObject json) {
		mJson = json;
	}

	public JSONObject getInnerJSONObject() {
		return mJson;
	}

	public Object getProperty(String name) {
		return mJson.opt(name);
	}

	@Override
	public String toString() {
		return mJson.toString();
	}
}
