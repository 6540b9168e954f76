/*
 * Packs the Imsi, Imei and Model values in that fixed order. Each one is written as a length
 * prefix followed by its packString output.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActiveMsgBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {
        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        // Each prefix is the character count doubled, so a 15-character Imsi gives 30. Imsi and
        // Imei use packInt32To8Bit prefixes and Model uses packInt32To16Bit. A missing key leaves
        // a null string, and its length() call throws NullPointerException.
        String imsi = par.getAsString("Imsi");
        String imei = par.getAsString("Imei");
        String mac = par.getAsString("Model");

        // String
        arros.write(packInt32To8Bit(imsi.length() * 2));
        arros.write(packString(imsi));
        // String
        arros.write(packInt32To8Bit(imei.length() * 2));
        arros.write(packString(imei));
        // String
        arros.write(packInt32To16Bit(mac.length() * 2));
        arros.write(packString(mac));

        return arros.toByteArray();
    }

}
