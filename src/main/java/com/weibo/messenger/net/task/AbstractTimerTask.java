/*
 * Base for timer-driven tasks that work on the service's long-poll connection; subclasses
 * implement run and share poll parameters and results through these protected fields.
 */
package com.weibo.messenger.net.task;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsPollConn;
import com.weibo.messenger.service.WeiyouService;

import java.util.TimerTask;

public abstract class AbstractTimerTask extends TimerTask {

    protected WeiyouService mService = null;
    protected XmsPollConn mPollConnection = null;
    protected PollParameters mPar = null;
    protected ContentValues mResult = null;

    public AbstractTimerTask(Context context) {
        // The context must be the service itself or this cast fails; connection and parameters are
        // captured once, so subclasses share one PollParameters instance.
        mService = (WeiyouService) context;
        mPollConnection = mService.getLongPoll();
        mPar = mPollConnection.par;
    }

    @Override
    public abstract void run();

}
