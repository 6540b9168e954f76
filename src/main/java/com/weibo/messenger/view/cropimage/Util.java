/*
 * Asks the ActivityManager for the top activity of the most recent task and compares it with a
 * context. isTopActivity compares exact class names; isChatViewOn checks the package and whether
 * the class is a ChatsBoxView or a subtype of it.
 */
package com.weibo.messenger.view.cropimage;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.ChatsBoxView;

import java.util.List;

/**
 * Answers which screen of this app is in front, from the top activity of the running task.
 */
public class Util {
	private static final String TAG = "Util";

	/**
	 * True when the activity given as context is the one on top of the running task.
	 */
	public static boolean isTopActivity(Context context) {
		ComponentName top = getTopActivity(context);
		// The context must be the activity itself, since any other context's class name won't
		// match.
		return top != null && top.getClassName().equals(context.getClass().getName());
	}

	/**
	 * True when a chat screen (any ChatsBoxView) of this app is on top of the running task.
	 */
	public static boolean isChatViewOn(Context context) {
		ComponentName top = getTopActivity(context);
		if (top == null || !top.getPackageName().equals(context.getPackageName())) {
			return false;
		}
		try {
			// Loads the top class by name so that subclasses of ChatsBoxView count too. A name
			// that can't be loaded is logged and counts as no chat screen.
			return ChatsBoxView.class.isAssignableFrom(Class.forName(top.getClassName()));
		} catch (ClassNotFoundException e) {
			MyLog.e(TAG, "isChatViewOn " + top.getClassName(), e);
			return false;
		}
	}

	/**
	 * The top activity of the most recent running task, or null when there is none.
	 */
	private static ComponentName getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return null;
		}
		return tasks.get(0).topActivity;
	}
}
