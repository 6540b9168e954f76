/*
 * Base for the binary body builders: each subclass turns ContentValues into a byte array, using
 * packing helpers inherited through Pack.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import com.weibo.messenger.builder.Pack;

import java.io.IOException;

public abstract class BodyBuilder extends Pack {

    public abstract byte[] buildBodyArray(ContentValues par) throws IOException;

}
