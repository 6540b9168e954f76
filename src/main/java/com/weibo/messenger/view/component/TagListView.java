/*
 * Lays out tag views left to right and starts a new row when the next tag would pass the inner
 * width. onMeasure and onLayout run the same row pass: one finds the height and the other places
 * each child. Both read margins from MarginLayoutParams, which the layout-params overrides
 * guarantee. Each listener is told, in the order added, of every tag added, tapped and cleared.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weibo.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags laid out in rows, wrapping at the right edge. Adding, clearing and tapping a tag are
 * told to the TagListeners.
 */
public class TagListView extends ViewGroup {

	/** Told of the tags added, removed and tapped. */
	public interface TagListener {
		void onAddedTag(String tagName);

		void onRemovedTag(String tagName);

		void onClicked(String hotWord);
	}

	/**
	 * Listeners are never removed, and one added twice is told twice.
	 */
	private final List<TagListener> mListeners = new ArrayList<TagListener>();

	public TagListView(Context c, AttributeSet a) {
		super(c, a);
	}

	public void addTagListener(TagListener l) {
		mListeners.add(l);
	}

	/** Adds a tag with the given background drawable (0 keeps the tag's own). */
	public void addTag(final String tagName, int backgroundResId) {
		// Inflated with this as parent, so the MarginLayoutParams from generateLayoutParams are
		// used.
		TextView tag = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tagview, this, false);
		tag.setText(tagName);
		if (backgroundResId != 0) {
			tag.setBackgroundResource(backgroundResId);
		}
		tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (TagListener l : mListeners) {
					l.onClicked(tagName);
				}
			}
		});
		addView(tag);
		for (TagListener l : mListeners) {
			l.onAddedTag(tagName);
		}
	}

	/** Removes every tag. */
	public void clear() {
		while (getChildCount() > 0) {
			// Every child is taken to be a tag TextView, as addTag makes them.
			String tagName = ((TextView) getChildAt(0)).getText().toString();
			removeViewAt(0);
			for (TagListener l : mListeners) {
				l.onRemovedTag(tagName);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			int w = childWidth(child);
			// Example: with an inner width of 300 and tags 120, 120 and 100 wide, the third tag
			// would end at 340, so it starts row two. A tag wider than a row still takes a row of
			// its own, since x is 0 there.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			x += w;
			rowHeight = Math.max(rowHeight, childHeight(child));
		}
		// The width is the full size the parent offers. The height adds the last row, which the
		// loop never adds to y.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = childWidth(child);
			// This must match the wrap test in onMeasure, or tags would sit in rows that the
			// measured height doesn't cover.
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = getPaddingTop() + y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += w;
			rowHeight = Math.max(rowHeight, childHeight(child));
		}
	}

	private static int childWidth(View child) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
	}

	private static int childHeight(View child) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
