/*
 * Turns a weiyouPackSms broadcast into a packing request for WeiyouService. onReceive casts the
 * Context into mService, copies priority and packetSize into ContentValues, and passes them to the
 * service handler's handleUpdate with code 24.
 */
package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

/** 定时分包短信的广播接收器，当可以打包时，通知Service进行相应的打包处理 */
public class SmsPackReceiver extends ActionReceiver {

	/** the tag for MyLog */
	private static final String TAG = "SmsPackReceiver";
	
	/** 该广播接收器的入口函数，按优先级和包大小通知Service分批发送 */
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		try{
			mService = (WeiyouService) arg0;
			if(arg1.getAction().equals("weiyouPackSms")){
				ContentValues res = new ContentValues();
				// Priority defaults to 6 and packetSize to -1 when the extras are missing.
				res.put("priority", arg1.getIntExtra("priority", 6));
				res.put("packetSize", arg1.getIntExtra("packetSize", -1));
				mService.muhandler.handleUpdate(24, mService, res);
			}
		}catch(Throwable t){
			// Any Throwable, including a failed cast, is logged rather than propagated.
			ErrLog.getInstance().e(TAG,"onReceive",t);
		}
	}

}
