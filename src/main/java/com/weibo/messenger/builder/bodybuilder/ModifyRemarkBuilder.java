/*
 * Builds a POST to the friendships/update_remark endpoint that sets a remark for a user. The
 * session id goes in the query string, and uid plus remark go in a form body encoded as UTF-8. If
 * encoding fails it logs the exception and returns null rather than a request.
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

public class ModifyRemarkBuilder implements HttpRequestBuilder {
	
	private static final String TAG = "ModifyRemarkBuilder"; 
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
		
		String remark = par.getAsString("remark");
		String uids = par.getAsString("UserWeiboId");
		String sessionId = par.getAsString("SessionID");
		
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/friendships/update_remark?ssid=").append(sessionId);
		
		List<NameValuePair> postValue = new ArrayList<NameValuePair>();
		// The uid field takes UserWeiboId read as a string, so the text the caller stored is sent
		// unchanged. Form fields go in the order uid, then remark.
		postValue.add(new BasicNameValuePair("uid", uids));
		postValue.add(new BasicNameValuePair("remark", remark));

		UrlEncodedFormEntity formEntity;
		try {
			formEntity = new UrlEncodedFormEntity(postValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MyLog.e(TAG, "ModifyRemarkBuilderbuildHttpUriRequest", e);
			return null;
		}
		
		// The debug line logs the full URL, including ssid, along with the uids and remark text.
		MyLog.d(TAG, "Uri " + sb.toString() + "uids " + uids +"remark " + remark);

		HttpPost post = new HttpPost(sb.toString());
		post.setEntity(formEntity);

		return post;
	}

}
