/*
 * Packs a body with the client Platform, three version parts, ConnType and the Model string, in a
 * fixed order.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BindMsgBuilder extends BodyBuilder {

    private static final String TAG = "BindMsgBuilder";

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {
        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        // Major and minor versions go through packInt32To8Bit and the build number through
        // packInt32To16Bit. A missing key throws NullPointerException when unboxed, before
        // anything is written.
        int majorVers = par.getAsInteger("VersMajor");
        int minorVers = par.getAsInteger("VersMinor");
        int buildVers = par.getAsInteger("VersBuild");

        // unsigned
        arros.write(packInt32To8Bit(par.getAsInteger("Platform")));

        // unsigned
        arros.write(packInt32To8Bit(majorVers));

        // unsigned
        arros.write(packInt32To8Bit(minorVers));

        // unsigned
        arros.write(packInt32To16Bit(buildVers));

        // unsigned
        arros.write(packInt32To8Bit(par.getAsInteger("ConnType")));

        // Model is written with a prefix of its character count doubled, so 8 characters give 16,
        // followed by its packString bytes.
        String model = par.getAsString("Model");

        // String
        arros.write(packInt32To16Bit(model.length() * 2));
        arros.write(packString(model));

        return arros.toByteArray();
    }

}
