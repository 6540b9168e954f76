/*
 * Builds a GET for text templates on the API host. The query carries the session ID, a template
 * version fixed per instance, the caller's cached document version and a constant client type.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class WeiboTextTemplatesBuilder implements HttpRequestBuilder {
	
	/**
	 * Starts at 1, and nothing in this class changes it.
	 */
	private int tpl_version = 1;
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues contentValues) {
		
		String sessionStr = contentValues.getAsString("SessionID");
		
		//构造url
		StringBuffer sBuffer = new StringBuffer(UploadConn.getAPIHOST(context));
		sBuffer.append("/templates");
		sBuffer.append("?ssid=").append(sessionStr);
		sBuffer.append("&tpl_version=").append(tpl_version);
		
		// The key must hold an integer. A missing value throws NullPointerException on unboxing,
		// and nothing here catches it.
		int docversion = contentValues.getAsInteger("weibo_text_template_version");
		sBuffer.append("&doc_version=").append(docversion);
		
		sBuffer.append("&client_type=3");
			
		HttpGet httpUriRequest = new HttpGet(sBuffer.toString());
		return httpUriRequest;
	}

}
