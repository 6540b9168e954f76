/*
 * Serialises one chunk of a large group message: ids, protocol, length-prefixed subject and file
 * name, total size, duration, two optional digests, then the chunk offsets and bytes. Each digest
 * is written as a length byte plus its bytes, or as a lone zero when absent, so the field order
 * stays the same either way.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.text.TextUtils;

import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GridBigMsgSendBuilder extends BodyBuilder {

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
		// Both digests default to empty, so a missing key, a null value and an empty value all
		// take the same zero-length path below.
		String sha1 = "";
		String packetSha1 = "";
		if (par.containsKey("SHA1")) {
			sha1 = par.getAsString("SHA1");
		}
		if (par.containsKey("packet_SHA1")) {
			packetSha1 = par.getAsString("packet_SHA1");
		}
		
		int first = par.getAsInteger("OffsetFirst");
		int last = par.getAsInteger("OffsetLast");
		byte[] body = par.getAsByteArray("SmsBody");
		
		arros.write(packLong32To32Bit(smsid));
		arros.write(packLong32To32Bit(mucid));
		arros.write(packInt32To8Bit(protocol));
		arros.write(packInt32To16Bit(subject.getBytes().length));
		arros.write(subject.getBytes());
		arros.write(packInt32To8Bit(filename.getBytes().length));
		arros.write(filename.getBytes());
		arros.write(packLong32To32Bit(size));
		// Duration is multiplied by 1000 in int arithmetic, e.g. 12 becomes 12000, and values
		// above 2147483 wrap before packing.
		arros.write(packLong32To32Bit(duration*1000));
		
		if(!TextUtils.isEmpty(sha1)) {
			// The digest string is converted by StringUtil.changeMD5StringToByteArray, and the
			// length of the resulting array is written before it.
			byte[] sha1bytes=StringUtil.changeMD5StringToByteArray(sha1);
			arros.write(packInt32To8Bit(sha1bytes.length));
			arros.write(sha1bytes);
		} else {
			// A zero length byte with no payload marks this digest as absent.
			arros.write(packInt32To8Bit(0));
		}
		
		if(!TextUtils.isEmpty(packetSha1)) {
			byte[] packetSha1bytes=StringUtil.changeMD5StringToByteArray(packetSha1);
			arros.write(packInt32To8Bit(packetSha1bytes.length));
			arros.write(packetSha1bytes);
		} else {
			arros.write(packInt32To8Bit(0));
		}

		// The offsets and the chunk length follow the digests, and the chunk is the raw SmsBody
		// bytes, so no charset conversion happens.
		arros.write(packLong32To32Bit(first));
		arros.write(packLong32To32Bit(last));
		arros.write(packInt32To16Bit(body.length));
		arros.write(body);
		
		return arros.toByteArray();
	}

}
