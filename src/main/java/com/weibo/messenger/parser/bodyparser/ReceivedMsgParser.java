/*
 * Decodes a received text message into SMS-style keys: the raw id, sender address, body, date,
 * global id and MID, with SmsProtocol set to 0. The background value is read last, so it must stay
 * after the MID in the stream.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ReceivedMsgParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues result = new ContentValues();
		Long smsRawId = readInt32(cpoll);
		result.put("SmsRawId", smsRawId);
		int JidLen = readInt16(cpoll);
		String jid = readString(cpoll, JidLen);
		result.put("SmsAddress", jid);
		int msgLen = readInt16(cpoll);
		String msgTxt = readString(cpoll, msgLen);
		result.put("SmsBody", msgTxt);
		Long timeStamp = readInt32(cpoll);
		// As in the other message parsers, the value is stored multiplied by 1000.
		result.put("SmsDate", timeStamp * 1000);
		Long gid = readInt64(cpoll);
		result.put("GlobalId", gid);
		int midlen = readInt8(cpoll);
		String mid = readString(cpoll, midlen);
		result.put("MID", mid);
		result.put("SmsProtocol", 0);
		Long background = readInt32(cpoll);
		result.put("Background", background);
		
		return result;
	}

}
