/*
 * Packs one data block of a file sent to several recipients. The header holds content type,
 * subject, file name, total ContentSize, duration in milliseconds, and two optional hashes: one
 * for the whole file and one for this block. Next come the block's OffsetFirst and OffsetLast,
 * then the SmsBody bytes with a packInt32To16Bit length, then the same three counted recipient
 * lists as the batch forward body. Every field is written in this fixed order, and an absent
 * optional part is written as a zero count or zero length.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.text.TextUtils;

import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BigMsgSendBatchBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        String subject = par.getAsString("SmsSubject");
        int contentType = par.getAsInteger("SmsProtocol");
        // Both hashes default to empty and are written as a zero length when their keys are absent
        // or empty.
        String sha1 = "";
        String packet_sha1 = "";
        if (par.containsKey("SHA1")) {
            sha1 = par.getAsString("SHA1");
        }
        if (par.containsKey("packet_SHA1")) {
            packet_sha1 = par.getAsString("packet_SHA1");
        }

        // duration is multiplied by 1000 when packed, so 4 becomes 4000.
        int duration = par.getAsInteger("duration");

        // The file name gets a packInt32To8Bit prefix while the subject gets packInt32To16Bit.
        // Both prefixes count getBytes bytes, not characters.
        String filename = par.getAsString("SmsFileName");
        int contentSize = par.getAsInteger("ContentSize");
        // OffsetFirst and OffsetLast are written as given. They are not checked against the
        // SmsBody length or against ContentSize.
        int offsetFirst = par.getAsInteger("OffsetFirst");
        int offsetLast = par.getAsInteger("OffsetLast");
        // SmsBody is taken as raw bytes. If the key is missing, smsBody is null and reading its
        // length later throws NullPointerException.
        byte[] smsBody = par.getAsByteArray("SmsBody");

        // uint8
        arros.write(packInt32To8Bit(contentType));

        // uint16
        arros.write(packInt32To16Bit(subject.getBytes().length));
        // String
        arros.write(subject.getBytes());

        // uint8
        arros.write(packInt32To8Bit(filename.getBytes().length));
        // String
        arros.write(filename.getBytes());

        // uint32
        arros.write(packLong32To32Bit(contentSize));

        // uint32
        arros.write(packLong32To32Bit(duration * 1000));

        // SHA1 for whole file
        if (!TextUtils.isEmpty(sha1)) {

            // The whole-file hash is written as a count followed by the bytes. A conversion
            // yielding 20 bytes, for example, writes count 20 and then those 20 bytes.
            byte[] array4 = StringUtil.changeMD5StringToByteArray(sha1);
            // uint8
            arros.write(packInt32To8Bit(array4.length));
            // Binary
            arros.write(array4);
        } else {
            // uint8
            arros.write(packInt32To8Bit(0));
        }

        // SHA1 for data block
        if (!TextUtils.isEmpty(packet_sha1)) {
            // The block hash uses the same count-then-bytes form, taken from packet_SHA1.
            byte[] array3 = StringUtil.changeMD5StringToByteArray(packet_sha1);
            // uint8
            arros.write(packInt32To8Bit(array3.length));
            // Binary
            arros.write(array3);
        } else {
            // uint8
            arros.write(packInt32To8Bit(0));
        }

        // uint32
        arros.write(packLong32To32Bit(offsetFirst));

        // uint32
        arros.write(packLong32To32Bit(offsetLast));

        // uint16
        arros.write(packInt32To16Bit(smsBody.length));
        // Binary
        arros.write(smsBody);

        // uint16 count
        if (par.containsKey("Count0")) {

            // Each friend entry is a 32-bit local ID from single_local plus a 64-bit user ID from
            // single_weibo, for indexes 0 to Count0 minus 1.
            int count0 = par.getAsInteger("Count0");
            // uint16
            arros.write(packInt32To16Bit(count0));
            for (int i = 0; i < count0; i++) {
                // 本地好友ID
                long id_local = par.getAsLong("single_local" + i);
                // uint32
                arros.write(packLong32To32Bit(id_local));

                // 好友微博UID
                long id_weibo = par.getAsLong("single_weibo" + i);
                // uint64
                arros.write(packLong64To64Bit(id_weibo));

            }
        } else {
            // 好友微博UID的个数
            arros.write(packInt32To16Bit(0));
        }

        // uint16 count
        if (par.containsKey("Count1")) {

            // Group entries pack both IDs through packLong32To32Bit, keyed multichat_local and
            // multichat_id.
            int count1 = par.getAsInteger("Count1");
            // uint16
            arros.write(packInt32To16Bit(count1));
            for (int i = 0; i < count1; i++) {
                // 本地群组ID
                long id1_local = par.getAsLong("multichat_local" + i);
                // uint32
                arros.write(packLong32To32Bit(id1_local));

                // 群组微博UID
                long id1_weibo = par.getAsLong("multichat_id" + i);
                // uint32
                arros.write(packLong32To32Bit(id1_weibo));

            }
        } else {
            // 群组微博UID的个数
            arros.write(packInt32To16Bit(0));
        }
        
        // uint16 count
        if (par.containsKey("Count2")) {

            // Location-topic entries use the same pair layout with poitopic_local and poitopic_id.
            // All three counts are always written, so this list always closes the body.
            int count2 = par.getAsInteger("Count2");
            // uint16
            arros.write(packInt32To16Bit(count2));
            for (int i = 0; i < count2; i++) {
                // 本地地点话题ID
                long id1_local = par.getAsLong("poitopic_local" + i);
                // uint32
                arros.write(packLong32To32Bit(id1_local));

                // 地点话题ID
                long id1_weibo = par.getAsLong("poitopic_id" + i);
                // uint32
                arros.write(packLong32To32Bit(id1_weibo));

            }
        } else {
            // 地点话题ID的个数
            arros.write(packInt32To16Bit(0));
        }

        // A missing numbered key in any loop throws NullPointerException during unboxing, so the
        // exception propagates and no partial body is returned.
        return arros.toByteArray();

    }

}
