/*
 * Encodes per-member message status for a group. It writes the group id and a member count taken
 * from FavoritesCount. Then, for each member, it writes the id string, a status byte and a counted
 * list of message ids.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucMsgStatusNotifyBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long mucid = par.getAsLong("SmsAddress");
		arros.write(packLong32To32Bit(mucid));
		
		int memberCount = par.getAsInteger("FavoritesCount");
		arros.write(packInt32To16Bit(memberCount));
		for(int i=0; i<memberCount; i++){
			String jid = par.getAsString("UserWeiboId_" + i);
			arros.write(packInt32To8Bit(jid.getBytes().length));
			arros.write(jid.getBytes());
			
			int status = par.getAsInteger("SmsProgress_" + i);
			arros.write(packInt32To8Bit(status));
			
			int idcount = par.getAsInteger("IdCount_" + i);
			arros.write(packInt32To16Bit(idcount));
			for (int j = 0; j < idcount; j++) {
				// For FavoritesCount = 1 and IdCount_0 = 2, the keys read are SmsRawId_0_0 and
				// SmsRawId_0_1, each packed 32-bit.
				long smsid = par.getAsLong("SmsRawId_" + i + "_" + j);
				arros.write(packLong32To32Bit(smsid));
			}
		}

		return arros.toByteArray();
	}

}
