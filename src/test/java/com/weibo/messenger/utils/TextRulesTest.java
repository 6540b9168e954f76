/*
 * Checks StringUtil's text helpers directly: emoticon codes turned into ImageSpans on an Editable,
 * chat keys encoded and decoded by category, pinyin index headers from HanziToPinyin, and SQLite
 * LIKE patterns. The LIKE test fills an in-memory SQLite table and runs every pattern through one
 * query with '/' as the escape character, so the escaping helpers must use that same character.
 */
package com.weibo.messenger.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the chat, contacts and forward screens rest on: emoticon codes shown as images, chat
 * keys, the pinyin of names, and LIKE patterns run by SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

	@Test
	public void emoticonCodesShowAsImagesOverTheirText() {
		Context context = RuntimeEnvironment.getApplication();
		String text = "hi " + StringUtil.EMOTION_TEXT[0] + " and " + StringUtil.FACE_LXH_TEXT[0] + " [nope]";
		Editable shown = StringUtil.translateToEditable(text, context, 20);

		// The text itself is unchanged and only spans are added. "[nope]" is not a known code and
		// gets no span.
		assertEquals(text, shown.toString());
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		// Each span covers exactly the characters of its code.
		assertEquals(StringUtil.EMOTION_TEXT[0],
				text.substring(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])));
		assertEquals(StringUtil.FACE_LXH_TEXT[0],
				text.substring(shown.getSpanStart(spans[1]), shown.getSpanEnd(spans[1])));
	}

	@Test
	public void chatKeysRoundTripAndOneToOneKeysStayWeiboIds() {
		assertEquals("12345", StringUtil.decodeId(StringUtil.encodeId("12345", 1), 1));
		assertEquals("678", StringUtil.decodeId(StringUtil.encodeId("678", 6), 6));
		// Category 1 changes the id while category 0 leaves it as is, so the same id gives two
		// different keys.
		assertTrue(!StringUtil.encodeId("12345", 1).equals(StringUtil.encodeId("12345", 0)));
		assertEquals("12345", StringUtil.encodeId("12345", 0));
	}

	@Test
	public void chineseNameIndexesUnderItsPinyinAndMatchesItsInitials() {
		String pinyin = HanziToPinyin.getInstance().getPinyin("张三");
		assertEquals("ZHANG SAN", pinyin);
		assertEquals("ZHANG SAN张三", StringUtil.checkPinyinHeader(pinyin + "张三"));
		assertEquals("Bob", StringUtil.checkPinyinHeader(HanziToPinyin.getInstance().getPinyin("bob")));
		// A name that starts with a digit gets a "#" header: "007" becomes "#007".
		assertEquals("#007", StringUtil.checkPinyinHeader("007"));
		// "ZS" matches the initials of "ZHANG SAN".
		assertTrue(new PinYinUtil().match(pinyin, "ZS"));
	}

	@Test
	public void likePatternsMatchWildcardCharactersLiterally() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (name TEXT)");
		for (String name : new String[] { "a_b", "axb", "100%", "1005", "a/b", "ab" }) {
			db.execSQL("INSERT INTO t VALUES (?)", new Object[] { name });
		}
		// The underscore is matched literally, so "a_b" finds itself but not "axb".
		assertArrayEquals(new String[] { "a_b" }, like(db, StringUtil.needEscapeSqlite("a_b")));
		// The "%" is literal, so "100%" matches but "1005" does not; the word may sit anywhere in
		// the name.
		assertArrayEquals(new String[] { "100%" }, like(db, StringUtil.wholeWordNeedEscapeSqlite("0%")));
		// "a/" finds only "a/b", so the escape character itself is escaped too.
		assertArrayEquals(new String[] { "a/b" }, like(db, StringUtil.wholeWordNeedEscapeSqlite("a/")));
		// For "ab", every name with a then b matches, with or without something between them.
		assertArrayEquals(new String[] { "a_b", "axb", "a/b", "ab" }, like(db, StringUtil.needEscapeSqlite("ab")));
		db.close();
	}

	private static String[] like(SQLiteDatabase db, StringBuffer pattern) {
		List<String> names = new ArrayList<String>();
		// ORDER BY rowid keeps insertion order, which the expected arrays follow.
		Cursor cur = db.rawQuery("SELECT name FROM t WHERE name LIKE ? ESCAPE '/' ORDER BY rowid",
				new String[] { pattern.toString() });
		while (cur.moveToNext()) {
			names.add(cur.getString(0));
		}
		cur.close();
		return names.toArray(new String[names.size()]);
	}
}
