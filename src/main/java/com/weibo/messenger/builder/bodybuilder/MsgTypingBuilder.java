/*
 * Encodes a typing notification whose body holds only the target user's Weibo id, packed with the
 * 64-bit packer.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MsgTypingBuilder extends BodyBuilder {
	
	private static final String TAG = "MsgTypingBuddyBuilder"; 

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		// Unboxing the Long throws NullPointerException when UserWeiboId is absent or cannot be
		// converted.
		long uid = par.getAsLong("UserWeiboId");
		
		MyLog.d(TAG, "builder MSG_TYPING to UID: " + uid);
		arros.write(packLong64To64Bit(uid));
		
		return arros.toByteArray();
	}
}
