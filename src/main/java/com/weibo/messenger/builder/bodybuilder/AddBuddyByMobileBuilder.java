/*
 * Packs ContactsNumber as a length-prefixed byte string. An optional confirm_message follows in
 * the same form.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

//添加联系人请求打包
public class AddBuddyByMobileBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		// 源手机号
		String mobileString = par.getAsString("ContactsNumber");
		// uint8
		arros.write(packInt32To8Bit(mobileString.getBytes().length));
        arros.write(mobileString.getBytes());
		
		// The confirmation is written only when the key exists. Its prefix counts the encoded
		// bytes from getBytes, not characters.
		if (par.containsKey("confirm_message")) {

			String confirm = par.getAsString("confirm_message");
			// uint8
			arros.write(packInt32To8Bit(confirm.getBytes().length));
            arros.write(confirm.getBytes());

		}
		
		return arros.toByteArray();
	}

}
