/*
 * Priority first, then enqueue time: priorities 0 and 6 compare negative, and equal priorities
 * with stamps 100 and 90 compare positive.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;

import java.util.Comparator;

/**
 * Orders the service's packet queue: the lower "priority" goes first (0 for a server sync, 3 for
 * an acknowledgement, 6 for ordinary requests), and packets of equal priority leave in the order
 * they were queued ("EnqueueTimeStamp").
 */
public class PriorityComparator implements Comparator<ContentValues> {

	@Override
	public int compare(ContentValues a, ContentValues b) {
		// Both keys must be present: getAsInteger and getAsLong return null for a missing key, and
		// unboxing that null throws.
		int result = Integer.compare(a.getAsInteger("priority"), b.getAsInteger("priority"));
		if (result == 0) {
			result = Long.compare(a.getAsLong("EnqueueTimeStamp"), b.getAsLong("EnqueueTimeStamp"));
		}
		return result;
	}
}
