/*
 * Shadow for every BroadcastReceiver. It replaces the context passed to onReceive with the one the
 * receiver was registered with, then goes on to Robolectric's own handling.
 */
package com.weibo.messenger.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device a registered receiver's onReceive gets the context that registered it (the view
 * receivers cast it to their screen); Robolectric hands it the sender's. This gives it the
 * registering activity, service or application.
 */
@Implements(BroadcastReceiver.class)
public class ShadowReceiverContext extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver mReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		// The receiver is found by identity among the application's registered receivers. One not
		// found there keeps the context it was given.
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication())
				.getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver == mReceiver) {
				// getOuterContext, called by reflection, turns the registering context into its
				// activity, service or application.
				context = ReflectionHelpers.callInstanceMethod(wrapper.context, "getOuterContext");
				break;
			}
		}
		super.onReceive(context, intent, abort);
	}
}
