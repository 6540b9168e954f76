/*
 * Builds an HTTP request from a context and parameters; BinaryBuilder selects one per ActionType.
 */
package com.weibo.messenger.builder;

import android.content.ContentValues;
import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpRequestBuilder {
	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par);

}
