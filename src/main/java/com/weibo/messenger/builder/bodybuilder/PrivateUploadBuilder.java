/*
 * Builds an HTTP POST to /accounts/privacy_update that uploads five privacy switches as a form
 * body, with SessionID in the query string. buildHttpUriRequest first maps each boolean key to a
 * 0/1 public field, then uses those fields for both the form and the log line. The fields belong
 * to the instance, so each call overwrites them and they keep the last request's values
 * afterwards.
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

/**
 * 报文功能: 上传用户信息的隐私设置
 * 
 */

public class PrivateUploadBuilder implements HttpRequestBuilder {
	private static final String TAG = "PrivateUploadBuilder";
	
	public int friend;
	public int mobile;
	public int suggest;
	public int read;
	public int groups;

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		// Comparing the Boolean with true unboxes it, so a missing key throws
		// NullPointerException. OpenCheckFriend maps true to 1, while each switch below maps true
		// to 0: OpenCheckFriend=true with OpenGroup=true sends friend=1 and groups=0.
		if( par.getAsBoolean("OpenCheckFriend") == true)
			friend = 1;
		else
			friend = 0;
		
		if( par.getAsBoolean("OpenThroughNumberFriend") == true)
			mobile = 0;
		else
			mobile = 1;
	
		if( par.getAsBoolean("OpenRecommendFriend") == true)
			suggest = 0;
		else
			suggest = 1;
	
		if( par.getAsBoolean("OpenReceipt") == true)
			read = 0;
		else
			read = 1;
	
		if( par.getAsBoolean("OpenGroup") == true)
			groups = 0;
		else
			groups = 1;
			
		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/accounts/privacy_update")
				.append("?ssid=").append(sessionId);

		List<NameValuePair> postValue = new ArrayList<NameValuePair>();
		postValue.add(new BasicNameValuePair("friend", Integer.toString(friend)));
		postValue.add(new BasicNameValuePair("mobile",  Integer.toString(mobile)));
		postValue.add(new BasicNameValuePair("suggest",  Integer.toString(suggest)));
		postValue.add(new BasicNameValuePair("read",  Integer.toString(read)));
		postValue.add(new BasicNameValuePair("groups",  Integer.toString(groups)));
		
		UrlEncodedFormEntity formEntity = null;
		
		try
		{
			// No charset is passed here, unlike the UTF-8 given in QunCreateBuilder; every value
			// is a digit string. On failure the method logs and returns null, so callers must
			// handle a null request.
			formEntity = new UrlEncodedFormEntity(postValue);
		}
		catch( UnsupportedEncodingException exTemp )
		{
			MyLog.e(TAG , "PrivateUploadBuilderbuildHttpUriRequest",exTemp);
			return null;
		}
		MyLog.d(TAG, "Uri "+sb.toString()+"friend " + friend +" mobile " +mobile+" suggest " + suggest+" read " + read+" groups " + groups);
		HttpPost post = new HttpPost(sb.toString());
		
		post.setEntity(formEntity);
						
		return post;

	}
}
