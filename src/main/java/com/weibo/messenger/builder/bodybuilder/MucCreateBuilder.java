/*
 * Encodes a group creation request. It writes a UTF-8 subject with a length prefix, then a member
 * count, then each member id as a UTF-8 string with a one-byte length prefix, and finally a public
 * flag byte of 1 or 0.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucCreateBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		byte[] subjectArr = par.getAsString("MucSubject").getBytes("UTF8");
		
		arros.write(packInt32To16Bit(subjectArr.length));
		arros.write(subjectArr);
		
		int count = par.getAsInteger("Count");
		arros.write(packInt32To16Bit(count));
		// Member keys run from UserWeiboId_0 to UserWeiboId_(Count-1), and a Count of 0 writes no
		// members.
		for(int i=0; i<count; i++){
			String uid = par.getAsString("UserWeiboId_" + i);
			arros.write(packInt32To8Bit(uid.getBytes("UTF8").length));
			arros.write(uid.getBytes("UTF8"));
		}
		
		boolean ispublic = par.getAsBoolean("is_public");
		if(ispublic){
			arros.write(packInt32To8Bit(1));
		}
		else{
			arros.write(packInt32To8Bit(0));
		}

		return arros.toByteArray();
	}

}
