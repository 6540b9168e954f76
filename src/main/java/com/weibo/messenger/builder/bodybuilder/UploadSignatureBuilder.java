/*
 * Serializes the user signature as a 16-bit-packed length equal to twice its character count,
 * followed by the string from packString. A null signature throws NullPointerException.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UploadSignatureBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		String signature = par.getAsString("UserSignature");
		
		// 包长度
		arros.write(packInt32To16Bit(signature.length()*2));
		
		// 用户签名
		arros.write(packString(signature));
		
		return arros.toByteArray();
	}

}
