/*
 * Serializes a status change as the status code packed to 8 bits, then the status text with a
 * 16-bit-packed length of twice its character count. For example, the text Busy gives length 8.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class StatusChangeBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		int status = par.getAsInteger("UserStatus");
		String statusText = par.getAsString("UserStatusText");
		
		// 状态
		arros.write(packInt32To8Bit(status));
		
		// 包长度
		arros.write(packInt32To16Bit(statusText.length()*2));
		
		// 状态文字
		arros.write(packString(statusText));
		
		return arros.toByteArray();
	}

}
