/*
 * Encodes feedback text as a 32-bit length followed by the packed string.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builder of feedback packets' body.
 * 
 */
public class FeedBackBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		/***
		 * length int32_t body StringVar
		 ***/

		ByteArrayOutputStream arros = new ByteArrayOutputStream();

		String body = par.getAsString("SmsBody");

		// The length is twice the char count, so "hi" gives 4; a missing SmsBody throws
		// NullPointerException here.
		arros.write(packLong32To32Bit(body.length() * 2));
		arros.write(packString(body));

		return arros.toByteArray();
	}

}
