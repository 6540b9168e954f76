/*
 * Builds the HTTP POST that creates a group: SessionID goes in the query string of /qun/create,
 * and the group details go in a form body. The subject, description and POI id come from
 * MucSubject, MucDescription and poi_id, while the form field property is filled from the
 * GroupVerifyCheck key. If encoding fails, the method logs and returns null instead of a request.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class QunCreateBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunCreateBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		String subject = par.getAsString("MucSubject");
		String description = par.getAsString("MucDescription");
		String pid = par.getAsString("poi_id");
		// share, privacy and GroupVerifyCheck are unboxed, so each must be present or a
		// NullPointerException is thrown.
		int share = par.getAsInteger("share");
		int privacy = par.getAsInteger("privacy");
		int property = par.getAsInteger("GroupVerifyCheck");

		sb.append("/qun/create")
				.append("?ssid=").append(sessionId);

		List<NameValuePair> postValue = new ArrayList<NameValuePair>();
		postValue.add(new BasicNameValuePair("subject", subject));
		postValue.add(new BasicNameValuePair("description", description));
		postValue.add(new BasicNameValuePair("poi_id", pid));
		postValue.add(new BasicNameValuePair("share", String.valueOf(share)));
		postValue.add(new BasicNameValuePair("privacy", String.valueOf(privacy)));
		postValue.add(new BasicNameValuePair("property", String.valueOf(property)));
		
		UrlEncodedFormEntity formEntity = null;
		
		try
		{
			// UTF-8 is given explicitly, so the subject and description are percent-encoded as
			// UTF-8 bytes whatever script they are written in.
			formEntity = new UrlEncodedFormEntity(postValue,"UTF-8");
		}
		catch( UnsupportedEncodingException exTemp )
		{
			MyLog.e(TAG , "QunCreateBuilderbuildHttpUriRequest",exTemp);
			return null;
		}
						
		HttpPost post = new HttpPost(sb.toString());
		post.setEntity(formEntity);
			
		return post;

	}

}
