/*
 * Tests TableCollection against a real database opened by the service's openDatabaseAndTable,
 * without the service starting its connections. A fresh service is built before each test, its
 * coordinate preferences are filled in by hand, and the tables are closed after each test. Each
 * test writes through the collection's insert, send and create methods and reads back through the
 * thread list, unread counts, multi-chat queries and name lookups.
 */
package com.weibo.messenger.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weibo.messenger.handler.runnable.UpdateActionFactory;
import com.weibo.messenger.service.WeiyouService;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The database as the service opens it: messages reach the thread list with their unread counts,
 * multi-person chats keep their members and messages, contacts are named by their remark.
 */
@RunWith(RobolectricTestRunner.class)
public class TableCollectionTest {
	/**
	 * Comes from the service's getAllTables once the database is open, and is closed after every
	 * test.
	 */
	private TableCollection tables;

	@Before
	public void openDatabase() {
		// The service as the tables use it (a Context and its coordinate preferences), without
		// onCreate starting the connections and its own database task.
		WeiyouService service = Robolectric.buildService(WeiyouService.class).get();
		// Must be set before openDatabaseAndTable, since onCreate, which is never run here, is not
		// there to fill it in.
		service.mCoordinate = service.getSharedPreferences("PerfCoordinate", Context.MODE_PRIVATE);
		service.openDatabaseAndTable();
		tables = service.getAllTables();
	}

	@After
	public void closeDatabase() {
		tables.closeDataBase();
	}

	/**
	 * A received, unread text message (type 1, protocol 0) from the given address at the given
	 * time.
	 */
	private static ContentValues received(String address, String body, long date) {
		ContentValues cv = new ContentValues();
		cv.put("address", address);
		cv.put("body", body);
		cv.put("date", date);
		cv.put("type", 1);
		cv.put("protocol", 0);
		cv.put("read", DBConst.UNREAD);
		return cv;
	}

	/** Thread list rows by category and number: {body, unread count}. */
	private Map<String, Object[]> threads() {
		Map<String, Object[]> rows = new HashMap<String, Object[]>();
		Cursor cur = tables.getThreadsList();
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			// The key is column 21, the category, then ':' and column 0, the number, so a chat
			// with 1001 gives "0:1001" and multi-person chat 77 gives "1:77"; a second row with
			// the same key replaces the first.
			rows.put(cur.getInt(21) + ":" + cur.getString(0), new Object[] { cur.getString(2), cur.getInt(8) });
		}
		cur.close();
		return rows;
	}

	@Test
	public void sentAndReceivedMessagesReachTheThreadListWithTheirUnreadCounts() {
		long now = System.currentTimeMillis();
		// For 1001 a received message is followed by a sent one, so its row shows "hi back" with
		// an unread count of 1; for 1002 two unread messages give 2. That makes 3 unread messages
		// in 2 threads.
		tables.insertOneSmsForThread(received("1001", "hello", now - 3000));
		long sent = tables.sendSms("1001", "hi back", "", 0, "");
		tables.insertOneSmsForThread(received("1002", "first", now - 2000));
		long second = tables.insertOneSmsForThread(received("1002", "second", now - 1000));

		Map<String, Object[]> rows = threads();
		assertTrue(sent > 0);
		assertArrayEquals(new Object[] { "hi back", 1 }, rows.get("0:1001"));
		assertArrayEquals(new Object[] { "second", 2 }, rows.get("0:1002"));
		assertEquals(3, tables.getUnReadCount());
		assertEquals(2, tables.getUnreadThreadCount());

		tables.weiThreadsTable.clearUnreadCount();
		tables.removeSms("second", "", false, second, "1002");
		// After the counts are cleared and "second" is removed, the thread falls back to its
		// earlier message, "first", with nothing unread.
		assertArrayEquals(new Object[] { "first", 0 }, threads().get("0:1002"));
	}

	@Test
	public void multiPersonChatKeepsItsMembersAndMessages() {
		// Creating the chat also stores the creation text as a message, which is why the chat
		// holds two rows after one more message is inserted.
		tables.createMultiChats(77L, new String[] { "2001", "2002" }, "trip", "you invited 2001 and 2002",
				1000L, DBConst.READ, false, "1000", "");
		ContentValues cv = received("77", "see you", 2000L);
		cv.put("sender", "2001");
		tables.insertOneSmsForMultiChat(cv);

		assertTrue(tables.isMultiChatExist("77"));
		assertArrayEquals(new String[] { "2001", "2002" }, tables.getMultiChatMemberIDs(77L));
		Cursor cur = tables.getLatestChats("multisms", "77", 20);
		assertEquals(2, cur.getCount());
		// The last row is the message inserted here, with its sender kept as 2001.
		cur.moveToLast();
		assertEquals("see you", cur.getString(cur.getColumnIndex("body")));
		assertEquals("2001", cur.getString(cur.getColumnIndex("sender")));
		cur.close();
		assertArrayEquals(new Object[] { "see you", 1 }, threads().get("1:77"));
	}

	@Test
	public void phoneMessagesNoLongerOnThePhoneAreAllMarkedDeleted() {
		for (long id : new long[] { 5L, 9L }) {
			// Ids 5 and 9 are given with dates of 5000 and 9000.
			ContentValues cv = received("1001", "sms " + id, 1000L * id);
			cv.put("_id", id);
			tables.unSyncSmsTable.insert(cv);
		}
		// Every row below the bound is read in ascending id order and passed to changeAllFlgToDel.
		Cursor cur = tables.unSyncSmsTable.query(null, "_id<4294967295", null, "_id ASC");
		assertTrue(cur.moveToFirst());
		tables.unSyncSmsTable.changeAllFlgToDel(cur);
		cur.close();

		// Both rows must afterwards have the 4 bit of flag set and an _id at or above the bound.
		cur = tables.unSyncSmsTable.query(null, "flag&4=4 AND _id>=4294967295", null, null);
		assertEquals(2, cur.getCount());
		cur.close();
	}

	@Test
	public void contactIsNamedByRemarkThenNickThenId() {
		ContentValues cv = new ContentValues();
		cv.put("weiboid", "3001");
		cv.put("nick", "Nick");
		cv.put("name", "Nick");
		cv.put("remark", "Mum");
		tables.weiFavsTable.insert(cv);
		// The same values are reused, so 3002 differs from 3001 only by having no remark.
		cv.put("weiboid", "3002");
		cv.remove("remark");
		tables.weiFavsTable.insert(cv);

		// 3001 is named by its remark, 3002 by its nick, and 3003, which has no row, by its id.
		assertArrayEquals(new String[] { "Mum", "Nick", "3003" },
				tables.getMultiFavName(new String[] { "3001", "3002", "3003" }));
		assertEquals("3003", TableCollection.getContactName("", null, "3003"));
	}

	/** Offline messages that come while no database is open are left, and nothing throws. */
	@Test
	public void offlineMessagesWhileNoDatabaseIsOpenAreLeft() {
		WeiyouService service = Robolectric.buildService(WeiyouService.class).get();
		// The static collection is cleared after the service is built, so the two update actions
		// find no open database; the test passes as long as neither throws.
		WeiyouService.mTabCollection = null;
		ContentValues reply = new ContentValues();
		reply.put("JsonStringResult", "{\"code\":0,\"muc_messages\":[],\"group_messages\":[]}");
		UpdateActionFactory.create(66, service, reply).run();
		UpdateActionFactory.create(179, service, reply).run();
	}
}
