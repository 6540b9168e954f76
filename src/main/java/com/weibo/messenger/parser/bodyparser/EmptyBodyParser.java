/*
 * Produces a fixed result without reading the stream: RespCode 99, plus an error key when
 * setErrorCode was given a nonzero value.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class EmptyBodyParser extends BiBodyParser {
	
	private int errorcode = 0;

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("RespCode", 99);
		
		// Zero means unset, so an error code of 0 can never be reported.
		if(errorcode != 0) {
			cv.put("error", errorcode);
		}
		return cv;
	}
	
	public void setErrorCode(int errorcode) {
		this.errorcode = errorcode;
	}
	
	public int getErrorCode() {
		return errorcode;
	}

}
