/*
 * Serialises one chunk of a large greeting message into a byte array. It writes the message id,
 * the protocol, the subject and the file name (each after its byte length), the content size, the
 * duration, a reserved block, the chunk offsets, the length-prefixed chunk bytes, a background id
 * and a counted list of receiver ids.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GreetingsBigMsgSendBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		long smsid = par.getAsLong("SmsId");
		int protocol = par.getAsInteger("SmsProtocol");
		String subject = par.getAsString("SmsSubject");
		String filename = par.getAsString("SmsFileName");
		int size = par.getAsInteger("ContentSize");
		int duration = par.getAsInteger("duration");

		int first = par.getAsInteger("OffsetFirst");
		int last = par.getAsInteger("OffsetLast");
		byte[] body = par.getAsByteArray("SmsBody");

		arros.write(packLong32To32Bit(smsid));
		arros.write(packInt32To8Bit(protocol));
		// The prefix counts encoded bytes, not characters, in the platform default charset, e.g.
		// subject hi is written as 2 followed by its two bytes.
		arros.write(packInt32To16Bit(subject.getBytes().length));
		arros.write(subject.getBytes());
		arros.write(packInt32To8Bit(filename.getBytes().length));
		arros.write(filename.getBytes());
		arros.write(packLong32To32Bit(size));
		arros.write(packInt32To16Bit(duration));
		// 16个字节，全部填0
		arros.write(new byte[16]);

		arros.write(packLong32To32Bit(first));
		arros.write(packLong32To32Bit(last));
		arros.write(packInt32To16Bit(body.length));
		arros.write(body);
		long backgroundId = par.getAsLong("Background");
		arros.write(packLong32To32Bit(backgroundId));
		int count = par.getAsInteger("IdCount");
		arros.write(packInt32To16Bit(count));
		// Receivers come from the keys UserWeiboId_0 up to UserWeiboId_(count-1). An IdCount of 0
		// writes only the count, and a missing key throws NullPointerException.
		for (int i = 0; i < count; i++) {
			byte[] uid = par.getAsString("UserWeiboId_" + i)
					.getBytes();
			arros.write(packInt32To8Bit(uid.length));
			arros.write(uid);
		}

		return arros.toByteArray();
	}

}
