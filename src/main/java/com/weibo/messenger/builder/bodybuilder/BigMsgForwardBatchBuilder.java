/*
 * Packs a forward body for several recipients. It writes content type, file name, duration, file
 * ID and an optional hash, then three counted recipient lists: friends, groups and location
 * topics. Each list is read from keys numbered from zero and written as a packInt32To16Bit count
 * followed by its entries. An absent count key writes a zero count, so all three counts are always
 * present. Unlike the single-recipient forward body, no message ID or address is written.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.text.TextUtils;

import com.weibo.messenger.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BigMsgForwardBatchBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        String fileName = par.getAsString("SmsSubject");
        int contentType = par.getAsInteger("SmsProtocol");
        // SHA1 is optional and defaults to empty, which later selects the branch that writes a
        // zero-length hash.
        String sha1 = "";
        if (par.containsKey("SHA1")) {
            sha1 = par.getAsString("SHA1");
        }
        String fid = par.getAsString("fid");
        // duration is multiplied by 1000 before packing, so 3 becomes 3000.
        int duration = par.getAsInteger("duration");

        // uint8
        arros.write(packInt32To8Bit(contentType));

        // uint16
        arros.write(packInt32To16Bit(fileName.getBytes().length));
        // String
        arros.write(fileName.getBytes());

        // uint32
        arros.write(packLong32To32Bit(duration * 1000));

        // uint64
        if (TextUtils.isEmpty(fid)) {
            // A null or empty fid is sent as 0. Any other value goes through Long.parseLong, and a
            // non-numeric fid throws NumberFormatException.
            arros.write(packLong64To64Bit(0L));
        } else {
            arros.write(packLong64To64Bit(Long.parseLong(fid)));
        }
        // Binary
        if (!TextUtils.isEmpty(sha1)) {

            // The hash string is converted by StringUtil.changeMD5StringToByteArray, and its byte
            // count is written before the bytes. An empty hash writes only a zero count.
            byte[] bytes = StringUtil.changeMD5StringToByteArray(sha1);

            // uint8
            arros.write(packInt32To8Bit(bytes.length));
            // Binary
            arros.write(bytes);
        } else {
            // uint8
            arros.write(packInt32To8Bit(0));
        }

        // uint16 count
        if (par.containsKey("Count0")) {

            // Each friend entry pairs a 32-bit local ID with a 64-bit user ID. For Count0 2 the
            // loop reads single_local0, single_weibo0, single_local1 and single_weibo1.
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

            // Group entries write both IDs through packLong32To32Bit, unlike friend entries, whose
            // second ID is 64-bit. Their keys are multichat_local and multichat_id.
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

            // Location-topic entries use the same two-field 32-bit layout, keyed poitopic_local
            // and poitopic_id.
            int count2 = par.getAsInteger("Count2");
            // uint16
            arros.write(packInt32To16Bit(count2));
            for (int i = 0; i < count2; i++) {
                // 本地地点话题ID
                long id2_local = par.getAsLong("poitopic_local" + i);
                // uint32
                arros.write(packLong32To32Bit(id2_local));

                // 地点话题微博UID
                long id2_weibo = par.getAsLong("poitopic_id" + i);
                // uint32
                arros.write(packLong32To32Bit(id2_weibo));

            }
        } else {
            // 地点话题ID的个数
            arros.write(packInt32To16Bit(0));
        }

        // A missing numbered key in any loop throws NullPointerException while unboxing, so the
        // exception propagates and no partial body is returned.
        return arros.toByteArray();
    }

}
