/*
 * Packs a forward body for a single address. It writes message ID, address, content type, file
 * name, duration, file ID and the hash bytes, in that order. Both strings get packInt32To16Bit
 * prefixes counting getBytes bytes.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.text.TextUtils;

import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BigMsgForwardBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        long id = par.getAsLong("SmsId");
        String toAddr = par.getAsString("SmsAddress");

        String fileName = par.getAsString("SmsSubject");
        int contentType = par.getAsInteger("SmsProtocol");
        // SHA1 is read without a presence check. Its converted bytes are written last with no
        // length prefix, unlike the batch bodies, which prefix a count.
        String sha1 = par.getAsString("SHA1");
        String fid = par.getAsString("fid");
        // duration is packed unscaled through packInt32To16Bit, whereas the batch bodies multiply
        // it by 1000 and use a 32-bit field.
        int duration = par.getAsInteger("duration");

        // uint32
        arros.write(packLong32To32Bit(id));

        // uint16
        arros.write(packInt32To16Bit(toAddr.getBytes().length));
        // String
        arros.write(toAddr.getBytes());

        // uint8
        arros.write(packInt32To8Bit(contentType));

        // uint16
        arros.write(packInt32To16Bit(fileName.getBytes().length));
        // String
        arros.write(fileName.getBytes());

        // uint16
        arros.write(packInt32To16Bit(duration));
        // uint64
        if (TextUtils.isEmpty(fid)) {
            // A null or empty fid becomes 0. Any other value must parse with Long.parseLong or a
            // NumberFormatException is thrown.
            arros.write(packLong64To64Bit(0L));
        } else {
            arros.write(packLong64To64Bit(Long.parseLong(fid)));
        }
        // Binary
        arros.write(StringUtil.changeMD5StringToByteArray(sha1));

        return arros.toByteArray();
    }

}
