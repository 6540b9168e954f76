/*
 * Serializes one chunk of a large group message in the field order of the class comment. It reads
 * ids, type, subject, file name, size, duration, chunk offsets and raw body bytes from par, and
 * any missing key throws on unboxing.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 大群群发小点消息
 * RequestMucBigMsgSend {
 * bigmuc_sms_id 4B
 * bigmuc_dst_id 4B
 * msg_type 1B
 * sms_subject string 2B + body
 * filename 1B  + body
 * content_size 4B
 * duration 2B
 * file_md5大文件特有 16B
 * offset_start 4B
 * offset_end 4B
 * sms_body string 2B + body
 * }
 *
 */
public class MucBigMsgSendBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long smsid = par.getAsLong("SmsId");
		long mucid = par.getAsLong("SmsAddress");
		int protocol = par.getAsInteger("SmsProtocol");
		String subject = par.getAsString("SmsSubject");
		String filename = par.getAsString("SmsFileName");
		int size = par.getAsInteger("ContentSize");
		int duration = par.getAsInteger("duration");
		int first = par.getAsInteger("OffsetFirst");
		int last = par.getAsInteger("OffsetLast");
		byte[] body = par.getAsByteArray("SmsBody");
		arros.write(packLong32To32Bit(smsid));
		arros.write(packLong32To32Bit(mucid));
		arros.write(packInt32To8Bit(protocol));
		// Subject and file name lengths come from getBytes() with the platform default charset, so
		// each prefix counts bytes, not characters. The file name gets a one-byte length prefix.
		arros.write(packInt32To16Bit(subject.getBytes().length));
		arros.write(subject.getBytes());
		arros.write(packInt32To8Bit(filename.getBytes().length));
		arros.write(filename.getBytes());
		arros.write(packLong32To32Bit(size));
		arros.write(packInt32To16Bit(duration));
		// Sixteen zero bytes fill the file_md5 position, so the offsets that follow land where the
		// layout expects them.
		arros.write(new byte[16]);
		arros.write(packLong32To32Bit(first));
		arros.write(packLong32To32Bit(last));
		arros.write(packInt32To16Bit(body.length));
		arros.write(body);
	
		return arros.toByteArray();
	}

}
