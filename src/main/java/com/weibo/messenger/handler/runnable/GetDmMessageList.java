/*
 * Imports one page of direct messages for a conversation from the JSON in mResult into the SMS
 * table, all inside one database transaction. Each message becomes a ContentValues row whose body
 * depends on how many attachments it has. The row is inserted when its global_id is new, and
 * otherwise may update the stored row. New rows of protocols 1, 3 and 4 also start a thumbnail
 * download. After the loop, broadcasts tell listeners to refresh and, for a named conversation,
 * report the message count and whether this was a "more" page.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDmMessageList extends UpdateRunnable implements Runnable{

	private static final String TAG = "GetDmMessgeList";
	/**
	 * The cmd argument is ignored; only the context and the result values reach the superclass.
	 */
	public GetDmMessageList(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		// Returns before any transaction is opened, so the finally block that ends the transaction
		// is not reached on this path.
		if (mService.getAllTables()==null||mService.getAllTables().db==null) return;
		String chatnumber = StringUtil.parseNull(mResult.getAsString("SmsAddress"));
		int messagecount = -1;
		Boolean isMore = mResult.getAsBoolean("ismore");
		boolean isOfflineMsg = StringUtil.parseNull(mResult.getAsBoolean("OfflineMsg"),false);
		try {
			mService.getAllTables().db.beginTransaction();
			MyLog.d(TAG,"chatnumber "+chatnumber+" "+isMore);
			// On a first page (not a "more" load) for a named conversation, the thread row for
			// that address gets flag 8 before any message is written.
			if(chatnumber.length()>0 && !isMore){
				ContentValues cv = new ContentValues();
				cv.put("flag",8);
				int updateCount = mService.getAllTables().weiThreadsTable.update(cv, "phoneno=?", new String[]{chatnumber});
				MyLog.d(TAG,"update result "+updateCount);
			}

			String jsonStr = mResult.getAsString("direct_messages");
			MyLog.d(TAG,jsonStr);
			JSONObject jsobject = new JSONObject(jsonStr);
			// Returning here still runs the finally block, which broadcasts with messagecount
			// still -1. The transaction ends without being marked successful, so the flag update
			// above is rolled back.
			if (jsobject.isNull("direct_messages")) return;
			JSONArray jarray = jsobject.getJSONArray("direct_messages");
			messagecount = jarray.length();
			MyLog.d(TAG,"messagecount "+messagecount);
			// Walks the array from last to first. Each item has its own try, so one malformed
			// message is logged and skipped without stopping the others.
			for(int i=messagecount-1;i>=0;i--){
				try{
					JSONObject message = jarray.getJSONObject(i);

					long gid = message.getLong("id");
					// created_at is in seconds and the row stores milliseconds, e.g. 1700 becomes
					// 1700000.
					long timestamp = message.getLong("created_at")*1000;
					String body = message.getString("text");
					int read = StringUtil.getJsonInt(message, "read");
					String number = message.getString("sender_id");
					String protocol = message.isNull("type")? "" : message.getString("type");
					String thumbnail="";

					int type;
					// A message sent by the own account gets type 2, any other gets type 1. The
					// address is then switched to the recipient, so the row is always keyed by the
					// other party.
					if (number.equals(XmsConn.getWeiboId(mService)))
						type = 2;
					else
						type = 1;
					int proto = Sms.getProtocol(protocol);
					String name="";
					if (number.equals(XmsConn.getWeiboId(mService))){
						number = message.getString("recipient_id");
					}
					JSONArray attrinfos = message.isNull("att_infos") ? new JSONArray() : message.getJSONArray("att_infos");
					
					name = message.isNull("name") ? "" : message.getString("name");
					ContentValues cv = new ContentValues();
					switch(attrinfos.length()){
					case 0:
						cv.put("body", body);
						break;
					case 1: {
						JSONObject attr = attrinfos.getJSONObject(0);
						String fid = attr.getString("fid");
						long size = attr.getLong("size");
						String sha1 = attr.getString("sha1");

						name = attr.getString("name");
						thumbnail = StringUtil.getJsonString(attr, "thumbnail");

						cv.put("flag", 4);
						cv.put("mid", sha1);
						cv.put("checksum", fid);
						// For offline messages, the attachment's own type replaces the protocol
						// taken from the message.
						if(isOfflineMsg) {
							protocol = attr.getString("type");
							proto = Sms.getProtocol(protocol);
						}
						// Protocol 10000 stores an HTML download link built from the file URL plus
						// fid; other protocols store just the attachment name.
						cv.put("body",proto==10000?
								Sms.getDownloadHtml(UploadConn.getDM_GET_FILE_URL(mService)+fid, name, size):name);
						cv.put("subject", body);
						cv.put("size", size);
						cv.put("thumbnail", thumbnail);
						break;
					}
					default: {
						// Two or more attachments always give protocol 10000, with one download
						// link per attachment joined by <br/>.
						proto=10000;
						StringBuilder strBuilder = new StringBuilder("");
						for(int k=0;k<attrinfos.length();k++){
							JSONObject item = attrinfos.getJSONObject(k);
							name = item.getString("name");
							String fid = item.getString("fid");
							long size = item.getLong("size");
							if(k>0)
								strBuilder.append("<br/>");
							strBuilder.append(Sms.getDownloadHtml(UploadConn.getDM_GET_FILE_URL(mService)+fid, name, size));
						}
						cv.put("body", strBuilder.toString());
						break;
					}
					}

					cv.put("address", number);
					cv.put("global_id", gid);
					cv.put("date", timestamp);
					cv.put("type", type);
					// Direction decides these: a sent message gets source 1 and read 0, a received
					// one gets source 0 and read 1.
					cv.put("source", type==2?1:0);
					cv.put("read",type==2?0:1);
					// Offline messages take read from the server's read field (1 means read, any
					// other value unread) and carry local_id as rawId. Protocol 2 sets flag 128,
					// replacing a flag 4 put earlier.
					if(isOfflineMsg){
						long localid = StringUtil.getJsonLong(message,"local_id");
						cv.put("rawId",localid);
						if(read != 1)
							cv.put("read",0);
						else
							cv.put("read",1);
						if(proto==2)
							cv.put("flag",128);
							
						MyLog.d(TAG, "OfflineMsg local id "+localid);
					}
					cv.put("protocol", proto);
					MyLog.d(TAG,"gid "+gid+" body "+body+" protocol "+protocol+" proto "+proto+" name "+name+" isOfflineMsg "+isOfflineMsg);
					Cursor cur =  mService.getAllTables().weiSmsTable.query(new String[]{"protocol"},"global_id=?",
						new String[]{Long.toString(gid)},null);
					long smsid = 0;
					// A gid of 0 is always inserted, even if rows with global_id 0 exist.
					if(cur.getCount()==0||gid == 0){
						smsid = mService.getAllTables().insertOneSmsForThread(cv);
					}
					else if(cur.moveToFirst() && cur.getInt(0)!=5){
						// existing messages are refreshed unless stored with protocol 5
						mService.getAllTables().weiSmsTable.update(cv, "global_id=?",new String[]{Long.toString(gid)});
					}
					cur.close();
					// smsid stays 0 when a row was updated or skipped, so downloads start only for
					// newly inserted rows.
					if((proto == 1||proto == 4||proto == 3) && smsid > 0){
						ContentValues packet = new ContentValues();
						packet.put("ActionType",46);
						packet.put("thumb", thumbnail);
						packet.put("SmsId",smsid);
						packet.put("SmsAddress", number);
						packet.put("SessionID", XmsConn.getSessionId(mService));
						packet.put("priority", 6);
						mService.getConnectionController().launchDownloader(packet);
					}
				}catch(Exception iteme){
					MyLog.e(TAG,"Get Message Item failed",iteme);
				}
			}

			// Per-item failures are swallowed above, so they do not prevent the commit; only an
			// error outside the loop does.
			mService.getAllTables().db.setTransactionSuccessful();
		}
		catch(Throwable t){
			MyLog.e(TAG, "run", t);
		}finally {
			mService.sendBroadcast(new Intent("weiyouActionRefreshMessage"));
			if(chatnumber.length()>0){
				Intent intent = new Intent("weiyouActionLoadMoreConversation");
				// Count is -1 when the array was never read.
				intent.putExtra("Count", messagecount);
				intent.putExtra("ismore", isMore);
				mService.sendBroadcast(intent);
			}
			// The broadcasts above are sent before the transaction is committed or rolled back
			// here.
			mService.getAllTables().db.endTransaction();
		}
	}

}
