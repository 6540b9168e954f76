/*
 * Packs an acknowledgement body: AckType through packInt32To8Bit, then GlobalId through
 * packLong32To32Bit, in that order.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddOrModContactsAckBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        // Both values are read before anything is written, so a missing key throws
        // NullPointerException before any packing happens.
        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        // 添加联系人的回执状态
        int ackType = par.getAsInteger("AckType");

        // 回执ID
        long globalId = par.getAsLong("GlobalId");

        // uint8
        arros.write(packInt32To8Bit(ackType));

        // uint32
        arros.write(packLong32To32Bit(globalId));

        return arros.toByteArray();
    }

}
