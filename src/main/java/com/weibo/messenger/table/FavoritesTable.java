/*
 * Keeps favorite and contact rows in one SQLite table, keyed by weiboid, _id or phoneno. loadTable
 * must run first, because it sets the db and tableName fields that every other method uses.
 * initForMobileFavs fills the table from the phone's contacts, and copyRowFromAnotherFavorites
 * copies rows in from another table. The remaining methods look rows up by weiboid, _id or
 * phoneno, count unread rows, and bulk-set the isfriend or isblack flags. In the lookups, a value
 * of 0 in isfriend, isweibo or friend is the matching state, which is the opposite of the schema
 * default of 1 for isfriend and isweibo.
 */
package com.weibo.messenger.table;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class FavoritesTable extends AbstractTable {
    private static final String TAG = "FavoritesTable";
    
    protected FavoritesTable(Context ct) {
        super(ct);
    }
    
    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        // _id has no PRIMARY KEY or UNIQUE constraint, so two rows may share an _id. The NOT NULL
        // defaults give isweibo 1, isfriend 1, isblack 0 and verifiedtype -1 whenever an insert
        // leaves them out.
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ tableName
                + " (_id INTEGER,"
                + "name TEXT,"
                + "pinyin TEXT,"
                + "weiboid TEXT,"
                + "nick TEXT,"
                + "accountid INTEGER,"
                + "phoneno TEXT,"
                + "signature TEXT,"
                + "status INTEGER,"
                + "statustext TEXT,"
                + "gender INTEGER,"
                + "address TEXT,"
                + "intro TEXT,"
                + "avatarurl TEXT,"
                + "avatarlocalfile TEXT,"
                + "friend INTEGER,"
                + "verified INTEGER,"
                + "verifiedtype INTEGER NOT NULL DEFAULT -1,"
                + "verifiedreason TEXT,"
                + "isweibo INTEGER NOT NULL DEFAULT 1, "
                + "isfriend INTEGER NOT NULL DEFAULT 1, "
                + "isblack INTEGER NOT NULL DEFAULT 0, "
                + "category INTEGER, "
                + "remark TEXT, "
                + "needconfirm INTEGER, "
                + "contactname TEXT, "
                + "note TEXT,"
                + "type INTEGER, "
                + "time INTEGER, "
                + "read INTEGER, "
                + "prefmobile INTEGER, "
                + "flag INTEGER);");
    }
    
    @Override
    public int update(ContentValues cv, String selection, String[] selectionArgs) {
        // Passes straight through to the database with this table's name and returns the number of
        // rows changed; the bulk flag setters rely on that count for their logs.
        return db.update(tableName, cv, selection, selectionArgs);
    }
    
    public Cursor getWeiUserInfo(String weiboid) {
        // Returns every column of the rows with this weiboid; the caller owns the cursor and must
        // close it.
        return db.rawQuery("select * from "
                + tableName + " where weiboid=?",
                new String[] { weiboid });
    }
    
    public void setWeiFavsIsFriend(int isFriend) {
        ContentValues cv = new ContentValues();
        cv.put("isfriend", isFriend);
        // Only rows whose isfriend differs from the new value are touched, so the logged count is
        // the number of real changes. For example, rows with isfriend 0, 1, 0 and isFriend=1 give
        // a count of 2. NULL cannot occur here because the column is NOT NULL.
        String whereClause = "isfriend!=?";
        String[] whereArgs = new String[] {Integer.toString(isFriend)};
        int count = update(cv, whereClause, whereArgs);
        MyLog.d(TAG, "set not friend count : " + count);
    }
    
    public void needClear() {
        // The table is emptied only when UIUtil reports search page index 1; on any other page the
        // rows already stored are kept.
        if (UIUtil.getSearchNickPageIndex(mService) == 1) {
            delete(null, null);
        }
    }
    
    public void initForMobileFavs(ContentResolver cr) {

        // clear all mobile favs and rebuild them from the phone's contacts
        this.delete(null, null);
        // Reads every phone contact's display name and id, sorted by display name in locale order.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts._ID
                }, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String contactname = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contactid = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));

                    // Loads each contact's phone rows. The contact id is placed directly in the
                    // selection rather than bound as an argument.
                    Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {
                                    ContactsContract.CommonDataKinds.Phone._ID,
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactid, null, null);
                    if (phoneCursor != null) {
                        if (phoneCursor.moveToFirst()) {
                            do {
                                String phoneNumber = phoneCursor.getString(phoneCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Numbers are normalized before validation. An invalid number hits
                                // continue, which in a do-while still evaluates moveToNext, so the
                                // loop goes on to the next phone row.
                                phoneNumber = StringUtil.cellPhonePreprocess(phoneNumber);
                                if (!StringUtil.isValidPhoneNumber(phoneNumber)) {
                                    continue;
                                }
                                long phoneId = phoneCursor.getLong(phoneCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                                ContentValues cv = new ContentValues();
                                // _id is the phone data row id, not the contact id. A contact with
                                // two valid numbers therefore gives two rows that share the same
                                // contactname and category.
                                cv.put("_id", phoneId);
                                cv.put("phoneno", phoneNumber);
                                cv.put("contactname", contactname);
                                // The pinyin column holds the pinyin of the name followed by the
                                // name itself, so one column carries both forms.
                                cv.put("pinyin",
                                        "" + HanziToPinyin.getInstance().getPinyin(contactname)
                                                + contactname);
                                cv.put("weiboid", "");
                                // Stores the contact's content URI as a string. For example,
                                // contact id 42 gives the Contacts CONTENT_URI with /42 appended.
                                cv.put(
                                        "avatarlocalfile",
                                        ContentUris.withAppendedId(
                                                ContactsContract.Contacts.CONTENT_URI,
                                                Long.parseLong(contactid)).toString());
                                // category holds the phone contact id, which links the row back to
                                // its contact.
                                cv.put("category", contactid);
                                insert(cv);
                            } while (phoneCursor.moveToNext());
                        }
                        // Each phone cursor is closed inside the outer loop, so one cursor per
                        // contact is opened and released.
                        phoneCursor.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
    
    public boolean isBaseColumnsIDExist(long id) {
        Cursor cur = db.query(tableName, null, "_id=?",
                new String[] {String.valueOf(id)}, null, null, null);
        // Counts every row with this _id, so duplicate _id values still give true.
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }

    public boolean isWeiboIdExist(String weiboId) {
        Cursor cur = db.query(tableName, null, "weiboid=?",
                new String[] {weiboId}, null, null, null);
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }

    /**
     * The number is compared exactly, so it must be in the same form that cellPhonePreprocess
     * produced when the row was stored.
     */
    public boolean isTelephoneExist(String mobileNumber) {
        Cursor cur = db.query(tableName, null, "phoneno=?",
                new String[] {mobileNumber}, null, null, null);
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }
    
    public void setFriendForWeiboId(String weiboId) {
        // Reads this table's row for the weiboid.
        Cursor cur = db.query(tableName, null, "weiboid=?",
                new String[] {weiboId}, null, null, null);
        if (cur.getCount() == 0) {
            cur.close();
        }
        // Only the first matching row is checked. When its isfriend is nonzero, isfriend is set to
        // 0 for that weiboid in weiFavsTable, which is reached through mService and need not be
        // this instance. The log calls isfriend 0 becoming friends.
        if (cur.moveToFirst() && cur.getInt(cur.getColumnIndex("isfriend")) != 0) {
            ContentValues cv = new ContentValues();
            cv.put("isfriend", 0);
            int updateWeiFavsNum = mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] {
                weiboId  
            });
            if (updateWeiFavsNum > 0) {
                MyLog.d(TAG, "become friend with weiboId:" + weiboId);
            }
        }
        cur.close();
    }

    public void copyRowFromAnotherFavorites(String weiboId, String anotherTableName) {
        // Runs on the shared database from getAllTables and inserts into this table every row of
        // anotherTableName that has the given weiboid. The two column lists are in the same order.
        // phoneno is not listed, so copied rows get NULL phoneno. Both tables must have every
        // listed column.
        mService.getAllTables().db.execSQL("insert into " + this.tableName
                + " ( _id, name, "
                + "pinyin, weiboid, "
                + "nick, accountid, "
                + "signature, "
                + "status, statustext, "
                + "gender, address, "
                + "intro, avatarurl, "
                + "avatarlocalfile, friend, "
                + "verified, verifiedtype, "
                + "verifiedreason, isweibo, "
                + "isfriend, isblack, "
                + "category, remark, "
                + "needconfirm, "
                + "note,"
                + "type, time, "
                + "read, prefmobile, "
                + "flag,contactname"
                + " ) select _id, name, "
                + "pinyin, weiboid, "
                + "nick, accountid, "
                + "signature"
                + ", status, "
                + "statustext, gender, "
                + "address, intro, "
                + "avatarurl, avatarlocalfile"
                + ", friend, verified, "
                + "verifiedtype, verifiedreason"
                + ", isweibo, isfriend, "
                + "isblack, category, "
                + "remark, needconfirm, "
                + "note,"
                + "type, time, "
                + "read, prefmobile, "
                + "flag,contactname"
               + " from " + anotherTableName + " where weiboid = ?",
               new Object[] {weiboId});
    }
    
    public int getUnreadCount() {
        // Counts the rows whose read column equals DBConst.UNREAD by counting the cursor's rows;
        // no value is summed.
        Cursor cur = query(new String[] {"_id"}, "read"
                + "=?", new String[] {Integer.toString(DBConst.UNREAD)}, null);
        int count = cur.getCount();
        cur.close();
        return count;
    }
    
    public void setWeiFavsIsBlack(int isBlack) {
        ContentValues cv = new ContentValues();
        cv.put("isblack", isBlack);
        // Works like setWeiFavsIsFriend: only rows whose isblack differs are rewritten, and the
        // logged count is how many rows changed.
        String whereClause = "isblack!=?";
        String[] whereArgs = new String[] {Integer.toString(isBlack)};
        int count = update(cv, whereClause, whereArgs);
        MyLog.d(TAG, "set isblack count : " + count);
    }
 
    public int getIsBlack(String id) {
        int isBlack = 0;
        Cursor cur = query( new String[] {
            "isblack"
        }, "weiboid=?", new  String[]{id}, null);
        // Reads isblack from the first row with this weiboid; with no match the result stays 0.
        if(cur.moveToFirst()){
            isBlack = cur.getInt(0);
        }
        cur.close();
        return isBlack;
    }
    public boolean isFriend(String id){
        boolean isFriend = false;
        Cursor cur = query( new String[] {
            "weiboid"
        }, "weiboid=?" +" AND "+ "isfriend=?", new String[]{id,String.valueOf(0)},   null);
        if(cur.getCount() >0 )
        {
            isFriend=true;
        }
        cur.close();
        return isFriend;
    }
    public boolean isWeiyou(String id){
        boolean isFriend = false;
        Cursor cur = query( new String[] {
            "weiboid"
        }, "weiboid=?" +" AND "+ "isweibo=?", new String[]{id,String.valueOf(0)},   null);
        if(cur.getCount() >0 )
        {
            isFriend=true;
        }
        cur.close();
        return isFriend;
    }
    public boolean isWeiyouOrWeiboFans(String id) {
        boolean isFriend = false;
        // True when a row with this weiboid has isfriend 0 or friend 0. The parentheses keep the
        // OR inside the weiboid condition.
        Cursor cur = query(
                new String[] {
                    "weiboid"
                },
                "weiboid=?" + " AND " + "  ( "
                        + "isfriend=?" + " OR "
                        + "friend=?" + " )",
                new String[] {
                        id, String.valueOf(0), String.valueOf(0)
                }, null);
        if (cur.getCount() > 0) {
            isFriend = true;
        }
        cur.close();
        return isFriend;
    }
    public String getName(String id){
        String name = "";
        Cursor cur = query(new String[] {
                "nick"
        }, "weiboid=?", new String[] {
            id
        }, null);
        if(cur!=null){
            if(cur.moveToFirst()){
                // Returns the first matching row's nick. With no row the result is the empty
                // string, and a NULL nick gives null.
                name = cur.getString(0);
            }
            cur.close();
        }
        return name;
    }
    public int getWeiboFavsCount(){
        int count = 0;
        // Counts the rows with friend 0. An empty cursor leaves count at 0 whether or not
        // moveToFirst succeeds.
        Cursor cur = query(new String[]{"weiboid"}, "friend=?", new String[]{String.valueOf(0)}, null);
        if(cur!=null&&cur.moveToFirst()){
            count = cur.getCount();
        }
        if(cur!=null){
            cur.close();
        }
        return count;
    }
}
