/*
 * Builds the heartbeat body: the acknowledged transaction id followed by the timeout, each packed
 * by the inherited helpers in that order.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 报文功能：心跳包
 */

public class PingPacketBuilder extends BodyBuilder
{
	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException 
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();

		long lonAckTransId;
		int timeout;

		lonAckTransId=par.getAsLong("AckTransId");
		timeout=par.getAsInteger("TimeOut");
		
		// %1$#04x prints CmdNum as zero-padded hex with its prefix, so 5 logs as 0x05; CmdNum is
		// only logged and never written into the body.
		MyLog.d("PollTask",String.format("Poll: cmd: %1$#04x ack transid: %2$d timeout: %3$d ", par.getAsInteger("CmdNum"),lonAckTransId,timeout));
						
		baos.write(packLong32To32Bit(lonAckTransId)); 
		baos.write(packInt32To16Bit(timeout));

		return baos.toByteArray();
	}
}
