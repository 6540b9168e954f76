/*
 * Passes location-list and group-update results to the TopicGroupEditView that registered it; each
 * of the two actions calls one view method with the whole intent, and other actions are ignored.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.TopicGroupEditView;

public class UpdateTopicGroupReceiver extends ActionReceiver{

	public TopicGroupEditView mContext;
	
	private static final String TAG = "CreateTopicGroupReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = (TopicGroupEditView) context;
		String action = intent.getAction();
		
		if (action.equals("weiyouActionGetLocationList")) {
			mContext.getLocation(intent);
		}
		
		if(action.equals("weiyouActionQunUpdateFinish")){
			mContext.updateResult(intent);
		}
		
	}
	
	
}
