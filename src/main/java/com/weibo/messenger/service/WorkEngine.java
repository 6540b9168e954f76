/*
 * A named HandlerThread whose looper runs the service's sync and update handlers.
 */
package com.weibo.messenger.service;

import android.os.HandlerThread;

public class WorkEngine extends HandlerThread {

	public WorkEngine(String name) {
		super(name);
	}
}
