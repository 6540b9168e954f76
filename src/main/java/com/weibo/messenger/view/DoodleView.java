/*
 * Keeps a bitmap board plus matching lists of finished strokes and their pens. A touch gesture
 * builds a smoothed path that onDraw shows over the board. When the finger lifts, the path is
 * drawn into the board and recorded. Undo and clear rebuild the board from white by replaying the
 * lists, so anything drawn straight into the bitmap through getmCanvas is lost at the next
 * rebuild.
 */
package com.weibo.messenger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The doodle board of the chat screens: a white picture of a fixed size that the finger draws
 * on. Every stroke is kept, so the last one can be taken back; a picture chosen from the album
 * can be put under the strokes.
 */
public class DoodleView extends View {

	private final int mBoardWidth;
	private final int mBoardHeight;

	// the picture drawn so far, and the canvas drawing into it
	private Bitmap mBitmap;
	private Canvas mCanvas;

	// the pen of the next stroke
	private Paint mPaint;

	// the stroke under the finger, drawn on screen only until it is finished
	private Path mPath;
	private float mX;
	private float mY;

	/**
	 * Always the same length as mPaints; entry i of one list belongs with entry i of the other.
	 */
	private final ArrayList<Path> mPaths = new ArrayList<Path>();
	private final ArrayList<Paint> mPaints = new ArrayList<Paint>();

	// the picture under the strokes, used while mFlag is set
	private Bitmap mBackBitmap;
	private boolean mFlag = false;

	public DoodleView(Context c, int width, int height) {
		super(c);
		mBoardWidth = width;
		mBoardHeight = height;
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.WHITE);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(5);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always reports the board size, whatever the parent offers.
		setMeasuredDimension(mBoardWidth, mBoardHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, 0, 0, null);
		if (mPath != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath = new Path();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPath != null) {
				// Curves through the previous touch point to the midpoint of the step, which gives
				// a smoother line than straight segments.
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mPath != null) {
				mPath.lineTo(x, y);
				// The pen is copied so that later colour or width changes leave recorded strokes
				// as they were drawn.
				Paint paint = new Paint(mPaint);
				mCanvas.drawPath(mPath, paint);
				mPaths.add(mPath);
				mPaints.add(paint);
				// Cleared so onDraw stops drawing it on top, because it is now part of the bitmap.
				mPath = null;
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Draws the picture again from white: the background picture when one is set, then every
	 * stroke in order.
	 */
	public void redrawOnBitmap() {
		mCanvas.drawColor(Color.WHITE);
		// Needs both the flag and a picture. setBackBitmap alone changes nothing until
		// setFlag(true) and a redraw.
		if (mFlag && mBackBitmap != null) {
			mCanvas.drawBitmap(mBackBitmap, 0, 0, null);
		}
		for (int i = 0; i < mPaths.size(); i++) {
			mCanvas.drawPath(mPaths.get(i), mPaints.get(i));
		}
	}

	/** Takes the last stroke back. */
	public void undo() {
		if (!mPaths.isEmpty()) {
			mPaths.remove(mPaths.size() - 1);
			mPaints.remove(mPaints.size() - 1);
			// The stroke is already drawn into the bitmap, so removing it from the lists is not
			// enough and the board is rebuilt.
			redrawOnBitmap();
			invalidate();
		}
	}

	/** Clears the board: the strokes and the background picture. */
	public void redo() {
		mPaths.clear();
		mPaints.clear();
		mBackBitmap = null;
		mFlag = false;
		redrawOnBitmap();
		invalidate();
	}

	public void setPaintWidth(int width) {
		// Applies to the next strokes only; recorded strokes keep their own copies of the pen.
		mPaint.setStrokeWidth(width);
	}

	public void setMyColor(int color) {
		mPaint.setColor(color);
	}

	public Canvas getmCanvas() {
		return mCanvas;
	}

	public Paint getmPaint() {
		return mPaint;
	}

	/** The picture drawn so far, as it is sent. */
	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public Bitmap getBackBitmap() {
		return mBackBitmap;
	}

	public void setBackBitmap(Bitmap backBitmap) {
		mBackBitmap = backBitmap;
	}

	public void setFlag(boolean flag) {
		mFlag = flag;
	}
}
