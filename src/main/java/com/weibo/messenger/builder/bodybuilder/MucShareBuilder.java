/*
 * Encodes sharing a group: the group id, then the optional weibo_content text with a length
 * prefix.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucShareBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("MucId");
		arros.write(packLong32To32Bit(id));
		
		String weiboContent = par.getAsString("weibo_content");
		// Null or empty content writes a zero length and no text bytes. Otherwise the length comes
		// from default-charset getBytes, and the text is written by packUTF8String.
		if(TextUtils.isEmpty(weiboContent)){
			arros.write(packInt32To16Bit(0));
		}
		else{
			arros.write(packInt32To16Bit(weiboContent.getBytes().length));
			arros.write(packUTF8String(weiboContent));
		}

		return arros.toByteArray();
	}

}
