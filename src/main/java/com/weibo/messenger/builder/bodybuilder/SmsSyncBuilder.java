/*
 * Serializes SMS data for sync in one of two layouts, chosen by IfSingleSms. The first is a single
 * message with its id, timestamp, flag, body, sender and address list. The second is a batch
 * header of count and remainder, followed by pre-built item byte arrays copied as they are.
 * decodeAddress splits the comma-separated SmsAddress used by the single-message layout.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SmsSyncBuilder extends BodyBuilder {
	/**
	 * Splits on commas and keeps empty pieces. For example, a,,b gives [a, , b] and a, gives [a,
	 * ]. An empty string gives an empty array, and null throws NullPointerException.
	 */
	private String[] decodeAddress(String address) {
		String[] addr;
		if (address.length() != 0) {
			int addrCount = 1;
			for (int i = 0; i < address.length(); i++) {
				if (address.toCharArray()[i] == ',')
					addrCount++;
			}
			addr = new String[addrCount];
			int beginPos = 0;
			for (int i = 0; i < addrCount; i++) {
				int endPos = address.indexOf(",", beginPos);
				if (endPos == -1) {
					addr[i] = address.substring(beginPos);
					break;
				}
				addr[i] = address.substring(beginPos, endPos);
				beginPos = endPos + 1;
			}
		} else {
			addr = new String[0];
		}
		return addr;
	}

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		arros.reset();

		// getAsBoolean is unboxed here, so the IfSingleSms key must be present or a
		// NullPointerException is thrown.
		if (par.getAsBoolean("IfSingleSms")) {
			long id = par.getAsLong("SmsId");
			long timeStamp = par.getAsLong("TimeStamp");
			String smsTxt = par.getAsString("SmsBody");
			String sender = par.getAsString("SmsSender");
			String address = par.getAsString("SmsAddress");
			String[] addr = decodeAddress(address);
			int flag = par.getAsInteger("SmsFlag");

			// 短信ID
			arros.write(packLong32To32Bit(id));

			// timeStamp
			arros.write(packLong32To32Bit(timeStamp));

			// flag
			arros.write(packInt32To16Bit(flag));

			// 包长度
			arros.write(packInt32To16Bit(smsTxt.length() * 2));

			// 短信内容
			arros.write(packString(smsTxt));

			// 包长度
			arros.write(packInt32To16Bit(sender.length() * 2));

			// 短信发送人
			arros.write(packString(sender));

			// 地址个数
			arros.write(packInt32To16Bit(addr.length));

			// The address count was written just before, so exactly that many length-and-string
			// pairs follow. An empty address list writes only the count 0.
			for (int i = 0; i < addr.length; i++) {
				// 包长度
				arros.write(packInt32To16Bit(addr[i].length() * 2));

				// 短信地址
				arros.write(packString(addr[i]));
			}

		} else {
			int smsCount = par.getAsInteger("Count");
			int reminder = par.getAsInteger("Remainder");
			// sms 个数
			arros.write(packInt32To16Bit(smsCount));

			// Remainder
			arros.write(packInt32To16Bit(reminder));

			// Items SmsItem0 up to SmsItem(Count-1) are appended back to back with nothing written
			// between them.
			for (int i = 0; i < smsCount; i++) {
				arros.write(par.getAsByteArray("SmsItem" + i));
			}
		}

		return arros.toByteArray();
	}

}
