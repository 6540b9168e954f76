/*
 * Encodes a group text message as the message id, then the group id, then a length-prefixed UTF-8
 * body, matching the class comment.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * sms_id 4B
 * chat_id 4B
 * sms_body 2B + body
 */
public class MucMsgSendBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("SmsId");
		// SmsAddress is read as a string and parsed, so a non-numeric value throws
		// NumberFormatException.
		long mucid = Long.parseLong(par.getAsString("SmsAddress"));
		arros.write(packLong32To32Bit(id));
		arros.write(packLong32To32Bit(mucid));
		
		byte[] content = par.getAsString("SmsBody").getBytes("UTF8");
		arros.write(packInt32To16Bit(content.length));
		arros.write(content);
	
		return arros.toByteArray();
	}

}
