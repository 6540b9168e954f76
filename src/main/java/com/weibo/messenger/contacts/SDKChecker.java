/*
 * Caches the platform API level once, at class load, and compares it against fixed level numbers.
 */
package com.weibo.messenger.contacts;

import android.os.Build;

public class SDKChecker {
	static final public int HoneyComb = 11;
	static final public int ICS = 14;
	/**
	 * Build.VERSION.SDK is a string, so it is parsed here. The result is shared by every check
	 * below.
	 */
	public static int sSdkVersion = Integer.parseInt(Build.VERSION.SDK);
	public static int sEclair = 5;
	public static int sDonut = 4;
	
	public static boolean AboveDonut() {
		// Strictly greater: level 4 returns false and level 5 returns true.
		return sSdkVersion > sDonut;
	}
	
	public static boolean AboveOrEqualICS() {
		return sSdkVersion >= ICS;
	}
	
	public static boolean AboveOrEqualHoneyComb() {
		return sSdkVersion >= HoneyComb;
	}
	
}
