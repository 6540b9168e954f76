/*
 * Encodes a contact list as a 16-bit count followed by, for each item, an 8-bit length and the
 * item's bytes.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builder of contacts sync packets' body.
 * 
 */
public class ContactsSyncNewAllBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        /***
         * count int16_t, then per item: length int8_t, bytes
         ***/
        ByteArrayOutputStream arros = new ByteArrayOutputStream();
        arros.reset();
        int Count = par.getAsInteger("Count");
        arros.write(packInt32To16Bit(Count));
        for (int i = 0; i < Count; i++) {
            String item = par.getAsString("ContactItem" + i);
            // The length is the byte count from getBytes, not the character count; with Count 0
            // the loop is skipped and only the count is written.
            arros.write(packInt32To8Bit(item.getBytes().length));
            arros.write(item.getBytes());
        }
        return arros.toByteArray();
    }

}
