/*
 * Encodes adding members to a group: the group id, a member count from IdCount, then each
 * UserWeiboId_i string with a one-byte length prefix.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucMemberJoinBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("MucId");
		arros.write(packLong32To32Bit(id));
		
		int count = par.getAsInteger("IdCount");
		arros.write(packInt32To16Bit(count));
		for(int i=0; i<count; i++){
			String uid = par.getAsString("UserWeiboId_" + i);
			// Unlike group creation, these ids are encoded with the platform default charset.
			arros.write(packInt32To8Bit(uid.getBytes().length));
			arros.write(uid.getBytes());
		}

		return arros.toByteArray();
	}

}
