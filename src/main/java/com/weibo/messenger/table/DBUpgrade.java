/*
 * Upgrades the app's SQLite database from the version stored in it to version 11 by running
 * numbered migration steps in ascending order. Most steps read every row of a table into
 * ContentValues, then upgradeTable drops that table, has the table class load it again by name and
 * reinserts the rows; other steps only update or clear rows. The message tables in
 * upgradeVersion10 and the notify table in upgradeVersion12 are instead copied in pages of 100
 * rows through a scratch table named "temp", one transaction per table. A broadcast asks for a
 * progress dialog before the steps and asks for it to be hidden after them, and the new version
 * number is written last.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DBUpgrade {
	
	/**
	 * Version written by onUpgrade once the steps return. The chain of checks there ends at
	 * oldVersion < 11, so raising this value also needs a new branch and step there.
	 */
	private static final int DB_VERSION = 11;
	private static final String TAG = "DBUpgrade";
	/**
	 * Scratch table shared by the paged copies in upgradeVersion10 and upgradeVersion12. Each use
	 * drops it inside the same transaction before committing, so the next copy does not find rows
	 * left by the previous one.
	 */
	private static final String TABLE_TEMP = "temp";
	
	
	/**
	 * Database being upgraded; every step reads and writes through this handle, and onUpgrade
	 * reads and sets its version.
	 */
	public SQLiteDatabase db = null;
	public BackgroundTable backgroundTable = null;
	public MultiChatsTable weiMultiChatsTable = null;
	public ThreadsTable weiThreadsTable = null;
	public GroupsTable weiGroupsTable = null;
	public BuddyGroupRelationTable weiBuddyGroupRelationTable = null;
	public FieldsTable fieldsTable = null;
	public MultiNotifyTable multiNotifyTable =null;
	public FavoriteExtendsTable favoriteExtendsTable = null;
	public PoiTopicMultiChatsTable poiTopicMultiChatsTable = null;
	/**
	 * upgradeVersion3 and upgradeVersion10 each declare a local variable with this same name, so
	 * neither of them assigns this field.
	 */
	public SmsTable weiSmsTable = null;
	public HotGroupRelationTable hotGroupRelationTable = null;
	public GroupSearchTable groupSearchListTable = null;
	public BuddyMultiChatsRelationTable poiTopicMembersRelationTable = null;
	
	/**
	 * Context passed to the constructor, used to build every table object and to send the dialog
	 * broadcast.
	 */
	private WeiyouService mService;

	// Constructor
	public DBUpgrade(SQLiteDatabase db, Context context) {
		this.db = db;
		// The cast throws ClassCastException when the given context is not a WeiyouService, so
		// this class can only be built from that service.
		mService = (WeiyouService)context;
	}
	
	/**
	 * Runs the numbered steps needed to bring a stored schema up to DB_VERSION. The stored version
	 * is written after the steps run, so a failure partway through leaves the old version recorded.
	 */
	public void onUpgrade() {
		// Version number stored in the database, compared against each step threshold below.
		int oldVersion = db.getVersion();
		MyLog.d(TAG, "oldVersion:" + oldVersion);
		// A stored version of -1 skips every step. The dialog is only told to hide, and the
		// version is then set straight to DB_VERSION.
		if(oldVersion == -1){
			showUpdateDbDialog(false);
		}
		else {
			showUpdateDbDialog(true);//升级过程中一直显示dialog
			
			// Each check compares the original oldVersion, not a value updated as steps finish. A
			// database at version 0 therefore runs every step from upgradeVersion1 to
			// upgradeVersion12, while one at version 8 runs only upgradeVersion10,
			// upgradeVersion11 and upgradeVersion12. Step numbers run one ahead of the threshold
			// they sit under.
			if(oldVersion < 1){
				upgradeVersion1();
				upgradeVersion2();
			}
			if(oldVersion < 2){
				upgradeVersion3();
			}
			if(oldVersion < 3){
				upgradeVersion4();
			}
			if(oldVersion < 4){
				upgradeVersion5();
			}
			if(oldVersion < 5){
				upgradeVersion6();
			}
			if(oldVersion < 6){
				upgradeVersion7();
			}
			if(oldVersion < 7){
				upgradeVersion8();
			}
			if(oldVersion < 8){
				upgradeVersion9();
			}
			if(oldVersion < 9){
				MyLog.d(TAG, "upgradeVersion10");
				upgradeVersion10();
			}
			if(oldVersion < 10){
				upgradeVersion11();
			}
			if(oldVersion < 11){
				upgradeVersion12();
			}
			
			// Reached only if every step returned normally. An exception thrown by a step skips
			// both this hide broadcast and the version write below.
			showUpdateDbDialog(false);//让Dialog消失掉
		}
		// Runs on both branches, so the -1 case is also recorded as DB_VERSION.
		db.setVersion(DB_VERSION);
		
	}
	
	/**
	 * Replaces a table with rows the caller has already read out. It drops tableNameFormer, loads
	 * tableName through the table object and inserts the list in its original order. Callers must
	 * read the old rows before calling, because the old table is gone once this starts. Most
	 * callers pass the same name twice to rebuild a table in place; upgradeVersion1 passes a new
	 * name to move data into a renamed table.
	 */
	void upgradeTable(List<ContentValues> list, AbstractTable table, String tableName, String tableNameFormer){
		// The drop, the load and the inserts share one transaction, so they are committed together
		// at endTransaction.
		db.beginTransaction();
		//drop the former table
		db.execSQL("DROP TABLE " + tableNameFormer);
		//create new table
		table.loadTable(db, tableName);
		//insert the rows in list
		for (int i = list.size(); i > 0; i--) {
			// i counts down from the list size to 1, and size - i counts up from 0. With three
			// rows, i = 3, 2, 1 reads indexes 0, 1, 2, so rows go in as they were read.
			table.insert(list.get(list.size() - i));
		}
		//过程执行成功，提交
		db.setTransactionSuccessful();
		// Commits because the transaction was marked successful just before.
		db.endTransaction();
	}
	
	void dropTable(String tableName){
		// Plain DROP TABLE with no IF EXISTS, so SQLite raises an error when the table is absent.
		db.execSQL("DROP TABLE "+ tableName);
	}
	
	/**
	 * 是否显示DB升级对话框<br>
	 */
	public void showUpdateDbDialog(boolean isShow) {
		MyLog.d(TAG, "showUpdateDbDialog: isShow="+isShow);
		// Any receiver has to match this action string and read the boolean under the
		// "IsShowUpdateDbDialog" key. Renaming either one here breaks that link.
		Intent intent = new Intent("weiyouActionUpdateDbDialog");
		intent.putExtra("IsShowUpdateDbDialog", isShow);
		mService.sendBroadcast(intent);
	}
	
	/**
	 * Moves multichats, groups and buddygrouprelation into tables prefixed "new", adding fields
	 * with fixed defaults. It then rebuilds fields in place. The three moves are each wrapped in a
	 * catch for SQLiteException, so a missing old table skips that move. The fields rebuild has no
	 * catch, so an error there propagates out of onUpgrade.
	 */
	void upgradeVersion1(){
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		
		//updating new 'multichats'(weiMultiChatsTable)
			weiMultiChatsTable = new MultiChatsTable(mService);
			// The target is loaded once before the old table is read. upgradeTable loads it again
			// after dropping the old table.
			weiMultiChatsTable.loadTable(db, "newmultichats");
			String qs = null;
			Cursor cur = null;
			try {
				qs = "select _id,subject,last_sms_id,notification,flag from multichats";
				
				cur = db.rawQuery(qs, null);
				// On an empty result moveToFirst fails and isAfterLast is already true, so no rows
				// are collected. upgradeTable still drops the old table and creates the new one
				// empty.
				cur.moveToFirst();
				while(!cur.isAfterLast()){
					ContentValues cv = new ContentValues();
					cv.put("_id",cur.getInt(0));
					cv.put("subject",cur.getString(1));
					// pinyin is computed from the subject text at migration time rather than
					// copied, since the old table has no such column.
					cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(cur.getString(1)));
					cv.put("last_sms_id",cur.getInt(2));
					cv.put("notification",cur.getInt(3));
					cv.put("flag",cur.getInt(4));
					cv.put("visible", 0);
					cv.put("saveflag", 0);
					// Every moved chat gets background_id 99, and visible and saveflag are both
					// set to 0.
					cv.put("background_id", 99);
					list.add(cv);//加入到list中
					cur.moveToNext();
				}
				cur.close();
				upgradeTable(list, weiMultiChatsTable, "newmultichats", "multichats");
				// The list is emptied so the next table's section starts with no rows from this
				// one. qs and cur are also reused by the later sections.
				list.clear();//清空集合
			} catch (SQLiteException e) {
				// old table may be missing; skip it
			}
		
		//updating new 'groups'(weiGroupsTable)
		    weiGroupsTable = new GroupsTable(mService);
		    weiGroupsTable.loadTable(db, "newgroups");
			try {
				qs = "select _id,groupname,flag from groups";
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while(!cur.isAfterLast()){
					ContentValues cv = new ContentValues();
					cv.put("_id",cur.getInt(0));
					cv.put("groupname",cur.getString(1));
					cv.put("flag",cur.getInt(2));
					// The new groupid column is filled with the string "0" for every existing
					// group.
					cv.put("groupid","0");//新字段groupid,默认为'0'
					list.add(cv);
					cur.moveToNext();
				}
				cur.close();
				upgradeTable(list, weiGroupsTable, "newgroups", "groups");
				list.clear();//清空集合
			} catch (SQLiteException e) {
				// old table may be missing; skip it
			}
		
	    	
	    //updating new 'buddygrouprelation'(weiBuddyGroupRelationTable)
		    weiBuddyGroupRelationTable = new BuddyGroupRelationTable(mService);
		    weiBuddyGroupRelationTable.loadTable(db, "newbuddygrouprelation");
			try {
				qs = "select buddyid,groupid from buddygrouprelation";
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while(!cur.isAfterLast()){
					ContentValues cv = new ContentValues();
					cv.put("buddyid",cur.getString(0));
					cv.put("groupid",cur.getString(1));
					list.add(cv);
					cur.moveToNext();
				}
				cur.close();
				// Relation rows keep both ids as strings, read by column position from the
				// two-column query.
				upgradeTable(list, weiBuddyGroupRelationTable, "newbuddygrouprelation", "buddygrouprelation");
				list.clear();//清空集合
			} catch (SQLiteException e) {
				// old table may be missing; skip it
			}
		//updating new 'fields'(fieldsTable)
			fieldsTable = new FieldsTable(mService);
			fieldsTable.loadTable(db, "fields");
			// fields is both the source and the target name. All nine columns are read into the
			// list before upgradeTable drops and reloads the table under the same name.
			qs = "select _id,package_id,mimetype,raw_contact_id,is_primary,is_super_primary,data_version,data1,data2 from fields";
			cur = db.rawQuery(qs, null);
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				ContentValues cv = new ContentValues();
				cv.put("_id",cur.getInt(0));
				cv.put("package_id",cur.getInt(1));
				cv.put("mimetype",cur.getString(2));
				cv.put("raw_contact_id",cur.getInt(3));
				cv.put("is_primary",cur.getInt(4));
				cv.put("is_super_primary",cur.getInt(5));
				cv.put("data_version",cur.getInt(6));
				cv.put("data1",cur.getString(7));
				cv.put("data2", cur.getString(8));
				list.add(cv);//加入到list中
				cur.moveToNext();
			}
			cur.close();
			upgradeTable(list, fieldsTable, "fields", "fields");
			
			list.clear();//清空集合
	}
	
	/**
	 * Rebuilds threads in place, keeping phoneno, last_sms_id and flag and giving every row
	 * background_id 99. A missing threads table is not caught here.
	 */
	void upgradeVersion2(){
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		weiThreadsTable = new ThreadsTable(mService);
		weiThreadsTable.loadTable(db, "threads");
		String qs = "select phoneno,last_sms_id,flag from threads";
		Cursor cur = db.rawQuery(qs, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("phoneno",cur.getString(0));
			cv.put("last_sms_id",cur.getInt(1));
			cv.put("flag",cur.getInt(2));
			cv.put("background_id",99);
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, weiThreadsTable, "threads", "threads");
		list.clear();//清空集合
	}
	
	/**
	 * upgradeVersion3
	 */
	private void upgradeVersion3() {
		//multisms
		MultiSmsTable weiMultiSmsTable = new MultiSmsTable(mService);
		// Rewrites message rows rather than rebuilding tables. For multisms and sms, the checksum
		// and mid values are set to empty strings with no where clause passed to update.
		weiMultiSmsTable.loadTable(db, "multisms");
		ContentValues cv = new ContentValues();
		cv.put("checksum", "");
		cv.put("mid", "");
		weiMultiSmsTable.update(cv, null, null);
		
		//sms
		SmsTable weiSmsTable = new SmsTable(mService);
		weiSmsTable.loadTable(db, "sms");
		// cv is cleared before reuse so the values for sms are not mixed with those already
		// applied to multisms.
		cv.clear();
		cv.put("mid", "");
		cv.put("checksum", "");
		weiSmsTable.update(cv, null, null);
		
		//newfavs
		cv.clear();
		cv.put("signature", "");
		FavoritesTable favsTable = new FavoritesTable(mService);
		favsTable.loadTable(db, "newfavs");
		favsTable.update(cv, null, null);
		
		//nicksearch
		FavoritesTable nickSearchTable = new FavoritesTable(mService);
		// nicksearch is handled through a FavoritesTable object, so it is loaded with that class's
		// definition under the name "nicksearch".
		nickSearchTable.loadTable(db, "nicksearch");
		nickSearchTable.update(cv, null, null);
	}
	
	/**
	 * upgradeVersion4
	 */
	private void upgradeVersion4() {
		// Rebuilds newmultichats in place, carrying over columns 0 to 7, recomputing pinyin from
		// the subject and adding privacy 0 to every row.
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		//newmultichats
		weiMultiChatsTable = new MultiChatsTable(mService);
		weiMultiChatsTable.loadTable(db, "newmultichats");
		String queryString = "select _id,subject,last_sms_id,notification,flag,visible,saveflag," +
				"background_id,background_path from newmultichats";
		Cursor cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id",cur.getInt(0));
			cv.put("subject",cur.getString(1));
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(cur.getString(1)));
			cv.put("last_sms_id",cur.getInt(2));
			cv.put("notification",cur.getInt(3));
			cv.put("flag",cur.getInt(4));
			cv.put("visible",cur.getInt(5));
			cv.put("saveflag",cur.getInt(6));
			cv.put("background_id", cur.getInt(7));
			cv.put("privacy", 0);

			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, weiMultiChatsTable, "newmultichats", "newmultichats");
	}
	
	
	/**
	 * upgradeVersion5
	 */
	private void upgradeVersion5() {
		//multinotify 删除原有表的数据
		multiNotifyTable = new MultiNotifyTable(mService);
		multiNotifyTable.loadTable(db, "multinotify");
		// Clears multinotify instead of migrating it, so no notification rows carry past this
		// step.
		multiNotifyTable.delete(null, null);
	}

	/**
	 * upgradeVersion6
	 */
	private void upgradeVersion6() {
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		//poitopicmultichats
		PoiTopicMultiChatsTable poiTopicMultiChatsTable = new PoiTopicMultiChatsTable(mService);
		poiTopicMultiChatsTable.loadTable(db, "poitopicmultichats");
		// select * is read by column index, so the indexes below assume the old table's column
		// order. Column 2 holds the old pinyin; it is not copied and is recomputed from the
		// subject instead.
		String queryString = "select *  from poitopicmultichats";
		Cursor cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id",cur.getInt(0));
			cv.put("subject",cur.getString(1));
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(cur.getString(1)));
			cv.put("last_sms_id",cur.getInt(3));
			cv.put("notification",cur.getInt(4));
			cv.put("flag",cur.getInt(5));
			cv.put("visible",cur.getInt(6));
			cv.put("saveflag",cur.getInt(7));
			cv.put("background_id", cur.getInt(8));
			cv.put("background_path", cur.getString(9));
			cv.put("owner_id", cur.getString(10));
			cv.put("privacy", cur.getInt(11));
			cv.put("ads_url", cur.getString(12));
			cv.put("me_in",cur.getInt(13));
			cv.put("type",cur.getInt(14));
			cv.put("signature",cur.getString(15));
			cv.put("avatarurl",cur.getString(16));
			cv.put("location_id",cur.getString(17));
			cv.put("member_count",cur.getInt(18));
			cv.put("time",cur.getInt(19));
			cv.put("poigroupid",cur.getInt(20));
			cv.put("apply_state",cur.getInt(22));
			cv.put("max_member_count",cur.getInt(23));
			// Column 21 holds the old state value. A 5 becomes state 0 with modification 1, and a
			// 6 becomes state 0 with modification 2. Any other value puts neither key, leaving
			// both columns to the recreated table. For example, a row whose column 21 holds 6 is
			// inserted with state 0 and modification 2.
			if(cur.getInt(21) == 5) {
				cv.put("state", 0);
				cv.put("modification", 1);
			} else if(cur.getInt(21) == 6) {
				cv.put("state", 0);
				cv.put("modification", 2);
			}
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, poiTopicMultiChatsTable, "poitopicmultichats", "poitopicmultichats");
	}
	
	/**
	 * upgradeVersion7
	 */
	private void upgradeVersion7() {
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		favoriteExtendsTable = new FavoriteExtendsTable(mService);
		favoriteExtendsTable.loadTable(db,"favoritesExtends");
		// Rebuilds favoritesExtends in place by column position. industry is read as an integer
		// and the other descriptive fields as strings.
		String queryString = "select * from favoritesExtends";
		Cursor cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id", cur.getInt(0));
			cv.put("weiboid", cur.getString(1));
			cv.put("company", cur.getString(2));
			cv.put("career", cur.getString(3));
			cv.put("industry", cur.getInt(4));
			cv.put("interests", cur.getString(5));
			cv.put("school", cur.getString(6));
			cv.put("age", cur.getString(7));
			cv.put("constellation", cur.getString(8));
			cv.put("birthday", cur.getString(9));
			cv.put("flag", cur.getInt(10));
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, favoriteExtendsTable, "favoritesExtends", "favoritesExtends");
	}
	
	/**
	 * upgradeVersion8
	 */
	private void upgradeVersion8() {
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		
		// hotqunrelationtable is cleared, not migrated.
		this.hotGroupRelationTable = new HotGroupRelationTable(mService);
		this.hotGroupRelationTable.loadTable(db, "hotqunrelationtable");
		this.hotGroupRelationTable.delete(null, null);
		
		this.groupSearchListTable = new GroupSearchTable(mService);
		this.groupSearchListTable.loadTable(db, "groupsearchlist");
		//groupsearchlist
		String queryStringSearchGroup = "select * from groupsearchlist";
		Cursor cur = db.rawQuery(queryStringSearchGroup, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			// Only the first column of each groupsearchlist row survives the rebuild, stored as
			// groupid and read as an integer.
			cv.put("groupid", cur.getInt(0));
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, this.groupSearchListTable, "groupsearchlist", "groupsearchlist");
		
		//poitopicmultichats
		poiTopicMultiChatsTable = new PoiTopicMultiChatsTable(mService);
		poiTopicMultiChatsTable.loadTable(db, "poitopicmultichats");
		String queryString = "select * from poitopicmultichats";
		// cur is reused for the second table. This copy keeps the stored pinyin and the state
		// column as they are, and adds modification from column 24. It is unlike upgradeVersion6,
		// which recomputed pinyin and remapped state.
		cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id",cur.getInt(0));
			cv.put("subject",cur.getString(1));
			cv.put("pinyin", cur.getString(2));
			cv.put("last_sms_id",cur.getInt(3));
			cv.put("notification",cur.getInt(4));
			cv.put("flag",cur.getInt(5));
			cv.put("visible",cur.getInt(6));
			cv.put("saveflag",cur.getInt(7));
			cv.put("background_id", cur.getInt(8));
			cv.put("background_path", cur.getString(9));
			cv.put("owner_id", cur.getString(10));
			cv.put("privacy", cur.getInt(11));
			cv.put("ads_url", cur.getString(12));
			cv.put("me_in",cur.getInt(13));
			cv.put("type",cur.getInt(14));
			cv.put("signature",cur.getString(15));
			cv.put("avatarurl",cur.getString(16));
			cv.put("location_id",cur.getString(17));
			cv.put("member_count",cur.getInt(18));
			cv.put("time",cur.getInt(19));
			cv.put("poigroupid",cur.getInt(20));
			cv.put("state",cur.getInt(21));
			cv.put("apply_state",cur.getInt(22));
			cv.put("max_member_count",cur.getInt(23));
			cv.put("modification",cur.getInt(24));
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, poiTopicMultiChatsTable, "poitopicmultichats", "poitopicmultichats");
	}
	
	/**
	 * upgradeVersion9
	 */
	private void upgradeVersion9() {
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		
		this.poiTopicMembersRelationTable = new BuddyMultiChatsRelationTable(mService);
		this.poiTopicMembersRelationTable.loadTable(db, "poitopicmembersrelation");
		
		// Rebuilds the relation table in place from its first two columns, both read as integers,
		// as buddyid and chatsid.
		String queryStringGroupRelation = "select * from poitopicmembersrelation";
		Cursor cur = db.rawQuery(queryStringGroupRelation, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("buddyid", cur.getInt(0));
			cv.put("chatsid", cur.getInt(1));

			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, this.poiTopicMembersRelationTable, "poitopicmembersrelation", "poitopicmembersrelation");
		
		list.clear();
	}
	
	/**
	 * Runs for stored versions below 10. It rebuilds multinotify in place from nine columns read
	 * by position, with date read as a long.
	 */
	private void upgradeVersion11() {
		List<ContentValues> list = new ArrayList<ContentValues>();
		this.multiNotifyTable = new MultiNotifyTable(mService);
		this.multiNotifyTable.loadTable(db, "multinotify");
		String queryStringSearchGroup = "select * from multinotify";
		Cursor cur = db.rawQuery(queryStringSearchGroup, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id", cur.getInt(0));
			cv.put("groupid", cur.getString(1));
			cv.put("buddyid", cur.getString(2));
			cv.put("date", cur.getLong(3));
			cv.put("read", cur.getInt(4));
			cv.put("status", cur.getInt(5));
			cv.put("type", cur.getInt(6));
			cv.put("body", cur.getString(7));
			cv.put("flag", cur.getInt(8));
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		MyLog.d(TAG, "update 11");
		upgradeTable(list, this.multiNotifyTable, "multinotify", "multinotify");
		// After the rebuild, multinotify is loaded once more through a fresh table object that
		// nothing else in this method uses.
		MultiNotifyTable tmpMultiNotifyTable = new MultiNotifyTable(mService);
		tmpMultiNotifyTable.loadTable(db, "multinotify");
		list.clear();
	}
	
	/**
	 * Runs for stored versions below 9. It first rebuilds poitopicmultichats, newmultichats and
	 * threads with a freshly counted unread_count per row. It then copies each of four message
	 * tables, poitopicsms, peripherysms, multisms and sms, out to the scratch table, drops the
	 * original, loads it again and copies the rows back. Each of those four copies runs in its own
	 * transaction.
	 */
	private void upgradeVersion10() {
		List<ContentValues> list = new ArrayList<ContentValues>();//设置用来存放改变后的多条记录的list
		//poitopicmultichats
		PoiTopicMultiChatsTable poiTopicMultiChatsTable = new PoiTopicMultiChatsTable(mService);
		poiTopicMultiChatsTable.loadTable(db, "poitopicmultichats");
		String queryString = "select * from poitopicmultichats";
		Cursor cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id",cur.getInt(0));
			cv.put("subject",cur.getString(1));
			// pinyin is recomputed from the subject, and column 2 is skipped. Columns 3 to 26 are
			// then read by position, with column 21 left out.
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(cur.getString(1)));
			cv.put("last_sms_id",cur.getInt(3));
			cv.put("notification",cur.getInt(4));
			cv.put("flag",cur.getInt(5));
			cv.put("visible",cur.getInt(6));
			cv.put("saveflag",cur.getInt(7));
			cv.put("background_id", cur.getInt(8));
			cv.put("background_path", cur.getString(9));
			cv.put("owner_id", cur.getString(10));
			cv.put("privacy", cur.getInt(11));
			cv.put("ads_url", cur.getString(12));
			cv.put("me_in",cur.getInt(13));
			cv.put("type",cur.getInt(14));
			cv.put("signature",cur.getString(15));
			cv.put("avatarurl",cur.getString(16));
			cv.put("location_id",cur.getString(17));
			cv.put("member_count",cur.getInt(18));
			cv.put("time",cur.getInt(19));
			cv.put("poigroupid",cur.getInt(20));
			cv.put("apply_state",cur.getInt(22));
			cv.put("max_member_count",cur.getInt(23));
			cv.put("modification",cur.getInt(24));
			cv.put("reason",cur.getString(25));
			cv.put("reason_type",cur.getInt(26));
			
			// Read in order, the pieces form a query counting poitopicsms rows with read=0,
			// type=1, flag other than 16, and address equal to this chat's _id. The id is written
			// into the SQL text as a number. For example, a chat with _id 42 that has two such
			// rows gets unread_count 2.
			StringBuffer queryUnreadCountBuffer = StringUtil.composeStringBuffer(
					"select count(*) as total from ",
					"poitopicsms",
					" where ",
					"read",
					"=0 and ",
					"type",
					"=",
					1,
					" AND ",
					"flag",
					"!=",
					16,
					" AND ",
					"address",
					"=",
					cur.getInt(0));
			Cursor cursor = db.rawQuery(queryUnreadCountBuffer.toString(), null);
			// count(*) always returns exactly one row, so this normally sets unread_count,
			// including 0 for a chat with no matching rows.
			if(cursor.moveToFirst()){
				cv.put("unread_count",cursor.getInt(0));
			}
			cursor.close();
			
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, poiTopicMultiChatsTable, "poitopicmultichats", "poitopicmultichats");
		list.clear();
		
		
		
		//newmultichats
		MultiChatsTable weiMultiChatsTable = new MultiChatsTable(mService);
		weiMultiChatsTable.loadTable(db, "newmultichats");
		queryString = "select * from newmultichats";
		cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("_id",cur.getInt(0));
			cv.put("subject",cur.getString(1));
			// newmultichats rows keep columns 3 to 13 by position and get the same unread count,
			// taken here from multisms.
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(cur.getString(1)));
			cv.put("last_sms_id",cur.getInt(3));
			cv.put("notification",cur.getInt(4));
			cv.put("flag",cur.getInt(5));
			cv.put("visible",cur.getInt(6));
			cv.put("saveflag",cur.getInt(7));
			cv.put("background_id", cur.getInt(8));
			cv.put("background_path", cur.getString(9));
			cv.put("owner_id", cur.getString(10));
			cv.put("privacy", cur.getInt(11));
			cv.put("ads_url", cur.getString(12));
			cv.put("me_in",cur.getInt(13));
			
			StringBuffer queryUnreadCountBuffer = StringUtil.composeStringBuffer(
					"select count(*) as total from ",
					"multisms",
					" where ",
					"read",
					"=0 and ",
					"type",
					"=",
					1,
					" AND ",
					"flag",
					"!=",
					16,
					" AND ",
					"address",
					"=",
					cur.getInt(0));
			Cursor cursor = db.rawQuery(queryUnreadCountBuffer.toString(), null);
			if(cursor.moveToFirst()){
				cv.put("unread_count",cursor.getInt(0));
			}
			cursor.close();
			
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, weiMultiChatsTable, "newmultichats", "newmultichats");
		list.clear();
		
		
		//ThreadsTable
		ThreadsTable weiThreadsTable = new ThreadsTable(mService);
		weiThreadsTable.loadTable(db, "threads");
		queryString = "select * from threads";
		cur = db.rawQuery(queryString, null);
		cur.moveToFirst();
		while(!cur.isAfterLast()){
			ContentValues cv = new ContentValues();
			cv.put("phoneno",cur.getString(0));
			cv.put("last_sms_id",cur.getInt(1));
			cv.put("flag",cur.getInt(2));
			cv.put("background_id",cur.getInt(3));
			cv.put("background_path",cur.getString(4));
			
			// For threads the address is the phoneno string. It is passed as a bound argument
			// through the "?" placeholder instead of being written into the SQL text.
			StringBuffer queryUnreadCountBuffer = StringUtil.composeStringBuffer(
					"select count(*) as total from ",
					"sms",
					" where ",
					"read",
					"=0 and ",
					"type",
					"=",
					1,
					" AND ",
					"flag",
					"!=",
					16,
					" AND ",
					"address",
					"=",
					"?");
			Cursor cursor = db.rawQuery(queryUnreadCountBuffer.toString(), new String[]{cur.getString(0)});
			if(cursor.moveToFirst()){
				cv.put("unread_count",cursor.getInt(0));
			}
			cursor.close();
			
			list.add(cv);//加入到list中
			cur.moveToNext();
		}
		cur.close();
		upgradeTable(list, weiThreadsTable, "threads", "threads");
		
		
		// postion is the OFFSET of the next page. count is overwritten after every page and drives
		// the do-while exit, so its starting value of 100 is never tested.
		int count = 100, postion = 0;
		//poitopicsms
		MultiSmsTable poiTopicSmsTable = new MultiSmsTable(mService);
		poiTopicSmsTable.loadTable(db, "poitopicsms");
		MultiSmsTable tempPoiTopicSmsTable = new MultiSmsTable(mService);
		// The scratch table is loaded with the MultiSmsTable definition before the transaction
		// starts, so it can receive rows in the message layout.
		tempPoiTopicSmsTable.loadTable(db, TABLE_TEMP);
		// The copy out, the drop, the reload and the copy back share one transaction. An exception
		// skips setTransactionSuccessful, so endTransaction in the finally rolls the table back to
		// its original state.
		db.beginTransaction();
		try {
			do {
				// Rows are read 100 at a time through LIMIT and OFFSET, so no more than one page
				// is held in a cursor at once.
				String qs = "select * from poitopicsms LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					// 22 columns are read by position. date and readtime are read as longs, and
					// checksum is read as an integer.
					cv.put("readtime", cur.getLong(21));
					
					//insert to temporary table
					tempPoiTopicSmsTable.insert(cv);
					//go to the next row
					cur.moveToNext();
				}
				cur.close();
				// Paging continues while a page comes back full. With 250 rows the pages hold 100,
				// 100 and 50, and the third page ends the loop. With exactly 200 rows, a third
				// query returns 0 rows and then stops.
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			// The original is dropped only after every row has been copied out. It is then loaded
			// again by name before the copy back.
			db.execSQL("DROP TABLE poitopicsms");
			//create new table
			poiTopicSmsTable.loadTable(db, "poitopicsms");
			// The offset is reset so the copy back starts at the first scratch row.
			postion = 0;
			do {
				String qs = "select * from " + TABLE_TEMP + " LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to new table
					poiTopicSmsTable.insert(cv);
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			// Dropping the scratch table inside the transaction frees the name for the next
			// table's copy.
			db.execSQL("DROP TABLE " + TABLE_TEMP);
			
			/* 过程执行成功，提交 */
			db.setTransactionSuccessful(); 
		} finally {
			db.endTransaction(); 
		}			

		//peripherysms
		MultiSmsTable peripherySmsTable = new MultiSmsTable(mService);
		// peripherysms goes through the same paged copy as poitopicsms, using the MultiSmsTable
		// definition for both the table and the scratch table.
		peripherySmsTable.loadTable(db, "peripherysms");
		MultiSmsTable tempPeripherySmsTable = new MultiSmsTable(mService);
		tempPeripherySmsTable.loadTable(db, TABLE_TEMP);
		
		postion = 0;
		/* 执行多个SQL语句，开启事务*/
		db.beginTransaction();
		try {
			do {
				String qs = "select * from peripherysms LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to temporary table
					tempPeripherySmsTable.insert(cv);
					//go to the next row
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE peripherysms");
			//create new table
			peripherySmsTable.loadTable(db, "peripherysms");
			postion = 0;
			do {
				String qs = "select * from " + TABLE_TEMP + " LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to new table
					peripherySmsTable.insert(cv);
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE " + TABLE_TEMP);
			
			db.setTransactionSuccessful(); //过程执行成功，提交
		} finally {
			db.endTransaction(); //结束事务
		}			

		//multisms
		MultiSmsTable weiMultiSmsTable = new MultiSmsTable(mService);
		// multisms uses the same paged copy as the two tables before it.
		weiMultiSmsTable.loadTable(db, "multisms");
		MultiSmsTable tempWeiMultiSmsTable = new MultiSmsTable(mService);
		tempWeiMultiSmsTable.loadTable(db, TABLE_TEMP);
		
		postion = 0;
		db.beginTransaction();
		try {
			do {
				String qs = "select * from multisms LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to temporary table
					tempWeiMultiSmsTable.insert(cv);
					//go to the next row
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE multisms");
			//create new table
			weiMultiSmsTable.loadTable(db, "multisms");
			postion = 0;
			do {
				String qs = "select * from " + TABLE_TEMP + " LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to new table
					weiMultiSmsTable.insert(cv);
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE " + TABLE_TEMP);
			
			db.setTransactionSuccessful(); //过程执行成功，提交
		} finally {
			db.endTransaction(); //结束事务
		}			
		
		//sms
		SmsTable weiSmsTable = new SmsTable(mService);
		// sms uses SmsTable for both itself and the scratch table, so the scratch table is loaded
		// with that definition for this copy.
		weiSmsTable.loadTable(db, "sms");
		SmsTable tempWeiSmsTable = new SmsTable(mService);
		tempWeiSmsTable.loadTable(db, TABLE_TEMP);
		
		postion = 0;
		db.beginTransaction();
		try {
			do {
				String qs = "select * from sms LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to temporary table
					tempWeiSmsTable.insert(cv);
					//go to the next row
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE sms");
			//create new table
			weiSmsTable.loadTable(db, "sms");
			postion = 0;
			do {
				String qs = "select * from " + TABLE_TEMP + " LIMIT 100 OFFSET " + Integer.toString(postion);
				cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("address", cur.getString(1));
					cv.put("size", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("protocol", cur.getInt(4));
					cv.put("read", cur.getInt(5));
					cv.put("status", cur.getInt(6));
					cv.put("type", cur.getInt(7));
					cv.put("source", cur.getInt(8));
					cv.put("subject", cur.getString(9));
					cv.put("body", cur.getString(10));
					cv.put("thumbnail", cur.getInt(11));
					cv.put("duration", cur.getString(12));
					cv.put("checksum", cur.getInt(13));
					cv.put("rawId", cur.getInt(14));
					cv.put("global_id", cur.getString(15));
					cv.put("mid", cur.getString(16));
					cv.put("sender", cur.getString(17));
					cv.put("flag", cur.getInt(18));
					cv.put("is_pack", cur.getInt(19));
					cv.put("priority", cur.getInt(20));
					cv.put("readtime", cur.getLong(21));
					
					//insert to new table
					weiSmsTable.insert(cv);
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE " + TABLE_TEMP);
			
			db.setTransactionSuccessful(); //过程执行成功，提交
		} finally {
			db.endTransaction(); //结束事务
		}			
		
		MyLog.d(TAG, "update finish");
	}
	
	/**
	 * Runs for stored versions below 11. It copies multinotify, now read with ten columns
	 * including category at position 9, out to the scratch table in pages of 100. It then drops
	 * and reloads multinotify and copies the rows back, all in one transaction.
	 */
	private void upgradeVersion12() {
		MultiNotifyTable tmpMultiNotifyTable = new MultiNotifyTable(mService);
		tmpMultiNotifyTable.loadTable(db,TABLE_TEMP);
		int count = 100, postion = 0;
		db.beginTransaction();
		try {
			do {
				String qs = "select * from multinotify LIMIT 100 OFFSET " + Integer.toString(postion);
				Cursor cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("groupid", cur.getString(1));
					cv.put("buddyid", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("read", cur.getInt(4));
					cv.put("status", cur.getInt(5));
					cv.put("type", cur.getInt(6));
					cv.put("body", cur.getString(7));
					cv.put("flag", cur.getInt(8));
					cv.put("category", cur.getString(9));
					tmpMultiNotifyTable.insert(cv);
					//go to the next row
					cur.moveToNext();
				}
				// Here the page size is taken before the cursor is closed, and the offset is then
				// advanced by that size. A page of fewer than 100 rows ends the copy out.
				count = cur.getCount();
				cur.close();
				postion += count;
			} while (count >= 100);
			db.execSQL("DROP TABLE multinotify");
			// A new table object loads multinotify after the drop, and the rows from the scratch
			// table are inserted through it.
			MultiNotifyTable multiNotifyTable = new MultiNotifyTable(mService);
			multiNotifyTable.loadTable(db, "multinotify");
			postion = 0;
			do {
				String qs = "select * from " + TABLE_TEMP + " LIMIT 100 OFFSET " + Integer.toString(postion);
				Cursor cur = db.rawQuery(qs, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					ContentValues cv = new ContentValues();
					cv.put("_id", cur.getInt(0));
					cv.put("groupid", cur.getString(1));
					cv.put("buddyid", cur.getString(2));
					cv.put("date", cur.getLong(3));
					cv.put("read", cur.getInt(4));
					cv.put("status", cur.getInt(5));
					cv.put("type", cur.getInt(6));
					cv.put("body", cur.getString(7));
					cv.put("flag", cur.getInt(8));
					cv.put("category", cur.getString(9));
					multiNotifyTable.insert(cv);
					cur.moveToNext();
				}
				cur.close();
				count = cur.getCount();
				postion += cur.getCount();
			} while (count >= 100);
			db.execSQL("DROP TABLE " + TABLE_TEMP);
			// Marking success here commits the drop, the reload and both copies together at
			// endTransaction.
			db.setTransactionSuccessful(); //过程执行成功，提交
		} finally {
			db.endTransaction(); //结束事务
		}			
		
		// Called only after the transaction block finishes without an exception; an exception from
		// the block propagates past this call.
		FileUtil.createAllNoMediaFile();
	}
	
	
}
