/*
 * Resolves resources by name at runtime by reading the static int fields of the app's generated R
 * inner classes. Each class is found as the package name plus ".R$" plus the resource type, and
 * the id it yields is passed to the usual Context or Resources lookup.
 */
package com.weibo.messenger.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

public class ResourcesUtil {
	public static final String getString(Context context, String resName) {	
		return context.getString(getId(context, "string", resName));
	}
	
	public static final String getString(Context context, String resName, Object... formatArgs) {	
		return context.getString(getId(context, "string", resName), formatArgs);
	}
	
	public static final String[] getArray(Context context, String resName) {
		return context.getResources().getStringArray(getId(context, "array", resName));
	}
	
	public static final Drawable getDrawable(Context context, String resName) {
		return context.getResources().getDrawable(getId(context, "drawable", resName));
	}

	public static final int getDrawableId(Context context, String resName) {
		return getId(context, "drawable", resName);
	}
	
	public static final int getImageViewId(Context context, String resName){
		return getId(context, "id", resName);
	}
	
	private static final int getId(Context context, String resType, String resName) {
		try {
			Class clazz = Class.forName(context.getPackageName() + ".R$" + resType);
			int ret = 0;
			for (Field field : clazz.getDeclaredFields()) {
				if (field.getName().equals(resName)) {
					ret = field.getInt(null);
				}
			}
			// An id of 0 counts as not found, so a missing field, a missing class or a reflection
			// error all surface as a RuntimeException wrapping the cause.
			if (ret == 0)
				throw new Exception("resource id not found: R." + resType + "." + resName);
			return ret;

		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}

	/**
	 * Runs the same field scan as getId for drawables, but any failure or missing name returns 0
	 * instead of throwing.
	 */
	public static final int getDrawableIdOrZero(Context context, String resName) {
		int ret = 0;
		try {
			Class clazz = Class.forName(context.getPackageName() + ".R$" + "drawable");
			for (Field field : clazz.getDeclaredFields()) {
				if (field.getName().equals(resName)) {
					ret = field.getInt(null);
				}
			}
			return ret;

		} catch (Exception  e) {
			return ret;
		}
	}
	
	
}
