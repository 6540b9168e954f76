/*
 * Builds a presence probe body: a count written first, then that many user ids packed one after
 * another.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 报文功能:	好友在线状态
 */

public class PresenceProbeBuilder extends BodyBuilder
{
	
	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException
	{
		ByteArrayOutputStream arros=new ByteArrayOutputStream();
		
		int count;
		String uid;
		
		count=par.getAsInteger("Count");
		
		arros.write(packInt32To16Bit(count));
		
		// Ids are read from the keys UserWeiboId_0 through UserWeiboId_{Count-1}. A Count of 0
		// yields only the count field, and a missing or non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		for(int i=0;i<count;i++)
		{
			String key="UserWeiboId_"+i;
			uid=par.getAsString(key);
			arros.write(packLong32To32Bit(Long.parseLong(uid)));
		}
		return arros.toByteArray();
	}

}
