/*
 * Robolectric shadow for LocalActivityManager. It keeps started screens by id in insertion order,
 * tracks which one is current, and passes the frame's resume and pause to that one only.
 * startActivity builds a screen once per id, and later calls with that id only switch to it.
 * dispatchResume and dispatchPause set mResumed, which decides whether a switch pauses the old
 * screen and resumes the new one. removeAllActivities, also run by dispatchDestroy, stops and
 * destroys every started screen.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric cannot launch an activity inside another (ActivityThread.startActivityNow), which
 * the main frame does for its tabs. This starts each one through an ActivityController with the
 * frame as its parent, keeps the current one resumed while the frame is, and destroys them with
 * it.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	@RealObject
	private LocalActivityManager mReal;

	private final Map<String, ActivityController<? extends Activity>> mStarted =
			new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> mCurrent;
	/**
	 * True between the frame's dispatchResume and dispatchPause. A screen is resumed or paused
	 * only while the frame is resumed.
	 */
	private boolean mResumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = mStarted.get(id);
		if (controller == null) {
			// The frame is read from the real manager's mParent field by reflection.
			Activity parent = ReflectionHelpers.getField(mReal, "mParent");
			Class<? extends Activity> type;
			try {
				// The screen's class is loaded through the frame's class loader from the intent's
				// component, so the intent must name one explicitly.
				type = parent.getClassLoader().loadClass(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			controller = Robolectric.buildActivity(type, intent);
			// attach, then the parent, then onCreate: the screen sees getParent() from the start
			ReflectionHelpers.callInstanceMethod(controller, "attach",
					ClassParameter.from(Bundle.class, null));
			ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
			Shadows.shadowOf(controller.get()).setParent(parent);
			// Taken to postCreate but not resumed: that happens below, only if the frame is
			// resumed.
			controller.create().start().postCreate(null);
			mStarted.put(id, controller);
		}
		// Starting the screen that is already current does nothing, so a repeated id neither
		// pauses nor resumes it.
		if (mCurrent != controller) {
			if (mCurrent != null && mResumed) {
				mCurrent.pause();
			}
			mCurrent = controller;
			if (mResumed) {
				controller.resume();
			}
		}
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrent == null ? null : mCurrent.get();
	}

	@Implementation
	protected void dispatchResume() {
		mResumed = true;
		if (mCurrent != null) {
			mCurrent.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (mCurrent != null && mResumed) {
			mCurrent.pause();
		}
		mResumed = false;
	}

	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void removeAllActivities() {
		for (ActivityController<? extends Activity> controller : mStarted.values()) {
			// Only the current screen can be resumed, so only it is paused before stop and
			// destroy.
			if (controller == mCurrent && mResumed) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		mStarted.clear();
		mCurrent = null;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		removeAllActivities();
	}
}
