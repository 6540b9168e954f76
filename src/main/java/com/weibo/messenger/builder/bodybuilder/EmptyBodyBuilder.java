/*
 * Supplies a zero-length body for commands that carry no payload.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

public class EmptyBodyBuilder extends BodyBuilder {
    @Override
    public byte[] buildBodyArray(ContentValues values) {
        return new byte[] {};
    }

}
