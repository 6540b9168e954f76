package com.weibo.messenger.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * The colour effects of the picture editor. Each returns a new bitmap the size of the source and
 * leaves the source untouched, so picking another effect starts again from the original.
 */
public class PictureOperations {

	/** A purple cast: red and blue lifted, green lowered. */
	public static Bitmap changeToViolet(Bitmap src) {
		return applyMatrix(src, new float[] {
				1.1f, 0, 0, 0, 20,
				0, 0.8f, 0, 0, 0,
				0, 0, 1.2f, 0, 30,
				0, 0, 0, 1, 0 });
	}

	/** Old film: a sepia tone with lowered contrast. */
	public static Bitmap changeToFilm(Bitmap src) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		ColorMatrix sepia = new ColorMatrix(new float[] {
				0.9f, 0, 0, 0, 40,
				0, 0.8f, 0, 0, 25,
				0, 0, 0.6f, 0, 10,
				0, 0, 0, 1, 0 });
		matrix.postConcat(sepia);
		return applyMatrix(src, matrix.getArray());
	}

	/** Lomo: strong saturation and contrast with dark corners. */
	public static Bitmap changeToLomo(Bitmap src) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(1.5f);
		matrix.postConcat(new ColorMatrix(new float[] {
				1.3f, 0, 0, 0, -40,
				0, 1.3f, 0, 0, -40,
				0, 0, 1.3f, 0, -40,
				0, 0, 0, 1, 0 }));
		Bitmap result = applyMatrix(src, matrix.getArray());
		int width = result.getWidth();
		int height = result.getHeight();
		Paint vignette = new Paint(Paint.ANTI_ALIAS_FLAG);
		vignette.setShader(new RadialGradient(width / 2f, height / 2f,
				Math.max(1f, (float) Math.hypot(width, height) / 2f),
				new int[] { Color.TRANSPARENT, Color.TRANSPARENT, 0xB0000000 },
				new float[] { 0f, 0.6f, 1f }, Shader.TileMode.CLAMP));
		new Canvas(result).drawRect(0, 0, width, height, vignette);
		return result;
	}

	/** Autumn: warm reds and yellows, cooled blues. */
	public static Bitmap changeToAutumn(Bitmap src) {
		return applyMatrix(src, new float[] {
				1.2f, 0, 0, 0, 25,
				0, 1.05f, 0, 0, 10,
				0, 0, 0.7f, 0, -10,
				0, 0, 0, 1, 0 });
	}

	/** Indigo: a deep blue cast. */
	public static Bitmap changeToIndigo(Bitmap src) {
		return applyMatrix(src, new float[] {
				0.7f, 0, 0, 0, 0,
				0, 0.8f, 0, 0, 10,
				0, 0, 1.3f, 0, 40,
				0, 0, 0, 1, 0 });
	}

	private static Bitmap applyMatrix(Bitmap src, float[] matrix) {
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(result).drawBitmap(src, 0, 0, paint);
		return result;
	}
}
