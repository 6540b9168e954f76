/*
 * Packs a target user ID, optionally followed by a confirmation message. Which layout is used
 * depends on whether confirm_message is present.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddBuddyBuilder extends BodyBuilder {

    private static final String TAG = "AddBuddyBuilder";

    @Override
    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

        // 目标添加者的微博ID
        long uid = par.getAsLong("UserWeiboId");

        // uint64
        arros.write(packLong64To64Bit(uid));

        // Without confirm_message the body is just the ID. With it, a packInt32To8Bit prefix of
        // the encoded byte count follows, then the bytes from getBytes in the platform default
        // charset; a message of 5 bytes gets a prefix of 5.
        if (par.containsKey("confirm_message")) {
            MyLog.d(TAG, "with confirm");

            String confirm = par.getAsString("confirm_message");
            // uint8
            arros.write(packInt32To8Bit(confirm.getBytes().length));
            arros.write(confirm.getBytes());

        } else {
            MyLog.d(TAG, "with no confirm");
        }

        return arros.toByteArray();
    }

}
