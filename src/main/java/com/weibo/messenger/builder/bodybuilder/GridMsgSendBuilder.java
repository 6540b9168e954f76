/*
 * Serialises a group text message as the message id, the group id parsed from SmsAddress, and the
 * UTF-8 body with its byte length first.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GridMsgSendBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray( ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();

		long id = par.getAsLong("SmsId");
		String smsAddress = par.getAsString("SmsAddress");
		// SmsAddress is stored as text, and a non-numeric value throws NumberFormatException.
		long mucid = Long.parseLong(smsAddress);

		arros.write(packLong32To32Bit(id));
		arros.write(packLong32To32Bit(mucid));
		// The length counts bytes, e.g. a two-character Chinese body gives 6.
		byte[] bytes = par.getAsString("SmsBody").getBytes("UTF8");
		arros.write(packInt32To16Bit(bytes.length));
		arros.write(bytes);

		return arros.toByteArray();
	}

}
