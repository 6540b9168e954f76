/*
 * Stores a server reply of topic group messages in the POI topic multi-chat table, all within one
 * database transaction. run reads the JSON string from mResult and stops when "messages" is null
 * or "code" is non-zero. Otherwise it hands each array item to parseMucMessage with the READ
 * state. parseMucMessage is static and takes the service and read state as arguments. It skips a
 * global id that is already stored, builds the row by protocol, and for protocols 1, 3 and 4 asks
 * the connection controller to download the stored message.
 */
package com.weibo.messenger.handler.runnable;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({"ParserError","ParserError"})
public class GetTopicTenSms extends UpdateRunnable implements Runnable
{

	private final static String TAG = "GetTopicTenSms";

	public GetTopicTenSms(int cmd, ContentValues res, Context ct) {
		super(ct, res);

	}

	@Override
	public void run() {
		try{
			
			// The transaction begins before any parsing and the finally block always ends it; the
			// early returns skip setTransactionSuccessful, so the transaction ends unmarked.
			mService.getAllTables().db.beginTransaction();
			String jsonStr = mResult.getAsString("direct_messages");

			JSONObject jsobject = new JSONObject(jsonStr);

			if (jsobject.isNull("messages"))
				return;

			int code = jsobject.getInt("code");//错误代码

			if(code!=0)
				return ;

			JSONArray jarray = jsobject.getJSONArray("messages");			
			
			MyLog.d(TAG,"tensms"+jarray);
			
			int messagecount=jarray.length();
			MyLog.d(TAG,"messagecount "+messagecount);			
			
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jsonItem = jarray.getJSONObject(i);
				// parseMucMessage catches its own errors, so one bad item neither stops the loop
				// nor prevents the commit.
				parseMucMessage(jsonItem,mService,DBConst.READ);
			}
			mService.getAllTables().db.setTransactionSuccessful();
		} catch(Throwable t) {
			MyLog.e(TAG, "run", t);
		}finally{
			mService.getAllTables().db.endTransaction();
		}
	}
	public static void parseMucMessage(JSONObject jsonItem,WeiyouService mService,int read)  {
		try{
		ContentValues res = mService.jsonParser.parse(jsonItem,
				168);

		long mucid = res.getAsLong("MucId");

		long rawid = res.getAsLong("SmsRawId");

		long globalid = res.getAsLong("GlobalId");

		long date = res.getAsLong("SmsDate");

		String text = res.getAsString("text");

		String senderid = res.getAsString("SmsSender");

		String msgtype = res.getAsString("type");

		int smstype;

		String fid = "";

		String name = "";

		long size = 0L;

		String thumb = "";

		String sha1 = "";
		
		
		// A global id already present ends the method with no insert and no download, so repeated
		// replies do not duplicate rows.
		if (mService.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalid))
			return;

		// Only the attachment with suffix _0 is read, even when Count is above one; with Count
		// absent or zero the file fields stay empty and size stays 0.
		if (res.containsKey("Count")) {
			int count = res.getAsInteger("Count");

			if (count > 0) {
				String firstindex = "_0";

				fid = res.getAsString("fid" + firstindex);

				name = res.getAsString("name" + firstindex);

				size = res.getAsLong("size" + firstindex);

				res.getAsString("type" + firstindex);

				thumb = res.getAsString("thumbnail" + firstindex);

				sha1 = res.getAsString("sha1" + firstindex);
			}	

		}
		
		// A sender equal to XmsConn.getWeiboId gets type 2; any other sender gets type 1.
		if (senderid.equals(XmsConn.getWeiboId(mService)))
			smstype = 2;
		else
			smstype = 1;

		int protocol = Sms.getProtocol(msgtype);

		MyLog.d(TAG, "get latest  Topic  Msg "+msgtype+" "+text+" "+sha1);

		ContentValues mCV = new ContentValues();

		// Protocol 0 stores the text as body. Protocols 1 to 4 store the file name as body, the
		// text as subject, and fid, size, thumbnail and sha1 in their own columns. Any other
		// protocol is logged and still inserted with only the shared columns below.
		switch (protocol) {

		case 0:

			mCV.put("body", text);

			break;

		case 1:
		case 2:
		case 3:
		case 4:
		
			mCV.put("flag", 4);			
			mCV.put("body", name);
			mCV.put("checksum", fid);
			mCV.put("subject", text);
			mCV.put("size", size);
			mCV.put("thumbnail", thumb);
			mCV.put("mid", sha1);			
			break;

		default:

			MyLog.e(TAG, "wrong muc message type " + protocol);

			break;

		}
		
		mCV.put("address", mucid);

		mCV.put("sender", senderid);

		mCV.put("date", date);

		mCV.put("type", smstype);

		mCV.put("rawId", rawid);

		mCV.put("global_id", globalid);
		mCV.put("source", 0);		
		
		// Protocol 2 rows are stored with read state 4 whatever read value the caller passed.
		if(protocol==2)
			mCV.put("read", 4);
		else
			mCV.put("read", read);

		mCV.put("protocol", protocol);

		long smsid = mService.getAllTables().insertOneSmsPoiTopicMultiChat(mCV);

		// The download is requested only when the insert returned a positive row id, so a failed
		// insert starts none.
		if ((protocol == 1 || protocol == 4 || protocol == 3)
				&& smsid > 0)
		{
			ContentValues res1 = new ContentValues();

			res1.put("ActionType", 46);

			res1.put("thumb", thumb);

			res1.put("SmsId", smsid);
		
			res1.put("SmsAddress", mucid);

			res1.put("ThreadCategory", 6);
			res1.put("SessionID", XmsConn.getSessionId(mService));
			res1.put("priority", 6);

			mService.getConnectionController().launchDownloader(res1);

		}
		mCV.clear();
		}
		catch(Throwable t)
		{
			MyLog.e("GetTopicTenSms", "GetTopicTenSms- parseMucMessage()", t);			
		}
		
	}

}
