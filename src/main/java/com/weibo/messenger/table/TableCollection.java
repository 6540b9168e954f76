/*
 * Owns the database of the signed-in account and every table object on it, and runs the SQL that
 * spans tables. openDatabase must run before anything else: it opens or upgrades the file, loads
 * and registers each table, and only then sets db, which every other method uses. Stored messages
 * pass through insertChatSms and refreshChat, which keep each conversation's last_sms_id and
 * unread_count in step with its message table. The list screens are built from raw SELECTs that
 * share fixed column layouts, are joined with UNION ALL and are read by column position.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's database: one SQLite file per signed-in weibo id, every table object the code reaches,
 * and the queries and updates that span several tables.
 *
 * Message tables (sms, multisms, poitopicsms, peripherysms) share one layout. type is 1 for a
 * received message, 2 sent, 4 being sent, 5 and 6 failed; read is DBConst.READ or UNREAD (2 and 4
 * mark audio seen but not played). A received message counts as unread while read is UNREAD
 * and its flag is not 16, as DBUpgrade counts them. System lines (members joined, subject
 * changed...) are received messages with no sender.
 */
public class TableCollection {

	private static final String TAG = "TableCollection";

	/** The version DBUpgrade brings a database to. */
	private static final int DB_VERSION = 11;

	/**
	 * Base of the file name: weiyou.db before any sign-in and weiyou_<weibo id>.db after, so each
	 * account has its own file.
	 */
	private static final String DB_NAME = "weiyou";

	/**
	 * The service is the Context every table is built with. It also opens the file, queues packets
	 * and sends broadcasts.
	 */
	private final WeiyouService mService;

	/**
	 * Null until openDatabase has loaded every table. All query and update methods dereference it,
	 * so none may run before that.
	 */
	public SQLiteDatabase db = null;
	/** The weibo id whose database is open, null before the first login. */
	public String mCurrentWeiboid = null;

	/**
	 * Each table field is bound by openDatabase. The raw SQL below refers to these tables by the
	 * names given there, not through the fields.
	 */
	public SmsTable weiSmsTable;
	public ThreadsTable weiThreadsTable;
	public AttachmentTable weiAttTable;
	public MultiChatsTable weiMultiChatsTable;
	public MultiSmsTable weiMultiSmsTable;
	public AttachmentTable weiMultiAttTable;
	public BuddyMultiChatsRelationTable weiBuddyMultiChatsRelationTable;
	public PoiTopicMultiChatsTable poiTopicMultiChatsTable;
	/**
	 * Group messages share the MultiSmsTable layout with multi-person, grid and sync messages;
	 * only the table name differs.
	 */
	public MultiSmsTable poiTopicSmsTable;
	public AttachmentTable poiTopicAttTable;
	public BuddyMultiChatsRelationTable poiTopicMembersRelationTable;
	public BuddyMultiChatsRelationTable poiTopicCheckinsMembersRelationTable;
	public MultiSmsTable peripherySmsTable;
	public AttachmentTable peripheryAttTable;
	public BuddyGridMultiChatsRelationTable gridMembersRelationTable;
	public FavoritesTable weiFavsTable;
	/**
	 * Nick search results reuse the favourites layout in a table of their own, so they never mix
	 * with stored contacts.
	 */
	public FavoritesTable weiNickSearchTable;
	public FavoritesTable friendAssistantTable;
	public FavoritesTable weiMobileFavsTable;
	public FavoriteExtendsTable weiFavsExtendsTable;
	public GroupsTable weiGroupsTable;
	public BuddyGroupRelationTable weiBuddyGroupRelationTable;
	/** Groups the user is in, by tempId (the group id). */
	public AbstractTable userRelatedGroupTable;
	/** Groups of a looked-up user: groupid and weiboid. */
	public AbstractTable userInGroupTable;
	public MultiNotifyTable multiNotifyTable;
	public AddOnsTable weiAddOnsTable;
	public WishesTable weiWishesTable;
	public AttachmentTable weiWishesAttTable;
	public BuddyWishesRelationTable weiBuddyWishesRelationTable;
	public LocalIdGlobalMap smsIdMap;
	public MultiSmsTable unSyncSmsTable;
	public MultiSmsTable lastSyncSmsTable;
	public ContactsTable unSyncContactsTable;
	public ContactsTable lastSyncContactsTable;
	public FieldsTable fieldsTable;
	public LocationTable locationListTable;
	public PicturesUserUploadTable picturesUserUploadTable;
	public PicturesMultiChatsUploadTable picturesMultiChatsUploadTable;
	public NearByGroupIdTable nearByGroupIdTable;
	public GroupSearchTable groupSearchListTable;
	public HotGroupRelationTable hotGroupRelationTable;
	public BackgroundTable backgroundTable;
	public PhotoWeiboTable photoWeiboTable;

	/**
	 * Every table loaded, in load order; resetAllTables walks this list to empty them all.
	 * openDatabase clears it first, so a re-open for another account does not keep tables bound to
	 * the previous file.
	 */
	private final ArrayList<AbstractTable> mTables = new ArrayList<AbstractTable>();

	/**
	 * A table whose columns are given by its creator; for the small id lists no table class
	 * describes.
	 */
	private static class ColumnsTable extends AbstractTable {
		/**
		 * The column definitions placed between the parentheses of CREATE TABLE, e.g. "groupid
		 * INTEGER, weiboid TEXT" for useringroup.
		 */
		private final String mColumns;

		ColumnsTable(Context ct, String columns) {
			super(ct);
			mColumns = columns;
		}

		@Override
		public void loadTable(SQLiteDatabase sdb, String tbName) {
			tableName = tbName;
			db = sdb;
			// IF NOT EXISTS keeps rows across opens. Without a declared key, the rows are told
			// apart only by SQLite's rowid.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + mColumns + ");");
		}
	}

	/**
	 * Only keeps the service; no file is opened until openDatabase.
	 */
	public TableCollection(WeiyouService service) {
		mService = service;
	}

	/**
	 * Creates the table if it is missing, registers it in mTables and returns the same object, so
	 * each field is assigned and registered in one step. A table not loaded this way escapes
	 * resetAllTables.
	 */
	private <T extends AbstractTable> T load(SQLiteDatabase sdb, T table, String name) {
		table.loadTable(sdb, name);
		mTables.add(table);
		return table;
	}

	/**
	 * Opens (creating or upgrading) the database of the weibo id last signed in, or a shared one
	 * before any sign-in, and loads every table.
	 */
	public void openDatabase() {
		// A null id, before the first sign-in, selects the shared file. Otherwise the id becomes
		// part of the name: id 12345 opens weiyou_12345.db.
		mCurrentWeiboid = XmsConn.getWeiboId(mService);
		String name = mCurrentWeiboid == null ? DB_NAME + ".db" : DB_NAME + "_" + mCurrentWeiboid + ".db";
		// db is set only once every table is ready: WeiyouService.isDataBaseOpen() reads it.
		SQLiteDatabase sdb = mService.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
		MyLog.d(TAG, "open database " + name + " version " + sdb.getVersion());
		// The upgrade runs before any loadTable, so the CREATE TABLE IF NOT EXISTS statements meet
		// tables already in their upgraded form. A file at version 11 or above is left as it is.
		if (sdb.getVersion() < DB_VERSION) {
			new DBUpgrade(sdb, mService).onUpgrade();
		}
		// Re-opening after an account change starts a fresh list, since the tables below are
		// rebuilt against the new file.
		mTables.clear();
		// The string given to load is the SQL table name. Raw queries in this class use these same
		// literals (threads, newmultichats, poitopicsms...), so a rename must be made in both
		// places.
		weiSmsTable = load(sdb, new SmsTable(mService), "sms");
		weiThreadsTable = load(sdb, new ThreadsTable(mService), "threads");
		weiAttTable = load(sdb, new AttachmentTable(mService), "attachments");
		weiMultiChatsTable = load(sdb, new MultiChatsTable(mService), "newmultichats");
		weiMultiSmsTable = load(sdb, new MultiSmsTable(mService), "multisms");
		weiMultiAttTable = load(sdb, new AttachmentTable(mService), "multiattachments");
		weiBuddyMultiChatsRelationTable = load(sdb, new BuddyMultiChatsRelationTable(mService), "buddymultichatsrelation");
		poiTopicMultiChatsTable = load(sdb, new PoiTopicMultiChatsTable(mService), "poitopicmultichats");
		poiTopicSmsTable = load(sdb, new MultiSmsTable(mService), "poitopicsms");
		poiTopicAttTable = load(sdb, new AttachmentTable(mService), "poitopicattachments");
		poiTopicMembersRelationTable = load(sdb, new BuddyMultiChatsRelationTable(mService), "poitopicmembersrelation");
		poiTopicCheckinsMembersRelationTable = load(sdb, new BuddyMultiChatsRelationTable(mService), "poitopiccheckinsrelation");
		peripherySmsTable = load(sdb, new MultiSmsTable(mService), "peripherysms");
		peripheryAttTable = load(sdb, new AttachmentTable(mService), "peripheryattachments");
		gridMembersRelationTable = load(sdb, new BuddyGridMultiChatsRelationTable(mService), "gridmembersrelation");
		weiFavsTable = load(sdb, new FavoritesTable(mService), "newfavs");
		weiNickSearchTable = load(sdb, new FavoritesTable(mService), "nicksearch");
		friendAssistantTable = load(sdb, new FavoritesTable(mService), "friendassistant");
		weiMobileFavsTable = load(sdb, new FavoritesTable(mService), "mobilefavs");
		weiFavsExtendsTable = load(sdb, new FavoriteExtendsTable(mService), "favoritesExtends");
		weiGroupsTable = load(sdb, new GroupsTable(mService), "newgroups");
		weiBuddyGroupRelationTable = load(sdb, new BuddyGroupRelationTable(mService), "newbuddygrouprelation");
		// Two id lists with no class of their own are described by their column text:
		// userrelatedgroup feeds MY_GROUPS and useringroup feeds getUserInGroups.
		userRelatedGroupTable = load(sdb, new ColumnsTable(mService, "tempId INTEGER"), "userrelatedgroup");
		userInGroupTable = load(sdb, new ColumnsTable(mService, "groupid INTEGER, weiboid TEXT"), "useringroup");
		multiNotifyTable = load(sdb, new MultiNotifyTable(mService), "multinotify");
		weiAddOnsTable = load(sdb, new AddOnsTable(mService), "addons");
		weiWishesTable = load(sdb, new WishesTable(mService), "wishes");
		weiWishesAttTable = load(sdb, new AttachmentTable(mService), "wishesattachments");
		weiBuddyWishesRelationTable = load(sdb, new BuddyWishesRelationTable(mService), "buddywishesrelation");
		smsIdMap = load(sdb, new LocalIdGlobalMap(mService), "smsidmap");
		unSyncSmsTable = load(sdb, new MultiSmsTable(mService), "unsyncsms");
		lastSyncSmsTable = load(sdb, new MultiSmsTable(mService), "lastsyncsms");
		unSyncContactsTable = load(sdb, new ContactsTable(mService), "unsynccontacts");
		lastSyncContactsTable = load(sdb, new ContactsTable(mService), "lastsynccontacts");
		fieldsTable = load(sdb, new FieldsTable(mService), "fields");
		locationListTable = load(sdb, new LocationTable(mService), "locationlist");
		picturesUserUploadTable = load(sdb, new PicturesUserUploadTable(mService), "picturesuserupload");
		picturesMultiChatsUploadTable = load(sdb, new PicturesMultiChatsUploadTable(mService), "picturesmultichatsupload");
		nearByGroupIdTable = load(sdb, new NearByGroupIdTable(mService), "nearbygroupid");
		groupSearchListTable = load(sdb, new GroupSearchTable(mService), "groupsearchlist");
		hotGroupRelationTable = load(sdb, new HotGroupRelationTable(mService), "hotqunrelationtable");
		backgroundTable = load(sdb, new BackgroundTable(mService), "background");
		photoWeiboTable = load(sdb, new PhotoWeiboTable(mService), "photoweibo");
		// Seeding runs on every open, after all tables exist and before db is published.
		weiAddOnsTable.insertAddOns();
		backgroundTable.initBackground();
		db = sdb;
	}

	public void closeDataBase() {
		// Before openDatabase has set db there is nothing to close; the field keeps the closed
		// object afterwards.
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Empties every table of the open database (changing account on this device). With reseed the
	 * built-in add-ons and the default background are put back.
	 */
	public void resetAllTables(boolean reseed) {
		// One transaction empties every registered table, so a failure part-way leaves all rows in
		// place instead of a half-cleared account.
		db.beginTransaction();
		try {
			for (AbstractTable table : mTables) {
				// delete with no selection removes every row; the tables themselves stay and need
				// no reload.
				table.delete(null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Seeding runs after the commit, on the now empty add-on and background tables.
		if (reseed) {
			weiAddOnsTable.insertAddOns();
			backgroundTable.initBackground();
		}
	}

	/**
	 * Packed but unacknowledged sync rows go back to unpacked, so they are sent again.
	 */
	public void resetUnsyncItems() {
		// One value set serves both queues; every row, packed or not, ends up with is_pack 0.
		ContentValues cv = new ContentValues();
		cv.put("is_pack", 0);
		unSyncSmsTable.update(cv, null, null);
		unSyncContactsTable.update(cv, null, null);
	}

	/**
	 * Messages still being sent when the connection is lost are marked failed (type 5), so they
	 * can be sent again.
	 */
	public void resetSendingMsg() {
		ContentValues cv = new ContentValues();
		cv.put("type", 5);
		// All four message tables are swept, the grid one included, so no message is left showing
		// as being sent.
		String[] args = { "4" };
		weiSmsTable.update(cv, "type=?", args);
		weiMultiSmsTable.update(cv, "type=?", args);
		poiTopicSmsTable.update(cv, "type=?", args);
		peripherySmsTable.update(cv, "type=?", args);
	}

	/**
	 * Clears flag on every conversation row at once.
	 */
	public void resetThreadUpdateFlag() {
		ContentValues cv = new ContentValues();
		cv.put("flag", 0);
		weiThreadsTable.update(cv, null, null);
	}

	/**
	 * Leaving the grid chat: its messages, attachments and members go.
	 */
	public void resetPeripheryInfo() {
		// The grid chat has no conversation row, so removing its messages, attachments and members
		// leaves nothing else to reset.
		peripherySmsTable.delete(null, null);
		peripheryAttTable.delete(null, null);
		gridMembersRelationTable.clear();
	}

	public void resetAllBackgroundDefault() {
		ContentValues cv = new ContentValues();
		// 99 is also the column default in poitopicmultichats, so each group's background reads as
		// on a freshly inserted row.
		cv.put("background_id", 99);
		weiThreadsTable.update(cv, null, null);
		weiMultiChatsTable.update(cv, null, null);
		poiTopicMultiChatsTable.update(cv, null, null);
	}

	/**
	 * Weibo relations (friend: 0 mutual, 1 follower, 2 following, 3 none) are unknown until the
	 * followings list is read again.
	 */
	public void setWeiboRelationUnknow() {
		ContentValues cv = new ContentValues();
		// Writes 3 on every newfavs row. getAlphabetWeiboFavsList (friend 0 or 2) then lists
		// nobody until the relations are stored again.
		cv.put("friend", 3);
		weiFavsTable.update(cv, null, null);
	}

	// ---------------------------------------------------------------- names

	private static String firstNotBlank(String a, String b, String c) {
		// b and then c serve as fallbacks. c is returned even when blank, and a null c becomes "",
		// so the result is never null.
		if (!StringUtil.isBlank(a)) {
			return a;
		}
		if (!StringUtil.isBlank(b)) {
			return b;
		}
		return c == null ? "" : c;
	}

	/**
	 * The name a contact is shown by: the nick, else the name, else the number (weibo id or phone
	 * number).
	 */
	public static String getContactName(String nick, String name, String number) {
		// Example: a blank nick with name "Li" gives "Li"; a blank nick and a blank name give the
		// number.
		return firstNotBlank(nick, name, number);
	}

	/**
	 * The name stored beside a remark: the name, else the remark, else the number.
	 */
	public static String getContactNameNew(String name, String remark, String number) {
		// Unlike getMultiFavName, the remark comes only after the name here.
		return firstNotBlank(name, remark, number);
	}

	// ---------------------------------------------------------------- requests

	/**
	 * Asks the server for the recent one-to-one conversations (handled by GetDmUserList).
	 */
	public void getRecentChatsFromWeibo() {
		// The request goes out as a ContentValues packet. Priority 6 places it behind syncs (0)
		// and acknowledgements (3) in the PriorityComparator ordering.
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 42);
		packet.put("UserWeiboId", XmsConn.getWeiboId(mService));
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("priority", 6);
		mService.getConnectionController().launchUploader(packet);
	}

	/**
	 * Asks the server for the state of the stored multi-person chats, their ids comma-separated
	 * (handled by GetMucList). Nothing is asked while none is stored.
	 */
	public void getLatestMultiChatList() {
		// GROUP_CONCAT yields e.g. "101,205", and NULL for an empty table, which stringQuery turns
		// into ""; hence the length test.
		String ids = stringQuery("SELECT GROUP_CONCAT(_id) FROM newmultichats");
		if (ids.length() == 0) {
			return;
		}
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 68);
		packet.put("MucListId", ids);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("priority", 6);
		mService.getConnectionController().launchUploader(packet);
	}

	// ---------------------------------------------------------------- storing messages

	private static boolean isUnreadReceived(ContentValues cv) {
		// Missing keys lean toward unread: no read is taken as unread (the column default), and no
		// flag as not 16. Example: type 1 with read absent is unread; type 2 never is.
		Integer type = cv.getAsInteger("type");
		Integer read = cv.getAsInteger("read");
		Integer flag = cv.getAsInteger("flag");
		return type != null && type == 1 && (read == null || read == DBConst.UNREAD)
				&& (flag == null || flag != 16);
	}

	/**
	 * Points a conversation row at its newest message. A missing thread row is inserted; a chat or
	 * group not stored yet is left to the handler that fetches its info.
	 *
	 * @param chats the conversation table, keyed by keyColumn
	 * @param sms the message table, whose address is the conversation key
	 * @param unread a new unread message arrived
	 */
	private void refreshChat(AbstractTable chats, String keyColumn, AbstractTable sms,
			String number, boolean unread) {
		// The newest message is found by date, with ties going to the larger _id. An emptied
		// conversation gets last_sms_id -1.
		Cursor cur = sms.query(new String[] { "_id" }, "address=?", new String[] { number },
				"date DESC, _id DESC", 1);
		long lastId = cur.moveToFirst() ? cur.getLong(0) : -1;
		cur.close();
		ContentValues cv = new ContentValues();
		cv.put("last_sms_id", lastId);
		// The update comes first. Only a one-to-one thread is created here; when a chat or group
		// row is absent, the method returns before touching unread_count.
		if (chats.update(cv, keyColumn + "=?", new String[] { number }) == 0) {
			// Compared by identity with the field, so only the threads table object itself takes
			// this branch.
			if (chats != weiThreadsTable) {
				return;
			}
			cv.put(keyColumn, number);
			chats.insert(cv);
		}
		if (unread) {
			// The increment runs in SQL on the stored value, after the row is sure to exist, so no
			// read-modify-write is needed.
			db.execSQL("UPDATE " + chats.tableName + " SET unread_count=unread_count+1 WHERE "
					+ keyColumn + "=?", new Object[] { number });
		}
	}

	/**
	 * Whether the message is unread is decided from the values before the insert. A failed insert
	 * (id 0 or less), or a message without an address, leaves the conversation untouched.
	 */
	private long insertChatSms(AbstractTable chats, String keyColumn, AbstractTable sms, ContentValues cv) {
		String number = cv.getAsString("address");
		boolean unread = isUnreadReceived(cv);
		long lid = sms.insert(cv);
		if (lid > 0 && number != null) {
			refreshChat(chats, keyColumn, sms, number, unread);
		}
		return lid;
	}

	/**
	 * Stores a one-to-one message and puts its conversation on the thread list; an unread
	 * received message adds one to the thread's unread count.
	 *
	 * @return the new message id, -1 on failure
	 */
	public long insertOneSmsForThread(ContentValues cv) {
		// Threads are keyed by phoneno, which holds the other user's weibo id, the same value as
		// the message's address.
		return insertChatSms(weiThreadsTable, "phoneno", weiSmsTable, cv);
	}

	/**
	 * Stores a local text line of the given type in the conversation with weiboid.
	 */
	public void insertOneSmsForThread(String weiboid, String body, int type) {
		// Marked read, so the line never raises the thread's unread count.
		ContentValues cv = new ContentValues();
		cv.put("address", weiboid);
		cv.put("body", body);
		cv.put("type", type);
		cv.put("protocol", 0);
		cv.put("read", DBConst.READ);
		cv.put("date", System.currentTimeMillis());
		insertOneSmsForThread(cv);
	}

	public long insertOneSmsForMultiChat(ContentValues cv) {
		// Multi-person chats are keyed by _id, the chat id, which is also the message's address.
		return insertChatSms(weiMultiChatsTable, "_id", weiMultiSmsTable, cv);
	}

	public long insertOneSmsPoiTopicMultiChat(ContentValues cv) {
		return insertChatSms(poiTopicMultiChatsTable, "_id", poiTopicSmsTable, cv);
	}

	/**
	 * Grid ("periphery") messages have no conversation row: the grid chat is one thread.
	 */
	public long insertOneSmsForPeripheryChat(ContentValues cv) {
		// Nothing is counted here: the grid thread row computes its unread count live in
		// THREAD_GRID.
		return peripherySmsTable.insert(cv);
	}

	/**
	 * Builds an outgoing row in type 4. resetSendingMsg turns any row still in that type into 5
	 * when the connection drops, and resend puts it back to 4.
	 */
	private ContentValues outgoing(String number, String body, String subject, int protocol,
			String thumbnail) {
		ContentValues cv = new ContentValues();
		cv.put("address", number);
		cv.put("body", body);
		cv.put("subject", subject);
		cv.put("protocol", protocol);
		cv.put("thumbnail", thumbnail);
		cv.put("type", 4);
		// read turns to READ when the receiver reports having read it
		cv.put("read", DBConst.UNREAD);
		cv.put("status", 0);
		cv.put("source", 0);
		cv.put("date", System.currentTimeMillis());
		// For an attachment the body is the file path; audio (2) is sized when it is sent.
		if (Sms.isAttachmentProtocol(protocol)) {
			// Example: a picture whose file holds 2048 bytes stores size 2048; File.length gives 0
			// for a missing file.
			cv.put("size", protocol == 2 ? 0 : new File(body).length());
		}
		return cv;
	}

	/**
	 * Group messages also carry the user's own weibo id as sender, so the thread queries can join
	 * the sender's contact row, and flag 8.
	 */
	private ContentValues outgoingGroup(String mucid, String body, String subject, int protocol,
			String thumbnail) {
		ContentValues cv = outgoing(mucid, body, subject, protocol, thumbnail);
		cv.put("sender", XmsConn.getWeiboId(mService));
		cv.put("flag", 8);
		return cv;
	}

	/**
	 * Stores a message being sent to one user.
	 *
	 * @return the new message id
	 */
	public long sendSms(String number, String body, String subject, int protocol, String thumbnail) {
		// Goes through the thread path, so the conversation moves to this message. An outgoing
		// message never adds to the unread count, since its type is 4, not 1.
		return insertOneSmsForThread(outgoing(number, body, subject, protocol, thumbnail));
	}

	public long sendMultiChatSms(String mucid, String body, String subject, int protocol, String thumbnail) {
		return insertOneSmsForMultiChat(outgoingGroup(mucid, body, subject, protocol, thumbnail));
	}

	public long sendPoiTopicMultiChatSms(String mucid, String body, String subject, int protocol,
			String thumbnail) {
		return insertOneSmsPoiTopicMultiChat(outgoingGroup(mucid, body, subject, protocol, thumbnail));
	}

	/**
	 * The column names differ from the parameters: the sha1 goes into mid and the fid into
	 * checksum.
	 */
	private static void putForward(ContentValues cv, long size, String sha1, String fid, int duration) {
		cv.put("size", size);
		cv.put("mid", sha1);
		cv.put("checksum", fid);
		cv.put("duration", duration);
	}

	/**
	 * Stores a forwarded attachment, whose file is already on the server (sha1, fid).
	 */
	public long sendForwardAttachmentSms(String number, String body, String subject, int protocol,
			String thumbnail, long size, String sha1, String fid, int duration) {
		ContentValues cv = outgoing(number, body, subject, protocol, thumbnail);
		putForward(cv, size, sha1, fid, duration);
		return insertOneSmsForThread(cv);
	}

	public long sendForwardAttachmentMultiChatSms(String mucid, String body, String subject,
			int protocol, String thumbnail, long size, String sha1, String fid, int duration) {
		ContentValues cv = outgoingGroup(mucid, body, subject, protocol, thumbnail);
		putForward(cv, size, sha1, fid, duration);
		return insertOneSmsForMultiChat(cv);
	}

	public long sendForwardAttachmentPoiTopicSms(String mucid, String body, String subject,
			int protocol, String thumbnail, long size, String sha1, String fid, int duration) {
		ContentValues cv = outgoingGroup(mucid, body, subject, protocol, thumbnail);
		putForward(cv, size, sha1, fid, duration);
		return insertOneSmsPoiTopicMultiChat(cv);
	}

	/**
	 * Stores a wish to several users.
	 *
	 * @return the new wish id
	 */
	public long sendWishes(String[] idArr, String msg, String subject, int protocol, long date, long bgid) {
		// WishesTable does the storing; this method only passes the arguments on.
		return weiWishesTable.sendWish(idArr, msg, subject, protocol, date, bgid);
	}

	/**
	 * An empty sender marks a system line. With type 1, an UNREAD read value makes it count toward
	 * the chat's unread count.
	 */
	private ContentValues systemMsg(long mucid, String msg, long ts, int read) {
		ContentValues cv = new ContentValues();
		cv.put("address", Long.toString(mucid));
		cv.put("body", msg);
		cv.put("date", ts);
		cv.put("read", read);
		cv.put("type", 1);
		cv.put("protocol", 0);
		cv.put("sender", "");
		return cv;
	}

	/**
	 * Stores a system line (member joined, subject changed...) in a multi-person chat.
	 */
	public void insertMultiChatSystemMsg(long mucid, String msg, long ts, int read) {
		insertOneSmsForMultiChat(systemMsg(mucid, msg, ts, read));
	}

	public void insertPoiTopicMultiChatSystemMsg(long mucid, String msg, long ts, int read, long globalid) {
		ContentValues cv = systemMsg(mucid, msg, ts, read);
		// Group and grid system lines also carry the server id, which setPoiTopicSmsReadState
		// matches on.
		cv.put("global_id", globalid);
		insertOneSmsPoiTopicMultiChat(cv);
	}

	public void insertGridMultiChatSystemMsg(long mucid, String msg, long ts, int read, long globalid) {
		ContentValues cv = systemMsg(mucid, msg, ts, read);
		cv.put("global_id", globalid);
		// Grid lines go straight to the grid table, with no conversation to update.
		insertOneSmsForPeripheryChat(cv);
	}

	/**
	 * Puts a failed message back to "being sent".
	 */
	public void resendMultiChatSms(Long lid) {
		resend(weiMultiSmsTable, lid);
	}

	public void resendPoiTopicMultiChatSms(Long lid) {
		resend(poiTopicSmsTable, lid);
	}

	/**
	 * Back to type 4 with status 0 and a fresh date, so the message sorts last in the chat and
	 * looks newest again to the thread queries, which order by date. lid must not be null, as it
	 * is unboxed.
	 */
	private void resend(AbstractTable sms, Long lid) {
		ContentValues cv = new ContentValues();
		cv.put("type", 4);
		cv.put("status", 0);
		cv.put("date", System.currentTimeMillis());
		sms.update(cv, "_id=?", new String[] { Long.toString(lid) });
	}

	// ---------------------------------------------------------------- removing messages

	/**
	 * Deletes the files of an attachment message unless another message or wish still uses them.
	 */
	private void deleteFilesIfUnused(String body, String subject) {
		// Must run after the message row is gone, or the message counts as its own user and the
		// file is kept. Example: a picture forwarded into two chats; deleting one leaves a count
		// of 1, so the file stays.
		if (StringUtil.isBlank(body)) {
			return;
		}
		String[] args = { body };
		int users = 0;
		// Matching is on the exact body text, across all four message tables and the wishes table.
		for (AbstractTable sms : new AbstractTable[] { weiSmsTable, weiMultiSmsTable,
				poiTopicSmsTable, peripherySmsTable, weiWishesTable }) {
			Cursor cur = sms.query(new String[] { "_id" }, "body=?", args, null);
			users += cur.getCount();
			cur.close();
		}
		if (users == 0) {
			FileUtil.deleteFile(body);
			// subject is treated as a second path, and it is deleted only together with body.
			if (!StringUtil.isBlank(subject)) {
				FileUtil.deleteFile(subject);
			}
		}
	}

	/**
	 * Removes one message of a conversation with its attachment pieces and points the
	 * conversation at the message now newest.
	 *
	 * @return the number of messages deleted
	 */
	private int removeChatSms(AbstractTable chats, String keyColumn, AbstractTable sms,
			AttachmentTable att, long lid, String number) {
		// Attachment pieces are keyed by message id in attachment_id. The refresh runs after the
		// delete, so it finds the message that is now newest.
		String[] idArgs = { Long.toString(lid) };
		int count = sms.delete("_id=?", idArgs);
		att.delete("attachment_id=?", idArgs);
		// The grid passes no conversation table, so only its rows are removed.
		if (chats != null && number != null) {
			refreshChat(chats, keyColumn, sms, number, false);
		}
		return count;
	}

	/**
	 * Removes a one-to-one message; with deleteFiles its files go too when nothing else uses them.
	 *
	 * @return the number of messages deleted
	 */
	public int removeSms(String body, String subject, boolean deleteFiles, long lid, String number) {
		// The row is deleted before the file check, which needs it gone.
		int count = removeChatSms(weiThreadsTable, "phoneno", weiSmsTable, weiAttTable, lid, number);
		if (deleteFiles) {
			deleteFilesIfUnused(body, subject);
		}
		return count;
	}

	/**
	 * Removes a message whose sending was cancelled.
	 */
	public void deleteOneSms(long lid, String number) {
		removeChatSms(weiThreadsTable, "phoneno", weiSmsTable, weiAttTable, lid, number);
	}

	public void removeSingleSystemSms(long lid, String number) {
		removeChatSms(weiThreadsTable, "phoneno", weiSmsTable, weiAttTable, lid, number);
	}

	public void deleteOneMultiSms(long lid, String mucid) {
		removeChatSms(weiMultiChatsTable, "_id", weiMultiSmsTable, weiMultiAttTable, lid, mucid);
	}

	public void deleteOnePoiTopicMultiSms(long lid, String mucid) {
		removeChatSms(poiTopicMultiChatsTable, "_id", poiTopicSmsTable, poiTopicAttTable, lid, mucid);
	}

	public void deleteOnePeripherySms(long lid, String number) {
		removeChatSms(null, null, peripherySmsTable, peripheryAttTable, lid, number);
	}

	public void removeMultiChatSms(String body, String subject, long lid, String mucid) {
		deleteOneMultiSms(lid, mucid);
		// The file check follows the delete, as deleteFilesIfUnused requires.
		deleteFilesIfUnused(body, subject);
	}

	public void removePoiTopicMultiChatSms(String body, String subject, long lid, String mucid) {
		deleteOnePoiTopicMultiSms(lid, mucid);
		deleteFilesIfUnused(body, subject);
	}

	public void removePeripherySms(String body, String subject, long lid, String mucid) {
		deleteOnePeripherySms(lid, mucid);
		deleteFilesIfUnused(body, subject);
	}

	/**
	 * Deletes every message of one conversation, and the files no other message uses.
	 */
	private void clearMessages(AbstractTable sms, AttachmentTable att, String selection, String[] args) {
		// File paths are only gathered inside the transaction and deleted after it ends. A
		// rollback therefore never loses files still referenced, and the deleted rows no longer
		// count as users.
		ArrayList<String[]> files = new ArrayList<String[]>();
		// The cursor is read before the transaction begins and is closed in finally whatever
		// happens.
		Cursor cur = sms.query(new String[] { "_id", "body", "subject", "protocol" }, selection, args, null);
		db.beginTransaction();
		try {
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				att.delete("attachment_id=?", new String[] { cur.getString(0) });
				// Only attachment protocols carry file paths in body and subject.
				if (Sms.isAttachmentProtocol(cur.getInt(3))) {
					files.add(new String[] { cur.getString(1), cur.getString(2) });
				}
			}
			// The same selection removes the messages; a null selection, as for the grid, removes
			// them all.
			sms.delete(selection, args);
			db.setTransactionSuccessful();
		} finally {
			cur.close();
			db.endTransaction();
		}
		for (String[] file : files) {
			deleteFilesIfUnused(file[0], file[1]);
		}
	}

	/**
	 * Clears the conversation with one user and takes it off the thread list.
	 */
	public void clearThread(String number) {
		String[] args = { number };
		clearMessages(weiSmsTable, weiAttTable, "address=?", args);
		// The thread row goes too, so the user drops off the thread list.
		weiThreadsTable.delete("phoneno=?", args);
	}

	public void clearMultiChat(String mucid) {
		clearMessages(weiMultiSmsTable, weiMultiAttTable, "address=?", new String[] { mucid });
		ContentValues cv = new ContentValues();
		// The chat row stays, with its members and settings, but with no message and nothing
		// unread. -1 is the same value refreshChat stores for an empty chat.
		cv.put("last_sms_id", -1);
		cv.put("unread_count", 0);
		weiMultiChatsTable.update(cv, "_id=?", new String[] { mucid });
	}

	public void clearPoiTopicMultiChat(String mucid) {
		clearMessages(poiTopicSmsTable, poiTopicAttTable, "address=?", new String[] { mucid });
		ContentValues cv = new ContentValues();
		cv.put("last_sms_id", -1);
		cv.put("unread_count", 0);
		poiTopicMultiChatsTable.update(cv, "_id=?", new String[] { mucid });
	}

	public void clearGridChat() {
		// The grid is one conversation, so there is no selection.
		clearMessages(peripherySmsTable, peripheryAttTable, null, null);
	}

	public void clearWishChat(String wishId) {
		weiWishesTable.clearWishChat(wishId);
	}

	/**
	 * Drops the stored pieces of a wish's attachment.
	 */
	public void deleteAttachmentFile(long lid) {
		weiWishesAttTable.delete("attachment_id=?", new String[] { Long.toString(lid) });
	}

	public void deleteWeiboPhoto(String weiboid) {
		photoWeiboTable.delete("weiboid=?", new String[] { weiboid });
	}

	// ---------------------------------------------------------------- counts and flags

	private int intQuery(String sql, String... args) {
		// Returns 0 when the query gives no row.
		Cursor cur = db.rawQuery(sql, args);
		int value = cur.moveToFirst() ? cur.getInt(0) : 0;
		cur.close();
		return value;
	}

	private long longQuery(String sql, long def, String... args) {
		Cursor cur = db.rawQuery(sql, args);
		// def covers both no row and a NULL value. MAX over an empty sms table returns one NULL
		// row, so getLastPrivateMsgId gives 0.
		long value = cur.moveToFirst() && !cur.isNull(0) ? cur.getLong(0) : def;
		cur.close();
		return value;
	}

	private String stringQuery(String sql, String... args) {
		Cursor cur = db.rawQuery(sql, args);
		String value = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		// Never null: no row and a NULL value both give "".
		return value == null ? "" : value;
	}

	/**
	 * Unread messages of the one-to-one, multi-person and group conversations shown.
	 */
	public int getUnReadCount() {
		// IFNULL turns the NULL that SUM gives over no rows into 0. Hidden chats (visible not 0)
		// are left out, while every thread counts. Example: threads with 3 and 2, a shown chat
		// with 4 and a hidden one with 7 give 9.
		return intQuery("SELECT (SELECT IFNULL(SUM(unread_count),0) FROM threads)"
				+ " + (SELECT IFNULL(SUM(unread_count),0) FROM newmultichats WHERE visible=0)"
				+ " + (SELECT IFNULL(SUM(unread_count),0) FROM poitopicmultichats WHERE visible=0)");
	}

	/**
	 * Conversations with at least one unread message.
	 */
	public int getUnreadThreadCount() {
		// Counts conversations, not messages: the same figures give 3.
		return intQuery("SELECT (SELECT COUNT(*) FROM threads WHERE unread_count>0)"
				+ " + (SELECT COUNT(*) FROM newmultichats WHERE visible=0 AND unread_count>0)"
				+ " + (SELECT COUNT(*) FROM poitopicmultichats WHERE visible=0 AND unread_count>0)");
	}

	/**
	 * @return the newest server id among one-to-one messages, the offline messages are fetched
	 *         after it
	 */
	public long getLastPrivateMsgId() {
		return longQuery("SELECT MAX(global_id) FROM sms", 0);
	}

	/**
	 * @return every stored contact row, 0 on a device the user never signed in on
	 */
	public int getFavsCount() {
		return intQuery("SELECT COUNT(*) FROM newfavs");
	}

	/**
	 * @return the number of friends
	 */
	public int getFavsNumber() {
		// isfriend 0 marks a friend and isblack 0 an unblocked user, the same tests friendsOf
		// uses.
		return intQuery("SELECT COUNT(*) FROM newfavs WHERE isfriend=0 AND isblack=0");
	}

	public int getUnsyncContactCount() {
		return unSyncContactsTable.getRowCount();
	}

	/**
	 * Marks group messages read by their server ids and counts the group's unread messages again.
	 * Opening the chat (played false) leaves audio seen but not played (read 2); playing it
	 * (played true) marks it read.
	 */
	public void setPoiTopicSmsReadState(String mucid, long[] globalIds, boolean played) {
		db.beginTransaction();
		try {
			for (long gid : globalIds) {
				// An id of 0 is skipped, so the update never matches every row stored with
				// global_id 0.
				if (gid == 0) {
					continue;
				}
				// With played false, an audio message (protocol 2) becomes 2 and anything else 1;
				// with played true everything becomes 1. Example: opening a chat holding a text
				// and an audio gives 1 and 2; playing the audio later turns it to 1.
				db.execSQL("UPDATE poitopicsms SET read=CASE WHEN ?=0 AND protocol=2 THEN 2 ELSE 1 END"
						+ " WHERE address=? AND global_id=?", new Object[] { played ? 1 : 0, mucid, gid });
			}
			// The count is recomputed from the rows rather than decreased, so marking the same ids
			// twice cannot push it below the real figure. ?1 is bound once and used twice.
			db.execSQL("UPDATE poitopicmultichats SET unread_count=(SELECT COUNT(*) FROM poitopicsms"
					+ " WHERE address=?1 AND type=1 AND read=0 AND flag!=16) WHERE _id=?1", new Object[] { mucid });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Received group messages not yet read, and audio seen but not played: global_id, date,
	 * protocol, read, _id, sender.
	 */
	public Cursor getUnReadAndFakeReadPoiTopicMultiChatSms(String mucid) {
		return db.rawQuery("SELECT global_id, date, protocol, read, _id, sender FROM poitopicsms"
				+ " WHERE address=? AND type=1 AND flag!=16 AND (read=0 OR read=2) ORDER BY date",
				new String[] { mucid });
	}

	/**
	 * Audio received after the date and not played yet, oldest first.
	 */
	public Cursor getUnreadAudioAfterDatePoiTopicMultiChats(String mucid, long date) {
		// read!=1 keeps unread (0) and seen-but-not-played (2, 4) audio. The date test is strict,
		// so audio at exactly the given date is left out.
		return db.rawQuery("SELECT * FROM poitopicsms WHERE address=? AND type=1 AND protocol=2"
				+ " AND read!=1 AND date>? ORDER BY date", new String[] { mucid, Long.toString(date) });
	}

	/**
	 * @return how many members read the group message
	 */
	public int getSmsReadCountPoiTopicMultiChats(String mucid, long lid) {
		// Also returns 0 when no such message exists.
		return intQuery("SELECT read_count FROM poitopicsms WHERE address=? AND _id=?", mucid,
				Long.toString(lid));
	}

	/**
	 * @return the newest own message of a multi-person chat that someone read, -1 if none
	 */
	public long getLastReadMarkSms(String mucid) {
		// type IN (2,8) selects own messages; longQuery returns -1 when none qualifies.
		return longQuery("SELECT _id FROM multisms WHERE address=? AND type IN (2,8) AND read_count>0"
				+ " ORDER BY date DESC LIMIT 1", -1, mucid);
	}

	/**
	 * @return the newest own message of a multi-person chat that reached the server, -1 if none
	 */
	public long getLastDeliveryMarkSms(String mucid) {
		return longQuery("SELECT _id FROM multisms WHERE address=? AND type IN (2,8)"
				+ " ORDER BY date DESC LIMIT 1", -1, mucid);
	}

	public int getWholeMultiChatsCount(String mucid) {
		return intQuery("SELECT COUNT(*) FROM multisms WHERE address=?", mucid);
	}

	/**
	 * notification 0 (the default) means a chat's messages notify.
	 */
	public boolean getMultiChatNotificationFlag(long mucid) {
		// intQuery gives 0 for an unknown chat, so a chat that is not stored reads as notifying.
		return intQuery("SELECT notification FROM newmultichats WHERE _id=?", Long.toString(mucid)) == 0;
	}

	public void setMultiChatNotificationFlag(long mucid, int notification) {
		ContentValues cv = new ContentValues();
		cv.put("notification", notification);
		weiMultiChatsTable.update(cv, "_id=?", new String[] { Long.toString(mucid) });
	}

	public boolean getPoiTopicMultiChatNotificationFlag(long mucid) {
		return intQuery("SELECT notification FROM poitopicmultichats WHERE _id=?", Long.toString(mucid)) == 0;
	}

	/**
	 * Writes one column of the group row; an unknown group changes nothing.
	 */
	private void setPoiTopicColumn(long mucid, String column, int value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		poiTopicMultiChatsTable.update(cv, "_id=?", new String[] { Long.toString(mucid) });
	}

	public void setPoiTopicMultiChatNotificationFlag(long mucid, int notification) {
		setPoiTopicColumn(mucid, "notification", notification);
	}

	public boolean getPoiTopicMultiChatStealthFlag(long mucid) {
		// Only 1 reads as stealth; an unknown group gives 0 and so false.
		return intQuery("SELECT stealth FROM poitopicmultichats WHERE _id=?", Long.toString(mucid)) == 1;
	}

	public void setPoiTopicMultiChatStealthFlag(long mucid, int stealth) {
		setPoiTopicColumn(mucid, "stealth", stealth);
	}

	/**
	 * property 2: joining the group needs the owner's approval.
	 */
	public boolean getGroupPropertyFlag(long mucid) {
		// Only property 2 answers true; an unknown group reads 0.
		return intQuery("SELECT property FROM poitopicmultichats WHERE _id=?", Long.toString(mucid)) == 2;
	}

	public void setPoiTopicMultiChatVerifyFlag(long mucid, int property) {
		setPoiTopicColumn(mucid, "property", property);
	}

	// ---------------------------------------------------------------- thread list

	/** One contact row per weibo id. */
	private static final String FAVS = "(SELECT *, rowid AS rid FROM newfavs GROUP BY weiboid)";

	/**
	 * Thread list columns: 0 number, 1 name, 2 body, 3 date, 4 type, 5 read, 6 avatar, 7 nick,
	 * 8 unread count, 9 protocol, 10 status, 11 account id, 12 status text, 13 last message id,
	 * 14 weibo id, 15 source, 16 gender, 17 message flag, 18 and 19 unused, 20 contact or chat
	 * flag, 21 category, 22 sender's nick, 23 member count, 24 _id, 25 remark, 26 sender's name.
	 */
	private static final String THREAD_SINGLE = "SELECT t.phoneno AS number, f.name AS name, s.body,"
			+ " s.date AS date, s.type, s.read, f.avatarlocalfile, f.nick AS nick, t.unread_count, s.protocol, f.status, f.accountid,"
			+ " f.statustext, t.last_sms_id, t.phoneno, s.source, f.gender, s.flag, 0, 0, f.flag,"
			+ " 0 AS category, '', 1, s._id AS _id, f.remark AS remark, '' FROM threads t"
			+ " JOIN sms s ON s._id=t.last_sms_id LEFT JOIN " + FAVS + " f ON f.weiboid=t.phoneno";

	/**
	 * Every SELECT of the union must give the same 27 columns in the same order; the column names
	 * come from THREAD_SINGLE, the first one. The newest message is found live rather than through
	 * last_sms_id, and the inner JOIN drops a chat with no message. The member count is counted
	 * from the relation table.
	 */
	private static final String THREAD_MULTI = "SELECT CAST(m._id AS TEXT), m.subject, s.body, s.date,"
			+ " s.type, s.read, '', '', m.unread_count, s.protocol, 0, 0, '', m.last_sms_id, '',"
			+ " s.source, 0, s.flag, 0, 0, m.flag, 1 AS category, f.nick,"
			+ " (SELECT COUNT(*) FROM buddymultichatsrelation r WHERE r.chatsid=m._id), s._id AS _id,"
			+ " f.remark, f.name FROM newmultichats m JOIN multisms s ON s._id=(SELECT _id FROM multisms"
			+ " WHERE address=m._id ORDER BY date DESC, _id DESC LIMIT 1)"
			+ " LEFT JOIN " + FAVS + " f ON f.weiboid=s.sender WHERE m.visible=0";

	/**
	 * Groups use their stored member_count and avatarurl instead of counting, and take category 6.
	 * The same inner JOIN applies, so a group without messages is not listed.
	 */
	private static final String THREAD_POI_TOPIC = "SELECT CAST(p._id AS TEXT), p.subject, s.body,"
			+ " s.date, s.type, s.read, p.avatarurl, '', p.unread_count, s.protocol, 0, 0, '',"
			+ " p.last_sms_id, '', s.source, 0, s.flag, 0, 0, p.flag, 6 AS category, f.nick,"
			+ " p.member_count, s._id AS _id, f.remark, f.name FROM poitopicmultichats p"
			+ " JOIN poitopicsms s ON s._id=(SELECT _id FROM poitopicsms WHERE address=p._id"
			+ " ORDER BY date DESC, _id DESC LIMIT 1) LEFT JOIN " + FAVS + " f ON f.weiboid=s.sender"
			+ " WHERE p.visible=0";

	/**
	 * Gives at most one row: the newest grid message, with the grid's unread messages and members
	 * counted live. An empty grid table gives no row.
	 */
	private static final String THREAD_GRID = "SELECT s.address, '', s.body, s.date, s.type, s.read, '',"
			+ " '', (SELECT COUNT(*) FROM peripherysms WHERE read=0 AND type=1 AND flag!=16),"
			+ " s.protocol, 0, 0, '', s._id, '', s.source, 0, s.flag, 0, 0, 0, 4 AS category, f.nick,"
			+ " (SELECT COUNT(*) FROM gridmembersrelation), s._id AS _id, f.remark, f.name"
			+ " FROM peripherysms s LEFT JOIN " + FAVS + " f ON f.weiboid=s.sender"
			+ " WHERE s._id=(SELECT _id FROM peripherysms ORDER BY date DESC, _id DESC LIMIT 1)";

	/** The newest wish, as a thread (category 2). */
	private static final String THREAD_WISH = "SELECT '2', a.name, w.body, w.date, w.type, w.read, '',"
			+ " '', (SELECT COUNT(*) FROM wishes WHERE read=0 AND type=1), w.protocol, 0, 0, '', w._id,"
			+ " '', w.source, 0, w.flag, 0, 0, 0, 2 AS category, '', 0, w._id AS _id, '', ''"
			+ " FROM wishes w, addons a WHERE a.type=2 AND a.status=0"
			+ " AND w._id=(SELECT _id FROM wishes ORDER BY date DESC, _id DESC LIMIT 1)";

	/** The newest friend suggestion, as a thread (category 3): its type is in column 20. */
	private static final String THREAD_FRIEND_ASSISTANT = "SELECT '3', a.name, f.name, f.time, 1,"
			+ " f.read, f.avatarlocalfile, f.nick,"
			+ " (SELECT COUNT(*) FROM friendassistant WHERE read=0), 0, 0, 0, '', 0, f.weiboid, 0,"
			+ " f.gender, 0, 0, 0, f.type, 3 AS category, '', 0, f.rowid AS _id, '', ''"
			+ " FROM friendassistant f, addons a WHERE a.type=3 AND a.status=0"
			+ " AND f.rowid=(SELECT rowid FROM friendassistant ORDER BY time DESC LIMIT 1)";

	/** The newest group notification, as a thread (category 5). */
	private static final String THREAD_GROUP_TRENDS = "SELECT '5', a.name, n.body, n.date, n.type,"
			+ " n.read, '', '', (SELECT COUNT(*) FROM multinotify WHERE read=0 AND flag=0), 0, 0, 0,"
			+ " '', n._id, '', 0, 0, 0, 0, 0, 0, 5 AS category, '', 0, n._id AS _id, '', ''"
			+ " FROM multinotify n, addons a WHERE a.type=5 AND a.status=0"
			+ " AND n._id=(SELECT _id FROM multinotify WHERE flag=0 ORDER BY date DESC, _id DESC LIMIT 1)";

	/**
	 * Every conversation shown on the thread list, newest first (columns as in THREAD_SINGLE).
	 */
	public Cursor getThreadsList() {
		// Every part is joined with UNION ALL into one statement, and each keeps its own filters.
		StringBuilder sql = new StringBuilder();
		sql.append(THREAD_SINGLE).append(" UNION ALL ").append(THREAD_MULTI)
				.append(" UNION ALL ").append(THREAD_POI_TOPIC)
				.append(" UNION ALL ").append(THREAD_WISH)
				.append(" UNION ALL ").append(THREAD_FRIEND_ASSISTANT)
				.append(" UNION ALL ").append(THREAD_GROUP_TRENDS);
		// The grid thread appears only when the stored grid_visible is 0; with no stored value,
		// the default 1 keeps it out.
		if (mService.mCoordinate.getInt("grid_visible", 1) == 0) {
			sql.append(" UNION ALL ").append(THREAD_GRID);
		}
		// ORDER BY 4 sorts by the fourth column, the date, across every part of the union.
		sql.append(" ORDER BY 4 DESC");
		return db.rawQuery(sql.toString(), null);
	}

	/**
	 * One-to-one, multi-person and group conversations to forward to (thread list columns).
	 */
	public Cursor getForwardThreadsList() {
		// Lists only conversations that can take a message: no wish, suggestion, notification or
		// grid rows.
		return db.rawQuery(THREAD_SINGLE + " UNION ALL " + THREAD_MULTI + " UNION ALL "
				+ THREAD_POI_TOPIC + " ORDER BY 4 DESC", null);
	}

	/**
	 * Forward targets whose name, nick or remark matches the LIKE pattern (escape '/').
	 */
	public Cursor getForwardThreadsList(String likePattern) {
		// Wrapped in a subquery so that name, nick and remark refer to the union's column names.
		// For chat rows these hold the subject, '' and the last sender's remark. ?1 is bound once
		// for all three tests.
		return db.rawQuery("SELECT * FROM (" + THREAD_SINGLE + " UNION ALL " + THREAD_MULTI
				+ " UNION ALL " + THREAD_POI_TOPIC + ") WHERE name LIKE ?1 ESCAPE '/' OR nick LIKE ?1 ESCAPE '/'"
				+ " OR remark LIKE ?1 ESCAPE '/' ORDER BY date DESC", new String[] { likePattern });
	}

	/** The wish thread row, empty when wishes are off or there is none (thread list columns). */
	public Cursor getLastWish() {
		return db.rawQuery(THREAD_WISH, null);
	}

	/**
	 * The newest friend suggestion.
	 */
	public Cursor getLastFriendAssistant() {
		// Reads friendassistant directly, every column, limited to one row.
		return friendAssistantTable.query(null, null, null, "time DESC", 1);
	}

	/**
	 * The sender's name and remark come from the contact joined on sender; a sender without a
	 * contact row gives nulls.
	 */
	private static final String TARGET_COLUMNS = "s._id, s.body, s.date, s.read, s.status, s.type,"
			+ " f.name, f.remark, s.protocol";

	/**
	 * Newest message of a multi-person chat whose text matches: _id, body, date, read, status,
	 * type, sender's name, sender's remark, protocol.
	 */
	public Cursor getTargetMessageInMultiSms(String likePattern, String mucid) {
		// Only text messages (protocol 0) are searched, and the pattern must escape % and _ with
		// '/'.
		return db.rawQuery("SELECT " + TARGET_COLUMNS + " FROM multisms s LEFT JOIN " + FAVS
				+ " f ON f.weiboid=s.sender WHERE s.address=? AND s.protocol=0 AND s.body LIKE ? ESCAPE '/'"
				+ " ORDER BY s.date DESC", new String[] { mucid, likePattern });
	}

	public Cursor getTargetMessageInTopicPoiMultiSms(String likePattern, String mucid) {
		return db.rawQuery("SELECT " + TARGET_COLUMNS + " FROM poitopicsms s LEFT JOIN " + FAVS
				+ " f ON f.weiboid=s.sender WHERE s.address=? AND s.protocol=0 AND s.body LIKE ? ESCAPE '/'"
				+ " ORDER BY s.date DESC", new String[] { mucid, likePattern });
	}

	public Cursor getTargetMessageInGridMultiSms(String likePattern) {
		// The grid has one conversation, so there is no address test.
		return db.rawQuery("SELECT " + TARGET_COLUMNS + " FROM peripherysms s LEFT JOIN " + FAVS
				+ " f ON f.weiboid=s.sender WHERE s.protocol=0 AND s.body LIKE ? ESCAPE '/'"
				+ " ORDER BY s.date DESC", new String[] { likePattern });
	}

	/**
	 * Newest one-to-one message whose text matches: _id, body, date, read, status, type, address,
	 * protocol.
	 */
	public Cursor getTargetMessageInSms(String likePattern, String number) {
		return db.rawQuery("SELECT _id, body, date, read, status, type, address, protocol FROM sms"
				+ " WHERE address=? AND protocol=0 AND body LIKE ? ESCAPE '/' ORDER BY date DESC",
				new String[] { number, likePattern });
	}

	// ---------------------------------------------------------------- multi-person chats

	public boolean isMultiChatExist(String mucid) {
		return intQuery("SELECT COUNT(*) FROM newmultichats WHERE _id=?", mucid) > 0;
	}

	/**
	 * One value set is cleared and reused for each member. A pair already stored is skipped, so
	 * repeated joins add no duplicate rows.
	 */
	private void addMultiChatMembers(long mucid, String[] members) {
		ContentValues cv = new ContentValues();
		for (String member : members) {
			cv.clear();
			cv.put("buddyid", member);
			cv.put("chatsid", mucid);
			if (!weiBuddyMultiChatsRelationTable.isExists(cv)) {
				weiBuddyMultiChatsRelationTable.insert(cv);
			}
		}
	}

	/**
	 * Stores a new multi-person chat (or refreshes one already stored), its members and its first
	 * system line.
	 */
	public void createMultiChats(long mucid, String[] members, String subject, String msg, long ts,
			int read, boolean isPublic, String ownerId, String adsUrl) {
		String id = Long.toString(mucid);
		db.beginTransaction();
		// The chat row, the members and the first system line commit together or not at all.
		try {
			ContentValues cv = new ContentValues();
			cv.put("subject", subject);
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(StringUtil.parseNull(subject)));
			cv.put("privacy", isPublic ? 1 : 0);
			cv.put("owner_id", ownerId);
			cv.put("ads_url", adsUrl);
			cv.put("me_in", 0);
			cv.put("visible", 0);
			// The update comes first, so an existing chat keeps its notification setting; only a
			// newly inserted row gets notification 0.
			if (weiMultiChatsTable.update(cv, "_id=?", new String[] { id }) == 0) {
				cv.put("_id", mucid);
				cv.put("notification", 0);
				weiMultiChatsTable.insert(cv);
			}
			addMultiChatMembers(mucid, members);
			// The chat row exists by now, so refreshChat points its last_sms_id at this line and
			// counts the line when it is unread.
			insertMultiChatSystemMsg(mucid, msg, ts, read);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds members to a multi-person chat with a system line telling so.
	 */
	public void joinMultiChatMembers(long mucid, String[] members, String msg, long ts, int read) {
		db.beginTransaction();
		try {
			// When the chat row is not stored, the line is still stored, but refreshChat leaves
			// the chat alone.
			addMultiChatMembers(mucid, members);
			insertMultiChatSystemMsg(mucid, msg, ts, read);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public String[] getMultiChatMemberIDs(long mucid) {
		Cursor cur = weiBuddyMultiChatsRelationTable.query(new String[] { "buddyid" }, "chatsid=?",
				new String[] { Long.toString(mucid) }, null);
		// The array is sized by the row count; moveToNext, starting before the first row, fills it
		// in order.
		String[] ids = new String[cur.getCount()];
		for (int i = 0; cur.moveToNext(); i++) {
			ids[i] = cur.getString(0);
		}
		cur.close();
		return ids;
	}

	/**
	 * @return the shown name of each weibo id (remark, nick, name, else the id itself)
	 */
	public String[] getMultiFavName(String[] ids) {
		String[] names = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Falls back to the id when the user has no contact row.
			names[i] = ids[i];
			Cursor cur = db.rawQuery("SELECT remark, nick, name FROM newfavs WHERE weiboid=?",
					new String[] { ids[i] });
			if (cur.moveToFirst()) {
				// The order is remark, then nick, then name, then the id. Example: a blank remark
				// and nick "Li" give "Li".
				names[i] = firstNotBlank(cur.getString(0), getContactName(cur.getString(1),
						cur.getString(2), ids[i]), ids[i]);
			}
			cur.close();
		}
		return names;
	}

	/**
	 * A name made of the members' names, for a chat without a subject.
	 */
	public String composeMultiChatSubject(String mucid) {
		// The id must parse as a long; a non-numeric id throws NumberFormatException.
		return StringUtil.composeSelectedNameList(getMultiFavName(getMultiChatMemberIDs(Long.parseLong(mucid))));
	}

	/**
	 * @return the stored subject, "" when there is none
	 */
	public String getMultiChatSubjectInDB(String mucid) {
		return stringQuery("SELECT subject FROM newmultichats WHERE _id=?", mucid);
	}

	/**
	 * @return the subject, or the members' names when it has none
	 */
	public String getMultiChatSubject(String mucid) {
		String subject = getMultiChatSubjectInDB(mucid);
		// A blank subject falls back to the member names, which takes one query per member.
		return StringUtil.isBlank(subject) ? composeMultiChatSubject(mucid) : subject;
	}

	public String getPoiTopicMultiChatSubjectInDB(String mucid) {
		return stringQuery("SELECT subject FROM poitopicmultichats WHERE _id=?", mucid);
	}

	private ArrayList<String> stringList(String sql, String... args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cur = db.rawQuery(sql, args);
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			// NULL values pass through parseNull before they are listed.
			list.add(StringUtil.parseNull(cur.getString(0)));
		}
		cur.close();
		return list;
	}

	/**
	 * @return the avatar file of each member of a multi-person chat ("" when not downloaded)
	 */
	public ArrayList<String> getMultiChatMemberAvatarFileList(long mucid) {
		// The LEFT JOIN keeps a member without a contact row, so the list has one entry per
		// member.
		return stringList("SELECT f.avatarlocalfile FROM buddymultichatsrelation r LEFT JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid WHERE r.chatsid=?", Long.toString(mucid));
	}

	/**
	 * @return the members of a multi-person chat whose avatar is not downloaded yet
	 */
	public ArrayList<String> getMissingAvatarWeiboIdsInMuc(long mucid) {
		// IFNULL covers both a missing contact row and a stored NULL file.
		return stringList("SELECT r.buddyid FROM buddymultichatsrelation r LEFT JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid WHERE r.chatsid=? AND IFNULL(f.avatarlocalfile,'')=''",
				Long.toString(mucid));
	}

	/**
	 * IFNULL falls back to name only when nick is NULL; an empty nick is kept as it is.
	 */
	private static final String NAME_AVATAR = "SELECT weiboid, IFNULL(nick,name) AS nick,"
			+ " avatarlocalfile, gender, remark FROM newfavs";

	/**
	 * weiboid, nick, avatarlocalfile, gender, remark of one user.
	 */
	public Cursor getNameAndAvatar(String weiboid) {
		return db.rawQuery(NAME_AVATAR + " WHERE weiboid=? LIMIT 1", new String[] { weiboid });
	}

	/**
	 * weiboid, nick, avatarlocalfile, gender, remark of several users.
	 */
	public Cursor getNameAndAvatars(String[] weiboids) {
		// GROUP BY gives one row per id. The placeholder count matches the array, so each id is
		// bound rather than spliced into the SQL.
		return db.rawQuery(NAME_AVATAR + " WHERE weiboid IN (" + placeholders(weiboids.length)
				+ ") GROUP BY weiboid", weiboids);
	}

	/**
	 * Example: 3 gives "?,?,?" and 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- wishes

	public Cursor getWishesList() {
		return weiWishesTable.query(null, null, null, "date DESC");
	}

	public String[] getWishMemberList(long wishId) {
		// In buddywishesrelation, _id holds the wish id, with one row per member.
		ArrayList<String> ids = stringList("SELECT buddyid FROM buddywishesrelation WHERE _id=?",
				Long.toString(wishId));
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * @return the names of a wish's receivers (or of its sender), joined
	 */
	public String getWishName(long wishId) {
		return StringUtil.composeSelectedNameList(getMultiFavName(getWishMemberList(wishId)));
	}

	public ArrayList<String> getWishesMembersAvatarFileList(long wishId) {
		return stringList("SELECT f.avatarlocalfile FROM buddywishesrelation r LEFT JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid WHERE r._id=?", Long.toString(wishId));
	}

	// ---------------------------------------------------------------- one chat

	/**
	 * The newest count messages of a conversation, oldest first: every message column, then the
	 * sender's avatarlocalfile, nick and remark.
	 *
	 * @param table the message table (sms, multisms, poitopicsms or peripherysms)
	 */
	public Cursor getLatestChats(String table, String number, int count) {
		// The inner query takes the newest count messages and the outer one puts them oldest
		// first. Example: 50 messages with count 20 give messages 31 to 50 in order. table is
		// spliced into the SQL, so it must be one of the four message table names.
		return db.rawQuery("SELECT * FROM (SELECT s.*, f.avatarlocalfile, f.nick, f.remark FROM "
				+ table + " s LEFT JOIN " + FAVS + " f ON f.weiboid=s.sender WHERE s.address=?"
				+ " ORDER BY s.date DESC, s._id DESC LIMIT ?) ORDER BY date, _id",
				new String[] { number, Integer.toString(count) });
	}

	/**
	 * Opening a chat with unread messages: the newest count messages, count covering the unread
	 * ones (columns as getLatestChats).
	 */
	public Cursor getUnreadChats(String table, String number, int count) {
		// Runs the same query; it is the caller's count that makes sure the unread messages are
		// covered.
		return getLatestChats(table, number, count);
	}

	/**
	 * A contact with profile details: every newfavs column, then birthday, age, constellation,
	 * company, career, school, interests, industry and wishes of favoritesExtends.
	 */
	public Cursor getUserinfo(String weiboid) {
		// The LEFT JOIN returns a contact even without a stored profile, with nulls in the detail
		// columns.
		return db.rawQuery("SELECT f.*, e.birthday, e.age, e.constellation, e.company, e.career,"
				+ " e.school, e.interests, e.industry, e.wishes FROM newfavs f LEFT JOIN favoritesExtends e"
				+ " ON e.weiboid=f.weiboid WHERE f.weiboid=? LIMIT 1", new String[] { weiboid });
	}

	/**
	 * remark, nick of a contact.
	 */
	public Cursor getRemarkByWeiboId(String weiboid) {
		return db.rawQuery("SELECT remark, nick FROM newfavs WHERE weiboid=? LIMIT 1", new String[] { weiboid });
	}

	/**
	 * @return the avatar file of a contact, "" when it has none
	 */
	public String getAvatarid(String weiboid) {
		return stringQuery("SELECT avatarlocalfile FROM newfavs WHERE weiboid=? LIMIT 1", weiboid);
	}

	/**
	 * The shown name (remark, nick, name) of a user. An unknown user is shown by the id; with
	 * fetch its profile is asked from the server.
	 */
	public String getFavoriteNameOrFetchFromServer(String weiboid, boolean fetch) {
		String name = getMultiFavName(new String[] { weiboid })[0];
		// The name equals the id only when nothing better is known. Only then, and only with
		// fetch, a profile request is queued at priority 6 and a weiyouDataPost broadcast is sent.
		if (fetch && name.equals(weiboid)) {
			ContentValues res = new ContentValues();
			res.put("ActionType", 29);
			res.put("UserGlobalContactId", weiboid);
			res.put("UserWeiboId", weiboid);
			res.put("CmdNum", 50);
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
		}
		return name;
	}

	private Cursor imagesSince(String table, String number, long earliest) {
		// Protocols 1 and 4 are pictures and doodles; date>= keeps the picture at the earliest
		// date itself.
		return db.rawQuery("SELECT * FROM " + table + " WHERE address=? AND protocol IN (1,4)"
				+ " AND date>=? ORDER BY date", new String[] { number, Long.toString(earliest) });
	}

	/**
	 * The pictures and doodles of a conversation from the earliest date shown on, oldest first.
	 */
	public Cursor getWholeImageThreadByEarliestTime(String number, long earliest) {
		return imagesSince("sms", number, earliest);
	}

	public Cursor getWholeImageMultiChatsByEarliestTime(String mucid, long earliest) {
		return imagesSince("multisms", mucid, earliest);
	}

	public Cursor getWholeImagePoiTopicMultiChatsByEarliestTime(String mucid, long earliest) {
		return imagesSince("poitopicsms", mucid, earliest);
	}

	public Cursor getWholeImageGridChatsByEarliestTime(String number, long earliest) {
		// number is ignored, since the grid chat has one conversation.
		return db.rawQuery("SELECT * FROM peripherysms WHERE protocol IN (1,4) AND date>=? ORDER BY date",
				new String[] { Long.toString(earliest) });
	}

	/**
	 * An empty cursor with an _id column.
	 */
	public Cursor dummyCursor() {
		// Built in memory, with no database access.
		return new MatrixCursor(new String[] { "_id" });
	}

	public Cursor getBackgroundList() {
		return backgroundTable.query(null, null, null, "_id");
	}

	// ---------------------------------------------------------------- contacts

	/**
	 * Contact list columns: 0 accountid, 1 name (the nick where no name is stored), 2 phoneno,
	 * 3 status, 4 statustext, 5 nick, 6 signature, 7 avatarlocalfile, 8 weiboid, 9 gender,
	 * 10 address, 11 intro, 12 friend, 13 verified, 14 verifiedtype, 15 flag, 16 category,
	 * 17 pinyin, 18 isweibo, 19 remark, 20 contactname, 21 isfriend, 22 _id.
	 */
	private static final String FAV_COLUMNS = "accountid, IFNULL(name, nick) AS name, phoneno, status, statustext, nick,"
			+ " signature, avatarlocalfile, weiboid, gender, address, intro, friend, verified,"
			+ " verifiedtype, flag, category, pinyin, isweibo, remark, contactname, isfriend, rid AS _id";

	/** As FAV_COLUMNS up to 18, then 19 isfriend, 20 remark, 21 _id. */
	private static final String WEIBO_FAV_COLUMNS = "accountid, name, phoneno, status, statustext, nick,"
			+ " signature, avatarlocalfile, weiboid, gender, address, intro, friend, verified,"
			+ " verifiedtype, flag, category, pinyin, isweibo, isfriend, remark, rid AS _id";

	/** As FAV_COLUMNS up to 17, then 18 remark, 19 isfriend, 20 isweibo, 21 isblack, 22 _id. */
	private static final String BLACK_COLUMNS = "accountid, name, phoneno, status, statustext, nick,"
			+ " signature, avatarlocalfile, weiboid, gender, address, intro, friend, verified,"
			+ " verifiedtype, flag, category, pinyin, remark, isfriend, isweibo, isblack, rid AS _id";

	/** Friends; the friends' mutual weibo followers as well with mode 0. */
	private static String friendsOf(int mode) {
		// Any mode other than 0 means friends only.
		return mode == 0 ? "(isfriend=0 OR friend=0) AND isblack=0" : "isfriend=0 AND isblack=0";
	}

	/**
	 * %1$s is replaced by the ESCAPE clause or by nothing. The four ? are bound in order to four
	 * copies of the pattern.
	 */
	private static final String MATCH = " AND (pinyin LIKE ?%1$s OR nick LIKE ?%1$s OR name LIKE ?%1$s"
			+ " OR remark LIKE ?%1$s)";

	/**
	 * Rows of newfavs, sorted by pinyin, leaving out the weibo ids in exclude.
	 *
	 * @param likePattern matched against pinyin, nick, name and remark when not null
	 */
	private Cursor favorites(String columns, String where, String[] exclude, String likePattern,
			boolean needEscape) {
		// Arguments are collected in the order their ? appear: first the excluded ids, then the
		// four pattern copies. Example: exclude {a, b} with a pattern gives six arguments.
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM ")
				.append(FAVS).append(" WHERE ").append(where);
		if (exclude != null && exclude.length > 0) {
			sql.append(" AND weiboid NOT IN (").append(placeholders(exclude.length)).append(")");
			for (String id : exclude) {
				// No own id yet before the first sign-in: nothing is left out for it.
				args.add(id == null ? "" : id);
			}
		}
		if (likePattern != null) {
			sql.append(String.format(MATCH, needEscape ? " ESCAPE '/'" : ""));
			for (int i = 0; i < 4; i++) {
				args.add(likePattern);
			}
		}
		sql.append(" ORDER BY pinyin");
		return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
	}

	/**
	 * Friends sorted by pinyin (FAV_COLUMNS).
	 *
	 * @param mode 0 adds the mutual weibo followers (inviting to a group), 100 friends only
	 * @param exclude weibo ids left out, may be null
	 * @param inTab whether the list shows inside the tab screen; the rows are the same
	 */
	public Cursor getAlphabetFavoritesList(int mode, String[] exclude, boolean inTab) {
		// inTab does not change the query.
		return favorites(FAV_COLUMNS, friendsOf(mode), exclude, null, false);
	}

	/**
	 * Online friends (status not 0), as getAlphabetFavoritesList.
	 */
	public Cursor getAlphabetFavoritesOnLineList(int mode, String[] exclude, boolean inTab) {
		return favorites(FAV_COLUMNS, friendsOf(mode) + " AND status!=0", exclude, null, false);
	}

	public Cursor getFavsSearchResult(boolean inTab, String likePattern, String[] exclude, boolean needEscape) {
		return favorites(FAV_COLUMNS, friendsOf(100), exclude, likePattern, needEscape);
	}

	public Cursor getOnlyFriendsSearchResult(boolean inTab, String likePattern, String[] exclude,
			boolean needEscape) {
		// Runs the same query as getFavsSearchResult.
		return favorites(FAV_COLUMNS, friendsOf(100), exclude, likePattern, needEscape);
	}

	public Cursor getFriendsAndHufenSearchResult(boolean inTab, String likePattern, String[] exclude,
			boolean needEscape) {
		return favorites(FAV_COLUMNS, friendsOf(0), exclude, likePattern, needEscape);
	}

	public Cursor getFavsSearchResultOnline(boolean inTab, String likePattern, String[] exclude,
			boolean needEscape, int mode) {
		return favorites(FAV_COLUMNS, friendsOf(mode) + " AND status!=0", exclude, likePattern, needEscape);
	}

	public Cursor getFavsSearchResultOnline(boolean inTab, String likePattern, String[] exclude,
			boolean needEscape) {
		return getFavsSearchResultOnline(inTab, likePattern, exclude, needEscape, 100);
	}

	public Cursor getFavoritesList(String likePattern, String[] exclude) {
		// The pattern is always taken with '/' as the escape character.
		return favorites(FAV_COLUMNS, friendsOf(100), exclude, likePattern, true);
	}

	/**
	 * Friends in one of the user's weibo groups.
	 */
	public Cursor getFavoritesInOneGroup(long groupid) {
		return db.rawQuery("SELECT " + FAV_COLUMNS + " FROM " + FAVS + " WHERE " + friendsOf(100)
				+ " AND weiboid IN (SELECT buddyid FROM newbuddygrouprelation WHERE groupid=?)"
				+ " ORDER BY pinyin", new String[] { Long.toString(groupid) });
	}

	/**
	 * avatarlocalfile, weiboid, gender of the given users.
	 */
	public Cursor getFavoritesInList(String[] weiboids) {
		return db.rawQuery("SELECT avatarlocalfile, weiboid, gender FROM " + FAVS + " WHERE weiboid IN ("
				+ placeholders(weiboids.length) + ")", weiboids);
	}

	/**
	 * The sections of the contacts screen: _id, category_id (0 groups, 1 multi-person chats,
	 * 2 friends).
	 */
	public Cursor getFavoritesExpand() {
		// Built in memory, with one row per section; _id and category_id are both 0, 1 and 2.
		MatrixCursor cur = new MatrixCursor(new String[] { "_id", "category_id" });
		for (int i = 0; i < 3; i++) {
			cur.addRow(new Object[] { i, i });
		}
		return cur;
	}

	/**
	 * The user's weibo followings (WEIBO_FAV_COLUMNS).
	 */
	public Cursor getAlphabetWeiboFavsList(int mode, Object unused) {
		// friend 0 or 2 means mutual or following; the arguments do not change the query.
		return favorites(WEIBO_FAV_COLUMNS, "friend IN (0,2)", null, null, false);
	}

	public Cursor getWeiboFavoritesList(String likePattern, Object unused) {
		return favorites(WEIBO_FAV_COLUMNS, "friend IN (0,2)", null, likePattern, true);
	}

	/** The followings in the group; for the group '', those in no group. */
	public Cursor getWeiboFavoritesInOneGroup(String groupid) {
		// AND binds tighter than OR: a row is kept when it is in the group, or when groupid is ''
		// and it is a following in no group.
		return db.rawQuery("SELECT " + WEIBO_FAV_COLUMNS + " FROM " + FAVS + " WHERE weiboid IN"
				+ " (SELECT buddyid FROM newbuddygrouprelation WHERE groupid=?1) OR ?1='' AND friend IN (0,2)"
				+ " AND weiboid NOT IN (SELECT buddyid FROM newbuddygrouprelation) ORDER BY pinyin",
				new String[] { groupid });
	}

	/**
	 * Blocked users (BLACK_COLUMNS).
	 */
	public Cursor getWeiboBlackList() {
		return favorites(BLACK_COLUMNS, "isblack=1", null, null, false);
	}

	/**
	 * Users found by nick (nicksearch rows, newest search page last).
	 */
	public Cursor getSearchNickFavsList() {
		return weiNickSearchTable.query(null, null, null, null);
	}

	public ArrayList<String> getSearchNickWeiboidList() {
		return stringList("SELECT weiboid FROM nicksearch");
	}

	/**
	 * Friend suggestions, newest first, each with ishisfriend: the isfriend of the user in the
	 * contacts (0 a friend already, 1 not, also when not there). The rows' own _id column is left
	 * empty by their inserts, so each row's _id is its rowid, a key of its own.
	 */
	public Cursor getFriendAssistantList() {
		// rowid gives each suggestion its own key, and IFNULL turns a user absent from the
		// contacts into 1.
		return db.rawQuery("SELECT f.rowid AS _id, f.weiboid, f.name, f.avatarurl, f.avatarlocalfile, f.note, f.type,"
				+ " f.time, f.flag, f.read, f.isweibo, IFNULL((SELECT n.isfriend FROM " + FAVS + " n WHERE n.weiboid=f.weiboid),"
				+ " 1) AS ishisfriend FROM friendassistant f ORDER BY f.time DESC", null);
	}

	/**
	 * Phone contacts (phonenumber, ctaname, ctaavatar), each with the user the server matched to
	 * it in the contacts (weiboid, nick, isweibo, isfriend, friend; null when none), leaving out
	 * the user's own number.
	 */
	private static final String MOBILE_FAVS = "SELECT m._id, m.phoneno AS phonenumber, m.contactname AS ctaname,"
			+ " m.avatarlocalfile AS ctaavatar, n.weiboid, n.nick, n.isweibo, n.isfriend, n.friend FROM mobilefavs m"
			+ " LEFT JOIN " + FAVS + " n ON m.weiboid!='' AND n.weiboid=m.weiboid WHERE m.phoneno!=?";

	public Cursor getMobileFavoritesList(String myNumber) {
		// Sorted by the phone contact's pinyin. A contact the server matched to nobody keeps its
		// row, with null user columns.
		return db.rawQuery(MOBILE_FAVS + " ORDER BY m.pinyin", new String[] { myNumber });
	}

	public Cursor getMobileFavoritesListSearchResult(String myNumber, String likePattern) {
		// The pattern is bound three times, for pinyin, name and number.
		return db.rawQuery(MOBILE_FAVS + " AND (m.pinyin LIKE ? ESCAPE '/' OR m.contactname LIKE ? ESCAPE '/'"
				+ " OR m.phoneno LIKE ? ESCAPE '/') ORDER BY m.pinyin",
				new String[] { myNumber, likePattern, likePattern, likePattern });
	}

	// ---------------------------------------------------------------- groups and chat lists

	/**
	 * Group list columns: 0 _id, 1 subject, 2 member_count, 3 signature, 4 state, 5 avatarurl,
	 * 6 poigroupid, 7 type, 8 max_member_count, 9 owner_id, 10 location, 11 distance, 12 me_in,
	 * 13 modification, then groupid (the _id again), pinyin, location_id, apply_state, reason,
	 * reason_type, grade, time.
	 */
	private static final String GROUP_COLUMNS = "p._id, p.subject, p.member_count, p.signature,"
			+ " p.state, p.avatarurl, p.poigroupid, p.type, p.max_member_count, p.owner_id,"
			+ " l.location, l.distance, p.me_in, p.modification, p._id AS groupid, p.pinyin,"
			+ " p.location_id, p.apply_state, p.reason, p.reason_type, p.grade, p.time";

	/**
	 * The LEFT JOIN keeps a group whose place is not stored, with null location and distance.
	 */
	private static final String GROUPS_FROM = " FROM poitopicmultichats p LEFT JOIN locationlist l"
			+ " ON l._id=p.location_id";

	/** The groups the user belongs to. */
	private static final String MY_GROUPS = " WHERE p._id IN (SELECT tempId FROM userrelatedgroup)";

	/**
	 * Group search and nearby list columns: 0 _id, 1 subject, 2 signature, 3 member_count,
	 * 4 max_member_count, 5 type, 6 owner_id, 7 avatarurl, 8 state, 9 poigroupid, 10 location,
	 * 11 distance, 12 me_in, 13 modification, then the named columns of GROUP_COLUMNS.
	 */
	private static final String NEARBY_COLUMNS = "p._id, p.subject, p.signature, p.member_count,"
			+ " p.max_member_count, p.type, p.owner_id, p.avatarurl, p.state, p.poigroupid, l.location,"
			+ " l.distance, p.me_in, p.modification, p._id AS groupid, p.pinyin, p.location_id,"
			+ " p.apply_state, p.reason, p.reason_type, p.grade, p.time";

	/**
	 * where must be empty or begin with " WHERE"; its ? are bound from args in order.
	 */
	private Cursor groups(String where, String orderBy, String... args) {
		return db.rawQuery("SELECT " + GROUP_COLUMNS + GROUPS_FROM + where + " ORDER BY " + orderBy, args);
	}

	/**
	 * join comes before where, so a JOIN both selects the groups listed and supplies the column to
	 * order them by.
	 */
	private Cursor nearbyGroups(String join, String where, String orderBy, String... args) {
		return db.rawQuery("SELECT " + NEARBY_COLUMNS + GROUPS_FROM + join + where + " ORDER BY " + orderBy, args);
	}

	/**
	 * The groups of the user (GROUP_COLUMNS), for the contacts screen.
	 *
	 * @param weiboid the user, whose memberships are those stored
	 */
	public Cursor getGroupsListInFavoritesView(String weiboid) {
		// weiboid is not used: membership comes from userrelatedgroup.
		return groups(MY_GROUPS, "p.pinyin");
	}

	public Cursor getGroupsListInFavoritesView(String weiboid, String likePattern) {
		return groups(MY_GROUPS + " AND (p.subject LIKE ? ESCAPE '/' OR p.pinyin LIKE ? ESCAPE '/')",
				"p.pinyin", likePattern, likePattern);
	}

	/**
	 * The user's groups to forward to, leaving out the group forwarded from.
	 */
	public Cursor getGroupsListInForWardView(String weiboid, String excludeId) {
		// parseNull guards a null excludeId before it is bound.
		return groups(MY_GROUPS + " AND p._id!=?", "p.pinyin", StringUtil.parseNull(excludeId));
	}

	/**
	 * The groups the user is a member of and can invite into.
	 */
	public Cursor getGroupsListInInviteView(String weiboid) {
		// me_in 0 limits the list to groups the user is a member of.
		return groups(MY_GROUPS + " AND p.me_in=0", "p.pinyin");
	}

	/**
	 * Groups near the user, in the order the server listed them (NEARBY_COLUMNS).
	 */
	public Cursor getGroupList() {
		// The server's order is kept through the nearbygroupid row ids.
		return nearbyGroups(" JOIN nearbygroupid n ON n.groupid=p._id", "", "n._id");
	}

	/**
	 * The hot groups, in the order the server listed them (NEARBY_COLUMNS).
	 */
	public Cursor getHotTopicList() {
		return nearbyGroups(" JOIN hotqunrelationtable h ON h.groupid=p._id", "", "h._id");
	}

	/**
	 * Nearby and hot groups whose subject or description matches (NEARBY_COLUMNS).
	 */
	public Cursor getGroupsSearchResult(String likePattern, boolean needEscape) {
		String escape = needEscape ? " ESCAPE '/'" : "";
		// A group counts when it is in either list; the pattern is tested on subject and
		// signature.
		return nearbyGroups("", " WHERE (p._id IN (SELECT groupid FROM nearbygroupid)"
				+ " OR p._id IN (SELECT groupid FROM hotqunrelationtable))"
				+ " AND (p.subject LIKE ?" + escape + " OR p.signature LIKE ?" + escape + ")",
				"p.pinyin", likePattern, likePattern);
	}

	/**
	 * The groups found by the last group search, in the order found.
	 */
	public Cursor getSearchGroupList() {
		// The search list's row ids keep the order found. A group not stored in poitopicmultichats
		// is left out by the JOIN.
		return db.rawQuery("SELECT " + GROUP_COLUMNS + GROUPS_FROM + " JOIN groupsearchlist g"
				+ " ON g.groupid=p._id ORDER BY g._id", null);
	}

	/**
	 * The groups a user belongs to, as last looked up (GROUP_COLUMNS).
	 */
	public Cursor getUserInGroups(String weiboid) {
		return groups(" WHERE p._id IN (SELECT groupid FROM useringroup WHERE weiboid=?)", "p.pinyin", weiboid);
	}

	/**
	 * The topic groups at a place (the place's own group left out).
	 */
	public Cursor getTopicList(String poiId) {
		// A place's own group has _id equal to poigroupid, so it is left out; the newest topics
		// come first.
		return groups(" WHERE p.poigroupid=? AND p._id!=p.poigroupid", "p.time DESC", poiId);
	}

	/**
	 * One group with its place: every poitopicmultichats column, then location, distance,
	 * loctype.
	 */
	public Cursor getPoiTopicMultiChatInfo(String mucid) {
		// The place type is renamed loctype so it does not clash with the group's own type column.
		return db.rawQuery("SELECT p.*, l.location, l.distance, l.type AS loctype" + GROUPS_FROM
				+ " WHERE p._id=?", new String[] { mucid });
	}

	public Cursor getPoiInfo(String poiId) {
		return getPoiTopicMultiChatInfo(poiId);
	}

	/**
	 * @return the place of a group, "" when unknown
	 */
	public String getLocationId(String poiId) {
		return stringQuery("SELECT location_id FROM poitopicmultichats WHERE _id=?", poiId);
	}

	public Cursor getLocationInfo(String locationId) {
		return locationListTable.query(null, "_id=?", new String[] { StringUtil.parseNull(locationId) }, null);
	}

	public Cursor getLocationList(String[] locationIds) {
		// Nearest places come first, with one ? per id.
		return locationListTable.query(null, "_id IN (" + placeholders(locationIds.length) + ")",
				locationIds, "distance");
	}

	/**
	 * Saved multi-person chats the user is in, leaving out excludeId: 0 member count, 1 subject,
	 * 2 ... 16 the other chat columns, 17 pinyin, 18 the chat id as text, 19 _id.
	 */
	public Cursor getMultiChatsList(String excludeId) {
		// saveflag 2 keeps only saved chats, and me_in 0 only those the user is in. The two ''
		// columns fill positions that have no stored value.
		return db.rawQuery("SELECT (SELECT COUNT(*) FROM buddymultichatsrelation r WHERE r.chatsid=m._id),"
				+ " m.subject, m.pinyin, m.last_sms_id, m.notification, m.flag, m.visible, m.saveflag,"
				+ " m.background_id, m.background_path, m.owner_id, m.privacy, m.ads_url, m.me_in,"
				+ " m.unread_count, '', '', m.pinyin, CAST(m._id AS TEXT), m._id"
				+ " FROM newmultichats m WHERE m.saveflag=2 AND m.me_in=0 AND m._id!=? ORDER BY m.pinyin",
				new String[] { StringUtil.parseNull(excludeId) });
	}

	/**
	 * Friends, saved multi-person chats and groups in one list sorted by pinyin: 0 member count,
	 * 1 name, 2 avatar, 3 weibo id (a group's member count), 4 kind (0 friend, 4 chat, 5 group),
	 * 5 pinyin, 6 id, 7 remark, 8 state, 9 modification, 10 flag, 11 signature, 12 status (a
	 * group's owner), 13 status text (a group's type), 14 _id.
	 *
	 * @param weiboid friend left out (the user or the chat forwarded from), may be null
	 * @param mucid multi-person chat left out, may be null
	 * @param groupid group left out, may be null
	 * @param likePattern matched against names and pinyin (escape '/'), null for all
	 */
	public Cursor getAlphabetFavoritesAndGroupList(String weiboid, String mucid, String groupid,
			String likePattern) {
		// When a pattern is given, each part tests two of its own columns against ?1. Without one,
		// the template is empty and ?1 is bound but unused.
		String match = likePattern == null ? "" : " AND (%1$s LIKE ?1 ESCAPE '/' OR %2$s LIKE ?1 ESCAPE '/')";
		StringBuilder sql = new StringBuilder();
		// A friend's text is the remark followed by the name: remark "Bo" and nick "Li" give
		// "BoLi".
		sql.append("SELECT 1, IFNULL(nick,name), avatarlocalfile, weiboid, 0, pinyin, weiboid, remark, 0, 0,"
				+ " flag, signature, status, statustext, rid AS _id FROM ").append(FAVS)
				.append(" WHERE isfriend=0 AND isblack=0 AND weiboid!=?2")
				.append(String.format(match, "IFNULL(remark,'')||IFNULL(nick,name)", "pinyin"));
		sql.append(" UNION ALL SELECT (SELECT COUNT(*) FROM buddymultichatsrelation r WHERE r.chatsid=m._id),"
				+ " m.subject, '', '', 4, m.pinyin, CAST(m._id AS TEXT), '', 0, 0, m.flag, '', 0, '', m._id"
				+ " FROM newmultichats m WHERE m.saveflag=2 AND m.me_in=0 AND m._id!=?3")
				.append(String.format(match, "m.subject", "m.pinyin"));
		sql.append(" UNION ALL SELECT p.member_count, p.subject, p.avatarurl, p.member_count, 5, p.pinyin,"
				+ " CAST(p._id AS TEXT), '', p.state, p.modification, p.flag, p.signature, p.owner_id, p.type, p._id"
				+ " FROM poitopicmultichats p").append(MY_GROUPS).append(" AND p._id!=?4")
				.append(String.format(match, "p.subject", "p.pinyin"));
		// ORDER BY 6 sorts the whole union by the sixth column, pinyin.
		sql.append(" ORDER BY 6");
		// Numbered parameters: ?1 is the pattern, ?2 the friend, ?3 the chat and ?4 the group;
		// nulls become "" before binding.
		return db.rawQuery(sql.toString(), new String[] { StringUtil.parseNull(likePattern),
				StringUtil.parseNull(weiboid), StringUtil.parseNull(mucid), StringUtil.parseNull(groupid) });
	}

	public Cursor getAlphabetFavoritesAndGroupList(String weiboid, String mucid, String groupid) {
		return getAlphabetFavoritesAndGroupList(weiboid, mucid, groupid, null);
	}

	/**
	 * The user's weibo groups: _id (the group id), groupname, online members, members; the
	 * followings in no group first, as a group with the id ''.
	 */
	public Cursor getWeiboGroupsList() {
		return weiboGroups("");
	}

	public Cursor getWeiboSearchGroup(String likePattern, Object unused) {
		return weiboGroups(likePattern);
	}

	private Cursor weiboGroups(String likePattern) {
		// With "", every group is listed, plus one row for the followings in no group, with id ''
		// and pos -1 so it sorts first. GROUP BY 1 makes that row vanish when no such following
		// exists. A pattern drops that row and filters the groups by name.
		return db.rawQuery("SELECT g.groupid AS _id, g.groupname,"
				+ " (SELECT COUNT(*) FROM newbuddygrouprelation r JOIN newfavs f ON f.weiboid=r.buddyid"
				+ " WHERE r.groupid=g.groupid AND f.status!=0),"
				+ " (SELECT COUNT(*) FROM newbuddygrouprelation r WHERE r.groupid=g.groupid), g._id AS pos"
				+ " FROM newgroups g WHERE ?1='' OR g.groupname LIKE ?1 ESCAPE '/'"
				+ " UNION ALL SELECT '', '', SUM(status!=0), COUNT(*), -1 FROM " + FAVS + " WHERE ?1='' AND friend IN (0,2)"
				+ " AND weiboid NOT IN (SELECT buddyid FROM newbuddygrouprelation) GROUP BY 1 ORDER BY pos",
				new String[] { likePattern });
	}

	// ---------------------------------------------------------------- members

	/** Contact columns of a member, with the member's role (category) and an empty distance. */
	private static final String MEMBER_COLUMNS = "f.*, r.category, '' AS distance";

	/**
	 * The chat or place id is always the first argument, followed by the extras in order, and
	 * relation is spliced in as the table name. The inner JOIN leaves out members without a
	 * contact row, and a higher category sorts first.
	 */
	private Cursor members(String relation, String mucid, String extra, String... extraArgs) {
		String[] args = new String[extraArgs.length + 1];
		args[0] = mucid;
		System.arraycopy(extraArgs, 0, args, 1, extraArgs.length);
		return db.rawQuery("SELECT " + MEMBER_COLUMNS + " FROM " + relation + " r JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid WHERE r.chatsid=?" + extra
				+ " ORDER BY r.category DESC, f.pinyin", args);
	}

	/**
	 * The members of a group, owner and managers first.
	 */
	public Cursor getTopicGroupMembersById(String mucid) {
		return members("poitopicmembersrelation", mucid, "");
	}

	/**
	 * The members of a group of one gender (1 female, 2 male).
	 */
	public Cursor getTopicGroupMembersById(String mucid, int gender) {
		return members("poitopicmembersrelation", mucid, " AND f.gender=?", Integer.toString(gender));
	}

	/**
	 * buddyid of each member of a group.
	 */
	public Cursor getTopicGroupMembersId(String mucid) {
		return poiTopicMembersRelationTable.query(new String[] { "buddyid" }, "chatsid=?",
				new String[] { mucid }, null);
	}

	/**
	 * The other members of a group the user does not follow on weibo yet.
	 */
	public Cursor getTopicMembers(String mucid, String myWeiboid) {
		// friend 1 or 3 means a follower or no relation; the user's own row is left out.
		return members("poitopicmembersrelation", mucid, " AND r.buddyid!=? AND f.friend IN (1,3)", myWeiboid);
	}

	/**
	 * buddyid, chatsid, category (the member's role) of one member of a group.
	 */
	public Cursor getCategory(String mucid, String weiboid) {
		return poiTopicMembersRelationTable.query(new String[] { "buddyid", "chatsid", "category" },
				"chatsid=? AND buddyid=?", new String[] { mucid, weiboid }, null);
	}

	/**
	 * weiboid, avatarlocalfile of the first members of a group.
	 */
	public Cursor getMemberAvatars(String mucid, int count) {
		// The highest category comes first, so within the limit the owner and managers come before
		// the others.
		return db.rawQuery("SELECT f.weiboid, f.avatarlocalfile, f.avatarurl FROM poitopicmembersrelation r JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid WHERE r.chatsid=? ORDER BY r.category DESC LIMIT ?",
				new String[] { mucid, Integer.toString(count) });
	}

	public Cursor getMemberImageURL(String poiId, int count) {
		return getMemberAvatars(poiId, count);
	}

	/**
	 * The users checked in at a place.
	 */
	public Cursor getCheckInList(String poiId) {
		return members("poitopiccheckinsrelation", poiId, "");
	}

	public Cursor getCheckInList(String poiId, int gender) {
		return members("poitopiccheckinsrelation", poiId, " AND f.gender=?", Integer.toString(gender));
	}

	/**
	 * weiboid, avatarlocalfile of the first users checked in at a place.
	 */
	public Cursor getCheckInImageURL(String poiId, int count) {
		// There is no ordering, so which users come first is left to SQLite.
		return db.rawQuery("SELECT f.weiboid, f.avatarlocalfile FROM poitopiccheckinsrelation r JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid WHERE r.chatsid=? LIMIT ?",
				new String[] { poiId, Integer.toString(count) });
	}

	/**
	 * count is bound last because LIMIT ? is the last placeholder.
	 */
	private Cursor gridMembers(String where, int count, String... args) {
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = Integer.toString(count);
		return db.rawQuery("SELECT f.*, r.time AS useractivetime FROM gridmembersrelation r JOIN " + FAVS
				+ " f ON f.weiboid=r.buddyid" + where + " ORDER BY r.time DESC LIMIT ?", all);
	}

	/**
	 * The count members of the grid chat active last, newest first (with useractivetime).
	 */
	public Cursor getGridMembers(int count) {
		return gridMembers("", count);
	}

	public Cursor getGridFemaleMembers(int count) {
		// Here gender 1 is female and 2 male, as in getTopicGroupMembersById.
		return gridMembers(" WHERE f.gender=1", count);
	}

	public Cursor getGridMaleMembers(int count) {
		return gridMembers(" WHERE f.gender=2", count);
	}

	/**
	 * Group notifications, newest first: every multinotify column, then the user's nick, name,
	 * avatarlocalfile and the group's subject, avatarurl, owner_id, ads_url.
	 */
	public Cursor getMultiNotify() {
		// Lists only notifications with flag 0. The LEFT JOINs keep a notification whose user or
		// group is not stored.
		return db.rawQuery("SELECT n.*, f.nick, f.name, f.avatarlocalfile, p.subject, p.avatarurl,"
				+ " p.owner_id, p.ads_url FROM multinotify n LEFT JOIN " + FAVS + " f ON f.weiboid=n.buddyid"
				+ " LEFT JOIN poitopicmultichats p ON p._id=n.groupid WHERE n.flag=0 ORDER BY n.date DESC", null);
	}
}
