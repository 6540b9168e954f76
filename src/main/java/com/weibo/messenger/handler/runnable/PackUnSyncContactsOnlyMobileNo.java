/*
 * Gathers the unsynced contacts of one priority, keeps those with a mobile number, and mirrors
 * each into weiMobileFavsTable. It packs their numbers into a ContentValues packet with ActionType
 * 86 and queues it for upload. run calls packWithPriority, which reads the unsynced rows and
 * queries their fields, then calls buildHashMap and packageContacts in that order. Each step
 * relies on fields filled by the one before: mFldCur, mContactMap, whereUnsyncIds and mPacket.
 * When there is nothing to send, it broadcasts the finish action instead of queuing.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.weibo.messenger.contacts.UnsyncContactNewOnlyMobileNo;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PackUnSyncContactsOnlyMobileNo implements Runnable {
	private static final String TAG = "PackUnSyncContactsOnlyMobileNo";

	/**
	 * Packet byte limit: the request's packetSize times 1000, so packetSize 4 gives 4000.
	 */
	protected int mPacketSize = 0;

	protected int mPriority = 0;

	protected WeiyouService mService = null;

	protected ContentValues mResult = null;

	private ContentValues mPacket = null;

	private Cursor mFldCur = null;

	private HashMap<Long, UnsyncContactNewOnlyMobileNo> mContactMap = null;

	private int mTotal = 0;

	private long time1 = 0L;
	
	/**
	 * Grows into "0 or _id = a or _id = b ..." so packageContacts can mark the selected unsynced
	 * rows as packed; the leading 0 keeps the first "or" valid SQL.
	 */
	private String whereUnsyncIds = "0";
	
	private SharedPreferences mRunnings;

	public PackUnSyncContactsOnlyMobileNo(ContentValues res, Context ct) {
		mResult = res;
		mService = (WeiyouService) ct;
		mRunnings = mService.getSharedPreferences("PerfRunningInfo",0);
		// getAsInteger is unboxed here, so a request without packetSize throws from the
		// constructor.
		mPacketSize  = (mResult.getAsInteger("packetSize"))*1000;
		mPriority = 6;
	}

	/**
	 * start调用时的代码块
	 */
	@Override
	public void run() {
		MyLog.d(TAG, "PackUnSyncContacts - run()!");
		packWithPriority(mPriority);
	}

	/**
	 * 取得所有未上传的联系人信息，并按照包大小打包成数据包
	 */
	private void packWithPriority(int prio) {
		mService.getRefresher().sendStatus2View(12);
		try {
			time1 = new Date().getTime();
			// The packet starts as a copy of the request values, so the request's keys travel
			// along with the contact items.
			mPacket = new ContentValues(mResult);
			String selection = "priority=?";
			String[] selectionArgs = { Integer.toString(prio) };
			String orderBy = "_id ASC";
			Cursor acur = mService.getAllTables().unSyncContactsTable.query( null,selection, selectionArgs, orderBy);
			mTotal = acur.getCount();
			// With no unsynced rows at this priority, the finish broadcast goes out without the
			// just_finish_upload extra and no packet is queued.
			if (mTotal == 0) {
				acur.close();
				Intent intent = new Intent("weiyouActionGetContactsFavsListFnish");
				mService.sendBroadcast(intent);
				return;
			} else {
				String where = "0 ";
				// 拼出sql的where语句部分
				if (acur.moveToFirst()) {
					// At most 998 ids join each OR chain; with 3000 rows, only the first 998 reach
					// the fields query and whereUnsyncIds.
					for (int i = 0; i < mTotal && i <998; i++) {
						String id = acur.getString(acur.getColumnIndex("_id"));
						where = new StringBuilder(String.valueOf(where)).append(" or raw_contact_id = ").append(id).toString();
						String whereUnsyncIds = this.whereUnsyncIds;
						this.whereUnsyncIds = new StringBuilder(String.valueOf(whereUnsyncIds)).append(" or _id = ").append(id).toString();
						acur.moveToNext();
					}
				}
				
				// Fetches every fields row of the chosen raw_contact_ids, in _id order, for
				// buildHashMap to scan.
				String sql = "select * from fields f where " + where + " order by _id asc";
				mFldCur = mService.getAllTables().fieldsTable.getAdapter().rawQuery(sql, null);
				MyLog.d(TAG, "Time cost for start building unsync contacts is: "
										+ (new Date().getTime() - time1) / 1000.0);
				// buildHashMap rewinds acur to its first row, so acur must stay open until it
				// returns.
				buildHashMap(acur);
				MyLog.d(TAG, "Time cost for building unsync contacts is: "+ (new Date().getTime() - time1) / 1000.0);
				acur.close();
				MyLog.d(TAG, "The mobile numbers' count for uploading is"+ mContactMap.size());
				// Rows existed but none had an accepted mobile number: the finish broadcast
				// carries just_finish_upload, and isMobileContactsNull is stored as false.
				if(mContactMap.size()==0){
					Intent intent = new Intent("weiyouActionGetContactsFavsListFnish");
					intent.putExtra("just_finish_upload", true);
					mService.mRunnings = mService.getSharedPreferences(
							"PerfRunningInfo", 0);
					mService.sendBroadcast(intent);
					mService.mRunnings.edit().putBoolean("isMobileContactsNull", false).commit();
					return;
				}
				
				packageContacts();

				MyLog.d(TAG, "Time cost for geting unsync contacts is: "+ (new Date().getTime() - time1) / 1000.0);
				// The packet is queued at the same priority it was read with, and weiyouDataPost
				// is then broadcast.
				mService.addToPriorityQueue(this.mPacket, prio);
				mService.sendBroadcast(new Intent("weiyouDataPost"));
			}

		} catch (Throwable t) {
			MyLog.e(TAG, "packWithPriority", t);
		} finally {
			// mFldCur is closed here on every path, while acur is closed only on the normal paths
			// above.
			if (this.mFldCur != null) {
				this.mFldCur.close();
			}
		}
	}

	/**
	 * 为待上传的Contact建立HashMap
	 * 
	 * @param acur
	 */
	private void buildHashMap(Cursor acur) {

		// The first pass wraps every unsynced row of acur, keyed by _id. The second pass walks
		// mFldCur and moves a contact into mContactMap only when its flag is neither 4 nor 0 and
		// checkHasMobileNo accepts the current field row.
		int count = acur.getCount();

		HashMap<Long, UnsyncContactNewOnlyMobileNo> mContactMapTemp = new HashMap<Long, UnsyncContactNewOnlyMobileNo>();
		mContactMap = new HashMap<Long, UnsyncContactNewOnlyMobileNo>();

		long nkey = 0L;
		// 初始化HashMap<Long, UnsyncContact>，key为联系人表里contact的ID-即"_id"
		if (acur.moveToFirst()) {
			for (int i = 0; i < count; i++) {
				nkey = acur.getLong(acur.getColumnIndex("_id"));
				mContactMapTemp.put(nkey,
						new UnsyncContactNewOnlyMobileNo(acur,mService));
				acur.moveToNext();
			}
		}
		MyLog.d("PackUnSyncContactsOnlyMobileNo",
				"Time cost for initial UnsyncContactNewOnlyMobileNo is: "
						+ (new Date().getTime() - time1) / 1000.0);

		if (mFldCur.moveToFirst()) {
			do {
				nkey = mFldCur.getLong(mFldCur
						.getColumnIndex("raw_contact_id"));
				// Field rows whose raw_contact_id is not among the unsynced contacts are skipped.
				if (mContactMapTemp.containsKey(nkey)) {
					UnsyncContactNewOnlyMobileNo ucnomn = mContactMapTemp.get(nkey);
					if ((ucnomn.getFlag() == 4)
							|| (ucnomn.getFlag() == 0)) {
						// 已删除联系人，对应的fields不用管
						MyLog.d(TAG, "del");
					} else if (ucnomn.checkHasMobileNo(mFldCur,mService)) {
						// A contact accepted on several field rows is put again with the same
						// object, so each contact appears once.
						mContactMap.put(nkey, ucnomn);
						Cursor phoneCur;
						// The phone-book mirror runs only when isMobileContactsNull has been
						// stored as false; if the key is absent, the default true skips it.
						if (!mRunnings.getBoolean("isMobileContactsNull", true)) {
							// Queries this contact's system phone rows, using nkey as contact_id,
							// and for each phone row its display name.
							phoneCur = mService.getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[] { "_id" },
									"contact_id = "+ nkey, null, null);
							long localId = -1;
							if (phoneCur != null) {
								if (phoneCur.moveToFirst()) {
									do {
										localId = phoneCur.getLong(0);
										String name = "";
										Cursor contactCur = mService.getContentResolver().query(
														ContactsContract.Contacts.CONTENT_URI,new String[] { "display_name" },
														"_id = "+ nkey,null, null);
										if (contactCur != null) {
											if (contactCur
													.moveToFirst()) {
												do {
													name = contactCur.getString(contactCur.getColumnIndex("display_name"));
													ContentValues cv = new ContentValues();
													cv.put("_id",localId);
													cv.put("phoneno",ucnomn.content
																					.getAsString("FldContent"));
													cv.put("contactname",name);
													cv.put("pinyin",new StringBuilder(
																					String.valueOf(HanziToPinyin
																							.getInstance()
																							.getPinyin(name)))
																					.append(name)
																					.toString());
													cv.put("avatarlocalfile",ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,nkey).toString());
													// Upsert order: match on the phone row _id first,
													// then on the phone number (dropping _id so the
													// existing key stays), otherwise insert with an
													// empty weiboid and the contact id as category.
													if (mService.getAllTables().weiMobileFavsTable
															.isBaseColumnsIDExist(localId)) {
														mService.getAllTables().weiMobileFavsTable.update(cv,
																"_id=?",
																new String[] { String
																		.valueOf(localId) });
													} else if(mService.getAllTables().weiMobileFavsTable
															.isTelephoneExist(ucnomn.content.getAsString("FldContent"))){
														cv.remove("_id");
														mService
														.getAllTables().weiMobileFavsTable.update(
																cv,
														"phoneno=?",
														new String[] { ucnomn.content
																.getAsString("FldContent") });
													} else {
														cv.put(
																"weiboid",
																"");
														cv.put("category",
																nkey);
														mService.getAllTables().weiMobileFavsTable.insert(cv);
													}
												} while (contactCur
														.moveToNext());
											}
											contactCur.close();
										}
									} while (phoneCur.moveToNext());

								}
								phoneCur.close();
							}
						}
					}
				}
			} while (mFldCur.moveToNext());
		}
		MyLog.d("PackUnSyncContactsOnlyMobileNo",
				"Time cost for prepare real UnsyncContactNewOnlyMobileNo is: "
						+ (new Date().getTime() - time1) / 1000.0);
	}

	/**
	 * 拼出数据包
	 */
	private void packageContacts() throws IOException {

		// Adds numbers as ContactItem0, ContactItem1, ... while the running size (each number's
		// bytes plus one) stays under mPacketSize. With a limit of 4000 and 11-digit numbers (12
		// each), 333 fit, since the 334th brings the size to 4008.
		int size = 0;
		int count = 0;
		String where = "_id=0 ";

		// HashMap iteration order is unspecified, so which contacts fit into a full packet does
		// not follow _id order.
		for (Map.Entry<Long, UnsyncContactNewOnlyMobileNo> econ : mContactMap
				.entrySet()) {
			UnsyncContactNewOnlyMobileNo uscon = econ.getValue();
			String mobileNumber = uscon.content
					.getAsString("FldContent");
			long lid = uscon.getLocalId();
			int length = mobileNumber.getBytes().length + 1;
			size += length;
			// The number that reaches the limit is left out and the loop stops, but its length
			// stays counted in size.
			if (size >= mPacketSize) {
				break;
			} else {
				mPacket
						.put("ContactItem"
								+ count, mobileNumber);
			}
			where = new StringBuilder(String.valueOf(where)).append(
					" OR _id=").append(String.valueOf(lid)).toString();
			count++;
		}

		ContentValues pcv = new ContentValues();
		pcv.put("is_pack", 1);
		// If every contact fit, all selected unsynced rows (whereUnsyncIds) are marked packed;
		// otherwise only the rows matching the packed contacts' local ids are.
		if (size < mPacketSize && count < 998)
			mService.getAllTables().unSyncContactsTable.update(pcv,
					whereUnsyncIds, null);
		else
			mService.getAllTables().unSyncContactsTable.update(pcv, where,
					null);
		// Count equals the number of ContactItem keys written above.
		mPacket.put("IfSingleContact", false);
		mPacket.put("Count", count);
		mPacket.put("ActionType", 86);
	}

}
