package com.weibo.messenger.utils;

import com.weibo.messenger.error.log.MyLog;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells names in pinyin for the contacts' alphabet index and search. Each Chinese character
 * becomes its upper-case pinyin without tones (the first reading of a character with several),
 * as a word of its own; everything else is kept as it is. "张三" gives "ZHANG SAN", "Tom李" gives
 * "Tom LI", and "abc x" is returned unchanged.
 */
public class HanziToPinyin {
	private static final String TAG = "HanziToPinyin";

	private static HanziToPinyin sInstance = null;

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	/** A null name (a row without one) has no pinyin: null. */
	public String getPinyin(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean lastWasPinyin = false;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String pinyin = toPinyin(c);
			if (pinyin != null) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
				sb.append(pinyin);
				lastWasPinyin = true;
			} else {
				if (lastWasPinyin && c != ' ') {
					sb.append(' ');
				}
				sb.append(c);
				lastWasPinyin = false;
			}
		}
		return sb.toString();
	}

	private String toPinyin(char c) {
		try {
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			return (readings == null || readings.length == 0) ? null : readings[0];
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			MyLog.e(TAG, "toPinyin " + c, e);
			return null;
		}
	}
}
