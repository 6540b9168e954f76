package com.weibo.messenger.receiver;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.AttachmentTable;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

/**
 * Handles UI-triggered actions: sending audio pieces, cancelling and removing messages,
 * marking chats as read, batch attention changes, and closing threads.
 */
public class UIActionReceiver extends ActionReceiver{
	private ContentValues res;
	private Timer notifyServerTimer = null;
	private SharedPreferences mPrefs;
	
	/**
	 * Stores one audio piece in the attachment table and queues it for upload. SmsBody must be
	 * present, because content.length is read without a null check.
	 */
	private void sendPieces(Intent intent){
		long rawidS = intent.getLongExtra("par1", -1);
		String number = intent.getStringExtra("par2");
		String savePath = intent.getStringExtra("par3");
		int protocol = intent.getIntExtra("SmsProtocol", 0);
		String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
		int category = intent.getIntExtra("ThreadCategory", 0);
		long contentSize = intent.getLongExtra("ContentSize", 0);
		long progress = intent.getLongExtra("OffsetFirst", 0);
		byte[] content = intent.getByteArrayExtra("SmsBody");
		int duration = 0;
		String name = savePath + ".amr";
		ContentValues pkt;
		
		// A positive ContentSize means the total length is known. That total is written to the
		// existing attachment rows and the message row, and SmsFileName replaces savePath for the
		// queued packet.
		if(contentSize > 0){
			String newFileName = intent.getStringExtra("SmsFileName");
			duration = UIUtil.getFileDuration(protocol, newFileName);
			//Update total number in Audio Table
			pkt = new ContentValues();
			pkt.put("total", contentSize);
			if(category == 0){
				mService.getAllTables().weiAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}else if(category == 4){
				mService.getAllTables().peripheryAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}else if(category == 6){
				mService.getAllTables().poiTopicAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}else{
				mService.getAllTables().weiMultiAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}

			//Update Sms Size in Sms Table
			pkt.clear();
			pkt.put("size", contentSize);
			pkt.put("duration", duration);
			if(category == 0){
				mService.getAllTables().weiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 4){
				mService.getAllTables().peripherySmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 6){
				mService.getAllTables().poiTopicSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else{
				mService.getAllTables().weiMultiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}

			//Update File Name in Sms Table
			pkt.clear();
			pkt.put("size", contentSize);
			pkt.put("body", newFileName);
			if(category == 0){
				mService.getAllTables().weiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 4){
				mService.getAllTables().peripherySmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 6){
				mService.getAllTables().poiTopicSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else{
				mService.getAllTables().weiMultiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}
			// From here on, PATH in the queued packet is the new file name, while SmsFileName and
			// file_name stay savePath + ".amr".
			savePath = newFileName;
			MyLog.d("UIActionReceiver", "Save New File Name " + newFileName + " duration " + duration + " rawidS " + rawidS);
		}else{
			MyLog.d("UIActionReceiver", "Save Name " + name); 
		}
		
		//always write to db
		pkt = new ContentValues();
		pkt.put("offset_first", progress);
		// The end offset is exclusive. For example, progress 4096 with 1024 bytes gives
		// offset_last 5120.
		pkt.put("offset_last", content.length + progress);
		pkt.put("body", content);
		// A piece that carries a positive ContentSize keeps its subject even at a nonzero offset.
		if(progress != 0 && contentSize <= 0){
			//only the first piece carries the subject
			pkt.put("subject", "");
		}else{
			pkt.put("subject", subject);
		}
		pkt.put("address", number);
		pkt.put("attachment_id", rawidS);
		pkt.put("total", contentSize);
		pkt.put("duration", duration);
		pkt.put("file_name", name);
		pkt.put("protocol", protocol);

		long insertCount;
		if(category == 0){
			insertCount = mService.getAllTables().weiAttTable.insert(pkt);
		}else if(category == 4){
			insertCount = mService.getAllTables().peripheryAttTable.insert(pkt);
		}else if(category == 6){
			insertCount = mService.getAllTables().poiTopicAttTable.insert(pkt);
		}else{
			insertCount = mService.getAllTables().weiMultiAttTable.insert(pkt);
		}
		MyLog.d("UIActionReceiver", "InsertCount " + insertCount + " " + progress + " contentSize " + contentSize + " pkt subject " + pkt.getAsString("subject"));
		// Only the first copy of the four-way table choice is commented: category 0 uses the wei
		// tables, 4 the periphery tables, 6 the poiTopic tables, and every other value the
		// weiMulti tables. All later branches must keep this same mapping.
		Cursor cur;
		// This looks for a stored piece of the same attachment that ends exactly where this piece
		// starts. The current row was inserted above and ends at progress + length, so it matches
		// only when content is empty.
		if(category == 0){
			cur = mService.getAllTables().weiAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}else if(category == 4){
			cur = mService.getAllTables().peripheryAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}else if(category == 6){
			cur = mService.getAllTables().poiTopicAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}else{
			cur = mService.getAllTables().weiMultiAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}
		MyLog.d("UIActionReceiver", "progress " + progress + " exist last " + (cur.getCount() != 0) + " content length " + content.length);
		// The piece is queued only when no earlier piece ends at its start offset. Otherwise it is
		// stored but not queued here.
		if(cur.getCount() == 0){
			res = new ContentValues();
			int actionType;
			int cmd;
			String packetSha1;
			switch (category){
				case 0:
					cmd = 34;
					actionType = 3;
					break;
				case 6:
					cmd = 169;
					actionType = 171;
					packetSha1 = "";
					// If hashing fails, packet_SHA1 stays empty and the piece is still queued.
					try{
						packetSha1 = StringUtil.getByteArraySHA1String(content);
					} catch (Exception e) {
						MyLog.e("UIActionReceiver", e.getMessage(), e);
					}
					res.put("packet_SHA1", packetSha1);
					res.put("SHA1", "");
					break;
				case 4:
					cmd = 194;
					actionType = 187;
					packetSha1 = "";
					try{
						packetSha1 = StringUtil.getByteArraySHA1String(content);
					} catch (Exception e) {
						MyLog.e("UIActionReceiver", e.getMessage(), e);
					}
					res.put("packet_SHA1", packetSha1);
					res.put("SHA1", "");
					break;
				default:
					cmd = 133;
					actionType = 53;
			}
			
			res.put("CmdNum", cmd);
			res.put("ActionType", actionType);
			res.put("ThreadCategory", category);
			
			res.put("SmsId", rawidS);
			res.put("SmsProtocol", protocol);
			res.put("SmsAddress", number);
			res.put("SmsSubject", subject);
			res.put("SmsFileName", name);
			res.put("ContentSize", contentSize);
			res.put("duration", duration);
			
			res.put("OffsetFirst", progress);
			res.put("OffsetLast", progress + content.length);
			res.put("SmsBody", content);
			res.put("PATH", savePath);
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
			MyLog.d("UIActionReceiver", "Send pieces progress " + progress + " last " + (progress + content.length));
		}
		cur.close();
		
		// When offline, the message type is set to 5 and the UI gets a status broadcast with
		// progress 1. The piece stays queued in either case.
		if(!WeiyouService.isOnline()){
			ContentValues cv = new ContentValues();
			cv.put("type", 5);
			if(category == 0){
				mService.getAllTables().weiSmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}else if(category == 4){
				mService.getAllTables().peripherySmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}else if(category == 6){
				mService.getAllTables().poiTopicSmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}else{
				mService.getAllTables().weiMultiSmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}
			Intent intent1 = new Intent("weiyouUpdateSmsStatus");
			intent1.putExtra("SmsAddress", number);
			intent1.putExtra("SmsProgress", 1);
			intent1.putExtra("SmsId", new long[]{rawidS});
			mService.sendBroadcast(intent1);
		}
	}
	
	private void resetDownloadState(Intent intent){
		// SmsId is read as a string extra here, unlike the long extras used elsewhere.
		String smsid = intent.getStringExtra("SmsId");
		int category = intent.getIntExtra("ThreadCategory", 0);
		ContentValues cv = new ContentValues();
		cv.put("status", 0);
		cv.put("flag", 4);
		if(category == 0){
			mService.getAllTables().weiSmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}else if(category == 4){
			mService.getAllTables().peripherySmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}else if(category == 6){
			mService.getAllTables().poiTopicSmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}else{
			mService.getAllTables().weiMultiSmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}
	}
	
	/**
	 * Cancels a group-chat audio. The default category is 1, and category 0 has no branch of its
	 * own, so it uses the weiMulti tables.
	 */
	private void cancelMultipleAudio(Intent intent){
		long lid = intent.getLongExtra("SmsId", -1);
		String number = intent.getStringExtra("SmsAddress");
		int category = intent.getIntExtra("ThreadCategory", 1);
		AttachmentTable attachmentTable;
		if(category == 4){
			attachmentTable = mService.getAllTables().peripheryAttTable;
		}else if(category == 6){
			attachmentTable = mService.getAllTables().poiTopicAttTable;
		}else{
			attachmentTable = mService.getAllTables().weiMultiAttTable;
		}
		
		// With no SmsId nothing is deleted or queued, but the finish broadcast below is still
		// sent.
		if(lid != -1){
			int cmd = 133;
			int actionType = 53;
			if(category == 4){
				cmd = 194;
				actionType = 187;
				mService.getAllTables().deleteOnePeripherySms(lid, number);
			}else if(category == 6){
				cmd = 169;
				actionType = 171;
				mService.getAllTables().deleteOnePoiTopicMultiSms(lid, number);
			}else{
				mService.getAllTables().deleteOneMultiSms(lid, number);
			}
			// All stored pieces of the attachment are removed before the marker row is inserted,
			// so the marker is its only row.
			attachmentTable.delete(
					"attachment_id=?",
					new String[] { Long
							.toString(lid) });
			
			int zero = 0;
			byte[] bytes = new byte[0];
			byte[] checksum = new byte[16];
			//an empty piece marks the cancelled audio
			ContentValues pkt = new ContentValues();
			pkt.put("offset_first", zero);
			pkt.put("offset_last", zero);
			pkt.put("body", bytes);
			pkt.put("subject", "");
			pkt.put("address", number);
			pkt.put("attachment_id", lid);
			pkt.put("total", zero);
			pkt.put("checksum", checksum);
			pkt.put("duration", 65535);
			pkt.put("file_name", "");
			pkt.put("protocol", 2);
	
			long insertCount = attachmentTable.insert(pkt);
			MyLog.d("UIActionReceiver", "Insert cancel message into attachtable result "
					+ insertCount);
			
			// The queued packet mirrors the marker row: zero offsets, an empty body, duration
			// 65535 and protocol 2.
			res = new ContentValues();
			res.put("CmdNum", cmd);
			res.put("ActionType", actionType);
			res.put("ThreadCategory", category);
			
			res.put("SmsId", lid);
			res.put("SmsProtocol", 2);
			res.put("SmsAddress", number);
			res.put("SmsSubject", "");
			res.put("SmsFileName", "");
			res.put("ContentSize", zero);
			res.put("duration", 65535);
			
			res.put("OffsetFirst", zero);
			res.put("OffsetLast", zero);
			res.put("SmsBody", bytes);
			res.put("PATH", "");
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent(
					"weiyouDataPost"));
		}
		mService.sendBroadcast(new Intent("weiyouActionCancelAudioFinish"));
	}
	
	private void removeSingleChatSms(Intent intent){
		long lid = intent.getLongExtra("par1", 0);
		String number = intent.getStringExtra("par2");
		mService.getAllTables().removeSingleSystemSms(lid, number);
		Intent newintent = new Intent("weiyouActionRemoveSmsFinish");
		mService.sendBroadcast(newintent);
	}
	
	/**
	 * par2 must be a numeric thread id, because Long.parseLong throws on null or non-digits.
	 */
	private void removeMultiChatSms(Intent intent){
		long lid = intent.getLongExtra("par1", -1);
		String mucid = intent.getStringExtra("par2");
		String body = intent.getStringExtra("par3");
		String subject = intent.getStringExtra("par4");
		int category = intent.getIntExtra("ThreadCategory", 
				1);
		if(category == 4){
			int count = mService.getAllTables().peripherySmsTable.getThreadCount(Long.parseLong(mucid));
			// If the thread still has other messages, only this one is removed. If it is the last,
			// the whole chat is cleared instead. Category 4 clears the grid chat without using
			// mucid.
			if(count > 1){
				mService.getAllTables().removePeripherySms(body, subject, lid, mucid);
			}else{
				mService.getAllTables().clearGridChat();
			}
		}else if(category == 6){
			int count = mService.getAllTables().poiTopicSmsTable.getThreadCount(Long.parseLong(mucid));
			if(count > 1){
				mService.getAllTables().removePoiTopicMultiChatSms(body, subject, lid, mucid);
			}else{
				mService.getAllTables().clearPoiTopicMultiChat(mucid);
			}
		}else{
			int count = mService.getAllTables().weiMultiSmsTable.getThreadCount(Long.parseLong(mucid));
			if(count > 1){
				mService.getAllTables().removeMultiChatSms(body, subject, lid, mucid);
			}else{
				mService.getAllTables().clearMultiChat(mucid);
			}
		}
		
		Intent newintent = new Intent("weiyouActionRemoveSmsFinish");
		mService.sendBroadcast(newintent);
	}
	
	/**
	 * Sends read receipts grouped by sender. SmsSender must be at least as long as par2. Ids of 0
	 * or less and empty senders are skipped.
	 */
	private void multiChatMarkRead(Intent intent){
		String number = intent.getStringExtra("par1");
		long[] rawid = intent.getLongArrayExtra("par2");
		String[] sender = intent.getStringArrayExtra("SmsSender");
		ContentValues res = new ContentValues();
		res.put("ActionType", 54);
		Iterator<Map.Entry<String, ArrayList<Long>>> iter;
		Map.Entry<String, ArrayList<Long>> entry;
		Map<String, ArrayList<Long>> senderMap = new HashMap<String, ArrayList<Long>>();
		ArrayList<Long> rawidArrayForOne;
		String senderForOne;
		int i;
		// group the message ids by sender
		for(i = 0; i < rawid.length; i++){
			if(rawid[i] > 0 && !TextUtils.isEmpty(sender[i])){
				if(senderMap.containsKey(sender[i])){
					senderMap.get(sender[i]).add(rawid[i]);
				}else{
					rawidArrayForOne = new ArrayList<Long>();
					rawidArrayForOne.add(rawid[i]);
					senderMap.put(sender[i], rawidArrayForOne);
				}
			}
		}
		
		// The packet is flattened per sender as UserWeiboId_n, IdCount_n and SmsRawId_n_i, with
		// the sender count in FavoritesCount. For example, ids {11,12,13} with senders {a,b,a}
		// give two senders, a with [11,13] and b with [12]. HashMap iteration decides which sender
		// gets index 0.
		int userCount = 0;
		iter = senderMap.entrySet().iterator();
		while(iter.hasNext()){
			entry = iter.next();
			rawidArrayForOne = entry.getValue();
			senderForOne = entry.getKey();
			res.put("UserWeiboId_" + userCount, senderForOne);
			res.put("SmsProgress_" + userCount, 3);
			res.put("IdCount_" + userCount, rawidArrayForOne.size());
			for(i = 0; i < rawidArrayForOne.size(); i++){
				res.put("SmsRawId_" + userCount + "_" + i, rawidArrayForOne.get(i));
			}
			userCount++;
		}
		if(userCount > 0){
			res.put("SmsAddress", number);
			res.put("ThreadCategory", 1);
			res.put("CmdNum", 134);
			res.put("FavoritesCount", userCount);
			// Receipts are sent only while OpenReceipt is on, and it is on by default. When there
			// is no valid id, nothing is sent.
			if(mPrefs.getBoolean("OpenReceipt", true)){
				mService.addToPriorityQueue(res, 6);
				mService.sendBroadcast(new Intent("weiyouDataPost"));
			}
		}
	}
	
	@SuppressLint("ParserError")
	private void peripherySmsMarkRead(Intent intent){

	}
	
	/**
	 * Same grouping and packet layout as multiChatMarkRead, but with action 172, category 6 and
	 * command 171.
	 */
	private void poiTopicMultiChatMarkRead(Intent intent){
		String number = intent.getStringExtra("par1");
		long[] rawid = intent.getLongArrayExtra("par2");
		String[] sender = intent.getStringArrayExtra("SmsSender");
		ContentValues res = new ContentValues();
		res.put("ActionType", 172);
		Iterator<Map.Entry<String, ArrayList<Long>>> iter;
		Map.Entry<String, ArrayList<Long>> entry;
		Map<String, ArrayList<Long>> senderMap = new HashMap<String, ArrayList<Long>>();
		ArrayList<Long> rawidArrayForOne;
		String senderForOne;
		int i;
		for(i = 0; i < rawid.length; i++){
			if(rawid[i] > 0 && !TextUtils.isEmpty(sender[i])){
				if(senderMap.containsKey(sender[i])){
					senderMap.get(sender[i]).add(rawid[i]);
				}else{
					rawidArrayForOne = new ArrayList<Long>();
					rawidArrayForOne.add(rawid[i]);
					senderMap.put(sender[i], rawidArrayForOne);
				}
			}
		}
		int userCount = 0;
		iter = senderMap.entrySet().iterator();
		while(iter.hasNext()){
			entry = iter.next();
			rawidArrayForOne = entry.getValue();
			senderForOne = entry.getKey();
			res.put("UserWeiboId_" + userCount, senderForOne);
			res.put("SmsProgress_" + userCount, 3);
			res.put("IdCount_" + userCount, rawidArrayForOne.size());
			for(i = 0; i < rawidArrayForOne.size(); i++){
				res.put("SmsRawId_" + userCount + "_" + i, rawidArrayForOne.get(i));
			}
			userCount++;
		}
		if(userCount > 0){
			res.put("SmsAddress", number);
			res.put("ThreadCategory", 6);
			res.put("CmdNum", 171);
			res.put("FavoritesCount", userCount);
			if(mPrefs.getBoolean("OpenReceipt", true)){
				mService.addToPriorityQueue(res, 6);
				mService.sendBroadcast(new Intent("weiyouDataPost"));
			}
	}
	}
	
	/**
	 * Changes the relation for a list of users in one request. This request goes straight to the
	 * uploader instead of the priority queue. UserWeiboIdArray must not be null.
	 */
	private void attentionBatch(Intent intent){
		MyLog.d("UIActionReceiver", "attentionBatch");
		if(WeiyouService.isOnline()){
			String[] weiboIdList = intent.getStringArrayExtra("UserWeiboIdArray");
			int relationchange = intent.getIntExtra("changerelation",1);
			res = new ContentValues();
			res.put("SessionID", XmsConn.getSessionId(mService));
			res.put("IdCount", weiboIdList.length);
			res.put("ActionType", 182);
			res.put("changerelation", relationchange);
			for(int i = 0; i < weiboIdList.length;i++){
				res.put("UserWeiboId_" + i, weiboIdList[i]);
			}
			mService.getConnectionController().launchUploader(res);
		}else{
			mService.sendBroadcast(new Intent("weiyouActionChangeRelationFalse"));
		}
	}
	
	/**
	 * The timer reference is cleared only after a send. When offline, nothing is sent and the
	 * timer is left as it was.
	 */
	private void notifyServerFrontBackStatus(int status){
		if(WeiyouService.isOnline()){
			MyLog.d("UIActionReceiver", "Notify Server with status " + status);
			ContentValues packet = new ContentValues();
			packet.put("ActionType", 10);
			packet.put("RespCode", status);
			packet.put("CmdNum", 32);
			mService.addToPriorityQueue(packet, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
			notifyServerTimer = null;
		}
	}
	
	/**
	 * Marks a thread read and closes it. Only categories 0 to 6 are handled, and any other value
	 * does nothing.
	 */
	private void closeWholeThread(String number,int category){
		String whereClause = "phoneno=?";
		String[] whereArgs = new String[]{number};
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		switch(category){
		case 0:
			// Category 0 also deletes the thread row, which is keyed by phoneno rather than
			// address.
			mService.getAllTables().weiSmsTable.update(cv, "address=?", whereArgs);
			mService.getAllTables().weiThreadsTable.delete(whereClause, whereArgs);
			break;
		case 4:
			mService.getAllTables().peripherySmsTable.update(cv, "address=?", whereArgs);
			// Category 4 has no thread row. Closing it only sets the stored grid_visible flag.
			mService.mCoordinate.edit().putInt("grid_visible", 1).commit();
			break;
		case 6:
			mService.getAllTables().poiTopicSmsTable.update(cv, "address=?", whereArgs);
			mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(number, 1);
			mService.getAllTables().poiTopicMultiChatsTable.clearUnreadCount(number);
			break;
		case 2:
			// Categories 2, 5 and 3 mark every row of their table read, whatever the number, and
			// close the add-on thread by category.
			mService.getAllTables().weiWishesTable.update(cv, null, null);
			mService.getAllTables().weiAddOnsTable.closeThread(category);
			break;
		case 1:
			mService.getAllTables().weiMultiSmsTable.update(cv, "address=?", whereArgs);
			// Group chats are hidden with visibility 1 and their unread count is reset, but their
			// rows are kept.
			mService.getAllTables().weiMultiChatsTable.setVisiblility(number, 1);
			mService.getAllTables().weiMultiChatsTable.clearUnreadCount(number);
			break;
		case 5:
			mService.getAllTables().multiNotifyTable.update(cv, null, null);
			mService.getAllTables().weiAddOnsTable.closeThread(category);
			break;
		case 3:
			mService.getAllTables().friendAssistantTable.update(cv, null, null);
			mService.getAllTables().weiAddOnsTable.closeThread(category);
		}
	}
}
