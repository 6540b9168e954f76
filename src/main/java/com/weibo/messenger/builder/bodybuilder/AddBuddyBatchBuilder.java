/*
 * Packs a counted list of user IDs: the Count value as a prefix, then each ID through
 * packLong64To64Bit.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddBuddyBatchBuilder extends BodyBuilder {

    private static final String TAG = "AddBuddyBatchBuilder";

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        int count = par.getAsInteger("Count");

        // uint16
        arros.write(packInt32To16Bit(count));

        // Keys must be numbered from zero with no gaps. For Count 3 the loop reads UserWeiboId_0,
        // UserWeiboId_1 and UserWeiboId_2, and a missing one throws NullPointerException.
        for (int i = 0; i < count; i++) {
            // 目标微博ID 序列
            long buid = par.getAsLong("UserWeiboId_" + i);

            // uint64
            arros.write(packLong64To64Bit(buid));

        }

        return arros.toByteArray();
    }

}
