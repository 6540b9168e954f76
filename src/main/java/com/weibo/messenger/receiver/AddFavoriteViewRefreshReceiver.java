/*
 * Routes broadcasts received by an AddFavoritesView back to that view: a finished favorites-list
 * fetch dismisses its upload dialog, and an uploading-contacts prompt starts fetching the list.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.AddFavoritesView;

public class AddFavoriteViewRefreshReceiver extends ActionReceiver {
	
	private static final String TAG = "AddFavoriteViewRefreshReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The receiver must be registered by an AddFavoritesView, or this cast throws
		// ClassCastException.
		AddFavoritesView mContext = (AddFavoritesView) context;
		String actionType = intent.getAction();
		if (actionType.equals("weiyouActionRefreshLocation")) {
			;
		} else if (actionType.equals("weiyouActionGetContactsFavsListFnish")) {
			mContext.removeUploadDoalog();
		} else if (actionType.equals("weiyouActionPopUploadingContacts")) {
			mContext.getContactsFavsList();
		}
	}
}
