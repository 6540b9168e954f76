/*
 * Base type for response handlers; each subclass sets mService and implements process.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;

import com.weibo.messenger.service.WeiyouService;

public abstract class ResponseProcesser {
    protected WeiyouService mService = null;

    public abstract void process(ContentValues values);
}
