/*
 * Handles SMS sent-status broadcasts for WeiyouService. On weiyouSMS_SENT with result code -1, it
 * copies the message fields from the intent into ContentValues, passes them to addToPriorityQueue
 * with 3, and broadcasts weiyouDataPost. Every other result code is only logged.
 */
package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

/** 短信发送结果接收器，发送成功后将回执数据加入Service的优先级队列 */
public class SmsSendReceiver extends ActionReceiver {

    private static final String TAG = "SendReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("weiyouSMS_SENT")) {
            mService = (WeiyouService) context;
            switch (this.getResultCode()) {
            // -1 equals Activity.RESULT_OK, the code Android reports for a successfully sent SMS.
            case -1:
                // 发送成功
                ContentValues ackData = new ContentValues();
                ackData.put("SmsBody", intent.getStringExtra("SmsBody"));
                // When the extras are absent, AckFrom defaults to 2, and ActionType, TimeStamp and
                // GlobalId default to 0.
                ackData.put("AckFrom", intent.getIntExtra("AckFrom", 
                        2));
                ackData.put("ActionType", intent.getIntExtra("ActionType", 
                        0));
                ackData.put("TimeStamp", intent.getLongExtra("TimeStamp", 0));
                ackData.put("SmsAddress", intent.getStringExtra("SmsAddress"));
                ackData.put("GlobalId", intent.getLongExtra("GlobalId", 0));
                mService.addToPriorityQueue(ackData, 3);
                // The weiyouDataPost broadcast goes out only after the ack data has been queued.
                mService.sendBroadcast(new Intent("weiyouDataPost"));
                break;
            default:
                MyLog.e(TAG, "SendReceiver - onReceive(): Unhandled Result Code!");
                break;
            }
        }
    }
    
}
