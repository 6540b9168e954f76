/*
 * Gets a JSON body parser from BodyParserFactory by response type and returns whatever that parser
 * builds from the object.
 */
package com.weibo.messenger.parser;

import android.content.ContentValues;

import com.weibo.messenger.parser.bodyparser.BodyParserFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser extends Unpack {

	public ContentValues parse(JSONObject obj, int type) throws JSONException {
		JsonBodyParser jbp = BodyParserFactory.createJsonParser(type);
		ContentValues res = jbp.parseBody(obj);
		return res;
	}

}
