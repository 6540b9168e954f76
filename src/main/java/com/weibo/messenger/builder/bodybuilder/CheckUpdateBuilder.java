/*
 * Serializes a client version check in two forms. buildBodyArray packs the platform and version
 * numbers into a binary body. buildHttpUriRequest turns the same version numbers into a GET query
 * against the web host stored in shared preferences.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builder of check version.
 * 
 */
public class CheckUpdateBuilder extends BodyBuilder implements HttpRequestBuilder {

	private final static String TAG = "CheckUpdateBuilder";
	/**
	 * Return byte array of check update packets' body.
	 * 
	 */
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		// Each getAsInteger result is unboxed into an int, so a missing key throws
		// NullPointerException rather than writing a default.
		int platform = par.getAsInteger("Platform");
		int versMajor = par.getAsInteger("VersMajor");
		int versminor = par.getAsInteger("VersMinor");
		int versbuild = par.getAsInteger("VersBuild");
		// The write order platform, major, minor, build fixes the body layout; only the build
		// number uses the 16-bit packer.
		arros.write(packInt32To8Bit(platform));
		arros.write(packInt32To8Bit(versMajor));
		arros.write(packInt32To8Bit(versminor));
		arros.write(packInt32To16Bit(versbuild));
		return arros.toByteArray();
	}

	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {

		int versMajor = par.getAsInteger("VersMajor");
		int versminor = par.getAsInteger("VersMinor");
		int versbuild = par.getAsInteger("VersBuild");
		// This uses its own host setting instead of UploadConn's API host and sends no session id.
		StringBuffer sb = new StringBuffer("http://" + context.getSharedPreferences("PerfRunningInfo",
				Context.MODE_PRIVATE).getString(Key.HOST_WEB_ADDR, "messenger.example") + "/check_version.php?");
		// Example: major 2, minor 3 and build 15 give version=2.3.15&platform=android; the
		// platform in the query is always the fixed text android.
		sb.append("version=" + versMajor + "." + versminor + "." + versbuild + "&platform=android");
		MyLog.d(TAG, "Uri " + sb.toString());
		return new HttpGet(sb.toString());
	}

}
