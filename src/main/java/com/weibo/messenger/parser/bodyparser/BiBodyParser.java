/*
 * Base type for message-body decoders: each subclass reads its fields from the stream into a
 * ContentValues map.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.BinaryParser;

import java.io.BufferedInputStream;

public abstract class BiBodyParser extends BinaryParser {
    public abstract ContentValues parseBody(BufferedInputStream cpoll) throws Exception;
}
