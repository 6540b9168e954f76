/*
 * Turns avatar references, picture files and drawable resources into bitmaps and drawables sized
 * for the screens. Every avatar variant, including the composed chat icons, resolves through
 * getAvatarBitmap, which falls back to a default picture drawn by loadBitmapFromResource. File
 * pictures go through decodeSampled to cut decoding memory and then fitInside for the exact
 * shrink. The class holds no state; the file helpers build paths on external storage and create
 * their folders, and the picking helpers start activities whose results come back under
 * RequestCodeId codes.
 */
package com.weibo.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Bitmaps for the screens: avatars from the avatar files (a file path, a contact photo uri, or
 * "1"/"2" for the default female/male picture), group and chat icons, scaled pictures, and the
 * image and temp files they live in.
 */
public class BitmapUtil {
	private static final String TAG = "BitmapUtil";

	/** Gender values as the server sends them: 1 female, 2 male, anything else unknown. */
	private static final int GENDER_FEMALE = 1;
	private static final int GENDER_MALE = 2;

	/** Edge of a default picture drawn from a drawable that has no size of its own. */
	private static final int DEFAULT_DRAWABLE_SIZE = 120;

	/**
	 * An opaque light grey that fills the whole composed icon behind the avatars, so any cell
	 * without an avatar shows it.
	 */
	private static final int ICON_BACKGROUND = 0xFFDDDDDD;

	// ---------------------------------------------------------------- avatars

	public static Bitmap getAvatarBitmap(String avatarFile, Context context) {
		return getAvatarBitmap(avatarFile, context, 0);
	}

	/**
	 * The avatar in avatarFile, or the default picture for the gender when there is none yet.
	 */
	public static Bitmap getAvatarBitmap(String avatarFile, Context context, int gender) {
		String file = StringUtil.parseNull(avatarFile);
		// "1" and "2" are checked before anything else, so these values never reach the file
		// system and map straight to the female and male defaults.
		if (file.equals("1") || file.equals("2")) {
			return defaultAvatar(context, Integer.parseInt(file));
		}
		Bitmap bitmap = null;
		if (file.startsWith("content://")) {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), Uri.parse(file));
			if (in != null) {
				bitmap = BitmapFactory.decodeStream(in);
			}
		} else if (file.length() > 0 && new File(file).isFile()) {
			bitmap = BitmapFactory.decodeFile(file);
		}
		// An empty reference, a missing file or undecodable data all end in the gender's default
		// picture, so callers here scale the result without checking for null.
		return bitmap != null ? bitmap : defaultAvatar(context, gender);
	}

	/** The avatar scaled to width pixels square. */
	public static Bitmap getAvatarBitmap(String avatarFile, Context context, int gender, int width) {
		Bitmap avatar = getAvatarBitmap(avatarFile, context, gender);
		// A width of 0 or less keeps the avatar at its decoded size.
		return width > 0 ? scaleImageToFixSize(avatar, width, width) : avatar;
	}

	public static Drawable getAvatarDrawable(String avatarFile, Context context, int gender) {
		return new BitmapDrawable(context.getResources(), getAvatarBitmap(avatarFile, context, gender));
	}

	public static Drawable getAvatarDrawable(String avatarFile, Context context, int gender, int width) {
		return new BitmapDrawable(context.getResources(),
				getAvatarBitmap(avatarFile, context, gender, width));
	}

	/** The avatar scaled, keeping its shape, to minHeight pixels high. */
	public static Bitmap getAvatarWithMinHeightBitmap(String avatarFile, Context context, int gender,
			int minHeight) {
		Bitmap avatar = getAvatarBitmap(avatarFile, context, gender);
		// For a 200x100 avatar and minHeight 50, the width is 200*50/100 = 100, giving 100x50.
		// Both Math.max(1, ...) calls keep the divisor and the width above zero.
		int width = Math.max(1, avatar.getWidth() * minHeight / Math.max(1, avatar.getHeight()));
		return scaleImageToFixSize(avatar, width, minHeight);
	}

	private static Bitmap defaultAvatar(Context context, int gender) {
		int id = gender == GENDER_FEMALE ? R.drawable.profile_girl
				: gender == GENDER_MALE ? R.drawable.profile_boy : R.drawable.avatar_default_big;
		return loadBitmapFromResource(context.getResources(), id);
	}

	/** A group's avatar from its image file, sizeDp square, or the default group picture. */
	public static Bitmap getGroupAvatarBitmap(String avatarFile, float sizeDp, Context context) {
		int size = UIUtil.getPixel(sizeDp, context);
		String file = StringUtil.parseNull(avatarFile);
		// Only a regular file is decoded; empty references and missing paths fall through to the
		// default group picture, which is then stretched to the square like a real avatar.
		Bitmap bitmap = file.length() > 0 && new File(file).isFile() ? BitmapFactory.decodeFile(file) : null;
		if (bitmap == null) {
			bitmap = loadBitmapFromResource(context.getResources(), R.drawable.default_group_avatar);
		}
		return scaleImageToFixSize(bitmap, size, size);
	}

	public static Drawable getGroupAvatarDrawable(String avatarFile, float sizeDp, Context context) {
		return new BitmapDrawable(context.getResources(), getGroupAvatarBitmap(avatarFile, sizeDp, context));
	}

	/**
	 * A multi-chat's icon: up to four members' avatars in a square sizeDp wide, greyed when the
	 * user is no longer in the chat.
	 */
	public static LayerDrawable composeMutiChatIcon(ArrayList<String> avatarFiles, Context context,
			float sizeDp, boolean isMeIn) {
		LayerDrawable icon = composeIcon(avatarFiles, context, sizeDp);
		if (!isMeIn) {
			ColorMatrix grey = new ColorMatrix();
			grey.setSaturation(0);
			// Saturation 0 turns every layer, the background included, into greys.
			icon.setColorFilter(new ColorMatrixColorFilter(grey));
		}
		return icon;
	}

	/** A wish thread's icon: up to four members' avatars in a square sizeDp wide. */
	public static LayerDrawable composeWishChatIcon(ArrayList<String> avatarFiles, Context context,
			float sizeDp) {
		return composeIcon(avatarFiles, context, sizeDp);
	}

	/**
	 * One avatar fills the square, two stand side by side, three or four share its quarters.
	 */
	private static LayerDrawable composeIcon(ArrayList<String> avatarFiles, Context context, float sizeDp) {
		int size = UIUtil.getPixel(sizeDp, context);
		// Avatars beyond the fourth are ignored; with an empty list the icon is only the
		// background layer.
		int count = Math.min(4, avatarFiles.size());
		Drawable[] layers = new Drawable[count + 1];
		layers[0] = new ColorDrawable(ICON_BACKGROUND);
		// For an 80 px icon, gap is 2 and half is 39, so four cells of 39 start at offsets 0 and
		// 41 and the last ends on the edge. The gap is never less than one pixel.
		int gap = Math.max(1, size / 40);
		int half = (size - gap) / 2;
		for (int i = 0; i < count; i++) {
			int cellWidth = count == 1 ? size : half;
			int cellHeight = count <= 2 ? size : half;
			// Each avatar is scaled square to its cell's shorter side; with two avatars that is
			// half by half, and the layer bounds then stretch it to the full half-wide, size-high
			// cell.
			layers[i + 1] = new BitmapDrawable(context.getResources(),
					getAvatarBitmap(avatarFiles.get(i), context, 0, Math.min(cellWidth, cellHeight)));
		}
		LayerDrawable icon = new LayerDrawable(layers);
		for (int i = 0; i < count; i++) {
			// Odd indexes take the right column once there are two or more avatars, and indexes 2
			// and 3 take the bottom row once there are three, so with three the bottom-right
			// quarter shows the background.
			int left = (count > 1 && i % 2 == 1) ? half + gap : 0;
			int top = (count > 2 && i >= 2) ? half + gap : 0;
			int width = count == 1 ? size : half;
			int height = count <= 2 ? size : half;
			// Insets count in from each edge of the size square, so the right and bottom insets
			// are whatever remains after the cell's offset and extent.
			icon.setLayerInset(i + 1, left, top, size - left - width, size - top - height);
		}
		// Setting the bounds here gives the icon its size-pixel square even where the holding view
		// does not size it.
		icon.setBounds(0, 0, size, size);
		return icon;
	}

	// ---------------------------------------------------------------- scaling

	public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The picture in the file, shrunk to fit maxWidth by maxHeight; null when unreadable. */
	public static Bitmap scaleImage(String filePath, float maxWidth, float maxHeight) {
		Bitmap bitmap = decodeSampled(filePath, maxWidth, maxHeight);
		return bitmap == null ? null : fitInside(bitmap, maxWidth, maxHeight);
	}

	/** A picture to edit or send, shrunk to fit maxWidth by maxHeight; null when unreadable. */
	public static Bitmap scaleOperateImage(String filePath, float maxWidth, float maxHeight) {
		return scaleImage(filePath, maxWidth, maxHeight);
	}

	/** A picture for the viewer, shrunk to fit the screen; null when unreadable. */
	public static Bitmap scaleCheckImage(String filePath, float screenWidth, float screenHeight) {
		return scaleImage(filePath, screenWidth, screenHeight);
	}

	/** The bitmap stretched to exactly width by height. */
	public static Bitmap scaleImageToFixSize(Bitmap bitmap, int width, int height) {
		// An already matching bitmap comes back as the same instance, so a caller must not recycle
		// the input on the belief that it got a copy.
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** The picture in the file, at most width pixels wide. */
	public static Bitmap getAcceptableBitmapFromFile(int width, String filePath) {
		// With Float.MAX_VALUE as the height, the sampling loop never runs, so the file is decoded
		// at full size and shrunk only by the width ratio.
		return scaleImage(filePath, width, Float.MAX_VALUE);
	}

	/** A background picture for a width by height view; null when the file is unreadable. */
	public static Bitmap getLocalBitmap(String filePath, int width, int height, Context context) {
		return decodeSampled(filePath, width, height);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is painted first as a mask; SRC_IN then keeps the bitmap's pixels
		// only where the mask was drawn, leaving the corners transparent.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Decodes with the largest power-of-two sample that keeps the picture above the box. */
	private static Bitmap decodeSampled(String filePath, float maxWidth, float maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass reads only the dimensions; outWidth and outHeight stay at zero or below
		// when the file is missing or not a picture.
		BitmapFactory.decodeFile(filePath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			MyLog.w(TAG, "not a picture: " + filePath);
			return null;
		}
		int sample = 1;
		// The sample doubles only while both halved sides still cover the box, so the decoded
		// picture never falls below it and fitInside can finish the shrink. For 4000x3000 into
		// 1000x1000, sample 2 gives 2000x1500, and 4 would give 750 high, so decoding uses 2.
		while (opts.outWidth / (sample * 2) >= maxWidth && opts.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, opts);
	}

	private static Bitmap fitInside(Bitmap bitmap, float maxWidth, float maxHeight) {
		// The smaller ratio makes both sides fit: 2000x1500 into 1000x1000 gives 0.5 and 1000x750.
		// A picture already inside the box comes back unchanged, never enlarged.
		float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// The larger decoded bitmap is released once the scaled copy exists; it came from
		// decodeSampled inside this class, so only the copy is handed out.
		bitmap.recycle();
		return scaled;
	}

	// ---------------------------------------------------------------- loading

	/** The picture in the file, or null when it cannot be read. */
	public static Bitmap loadBitmapFromFilePath(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}

	/** A drawable resource drawn into a bitmap, so shapes and selectors work as well as pictures. */
	public static Bitmap loadBitmapFromResource(Resources res, int id) {
		Drawable drawable = res.getDrawable(id);
		// Drawables such as plain colours report no intrinsic size, so they are drawn into a
		// 120-pixel square.
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_DRAWABLE_SIZE;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_DRAWABLE_SIZE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static InputStream getStreamFromFile(String filePath) {
		try {
			return new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			// A missing or unreadable file is logged and gives null, which callers must check.
			MyLog.e(TAG, "getStreamFromFile " + filePath, e);
			return null;
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * Where the picture downloaded from url is kept: the MD5 of the url, under the folder
	 * UIUtil.getMD5FolderString gives that name. The folder is created, so the path can be
	 * written to directly.
	 */
	public static String getImageFilePath(String url) {
		// The name depends only on the url, so the same url always maps to the same path and a
		// repeat download lands on the earlier file.
		String name = StringUtil.generalMD5ByString(StringUtil.parseNull(url)) + ".jpg";
		File folder = new File(Environment.getExternalStorageDirectory(), UIUtil.getMD5FolderString(name));
		folder.mkdirs();
		return new File(folder, name).getAbsolutePath();
	}

	public static File getImageFile(String url) {
		return new File(getImageFilePath(url));
	}

	/** A scratch file named name under weiyou/temp, its folder created. */
	public static File getTempFile(String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), "weiyou/temp");
		folder.mkdirs();
		return new File(folder, name);
	}

	public static boolean isSDCARDMounted() {
		// Only the fully mounted state counts; media mounted read-only is reported as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ---------------------------------------------------------------- picking pictures

	/** Opens the gallery; the activity gets the picture with PICK_IMAGE_FROM_GALLERY. */
	public static void pickImageFromGallery(Context context) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The context must be an Activity, since the cast below fails for any other context.
		intent.setType("image/*");
		((Activity) context).startActivityForResult(intent, RequestCodeId.PICK_IMAGE_FROM_GALLERY);
	}

	/**
	 * Opens the camera, which writes the photo to the "weiyou_image" temp file; the activity is
	 * told with PICK_IMAGE_FROM_CAMERA.
	 */
	public static void pickImageFromCamera(Context context) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Every capture writes to the same temp file, replacing the previous photo.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile("weiyou_image")));
		((Activity) context).startActivityForResult(intent, RequestCodeId.PICK_IMAGE_FROM_CAMERA);
	}

	/** Whether the task is still queued or running. */
	public static boolean checkTask(AsyncTask<?, ?, ?> task) {
		// Both PENDING and RUNNING count as live; a null task counts as not.
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}
}
