/*
 * Holds the text of an edit box to a weighted length. onTextChanged records where the latest
 * change inserted characters. afterTextChanged, which runs next, weighs the whole text with
 * charLength and deletes only from that insertion.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.weibo.messenger.utils.StringUtil;

/**
 * Keeps an edit box within maxLength. With chineseAsTwo (the default) a Chinese character counts
 * two and any other character one, so a limit of 30 holds 15 Chinese or 30 Latin characters;
 * otherwise every character counts one. Text typed or pasted past the limit is cut back from the
 * end of what was just inserted, and the toast text is shown.
 */
public class MyMaxLengthTextWatcher implements TextWatcher {

	private Context mContext;
	private int mMaxLength;
	private String mToast;
	private boolean mChineseAsTwo;
	private int mInsertStart;
	private int mInsertCount;

	public MyMaxLengthTextWatcher(Context context, int maxLength, String toast) {
		this(context, maxLength, toast, true);
	}

	public MyMaxLengthTextWatcher(Context context, int maxLength, String toast, boolean chineseAsTwo) {
		mContext = context;
		changeParameters(maxLength, toast, chineseAsTwo);
	}

	public void changeParameters(int maxLength, String toast, boolean chineseAsTwo) {
		mMaxLength = maxLength;
		mToast = toast;
		mChineseAsTwo = chineseAsTwo;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Kept for afterTextChanged. A deletion gives a count of 0, so there is then nothing to
		// cut.
		mInsertStart = start;
		mInsertCount = count;
	}

	@Override
	public void afterTextChanged(Editable s) {
		int length = countLength(s);
		if (length <= mMaxLength) {
			return;
		}
		// Cut the inserted characters from their end until the text fits. The delete below calls
		// this watcher again, and that call finds the text within the limit.
		int end = mInsertStart + mInsertCount;
		// Example with a limit of 10: eight Latin characters plus a pasted "ab" and two Chinese
		// characters weigh 14. Cutting the two Chinese characters brings the weight to 10, so only
		// "ab" stays. The loop never passes mInsertStart, so any excess in earlier text is left in
		// place.
		int cut = end;
		while (cut > mInsertStart && length > mMaxLength) {
			cut--;
			length -= charLength(s.charAt(cut));
		}
		if (cut < end) {
			s.delete(cut, end);
		}
		// The toast shows whenever the text was over the limit, even when nothing could be cut.
		Toast.makeText(mContext, mToast, Toast.LENGTH_SHORT).show();
	}

	private int countLength(CharSequence s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			length += charLength(s.charAt(i));
		}
		return length;
	}

	private int charLength(char c) {
		return mChineseAsTwo && StringUtil.isChinese(c) ? 2 : 1;
	}
}
