/*
 * Serializes a message status update in this order: the phone number with an 8-bit-packed length
 * of twice its character count, the status packed to 8 bits, a 16-bit-packed count, then that many
 * SMS ids.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UpdateMsgStatusBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		String phone = par.getAsString("SmsAddress");
		int status = par.getAsInteger("SmsProgress");
		int count = par.getAsInteger("Count");
		
		//电话号码长度
		arros.write(packInt32To8Bit(phone.length()*2));
				
		//电话号码
		arros.write(packString(phone));
		
		//短信回话状态
		arros.write(packInt32To8Bit(status));
		
		//短信跟新条数
		arros.write(packInt32To16Bit(count));
		
		//短信 ID
		for (int i = 0; i < count; i++) {
			// A count of 3 reads SmsRawId_0 to SmsRawId_2, and a count of 0 writes only the
			// header.
			arros.write(packLong32To32Bit(par.getAsLong("SmsRawId_"+i)));
		}
		
		return arros.toByteArray();
	}

}
