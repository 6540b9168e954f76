/*
 * Serialises a group message with the same fields as the plain group sender, preceded by a
 * constant leading byte of 5.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GridSendGenMsgBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		long id = par.getAsLong("SmsId");
		String smsAddress = par.getAsString("SmsAddress");
		// A non-numeric SmsAddress throws NumberFormatException before anything is written.
		long mucid = Long.parseLong(smsAddress);

		arros.write(packInt32To8Bit(5));
		arros.write(packLong32To32Bit(id));
		arros.write(packLong32To32Bit(mucid));
		// The body is UTF-8, and its byte count, not its character count, forms the prefix.
		byte[] bytes = par.getAsString("SmsBody").getBytes("UTF8");
		arros.write(packInt32To16Bit(bytes.length));
		arros.write(bytes);

		return arros.toByteArray();
	}

}
