/*
 * Consumes the head request for a server sync response and saves any wipe_password it carries into
 * the service preferences.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.service.WeiyouService;

public class ServerSyncProcesser extends ResponseProcesser {
	public ServerSyncProcesser(Context context) {
		this.mService = (WeiyouService) context;
	}

	@Override
	public void process(ContentValues resp_map) {
		// The returned request is discarded; polling only removes it so the next response lines up
		// with the next request.
		mService.pollFromPriorityQueue();

		String wipe_password = resp_map.getAsString("wipe_password");
		// When the key is absent, the stored value is left as it was.
		if (wipe_password != null) {
			mService.mPrefs.edit().putString("wipe_password", wipe_password).commit();
		}
	}
}
