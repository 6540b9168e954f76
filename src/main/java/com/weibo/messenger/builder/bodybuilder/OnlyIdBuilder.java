/*
 * Builds a message body that holds only the FavoritesId value, written once through
 * packLong32To32Bit; if the key is missing, unboxing the value throws NullPointerException.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * @category 构造仅仅传送FavoritesId的报文
 */

public class OnlyIdBuilder extends BodyBuilder
{
	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException
	{
		ByteArrayOutputStream arros=new ByteArrayOutputStream();
		
		long id;
		
		id=par.getAsLong("FavoritesId");
		arros.write(packLong32To32Bit(id));
		
		return arros.toByteArray();
	}

}
