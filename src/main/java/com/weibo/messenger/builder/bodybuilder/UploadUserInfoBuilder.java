/*
 * Serializes a user profile in fixed field order. Email, nick and signature are strings with
 * 16-bit-packed lengths, gender is packed to 8 bits and age to 16 bits. City has an 8-bit-packed
 * length, note has a 16-bit-packed length, and the avatar id goes last via packLong32To32Bit.
 * Every string length is twice its character count; for example, a 4-character city writes 8.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UploadUserInfoBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		String email = par.getAsString("UserEmail");
		String nick = par.getAsString("UserNick");
		String sign = par.getAsString("UserSignature");
		// Gender, age and avatar id are unboxed, so each key must be present or a
		// NullPointerException is thrown.
		int gender = par.getAsInteger("UserGender");
		int age = par.getAsInteger("UserAge");
		String city = par.getAsString("UserCity");
		String note = par.getAsString("UserNote");
		long avatarid = par.getAsLong("UserAvatarId");
		
		// 包长度
		arros.write(packInt32To16Bit(email.length()*2));
		
		// Email
		arros.write(packString(email));
			
		// 包长度
		arros.write(packInt32To16Bit(nick.length()*2));
		
		// Nick
		arros.write(packString(nick));
		
		// 包长度
		arros.write(packInt32To16Bit(sign.length()*2));
		
		// signature
		arros.write(packString(sign));
		
		// gender
		arros.write(packInt32To8Bit(gender));
		
		// age
		arros.write(packInt32To16Bit(age));
		
		// 包长度
		arros.write(packInt32To8Bit(city.length()*2));
		
		// city
		arros.write(packString(city));
		
		// 包长度
		arros.write(packInt32To16Bit(note.length()*2));
		
		// note
		arros.write(packString(note));
		
		// avatarid
		arros.write(packLong32To32Bit(avatarid));
		
		return arros.toByteArray();
	}

}
