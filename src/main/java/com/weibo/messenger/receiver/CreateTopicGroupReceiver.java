/*
 * Passes location lists, group creation results and creation verification results to a
 * CreateTopicGroupView.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.CreateTopicGroupView;

public class CreateTopicGroupReceiver extends ActionReceiver {
	
	private static final String TAG = "CreateTopicGroupReceiver";
	public CreateTopicGroupView mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = (CreateTopicGroupView) context;
		String action = intent.getAction();
		
		// These are separate ifs rather than else-if, but the action can equal only one string, so
		// at most one branch runs.
		if(action.equals("weiyouActionGetLocationList")){
			mContext.getLocation(intent);
		}
		if(action.equals("weiyouActionQunGreate")){
			mContext.createResult(intent);
		}
		if(action.equals("weiyouActionQunGreateVerity")){
			mContext.qunCreateVerity(intent);
		}
		
	}
}
