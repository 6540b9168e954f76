/*
 * Finds phone contacts that must be uploaded by comparing the device contacts provider with the
 * app's own snapshot tables, then signals the result by broadcast. run queries four sources sorted
 * by ascending id: raw contacts, the last-sync table, the unsync table, and phone and name data
 * rows. It then merges these sorted cursors. unsyncDiff prunes pending rows that no longer match
 * the device, and syncDiff records added, removed and changed contacts against the last-sync
 * snapshot. Finally, run either releases the sync lock with a finish broadcast or sends a pack
 * broadcast carrying the priority.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

import java.util.Date;

/**
 * 该类用于获取待同步的手机通信录。
 */
public class GetUnSyncContactsNewApi implements Runnable {
	private final static String TAG = "GetUnSyncContactsNewApi";
	public static String ACCOUNT_NAME = "pcsc";
	/**
	 * Device phone and name data rows ordered by raw contact id then row id; shared by syncDiff
	 * and its helpers, which rely on its position carrying over between calls, and closed in run's
	 * finally block.
	 */
	private Cursor mFldCur = null;
	/**
	 * Stored copy of the field rows from fieldsTable with the same ordering as mFldCur, compared
	 * against it in fieldsEqual.
	 */
	private Cursor mLastFldCur = null;
	protected int mPriority = 0;
	protected boolean mIsBindCheck = false;// 是否为登陆时的首次检测
	protected WeiyouService mService = null;

	/**
	 * The context is cast straight to WeiyouService, so any other context type throws here; the
	 * priority is always set to 6.
	 */
	public GetUnSyncContactsNewApi(int cmd, Context ct, boolean isBindCheck) {
		mService = (WeiyouService) ct;
		if (!isBindCheck && !WeiyouService.isOnline()) {
		}
		mPriority = 6;
		mIsBindCheck = isBindCheck;
	}

	@Override
	public void run() {
		try {
			mService.mUserInfo.edit().putInt("user_addlist", 1).commit();
			long time_a = new Date().getTime();

			String orderBy = Data._ID + " ASC";
			// 从mobile content provider中同步联系人
			String where = RawContacts.DELETED + "=?";

			Cursor ctaCur = mService.getContentResolver().query(
					RawContacts.CONTENT_URI, null, where, new String[] { "0" },
					orderBy);

			Cursor lastCur = mService.getAllTables().lastSyncContactsTable
					.query(null, null, null, orderBy);
			Cursor unSyncCur = mService.getAllTables().unSyncContactsTable
					.query(null, null, null, orderBy);
			// 从字段provider中获得数据
			orderBy = Data.RAW_CONTACT_ID + " ASC " + "," + Data._ID + " ASC ";
			mFldCur = mService.getContentResolver().query(
					Data.CONTENT_URI,
					new String[] { Data.MIMETYPE, Data._ID,
							Data.RAW_CONTACT_ID, Data.DATA1, Data.DATA2 },
					"(" + Data.MIMETYPE + "=\""
							+ Phone.CONTENT_ITEM_TYPE + "\" ) OR "
							+ Data.MIMETYPE + "=\""
							+ StructuredName.CONTENT_ITEM_TYPE + "\"", null,
					orderBy);
			mLastFldCur = mService.getAllTables().fieldsTable.query(null, null,
					null, orderBy);
			// Both field cursors start on their first row; fieldsEqual and the move helpers
			// continue from wherever the previous contact left them.
			mFldCur.moveToFirst();
			mLastFldCur.moveToFirst();
			MyLog.d(TAG, "catCur count " + ctaCur.getCount());

			ContentValues cv = new ContentValues();
			// Every pending unsync row has is_pack reset to 0 before the comparison runs.
			cv.put("is_pack", 0);
			mService.getAllTables().unSyncContactsTable.update(cv, null, null);

			// With no device contacts, the unsync table is emptied, then each contact in the last
			// snapshot is queued as deleted and removed from the snapshot.
			if (ctaCur.getCount() == 0) {
				mService.getAllTables().unSyncContactsTable.deleteContact(null,
						null);
				if (lastCur.getCount() == 0) {
				} else {
					if (lastCur.moveToFirst()) {
						do {
							mService.getAllTables().unSyncContactsTable
									.insertDeletedContact(lastCur, mPriority);
							mService.getAllTables().lastSyncContactsTable
									.deleteContact(lastCur);
						} while (lastCur.moveToNext());
					}
				}
			} else {
				// Pending unsync rows are checked against the device first, before the snapshot
				// comparison adds new rows to the unsync table.
				if (unSyncCur.getCount() == 0) {
				} else {
					if (ctaCur.moveToFirst() && unSyncCur.moveToFirst())
						unsyncDiff(ctaCur, unSyncCur);
				}
				// With an empty snapshot, only the bind check records anything. It copies every
				// device contact into the unsync and last-sync tables and rebuilds fieldsTable
				// from mFldCur, all inside one transaction.
				if (lastCur.getCount() == 0) {
					if (ctaCur.moveToFirst()) {
						MyLog.d(TAG, "enter in the case lastCur is null");
						if (mIsBindCheck) {
							try {
								mService.getAllTables().db.beginTransaction();

								do {
									// 1.插入到未同步表和最后表中
									long lid = ctaCur.getLong(ctaCur
											.getColumnIndex(Data._ID));

									mService.getAllTables().unSyncContactsTable
											.insertContact(lid, mPriority,
													0, "");
									mService.getAllTables().lastSyncContactsTable
											.insertContact(lid, mPriority,
													0, "");
								} while (ctaCur.moveToNext());

								MyLog.d(TAG, "copy fields!");
								// 替换fieldsTable中的数据
								mService.getAllTables().fieldsTable.delete(
										null, null);
								do {
									mService.getAllTables().fieldsTable
											.copyRow(mFldCur);
								} while (mFldCur.moveToNext());

								MyLog.d(TAG, "leave the loop");
								mService.getAllTables().db
										.setTransactionSuccessful();
							} finally {
								mService.getAllTables().db.endTransaction();
							}

						}
					}
				} else {
					// Both cursors must have a first row before the merge, because syncDiff reads
					// the current row of each immediately.
					if (ctaCur.moveToFirst() && lastCur.moveToFirst())
						syncDiff(ctaCur, lastCur);
				}
			}
			ctaCur.close();
			lastCur.close();
			unSyncCur.close();
			long time_b = new Date().getTime();

			MyLog.d(TAG, "Time cost for geting unsync contacts is: "
					+ (time_b - time_a) / 1000.0);
			// When offline, the lock is released and the finish broadcast is sent without the pack
			// step.
			if (!WeiyouService.isOnline()) {
				MyLog.w(TAG, "Client is off line!");
				mService.getShortPost().releaseSyncContactsLock();
				mService.sendBroadcast(new Intent(
						"weiyouActionGetContactsFavsListFnish"));
				return;
			}

			// With no pending rows, the finish broadcast carries just_finish_upload and
			// isMobileContactsNull is stored as false; otherwise packing is requested at this
			// runnable's priority.
			if (mService.getAllTables().unSyncContactsTable.getRowCount() == 0) {
				MyLog.w(TAG, "no contacts need to be synchronized!");
				mService.getShortPost().releaseSyncContactsLock();
				Intent intent = new Intent(
						"weiyouActionGetContactsFavsListFnish");
				intent.putExtra("just_finish_upload", true);
				mService.mRunnings = mService.getSharedPreferences(
						"PerfRunningInfo", 0);
				mService.sendBroadcast(intent);
				mService.mRunnings.edit()
						.putBoolean("isMobileContactsNull", false)
						.commit();
			} else {
				Intent ptent = new Intent("weiyouPackContacts");
				ptent.putExtra("priority", mPriority);
				mService.sendBroadcast(ptent);
			}
		} catch (Throwable t) {
			// Any failure still releases the sync lock before logging; the field cursors are
			// closed in finally on every path.
			mService.getShortPost().releaseSyncContactsLock();
			MyLog.e(TAG, "run", t);
		} finally {
			if (mFldCur != null) {
				mFldCur.close();
			}
			if (mLastFldCur != null) {
				mLastFldCur.close();
			}
		}
	}

	/**
	 * 检测插入的联系人ID 是否同时存在 deleteContact 表和 ContactDeleted Table 中
	 * @param aCur
	 * @param unSyncCur
	 */
	private void unsyncDiff(Cursor aCur, Cursor unSyncCur) {
		// Merge walk over two cursors ascending by _ID, where aExist and bExist say whether the
		// device cursor and the unsync cursor still have a current row.
		boolean aExist = true;
		boolean bExist = true;
		while (aExist || bExist) {
			// Once the device cursor is exhausted, each remaining unsync row with a non-zero flag
			// is removed from the unsync, last-sync and fields tables.
			if (!aExist && bExist) {
				do {
					if (unSyncCur.getInt(unSyncCur
							.getColumnIndex("flag")) != 0) {
						long lid = unSyncCur.getLong(unSyncCur
								.getColumnIndex(Data._ID));
						mService.getAllTables().unSyncContactsTable
								.deleteContact(lid);
						mService.getAllTables().lastSyncContactsTable
								.deleteContact(lid);
						mService.getAllTables().fieldsTable
								.deleteFieldsFromContactsId(lid);
					}
				} while (unSyncCur.moveToNext());
				break;
			}
			// If the unsync cursor runs out first, the remaining device contacts need no action
			// here.
			if (aExist && !bExist) {
				break;
			}
			int aId,bId,deleted,flag;
			aId  = aCur.getInt(aCur
					.getColumnIndex(Data._ID));
			bId = unSyncCur.getInt(unSyncCur
					.getColumnIndex(Data._ID));
			deleted = aCur.getInt(aCur
					.getColumnIndex(RawContacts.DELETED));
			flag = unSyncCur.getInt(unSyncCur
					.getColumnIndex("flag"));
			// Example with device ids 3 and 5 and unsync ids 4 and 5. At 3 against 4, the device
			// cursor advances. At 5 against 4, unsync row 4 has no device match and is removed if
			// its flag is non-zero. At 5 against 5, a device row marked deleted whose flag is
			// neither 0 nor 4 gets its unsync flag changed to deleted.
			if (aId > bId) {
				if (flag != 0) {
					mService.getAllTables().unSyncContactsTable
							.deleteContact(bId);
					mService.getAllTables().lastSyncContactsTable
							.deleteContact(bId);
					mService.getAllTables().fieldsTable
							.deleteFieldsFromContactsId(bId);
				}
				bExist = unSyncCur.moveToNext();
			} else if (aId < bId) {
				aExist = aCur.moveToNext();
			} else {
				if (deleted == 1 && flag!=0 && flag!=4) {
					mService.getAllTables().unSyncContactsTable
							.changeRowFlagToDel(bId);
					mService.getAllTables().lastSyncContactsTable
							.deleteContact(bId);
					mService.getAllTables().fieldsTable
							.deleteFieldsFromContactsId(bId);
				}
				aExist = aCur.moveToNext();
				bExist = unSyncCur.moveToNext();
			}
			if (!aExist && !bExist)
				break;
		}
	}

	/**
	 * 和weiyou本地数据库通信录表比较，将差异更新到schedule 中的表中^-^
	 * 
	 * @param ctaCur
	 * @param lastCur
	 */
	private void syncDiff(Cursor ctaCur, Cursor lastCur) {
		MyLog.d(TAG, "GetUnSyncContacts - syncDiff(ctaCur, lastCur)");

		// Same merge walk as unsyncDiff but against the last-sync snapshot. Ids only in the
		// snapshot become deletions, ids only on the device become inserts, and matching ids are
		// queued again when their fields differ.
		boolean aExist = true;
		boolean bExist = true;
		while (aExist || bExist) {
			if (!aExist && bExist) {
				do {
					syncDeletedContact(lastCur.getLong(lastCur.getColumnIndex(Data._ID)));
				} while (lastCur.moveToNext());
				break;
			}
			if (aExist && !bExist) {
				do {
					long lid = ctaCur.getLong(ctaCur
							.getColumnIndex(Data._ID));
					int deleted = ctaCur
							.getInt(ctaCur
									.getColumnIndex(RawContacts.DELETED));
					if (deleted == 0) {
						syncInsertedContact(lid);
					}
				} while (ctaCur.moveToNext());
				break;
			}

			long aId = ctaCur.getLong(ctaCur.getColumnIndex(Data._ID));
			long bId = lastCur.getLong(lastCur.getColumnIndex(Data._ID));
			int deleted = ctaCur.getInt(ctaCur
					.getColumnIndex(RawContacts.DELETED));
			// Example with device ids 2 and 4 and snapshot ids 3 and 4. Step 2 against 3 inserts
			// contact 2. Step 4 against 3 deletes contact 3. Step 4 against 4 compares the fields
			// of contact 4.
			if (aId < bId) {
				if (deleted == 0) {
					syncInsertedContact(aId);
				}
				aExist = ctaCur.moveToNext();
			} else if (aId > bId) {
				syncDeletedContact(bId);
				bExist = lastCur.moveToNext();
			} else {
				if (deleted == 1) {
					syncDeletedContact(aId);
				} else if (!fieldsEqual(aId, mFldCur, mLastFldCur)) {
					// 1. 删除原来的unsync fields
					mService.getAllTables().fieldsTable
							.deleteFieldsFromContactsId(aId);
					// 2. 移动mFldCur到 长度为aId
					// 的联系人的第一个字段. 查询结果为空不报错
					moveToFirst(aId, mFldCur);
					// 2.5如果新的名字字段为空，则什么也不做
					if (checkNameNotNull(aId, mFldCur))
						// 3. 将联系人加入unsync table
						mService.getAllTables().unSyncContactsTable
								.insertUpdatedContact("", aId, mPriority,
										0);
					// 4. 移动mFldCur回最初位置aID
					moveToFirst(aId, mFldCur);
					// 5. 插入联系人所有字段到fieldTable
					mService.getAllTables().fieldsTable.insertFields(aId,
							mFldCur);
				}
				// Both cursors advance together on a match, whether or not anything was changed.
				aExist = ctaCur.moveToNext();
				bExist = lastCur.moveToNext();
			}
			if (!aExist && !bExist)
				break;
		}
	}

	/**
	 * Always adds the contact to the snapshot, then queues it and copies its fields.
	 * moveToContactPosition finds the contact's data rows and moveToFirst rewinds to the contact's
	 * first row before insertFields reads from there.
	 */
	private void syncInsertedContact(long lid) {
		// 将联系人加入last_sync_table里
		mService.getAllTables().lastSyncContactsTable.insertContact(lid,
				mPriority, 0, "");
		// 移动到字段provider中相应联系人的位置 判断名字不为空后将联系人加入unsync table
		moveToContactPosition(lid, mFldCur);
		if (checkNameNotNull(lid, mFldCur)) {
			mService.getAllTables().unSyncContactsTable.insertContact(lid,
					mPriority, 0, "");
			// 移动到结果顶端，插入联系人字段到fieldTable
			moveToFirst(lid, mFldCur);
			mService.getAllTables().fieldsTable.insertFields(lid, mFldCur);
		}
	}

	/**
	 * Always returns true, so every candidate contact is queued.
	 */
	private boolean checkNameNotNull(long lid, Cursor mFldCur) {
		return true;
	}

	/**
	 * Queues the id as a deleted contact in the unsync table and removes it from the snapshot.
	 */
	private void syncDeletedContact(long bId) {
		mService.getAllTables().unSyncContactsTable.insertDeletedContact(bId,
				mPriority);
		mService.getAllTables().lastSyncContactsTable.deleteContact(bId);
	}

	/**
	 * 对比两个cursor中的字段
	 * 
	 * @param aId
	 * @param aCur
	 * @param bCur
	 * @return false if not , otherwise return true;
	 */
	// cursor 初始 foreign key 从小到大
	private boolean fieldsEqual(long aId, Cursor aCur, Cursor bCur) {
		// 移动到相应联系人
		if ((aCur.isAfterLast() && bCur.isAfterLast())) {
			// When both field cursors are already past their last row, the contact counts as
			// unchanged and the method returns true.
			MyLog.d(TAG, "both have no fields");
		} else {
			// Both cursors are placed on aId's first data row and then walked in step. Each pair
			// must match in row id, mimetype and the first two data columns. The result is false
			// on a mismatch, when one side runs out of aId's rows first, or when positioning
			// fails, and true when both sides end together.
			if (moveToContactPosition(aId, aCur)
					&& moveToContactPosition(aId, bCur)) {
				boolean aExist, bExist;
				aExist = (aId == aCur.getLong(aCur
						.getColumnIndex(Data.RAW_CONTACT_ID)));
				bExist = (aId == bCur.getLong(bCur
						.getColumnIndex(Data.RAW_CONTACT_ID)));
				while (true) {
					if (aExist && bExist) {
						if (compareData(aCur, bCur)) {
							boolean aE = aCur.moveToNext();
							boolean bE = bCur.moveToNext();
							aExist = aE;
							bExist = bE;
							if (aE) {
								aExist = (aId == aCur
										.getLong(aCur
												.getColumnIndex(Data.RAW_CONTACT_ID)));
							}
							if (bE) {
								bExist = (aId == bCur
										.getLong(bCur
												.getColumnIndex(Data.RAW_CONTACT_ID)));
							}
						} else {
							MyLog.d(TAG, "return false 292 with cid " + aId);
							return false;
						}
					} else if ((aExist && !bExist) || (!aExist && bExist)) {
						MyLog.d(TAG, "return false 311");
						return false;
					} else
						return true;
				}
			} else {
				MyLog.d(TAG, "return false 383 with cid " + aId);
				return false;
			}
		}
		return true;
	}

	/**
	 * Rows are equal when their data row ids match and the mimetype, data1 and data2 all compare
	 * equal under StringUtil.equalsIgnoreWS.
	 */
	private boolean compareData(Cursor aCur, Cursor bCur) {
		String mimeType = aCur.getString(aCur
				.getColumnIndex(Data.MIMETYPE));
		if (aCur.getInt(aCur.getColumnIndex(Data._ID)) != bCur
				.getInt(bCur.getColumnIndex(Data._ID))) {
			MyLog.d(TAG, "return false 316");
			return false;
		}
		if (!StringUtil.equalsIgnoreWS(mimeType, bCur.getString(bCur
				.getColumnIndex(Data.MIMETYPE)))) {
			MyLog.d(TAG, "return false 320");
			return false;
		}
		if (StringUtil.equalsIgnoreWS(aCur.getString(aCur
				.getColumnIndex(Data.DATA1)), bCur.getString(bCur
				.getColumnIndex(Data.DATA1)))
				&& StringUtil.equalsIgnoreWS(aCur.getString(aCur
						.getColumnIndex(Data.DATA2)), bCur.getString(bCur
						.getColumnIndex(Data.DATA2)))) {
			return true;
		}
		return false;
	}

	/**
	 * Rewinds to the first row and scans forward until the raw contact id is at least aId. With
	 * ids 1, 1, 3, 7 and aId 3 it stops on the third row; with aId 9 it runs off the end and
	 * returns false. An empty cursor or an exception also gives false, and a first row already
	 * above aId returns true.
	 */
	private boolean moveToContactPosition(long aId, Cursor cur) {
		boolean result = true;
		try {
			if (cur.isAfterLast())
				cur.moveToPrevious();
			Long id = 0L;
			if (cur.moveToFirst())
				id = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
			if (id != aId) {
				if (id > aId) {
					cur.moveToFirst();
					id = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
				}
				if (id < aId) {
					do {
						if (!cur.moveToNext()) {
							MyLog.e(TAG, "Move cursor to contact position error!");
							return false;
						}
					} while (cur.getLong(cur
							.getColumnIndex(Data.RAW_CONTACT_ID)) < aId);
				}
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The cursor is stepped back from its current row while the raw contact id is at least
	 * aId, then moved forward one row. Failures are only logged.
	 */
	private void moveToFirst(long aId, Cursor cur) {
		try {
			if (cur.isAfterLast())
				cur.moveToPrevious();
			Long id = 0L;
			// When the cursor is before the first row, id stays 0 and the loop is skipped, so the
			// cursor only moves forward one row.
			if (!cur.isBeforeFirst() && !cur.isAfterLast()) {
				id = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
			}
			// Example with ids 1, 3, 3, 7, the cursor on the second 3 and aId 3. The loop steps
			// back to the row holding 1, and the final step forward lands on the first 3. If
			// stepping back fails at the start, the method returns without that final step.
			while (id >= aId) {
				if (!cur.moveToPrevious()) {
					MyLog.e(TAG, "Move cursor already to first error!");
					return;
				}
				id = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
			}
			cur.moveToNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
