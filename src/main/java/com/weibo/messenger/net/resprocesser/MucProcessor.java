/*
 * Applies the server's replies to group-chat requests to the local database and tells the rest of
 * the app about them. process first checks for a session error that forces the client offline.
 * Otherwise it takes the head of the service's priority queue as the request this reply answers,
 * removing it from the queue. It then dispatches on that request's CmdNum to a handler, which
 * reads the outcome from the reply and the request parameters from the head. Most handlers update
 * tables on success and then broadcast an intent carrying RespCode; replies to command 133
 * re-queue the next packet of a chunked send, forming a chain.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.AttachmentTable;
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.table.MultiSmsTable;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.util.ArrayList;

/**
 * Each handler here reads the reply (result/res) and the request it answers (head); mService is
 * inherited from ResponseProcesser.
 */
public class MucProcessor extends ResponseProcesser {
	private static final String TAG = "MucProcessor";
	
	
	public MucProcessor(Context context)
	{
		// The context must be the WeiyouService itself, or the cast throws ClassCastException;
		// every handler reaches tables, the queue and broadcasts through mService.
		mService = (WeiyouService) context;
	}
	
	@Override
	public void process(ContentValues result)
	{
		try
		{
			// getAsInteger returns null for absent keys, so each key is null-checked before
			// unboxing; only RespCode 99 together with error 4354 takes this branch.
			if (result.getAsInteger("RespCode") != null
					&& result.getAsInteger("RespCode") == 99
					&& result.getAsInteger("error") != null
					&& result.getAsInteger("error") == 4354)
			{
				// When the error names the current session, long-poll tasks and the relogin timer
				// are stopped and the UI is told to exit; the return comes before
				// pollFromPriorityQueue, so the pending request stays queued.
				if(result.getAsString("SessionID").equals(XmsConn.getSessionId(mService))){
					mService.getLongPoll().mobileCancelTasks();
					mService.getLongPoll().cancelReloginTimer();
					Intent intent = new Intent("weiyouActionForceExit");
					intent.putExtra("CmdNum", 4354);
					mService.sendBroadcast(intent);
					MyLog.d(TAG, "Client is forced offline!");
					return;
				}
				else
				if (mService.getHeadOfPriorityQueue() == null) {
					return;
				}
			}

			// Replies and requests are paired purely by queue order, so this poll must run exactly
			// once per reply.
			ContentValues head = mService.pollFromPriorityQueue();
			
			switch (head.getAsInteger("CmdNum"))
			{
			case 128:
				processMucCreate(result, head);
				break;
		
			case 131:
				processMucMemberExit(result, head);
				break;
				
			// 132 is a single-part message and 133 is one packet of a chunked message; both share
			// one handler, which branches on the head's CmdNum.
			case 132:
			case 133:
				processMucMsgSend(result, head);
				break;
				
			case 134:
				processMucMsgStatusNotify(result, head);
				break;
				
			case 130:
				processMucMemberJoin(result, head);
				break;
				
			case 129:
				processMucSubjectSet(result, head);
				break;
				
			case 135:
				processMucShare(result, head);
				break;
				
			case 136:
				processMucChangePrivacy(result, head);
				break;
				
			case 137:
				processMucSelfJoin(result, head);
				break;
				
			case 138:
				processMucMemberRemove(result, head);
				break;
				
			default:
				// The unknown request has already been removed from the queue, so it is dropped.
				MyLog.e(TAG, "Unresolved cmd " + head.getAsInteger("CmdNum") + " in MucProcessor!");
				return;
			}
		}
		catch(Throwable t)
		{
			// Any exception from a handler, such as an unboxing NullPointerException on a missing
			// key, is logged and swallowed; the polled request is not put back.
			MyLog.e(TAG, "process", t);
		}
	}
	
	/**
	 * On success, writes the requested subject to the chat row whose _id is the chat id and adds a
	 * system message; the finish broadcast is sent for every code.
	 */
	private void processMucSubjectSet(ContentValues res, ContentValues head) {
		int code = res.getAsInteger("RespCode");
		if (code == 0) {
			// success!
			String subject = head.getAsString("MucSubject");
			String mucid = head.getAsString("MucId");
			Long ts = res.getAsLong("TimeStamp");
			
			ContentValues cv = new ContentValues();
			cv.put("subject", subject);
			
			if(!TextUtils.isEmpty(subject))
			{
			    // The search key is the romanised form followed by the original text; for an empty
			    // subject no pinyin column is written, so the stored key is left unchanged.
			    String pinyin = new StringBuilder()
			        .append(HanziToPinyin.getInstance().getPinyin(subject))
			        .append(subject).toString();
			    
			    cv.put("pinyin", pinyin);
			}
			
			int updateRes = mService.getAllTables().weiMultiChatsTable.update(cv, "_id=?", new String[] { mucid });
			
			MyLog.d(TAG, "Update MUC subject to " + subject + " result " + updateRes);
			
			String msg = String.format(mService.getString(R.string.news_muc_set_subject), subject);
			// The last argument is 1 when UIUtil.isChatsBoxActiveAndRight is true for this chat
			// and 0 otherwise; the timestamp is the server's TimeStamp.
			mService.getAllTables().insertMultiChatSystemMsg(Long.parseLong(mucid), msg, ts,
					UIUtil.isChatsBoxActiveAndRight(mService, mucid) ? 1 : 0);
		}
		
		Intent intent = new Intent("weiyouActionMucSubjectSet");
		intent.putExtra("RespCode", code);
		mService.sendBroadcast(intent);
	}
	
	/**
	 * On success, all local cleanup for leaving the chat runs in one transaction: if any step
	 * throws, endTransaction runs without setTransactionSuccessful and every change is rolled
	 * back.
	 */
	private void processMucMemberExit(ContentValues res, ContentValues head) {
		int code = res.getAsInteger("RespCode");
		Intent intent = new Intent("weiyouActionExitMultiChatsFinish");
		intent.putExtra("RespCode", code);
		
		if (code == 0)
		{
			//success!
			long mucid = head.getAsLong("MucId");
			try
			{
				mService.getAllTables().db.beginTransaction();
				Cursor cur = mService.getAllTables().weiMultiSmsTable.query(
						null, 
						"address=?", 
						new String[] { Long.toString(mucid) }, 
						null);
				
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
				// runs.
				cur.moveToFirst();
				while (!cur.isAfterLast())
				{
					String body = cur.getString(cur.getColumnIndex("body"));
					String subject = cur.getString(cur.getColumnIndex("subject"));
					long lid = cur.getLong(cur.getColumnIndex("_id"));
					mService.getAllTables().removeMultiChatSms(body, subject, lid, Long.toString(mucid));
					cur.moveToNext();
				}
				cur.close();
				
				int deleteRelationResult = mService.getAllTables().weiBuddyMultiChatsRelationTable
						.delete("chatsid=?",
								new String[] { Long.toString(mucid) });
				// Leaving writes save flag 0, me-in 1 and visibility 1; processMucSelfJoin writes
				// me-in 0 and visibility 0 when joining.
				mService.getAllTables().weiMultiChatsTable.setSaveFlag(Long.toString(mucid), 0);
				mService.getAllTables().weiMultiChatsTable.setMeIn(Long.toString(mucid), 1);
				mService.getAllTables().weiMultiChatsTable.setVisiblility(Long.toString(mucid), 1);
				mService.getAllTables().db.setTransactionSuccessful();
				MyLog.d(TAG, "Multi-Chat " + mucid + " deleteRelationResult " + deleteRelationResult);
			}
			finally
			{
				mService.getAllTables().db.endTransaction();
			}
		}
		mService.sendBroadcast(intent);
	}
	
	/**
	 * Invited ids are read as UserWeiboId_0 up to IdCount-1, e.g. IdCount 2 reads UserWeiboId_0
	 * and UserWeiboId_1.
	 */
	private void processMucMemberJoin(ContentValues res, ContentValues head) {
		int code = res.getAsInteger("RespCode");
		Intent intent = new Intent("weiyouActionJoinMultiChatsFinish");
		MyLog.d(TAG, "Member join code " + code);
		if (code == 0)
		{
			//success!
			int initCount = head.getAsInteger("IdCount");
			ArrayList<String> idlist = new ArrayList<String>();
			for (int i = 0; i < initCount; ++i) {
				idlist.add(head.getAsString("UserWeiboId_" + i));
			}
			long chatsid = head.getAsLong("MucId");
			long ts = res.getAsLong("TimeStamp");
			String[] memberlist = new String[idlist.size()];
			idlist.toArray(memberlist);
			intent.putExtra("SmsAddress", memberlist);
			intent.putExtra("MucId", chatsid);
			
			// With no ids, no join message is stored and no avatar broadcast is sent, but the save
			// flag is still set to 2.
			if (memberlist.length > 0)
			{
				String newMsg = String.format(mService.getString(R.string.invite_to_multichats),
						StringUtil.composeSelectedNameList(mService.getAllTables().getMultiFavName(memberlist))
						);
				MyLog.d(TAG, "Muc Join msg " + newMsg + " chatsid " + chatsid);
				mService.getAllTables().joinMultiChatMembers(chatsid, memberlist, newMsg, ts,
						UIUtil.isChatsBoxActiveAndRight(mService, Long.toString(chatsid)) ? 1 : 0);
				mService.sendBroadcast(new Intent("weiyouChangeAvatar").
						putExtra("MucId", StringUtil.encodeId(String.valueOf(chatsid), 1)));
			}
			mService.getAllTables().weiMultiChatsTable.setSaveFlag(String.valueOf(chatsid), 2);
			
		}
		intent.putExtra("RespCode", code);
		mService.sendBroadcast(intent);
	}
	
	/**
	 * Only logs a non-zero code; no table is changed and nothing is broadcast.
	 */
	private void processMucMsgStatusNotify(ContentValues result, ContentValues head)
	{
		int code = result.getAsInteger("RespCode");
		
		if (code != 0)
		{
			MyLog.e(TAG, "Update Muc Msg failed!");
		}
	}
	
	private void processMucMsgSend(ContentValues result, ContentValues head)
	{
		Integer codeInteger = result.getAsInteger("RespCode");
		// A missing RespCode becomes 1, which both send paths treat as a failure that also
		// broadcasts weiyouActionMucNotIn.
		if(codeInteger == null) codeInteger = 1;
		int code = codeInteger;
		//发送结果
		int source = 0;                              
		String number = head.getAsString("SmsAddress");
		long lid = head.getAsLong("SmsId");
		int cmd = head.getAsInteger("CmdNum");
		int category = 1;
		
		if(head.getAsInteger("ThreadCategory") != null)
            category = head.getAsInteger("ThreadCategory");
		
		long date = StringUtil.parseNull(result.getAsLong("SmsDate"));
		long globalid = StringUtil.parseNull(result.getAsLong("GlobalId"));
		
		MyLog.d(TAG, "sms response code " + code 
				+ " cmd " + cmd
				+ " source " + source
				+ " date " + date
				+ " sms id " + lid);
		
		// Any send to an existing chat sets its visibility to 0, the same value processMucSelfJoin
		// writes.
		boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(number);
		if(isMultiChatExist)
            mService.getAllTables().weiMultiChatsTable.setVisiblility(number, 0);
		
		MultiSmsTable multiSmsTable = mService.getAllTables().weiMultiSmsTable;
		AttachmentTable attachmentTable = mService.getAllTables().weiMultiAttTable;
		
		switch (cmd) {
		case 132:
			ContentValues cv = new ContentValues();
			cv.put("type", code == 0 ? 2 : 5);//2已发送，5失败
			
			if(code == 1)
			{
				Intent intent = new Intent("weiyouActionMucNotIn");
			    mService.sendBroadcast(intent);
			}
			
			cv.put("source", source);
        	// The server date is stored only when positive and the global id only when non-zero,
        	// so absent values do not overwrite the local ones.
        	if (date > 0) cv.put("date", date);
        	if (globalid != 0)
        		cv.put("global_id", globalid);
        	MyLog.d(TAG, "update text date " + date);
			multiSmsTable.update(cv, "_id=?", new String[] { Long.toString(lid) });
			{
				// SmsId goes out as a one-element array; SmsProgress carries the raw response
				// code, not a byte count.
				Intent intent = new Intent("weiyouUpdateSmsStatus");
				intent.putExtra("SmsProgress", code);
				intent.putExtra("SmsAddress", number);
				intent.putExtra("SmsSource", source);
				intent.putExtra("SmsId", new long[] {lid});
				mService.sendBroadcast(intent);
			}
			break;
		case 133:
			// For a packet, OffsetLast is the end of the bytes just sent and ContentSize is the
			// total, both taken from the request.
			int last_offset = head.getAsInteger("OffsetLast");
			int size = head.getAsInteger("ContentSize");
			int protocol = head.getAsInteger("SmsProtocol");
			Integer duration = StringUtil.parseNull(head.getAsInteger("duration"));
			
			if(code == 0)
			{
				// The current type and status are read to decide whether the message already
				// failed and how far progress had reached; status holds the last acknowledged
				// offset.
				Cursor oldCur = multiSmsTable.query(new String[]{ // get old type and
						"type",
						"status",
						"body"
						}, "_id=?", new String[] { Long.toString(lid) },
						null);
				
				// If the row is gone, type and progress stay 0, so the update below still runs
				// against a missing id.
				int type = 0, progress = 0;
				if(oldCur.moveToFirst())
				{
					type = oldCur.getInt(0);
					progress = oldCur.getInt(1);
				}
				oldCur.close();
				
				// A late success for a message already marked failed keeps it failed and ends the
				// chain: no progress broadcast, packet deletion or next packet follows.
				if(type == 5)//if already failed, just update it;
				{
					cv = new ContentValues();
					cv.put("type", 5);//5失败
					multiSmsTable.update(cv, "_id=?", new String[] { Long.toString(lid) });
					break;
				}
				
				cv = new ContentValues();
				cv.put("source", source);
				
				// The message is finished when the acknowledged end reaches the total, e.g.
				// OffsetLast 4096 of ContentSize 4096, or for protocol 2 as soon as duration is
				// positive.
				boolean audioFinish = (protocol == 2 && duration > 0);
                boolean bigMsgFinished = (last_offset == size || audioFinish);
				
				if(bigMsgFinished)
				{
				    MyLog.d(TAG, "bigMsgFinished");
					cv.put("type", 2);//2已发送
				}
				
            	// The date is taken only while status is still 0, so the message keeps the
            	// timestamp from its first acknowledged packet.
            	if (date > 0 && progress == 0) cv.put("date", date);
            	if (globalid != 0)
            		cv.put("global_id", globalid);
            	if(audioFinish)
            	{
            	    MyLog.d(TAG, "update sms id " + lid + " duration " + duration
                            + " content_size " + size);
            		cv.put("duration", duration);
            		cv.put("size", size);
            	}
            	// status only moves forward: an acknowledgement ending before the recorded offset
            	// does not lower it.
            	if(progress < last_offset)
            	    cv.put("status", last_offset);
            	// A failed update is logged and processing goes on to the broadcast and the next
            	// packet.
            	try {
					multiSmsTable.update(cv, "_id=?", new String[] { Long.toString(lid) });
				} catch (Exception e) {
					MyLog.e(TAG, "processSendSmsResult()", e);
					e.printStackTrace();
				}
            	//update ui, maybe quit ui is current session
				{
					Intent intent = new Intent("weiyouActionBigMsgProgress");
					intent.putExtra("SmsId", lid);
					intent.putExtra("SmsAddress", number);
					intent.putExtra("SmsProgress", last_offset);
					intent.putExtra("ContentSize", size);
					intent.putExtra("SmsProtocol", protocol);
					intent.putExtra("duration", duration);
					intent.putExtra("SmsSource", source);
					mService.sendBroadcast(intent);
				}
				
				
				//delete the packet
				int deleteCount = attachmentTable.delete("attachment_id=? AND offset_last=?", new String[] { Long.toString(lid), Integer.toString(last_offset) });
				MyLog.d(TAG, "lastOffset " + last_offset
						+ " size " + size
						+ " progress " + progress
						+ " audioFinish " + audioFinish
						+ " delete count " + deleteCount
						 );
				
				
				//send the next packet, unless to the end
				if(protocol == 2)
				{//re-set the size, because it may have been changed
					// For protocol 2 the size is re-read from the message row, because the stored
					// size may differ from the ContentSize the request carried.
					Cursor cur = multiSmsTable.query(new String[] { 
							"size" 
						}, "_id=?",
						new String[]{Long.toString(lid)}, null);
					if(cur.moveToFirst() && cur.getCount() > 0)
						size = cur.getInt(0);
					cur.close();
				}
				// The next packet is the stored attachment row whose offset_first equals this
				// packet's end, e.g. after bytes ending at 4096 it looks for a row starting at
				// 4096; a size of 0 also continues.
				if (last_offset < size || size == 0) {
					Cursor cur = attachmentTable.query(null, 
							"attachment_id=? AND offset_first=?", 
					                      new String[] { Long.toString(lid), Integer.toString(last_offset)}, null);
					
					if (cur.moveToFirst()) {
						// The next request reuses the keys this method reads from head, so when
						// its reply arrives this same code handles it; the chain ends at the last
						// packet or when no row is found.
						ContentValues res = new ContentValues();
						res.put("CmdNum", 133);
						res.put("ActionType", 53);
						res.put("ThreadCategory", category);
						res.put("SmsId", lid);
						res.put("SmsProtocol", cur.getInt(cur.getColumnIndex("protocol")));
						res.put("SmsAddress", number); 
						res.put("SmsSubject", StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject"))));
						res.put("SmsFileName", cur.getString(cur.getColumnIndex("file_name")));
						long contentSize = cur.getLong(cur.getColumnIndex("total"));
						String name = cur.getString(cur.getColumnIndex("file_name"));
						String newpath = UIUtil.getAudioFilePathFromName(name);
						int first = cur.getInt(cur.getColumnIndex("offset_first"));
						MyLog.d(TAG, "Next pkt size " + contentSize
								+ " first " + first
								+ " " + name + " " + newpath );
						res.put("PATH", newpath);
						res.put("ContentSize", contentSize);
						res.put("duration", cur.getInt(cur.getColumnIndex("duration"))); 
						res.put("CheckSum", cur.getBlob(cur.getColumnIndex("checksum")));
						res.put("OffsetFirst", cur.getInt(cur.getColumnIndex("offset_first")));
						res.put("OffsetLast", cur.getInt(cur.getColumnIndex("offset_last")));
						res.put("SmsBody", cur.getBlob(cur.getColumnIndex("body")));
						// Queued at priority 6, and weiyouDataPost is broadcast so that queued
						// requests get sent.
						mService.addToPriorityQueue(res, 6);
						mService.sendBroadcast(new Intent("weiyouDataPost"));
					} else
                        MyLog.d(TAG, "Can't find next pkt for offset "
                                + last_offset);
					cur.close();
				}
			}
			else //failed, just update it;
			{
				// On failure the message is marked failed and no next packet is queued, so the
				// chain stops here.
				if(code == 1)
				{
					Intent intent = new Intent("weiyouActionMucNotIn");
				    mService.sendBroadcast(intent);
				}
				
				cv = new ContentValues();
				cv.put("type", 5);//5失败
				multiSmsTable.update(cv, "_id=?", new String[] { Long.toString(lid) });
				Intent intent = new Intent("weiyouUpdateSmsStatus");
				intent.putExtra("SmsProgress", code);
				intent.putExtra("SmsAddress", number);
				intent.putExtra("SmsId", new long[] {lid});
				mService.sendBroadcast(intent);
				MyLog.w(TAG, "send big msg pkt failed: offset last "
						+ last_offset);
			}
			break;
		default:

			break;
		}
	}
	

	/**
	 * Listeners still get chat id -1, an empty URL and an empty subject when creation fails;
	 * unlike member join, the member count key here is Count.
	 */
	private void processMucCreate(ContentValues res, ContentValues head) {
		int code = res.getAsInteger("RespCode");
		long chatsid = -1;
		String adsUrl = "";
		MyLog.d(TAG, "Muc Create code " + code);
		String subject = "";
		if (code == 0)
		{
			//success!
			int initCount = head.getAsInteger("Count");
			subject = head.getAsString("MucSubject");
			ArrayList<String> idlist = new ArrayList<String>();
			for (int i = 0; i < initCount; ++i) {
				idlist.add(head.getAsString("UserWeiboId_" + i));
			}
			// The new chat id comes from the reply, not the request, since the server assigns it.
			chatsid = res.getAsLong("MucId");
			long ts = res.getAsLong("TimeStamp");
			adsUrl = res.getAsString("URL");
			MyLog.d(TAG, "Muc adsUrl " + adsUrl);
			boolean ispublic = head.getAsBoolean("is_public");			
			String[] memberlist = new String[idlist.size()];
			idlist.toArray(memberlist);
			String msg = String.format(mService.getString(R.string.invite_to_multichats),
					StringUtil.composeSelectedNameList(mService.getAllTables().getMultiFavName(memberlist))
					);
			// The chat is created with the invitation text as its first message, DBConst.UNREAD,
			// the current user's weibo id and the ad URL from the reply.
			mService.getAllTables().createMultiChats(chatsid, memberlist, subject, msg, ts, DBConst.UNREAD, ispublic, XmsConn.getWeiboId(mService), adsUrl);
			if(ispublic)
			{
				msg = mService.getString(R.string.muc_change_privacy_topublic);
				mService.getAllTables().insertMultiChatSystemMsg(Long.valueOf(chatsid), msg, System.currentTimeMillis(), 1);
				msg = String.format(mService.getString(R.string.someone_muc_share, 
						mService.getString(R.string.you)));
				mService.getAllTables().insertMultiChatSystemMsg(chatsid, msg, System.currentTimeMillis(), 1);
			}
			mService.getAllTables().weiMultiChatsTable.setSaveFlag(Long.toString(chatsid), 2);
		}
		Intent intent = new Intent("weiyouActionCreateMultiChatsFinish");
		intent.putExtra("RespCode", code);
		intent.putExtra("phoneno", chatsid);
		intent.putExtra("URL", adsUrl);
		intent.putExtra("MucSubject", subject);
		mService.sendBroadcast(intent);
	}
	
	/**
	 * On success, a private chat (privacy 0) owned by the current user is switched to public
	 * first; the share message is added in either case, followed by refresh broadcasts and tab
	 * status 23.
	 */
	private void processMucShare(ContentValues res, ContentValues head)
	{
		int code = res.getAsInteger("RespCode");
		MyLog.d(TAG, "Muc Share resp code " + code);
		long chatsid = head.getAsLong("MucId");
		
		if (code == 0)
		{
			//success!
			int privacy = mService.getAllTables().weiMultiChatsTable.getPrivacy(Long.toString(chatsid));
			String ownerId = mService.getAllTables().weiMultiChatsTable.getOwnerId(Long.toString(chatsid));
			String msg;
			// Calling equals on the current user's id keeps a null owner id from throwing; it then
			// just compares false.
			if(privacy == 0 && XmsConn.getWeiboId(mService).equals(ownerId))
			{
				mService.getAllTables().weiMultiChatsTable.setPrivacy(Long.toString(chatsid), 1);
				msg = mService.getString(R.string.muc_change_privacy_topublic);
				mService.getAllTables().insertMultiChatSystemMsg(Long.valueOf(chatsid), msg, System.currentTimeMillis(), 1);
			}
			msg = String.format(mService.getString(R.string.someone_muc_share, 
					mService.getString(R.string.you)));
			mService.getAllTables().insertMultiChatSystemMsg(chatsid, msg, System.currentTimeMillis(), 1);
			mService.getAllTables().weiAddOnsTable.openThread(5);
			mService.sendBroadcast(new Intent("weiyouActionGroupTrendsRefresh"));
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
		}
		Intent intent = new Intent("weiyouActionShareMultiChatsFinish");
		intent.putExtra("RespCode", code);
		intent.putExtra("phoneno", chatsid);
		mService.sendBroadcast(intent);
	}
	
	private void processMucChangePrivacy(ContentValues res, ContentValues head)
	{
		int code = res.getAsInteger("RespCode");
		MyLog.d(TAG, "Muc ChangePrivacy resp code " + code);
		long chatsid = head.getAsLong("MucId");
		
		if (code == 0)
		{
			//success!
			boolean ispublic = head.getAsBoolean("is_public");
			// The reply carries no privacy value, so the request's is_public is stored: 1 for
			// public, 0 otherwise.
			mService.getAllTables().weiMultiChatsTable.setPrivacy(Long.toString(chatsid), ispublic ? 1 : 0);
		}
		Intent intent = new Intent("weiyouActionChangePrivacyMultiChatsFinish");
		intent.putExtra("RespCode", code);
		intent.putExtra("phoneno", chatsid);
		mService.sendBroadcast(intent);
	}
	
	private void processMucSelfJoin(ContentValues res, ContentValues head)
	{
		int code = res.getAsInteger("RespCode");
		MyLog.d(TAG, "Muc SelfJoin resp code " + code);
		long chatsid = head.getAsLong("MucId");
		// TimeStamp is unboxed before the code is checked, so a reply without it throws even for a
		// failure code.
		long ts = res.getAsLong("TimeStamp");
		
		try
		{
			mService.getAllTables().db.beginTransaction();
			// On success the chat is marked as joined and visible and a system message is added;
			// code 2 only calls openThread(5); other codes change nothing.
			if (code == 0)
			{
				mService.getAllTables().weiMultiChatsTable
					.setMeIn(Long.toString(chatsid), 0);
				mService.getAllTables().weiMultiChatsTable
					.setVisiblility(Long.toString(chatsid), 0);
				mService.getAllTables().weiAddOnsTable.openThread(5);
				mService.sendBroadcast(new Intent("weiyouActionGroupTrendsRefresh"));
				String msg = mService.getString(R.string.self_join_multi_chat);
				mService.getAllTables().insertMultiChatSystemMsg(chatsid, msg, ts, 0);
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
			}
			else
			if (code == 2)
			{
				mService.getAllTables().weiAddOnsTable.openThread(5);
			}

			// Success broadcasts are sent before commit, so receivers that query at once may not
			// yet see these rows.
			mService.getAllTables().db.setTransactionSuccessful();
		}
		finally
		{
			mService.getAllTables().db.endTransaction();
		}
		// The avatar and finish broadcasts go out after the transaction for every response code.
		mService.sendBroadcast(new Intent("weiyouChangeAvatar").
				putExtra("MucId", StringUtil.encodeId(String.valueOf(chatsid), 1)));
		Intent intent = new Intent("weiyouActionSelfJoinMultiChatsFinish");
		intent.putExtra("RespCode", code);
		intent.putExtra("phoneno", chatsid);
		intent.putExtra("TimeStamp", ts);
		mService.sendBroadcast(intent);
	}
	
	private void processMucMemberRemove(ContentValues res, ContentValues head)
	{
		int code = res.getAsInteger("RespCode");
		MyLog.d(TAG, "Muc SelfJoin resp code " + code);
		long chatsid = head.getAsLong("MucId");
		
		if (code == 0)
		{
			//success!
			long uid = head.getAsLong("UserWeiboId");
			long ts = res.getAsLong("TimeStamp");
			mService.getAllTables().weiBuddyMultiChatsRelationTable.delete("chatsid=? AND buddyid=?", new String[] { Long.toString(chatsid), Long.toString(uid)});
			
			Cursor cur = mService.getAllTables().weiFavsTable.query(
					new String[] { "nick", "remark" }, 
					"weiboid=?", 
					new String[] { Long.toString(uid) }, null);
			// s and s1 always hold the same value: the remark if it is non-empty, otherwise the
			// nick.
			String s = null,s1 = null;
			if(cur.moveToFirst()){
				if(TextUtils.isEmpty(cur.getString(1)))
					s = s1 = cur.getString(0);
				else
					s = s1 = cur.getString(1);
			}else{
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 20);
				intent.putExtra("UserWeiboId", uid);
				mService.sendBroadcast(intent);
			}
			cur.close();
			String msg = String.format(mService.getString(R.string.someone_is_removed_multi),
					TextUtils.isEmpty(s) ? uid : s1);
			mService.getAllTables().insertMultiChatSystemMsg(chatsid, msg, ts, 0);
		}
		mService.sendBroadcast(new Intent("weiyouChangeAvatar").
				putExtra("MucId", StringUtil.encodeId(String.valueOf(chatsid), 1)));
		Intent intent = new Intent("weiyouActionMemberRemoveMultiChatsFinish");
		intent.putExtra("RespCode", code);
		intent.putExtra("phoneno", chatsid);
		mService.sendBroadcast(intent);
	}
}
