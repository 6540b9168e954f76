/*
 * Builds the request that uploads the picture at UserAvatarPath as the avatar. The session id goes
 * in the query string. The picture becomes the single image part of a multipart body that
 * UploadConn.writeFileField writes, and this method then closes the body by hand with the same
 * boundary.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Builds the multipart POST that uploads the picture at UserAvatarPath as the new avatar. The
 * reply carries code and avatar_large, which UploadAvatar reads.
 */
public class UploadAvatarBuilder implements HttpRequestBuilder {

	private static final String TAG = "UploadAvatarBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
		try {
			String ssid = par.getAsString("SessionID");
			HttpPost httpPost = new HttpPost(UploadConn.getAPIHOST(context) + "/accounts/avatar?ssid=" + ssid);
			MyLog.d(TAG, "URL: " + UploadConn.getAPIHOST(context) + "/accounts/avatar");
			httpPost.setHeader("Content-Type", "multipart/form-data; boundary=----------V2ymHFg03ehbqgZCaKO6jy");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			String avatarStr = par.getAsString("UserAvatarPath");
			// The part's file name comes from the path string, not from the picture's bytes, with
			// .jpg appended.
			UploadConn.writeFileField(bos, "image", StringUtil.getByteArraySHA1String(avatarStr) + ".jpg",
					new File(avatarStr));
			// This delimiter is the header's boundary with two more dashes in front and two
			// behind. The header, this line and UploadConn.BOUNDARY must change together.
			bos.write(("------------V2ymHFg03ehbqgZCaKO6jy--\r\n").getBytes());
			httpPost.setEntity(new ByteArrayEntity(bos.toByteArray()));
			return httpPost;
		} catch (Throwable t) {
			MyLog.e(TAG, "UploadAvatarBuilder - buildHttpUriRequest()", t);
			return null;
		}
	}

}
