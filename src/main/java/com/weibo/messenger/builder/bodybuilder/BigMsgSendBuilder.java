/*
 * Packs one data block of a file sent to a single address. It writes message ID, address, content
 * type, subject, file name, ContentSize, duration, a fixed 16-byte field, the block offsets and
 * the SmsBody bytes. Strings here go through packString with prefixes of the character count
 * doubled, unlike the batch body, which writes getBytes output.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BigMsgSendBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();
        long id = par.getAsLong("SmsId");
        // The address, subject and file name prefixes are each length times two, so a 6-character
        // subject gets 12. The file name uses packInt32To8Bit and the other two use
        // packInt32To16Bit.
        String toAddr = par.getAsString("SmsAddress");

        String subject = par.getAsString("SmsSubject");
        String filename = par.getAsString("SmsFileName");
        int contentSize = par.getAsInteger("ContentSize");
        int contentType = par.getAsInteger("SmsProtocol");
        // duration is packed unscaled through packInt32To16Bit, unlike the batch body, which
        // multiplies it by 1000.
        int duration = par.getAsInteger("duration");

        int offsetFirst = par.getAsInteger("OffsetFirst");
        int offsetLast = par.getAsInteger("OffsetLast");
        byte[] smsBody = par.getAsByteArray("SmsBody");
        // uint32
        arros.write(packLong32To32Bit(id));

        // Stirng
        arros.write(packInt32To16Bit(toAddr.length() * 2));
        arros.write(packString(toAddr));

        // uint8
        arros.write(packInt32To8Bit(contentType));
        // Stirng
        arros.write(packInt32To16Bit(subject.length() * 2));
        arros.write(packString(subject));

        // Stirng
        arros.write(packInt32To8Bit(filename.length() * 2));
        arros.write(packString(filename));

        // uint32
        arros.write(packLong32To32Bit(contentSize));
        // uint16
        arros.write(packInt32To16Bit(duration));

        // This slot is always 16 bytes with no length prefix, and no input key affects it, so the
        // offsets that follow sit at a fixed distance after the duration.
        byte[] array = new byte[16];
        // MD5, sent as zeros
        arros.write(array);

        // uint32
        arros.write(packLong32To32Bit(offsetFirst));

        // uint32
        arros.write(packLong32To32Bit(offsetLast));

        // Binary
        arros.write(packInt32To16Bit(smsBody.length));
        arros.write(smsBody);

        return arros.toByteArray();
    }

}
