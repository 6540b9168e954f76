/*
 * Three distinct integer codes, 1001 to 1003, used as request codes for picking images.
 */
package com.weibo.messenger.utils;

public class RequestCodeId {
	public static final int PICK_IMAGE_RC = 1001;
	public static final int PICK_IMAGE_FROM_CAMERA = 1002;
	public static final int PICK_IMAGE_FROM_GALLERY = 1003;
}
