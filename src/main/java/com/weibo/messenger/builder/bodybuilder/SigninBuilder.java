/*
 * Serializes sign-in data as five length-prefixed strings in fixed order: user text, password
 * text, IMSI, IMEI and model. Each prefix holds twice the string's character count. The prefix is
 * packed to 16 bits for user, password and model, but to 8 bits for IMSI and IMEI. Whoever reads
 * the body must expect this same order and these widths.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SigninBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		String userText = par.getAsString("UserText");
		String passText = par.getAsString("PassText");
		String imsi = par.getAsString("Imsi");
		String imei = par.getAsString("Imei");
		String model = par.getAsString("Model");
		
		// 包长度
		arros.write(packInt32To16Bit(userText.length()*2));
		
		// 用户名
		arros.write(packString(userText));
		
		// 包长度
		arros.write(packInt32To16Bit(passText.length()*2));
		
		// 密码
		arros.write(packString(passText));
			
		// 包长度
		arros.write(packInt32To8Bit(imsi.length()*2));
		
		// IMSI
		arros.write(packString(imsi));
		
		// 包长度
		arros.write(packInt32To8Bit(imei.length()*2));
		
		// IMEI
		arros.write(packString(imei));
		
		// 包长度
		arros.write(packInt32To16Bit(model.length()*2));
		
		// MODEL
		arros.write(packString(model));
		
		return arros.toByteArray();
	}

}
