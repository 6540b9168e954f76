/*
 * Integer constants for the read column, shared by the table classes; no state.
 */
package com.weibo.messenger.table;

/**
 * Values of the read column in the message, notification and favourites tables.
 */
public class DBConst {

	public static final int UNREAD = 0;

	public static final int READ = 1;
}
