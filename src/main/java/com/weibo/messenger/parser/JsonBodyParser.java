/*
 * Contract for turning a JSON response object into ContentValues.
 */
package com.weibo.messenger.parser;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonBodyParser {
	public ContentValues parseBody(JSONObject jso) throws JSONException;
}
