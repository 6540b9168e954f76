/*
 * Packs a body whose only field is the RespCode value, passed through packInt32To8Bit.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActiveChangeBuilder extends BodyBuilder {

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        // A missing RespCode key makes getAsInteger return null, and unboxing that null throws
        // NullPointerException.
        int respcode = par.getAsInteger("RespCode");

        // unsigned
        arros.write(packInt32To8Bit(respcode));

        return arros.toByteArray();
    }

}
