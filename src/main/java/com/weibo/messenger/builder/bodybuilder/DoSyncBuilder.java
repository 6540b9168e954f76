package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builder of sync packets' body.
 * 
 */
public class DoSyncBuilder extends BodyBuilder {

	/**
	 * Return byte array of sync packets' body.
	 * 
	 */
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		// The whole body is one field: the sync type, packed through the 8-bit helper.
		int syncType = par.getAsInteger("SyncType");
 
		arros.write(packInt32To8Bit(syncType));

		return arros.toByteArray();
	}

}
