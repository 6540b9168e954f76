package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;

/**
 * cancels the mobile tasks and informs the client
 * that it is forced offline
 * 
 */
public class ForceExit extends UpdateRunnable implements Runnable
{
    private static final String TAG = "ForceExit";
    
    private int mCmd = 0;

    public ForceExit(int cmd, ContentValues res, Context ct) 
    {
        super(ct, res);
        mCmd = cmd;
    }

    @Override
    public void run() 
    {
        try 
        {
            // Pending mobile tasks and the relogin timer are both stopped before the client is
            // told it is offline.
            mService.getLongPoll().mobileCancelTasks();

            mService.getLongPoll().cancelReloginTimer();

            // inform the client that it is forced offline
            Intent intent = new Intent("weiyouActionForceExit");
            // CmdNum carries the command number given to the constructor.
            intent.putExtra("CmdNum", mCmd);
            mService.sendBroadcast(intent);

            MyLog.d(TAG, "Client is forced offline!");
        } 
        catch (Throwable t) 
        {
            MyLog.e(TAG, "run()", t);
            t.printStackTrace();
        }
    }
}
