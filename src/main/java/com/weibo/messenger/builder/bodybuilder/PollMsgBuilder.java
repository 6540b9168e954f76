/*
 * Builds the poll message body from six values: ack transaction id, position, length, battery
 * info, signal info and timeout, written in that order, which is their layout in the body.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 报文功能:	轮询消息,用POS后的消息更新结果
 */


public class PollMsgBuilder extends BodyBuilder
{

	private static final String TAG = "PollMsgBuilder";
	
	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException
	{
		ByteArrayOutputStream arros=new ByteArrayOutputStream();
		
		long lonAckTransId;
		long pos;
		int len;
		int batteryInfo;
		int signalInfo;
		int timeout;
		
		lonAckTransId=par.getAsLong("AckTransId");
		pos=par.getAsLong("POS");
		len=par.getAsInteger("Len");
		batteryInfo=par.getAsInteger("BatteryInfo");
		signalInfo=par.getAsInteger("SignalInfo");
		timeout=par.getAsInteger("TimeOut");
		
		// The log line includes CmdNum, which is never written into the body, and leaves out
		// SignalInfo, which is.
		MyLog.d(TAG,String.format("Poll: cmd: %1$#04x ack transid: %2$d timeout: %3$d pos: %4$d len: %5$d batteryinfo: %6$d"
								, par.getAsInteger("CmdNum"),lonAckTransId,timeout,pos,len,batteryInfo));
						
		arros.write(packLong32To32Bit(lonAckTransId));
		arros.write(packLong32To32Bit(pos));
		arros.write(packInt32To16Bit(len));
		// Battery is reduced modulo 256 before packing, so 300 becomes 44; Java keeps the sign of
		// the left operand, so -1 stays -1. SignalInfo gets no such reduction.
		arros.write(packInt32To8Bit(batteryInfo%256));
		arros.write(packInt32To8Bit(signalInfo));
		arros.write(packInt32To16Bit(timeout));
		return arros.toByteArray();
	}

}
