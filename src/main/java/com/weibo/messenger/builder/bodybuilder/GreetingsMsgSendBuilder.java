/*
 * Serialises a greeting message as its id, the length-prefixed body text, a background id, then a
 * counted list of length-prefixed receiver ids read from UserWeiboId_0 onward.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GreetingsMsgSendBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		long lid = par.getAsLong("SmsId");
		arros.write(packLong32To32Bit(lid));
		// The body is encoded in the platform default charset, and its byte length, not its
		// character count, is written first.
		byte[] body = par.getAsString("SmsBody").getBytes();
		arros.write(packInt32To16Bit(body.length));
		arros.write(body);
		long backgroundId = par.getAsLong("Background");
		arros.write(packLong32To32Bit(backgroundId));
		int count = par.getAsInteger("IdCount");
		arros.write(packInt32To16Bit(count));
		for (int i = 0; i < count; i++) {
			byte[] uid = par.getAsString("UserWeiboId_" + i)
					.getBytes();
			arros.write(packInt32To8Bit(uid.length));
			arros.write(uid);
		}

		return arros.toByteArray();
	}

}
