/*
 * Serializes an OAuth2 login request into a binary message body. buildBodyArray reads each value
 * from the ContentValues and appends it to one byte stream in a fixed order: login type, IMEI,
 * access token, refresh token, expiry, client version, then the background, auto and user-status
 * values. The order of the writes is the order of the fields in the body, so reordering or
 * inserting a write changes what the receiver parses.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 报文功能：	发送微博登陆信息
 */

public class OAUTH2LoginMsgBuilder extends BodyBuilder
{
	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException
	{
		ByteArrayOutputStream arros=new ByteArrayOutputStream();
			
		String imei;
		int loginType;
		
		String access_token;
		String refresh_token;
		long expires_in;
		
		String versionString;
		int isBackground;
		int isAUTO;
		int userStatus;
		
		imei=par.getAsString("Imei");
		// Every key read through getAsInteger or getAsLong must be present, because unboxing a
		// null result throws NullPointerException before the method returns any bytes.
		loginType=par.getAsInteger("LoginType");
		
		arros.write(packInt32To8Bit(loginType));
		arros.write(packInt32To16Bit(imei.length()));
		arros.write(packUTF8String(imei));
		
		
		access_token = par.getAsString("access_token");
		refresh_token = par.getAsString("refresh_token");
		expires_in = par.getAsLong("expires_in");

		// Each length prefix is the String.length() char count, while the bytes that follow come
		// from getBytes() in the platform default charset.
		arros.write(packInt32To8Bit(access_token.length()));
		arros.write(access_token.getBytes());
		
		arros.write(packInt32To8Bit(refresh_token.length()));
		arros.write(refresh_token.getBytes());

		arros.write(packLong32To32Bit(expires_in));
		
		//ClientVersion
		versionString = par.getAsString("VersionString");
		arros.write(packInt32To8Bit(versionString.length()));
		arros.write(versionString.getBytes());
		
		isBackground=par.getAsInteger("IsBackground");
		isAUTO=par.getAsInteger("IsAuto");
		userStatus=par.getAsInteger("UserStatus");
		
		arros.write(packInt32To8Bit(isBackground));
		arros.write(packInt32To8Bit(isAUTO));
		arros.write(packInt32To8Bit(userStatus));
		return arros.toByteArray();
	}
	
	
}
