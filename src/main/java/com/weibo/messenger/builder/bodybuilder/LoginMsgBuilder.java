/*
 * Builds the login body: the login type, the Imei string with a length prefix, the UserText bytes
 * with a length prefix, and then three single flags for background, auto login and user status.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LoginMsgBuilder extends BodyBuilder
{
    @Override
    public byte[] buildBodyArray(ContentValues par)
            throws IOException
    {
        ByteArrayOutputStream arros = new ByteArrayOutputStream();
        byte[] userArray = par.getAsByteArray("UserText");
        String imei = par.getAsString("Imei");
        int loginType = par.getAsInteger("LoginType");

        arros.write(packInt32To8Bit(loginType));
        // The Imei prefix is derived from the character count times two rather than from
        // packString's output, so a 15-character value yields 30.
        arros.write(packInt32To16Bit(imei.length() * 2));
        arros.write(packString(imei));
        arros.write(packInt32To16Bit(userArray.length));
        arros.write(userArray);

        int isBack = par.getAsInteger("IsBackground");
        int isAuto = par.getAsInteger("IsAuto");
        int status = par.getAsInteger("UserStatus");
        arros.write(packInt32To8Bit(isBack));
        arros.write(packInt32To8Bit(isAuto));
        arros.write(packInt32To8Bit(status));
        return arros.toByteArray();
    }

}
