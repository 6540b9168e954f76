package com.weibo.messenger.receiver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UIActionReceiver extends ActionReceiver {

	private ContentValues res;

	/**
	 * When offline, this broadcasts a network-fail intent carrying the command number and returns
	 * true, so the caller can skip sending. When online it does nothing and returns false.
	 */
	private boolean isOfflineSendNetworkFailIntentBack(int cmdNum) {
		if (!WeiyouService.isOnline()) {
			Intent lIntent = new Intent("weiyouActionNetworkFail");
			lIntent.putExtra("CmdNum", cmdNum);
			lIntent.putExtra("Active", true);
			mService.sendBroadcast(lIntent);
			return true;
		}
		return false;
	}

	/**
	 * 发送单条微重于
	 * 
	 * @param intent
	 */
	private void sendBigMsg(Intent intent) {
		/* 发送大信息 */
		FileInputStream fis = null;
		try {
			// If par1 is missing, the id becomes -1, which then matches no row in the updates.
			long rawid = intent.getLongExtra("par1", -1l);
			String address = intent.getStringExtra("par2");
			String filePath = intent.getStringExtra("par3");
			int protocol = intent.getIntExtra("SmsProtocol", 0);
			String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
			int category = intent.getIntExtra("ThreadCategory", 0);
			/* 包括如果是图片的时候的宽和高 */
			int duration = UIUtil.getFileDuration(protocol, filePath);
			long totalSize = new File(filePath).length();

			byte[] content = null;
			fis = new FileInputStream(filePath);
			int index = 1;
			content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);

			String fileNameT = FileUtil.getSuffixNameOrEmpty(filePath);
			if (TextUtils.isEmpty(fileNameT))
				fileNameT = Sms.getProtocolSuffix(protocol);
			String fileName = UIUtil.getDateString() + fileNameT;
			res = new ContentValues();
	
			int cmdNum = 0;
			int actionType = 0;
			// The category picks the command pair here and the tables below. Categories 0, 4 and 6
			// have their own tables, and any other value goes to the multi-chat tables. The switch
			// and both if-chains must stay in step.
			switch (category) {
			case 0:
				cmdNum = 34;
				actionType = 3;
				break;
				
			case 4:
				cmdNum = 194;
				actionType = 187;
				break;

			case 6:
				cmdNum = 169;
				actionType = 171;
				break;

			default:
				cmdNum = 133;
				actionType = 53;
				break;
			}
			res.put("CmdNum", cmdNum);
			res.put("ActionType", actionType);

			/* 将对应此消息的信息记录，修改进度值为发送中 */
			ContentValues values = new ContentValues();
			// Type 4 marks the message as sending before any attachment row exists.
			values.put("type", 4);
			if (category == 0)
				mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
			else if (category == 4)
				mService.getAllTables().peripherySmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
			else if (category == 6)
				mService.getAllTables().poiTopicSmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
			else
				mService.getAllTables().weiMultiSmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
	
			res.put("ThreadCategory", category);
			res.put("SmsId", rawid);
			res.put("SmsProtocol", protocol);
			res.put("SmsAddress", address);
			res.put("SmsSubject", subject);
			res.put("SmsFileName", fileName);
			res.put("ContentSize", totalSize);

			// 每个附件包的大小
			int blockSize = 4096;
			// The first packet is min(totalSize, 4096): 4096 for a 10000-byte file, 1000 for a
			// 1000-byte file. It matches the first attachment row.
			int offset = (int) (totalSize > blockSize ? blockSize : totalSize);
			res.put("OffsetFirst", 0);
			res.put("OffsetLast", offset);
	
			String SHA1 = "";// 本地文件sha1校验码
			// Only categories 4 and 6 carry packet and file checksums. If hashing throws, the
			// empty strings are still queued.
			if (category == 6) {
				byte[] send_content = StringUtil.copyOfRangePieces(content, 0, offset, index);
				String packet_SHA1 = "";
				try {
					packet_SHA1 = StringUtil.getByteArraySHA1String(send_content);
					SHA1 = StringUtil.getByteArraySHA1String(filePath);// 本地文件sha1校验码
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", send_content);
				res.put("packet_SHA1", packet_SHA1);
				res.put("SHA1", SHA1);
			}
			else if (category == 4){
				byte[] send_content = StringUtil.copyOfRangePieces(content, 0, offset, index);
				String packet_SHA1 = "";
				try {
					packet_SHA1 = StringUtil.getByteArraySHA1String(send_content);
					SHA1 = StringUtil.getByteArraySHA1String(filePath);// 本地文件sha1校验码
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", send_content);
				res.put("packet_SHA1", packet_SHA1);
				res.put("SHA1", SHA1);
			}
			else{
				res.put("SmsBody", StringUtil.copyOfRangePieces(content, 0, offset, index));
			}
	
			int size = (int) (totalSize - 1); //// 对于长度正好是FILE_PIECE_SIZE的倍数判断
			int step = size / blockSize + (size % blockSize == 0 ? 0 : 1);
			res.put("duration", step == 1 ? duration : 0);
	
			/* 将此文件保存到附件表中 */
			int first = 0;
			MyLog.d("UIActionReceiver", "Step " + step + " size " + totalSize + " " + filePath);
	
			// The attachment rows commit together. The status update above runs before
			// beginTransaction, so it is not part of this transaction.
			mService.getAllTables().db.beginTransaction();
			for (int i = 0; i < step; i++) {
				int first2 = first;
				// Blocks are [first2, first) capped at totalSize. For 10000 bytes they are 0-4096,
				// 4096-8192 and 8192-10000.
				first = (int) (first2 + blockSize < totalSize ? first2 + blockSize : totalSize);
				ContentValues attachment = new ContentValues();
				attachment.put("offset_first", first2);
				attachment.put("offset_last", first);
				// content.length plus (index - 1) * PIECE_SIZE is the file offset where the loaded
				// piece ends, counting every earlier piece as a full PIECE_SIZE. Once a block
				// starts at or past it, the next piece is read from the same stream, so pieces
				// must be loaded strictly in order.
				if (first2 >= content.length + (index - 1) * (StringUtil.PIECE_SIZE)) {
					index += 1;
					content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);
				}
				// copyOfRangePieces gets file offsets plus the piece index, so offsets stay
				// absolute and never relative to the loaded piece.
				attachment.put("body", StringUtil.copyOfRangePieces(content, first2, first, index));
				// The subject goes only on the first and last block rows, and duration only on the
				// last, so a reader must look at the ends of the range.
				attachment.put("subject", (i == 0 || i == step - 1) ? subject : "");
				attachment.put("address", address);
				attachment.put("attachment_id", rawid);
				attachment.put("total", totalSize);
				attachment.put("duration", (i == step - 1 ? duration : 0));
				attachment.put("file_name", fileName);
				attachment.put("protocol", protocol);

				if (category == 0)
					mService.getAllTables().weiAttTable.insert(attachment);
				else if (category == 4){
					attachment.put("checksum", SHA1);
					mService.getAllTables().peripheryAttTable.insert(attachment);
				}
				else if (category == 6){
					attachment.put("checksum", SHA1);
					mService.getAllTables().poiTopicAttTable.insert(attachment);
				}
				else
					mService.getAllTables().weiMultiAttTable.insert(attachment);
			}
			// Nothing is queued unless every attachment insert ran without an exception.
			mService.getAllTables().db.setTransactionSuccessful();
	
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
	
		} catch (IOException e) {
			MyLog.e("UIActionReceiver", e.getMessage(), e);
		} finally {
			mService.getAllTables().db.endTransaction();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
			}
		}
	
	}

	/**
	 * 转发单条微重于
	 * 
	 * @param intent
	 */
	private void forwardBigMsg(Intent intent) {
		long rawid = intent.getLongExtra("par1", -1l);
		String address = intent.getStringExtra("par2");
		String SHA1 = intent.getStringExtra("par3");
		String fid = intent.getStringExtra("par4");
		String PATH = intent.getStringExtra("par5");
		int protocol = intent.getIntExtra("SmsProtocol", 0);
		String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
		int duration = intent.getIntExtra("duration", 0);

		/* 发送大信息 */
		res = new ContentValues();
		res.put("CmdNum", 35);
		res.put("SmsId", rawid);
		res.put("SmsProtocol", protocol);
		res.put("SmsAddress", address);
		res.put("SmsSubject", subject);

		res.put("SHA1", SHA1);
		res.put("fid", fid);
		res.put("PATH", PATH);
		res.put("duration", duration);

		res.put("ActionType", 122);

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * 发送多个微重于
	 * 
	 * @param intent
	 */
	private void sendMsgs(Intent intent) {
		String body = intent.getStringExtra("body");
		String[] single_weibos = intent.getStringArrayExtra("single_weibos");
		long[] single_locals = intent.getLongArrayExtra("single_locals");
		String[] multichat_ids = intent.getStringArrayExtra("multichat_ids");
		long[] multichat_locals = intent.getLongArrayExtra("multichat_locals");
		String[] poitopic_ids = intent.getStringArrayExtra("poitopic_ids");
		long[] poitopic_locals = intent.getLongArrayExtra("poitopic_locals");

		res = new ContentValues();
		res.put("SmsBody", body);
		if (single_weibos != null) {
			res.put("Count0", single_weibos.length);
			// Keys are numbered from 0 up to Count0 - 1. Count1 and Count2 below follow the same
			// scheme.
			for (int i = 0; i < single_weibos.length; i++) {
				res.put("single_weibo" + i, single_weibos[i]);
				res.put("single_local" + i, single_locals[i]);
			}
		}
		if (multichat_ids != null) {
			res.put("Count1", multichat_ids.length);
			for (int i = 0; i < multichat_ids.length; i++) {
				res.put("multichat_id" + i, multichat_ids[i]);
				res.put("multichat_local" + i, multichat_locals[i]);
			}
		}
		if (poitopic_ids != null) {
			res.put("Count2", poitopic_ids.length);
			for (int i = 0; i < poitopic_ids.length; i++) {
				res.put("poitopic_id" + i, poitopic_ids[i]);
				res.put("poitopic_local" + i, poitopic_locals[i]);
			}
		}
		res.put("CmdNum", 11);
		res.put("ActionType", 3);

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * 发送多条大微信
	 * 
	 * @param intent
	 */
	private void sendBigMsgs(Intent intent) {
		/* 发送大信息 */
		FileInputStream fis = null;
		try {
			String filePath = intent.getStringExtra("PATH");
			int protocol = intent.getIntExtra("SmsProtocol", 0);
			String[] single_weibos = intent.getStringArrayExtra("single_weibos");
			long[] single_locals = intent.getLongArrayExtra("single_locals");
			String[] multichat_ids = intent.getStringArrayExtra("multichat_ids");
			long[] multichat_locals = intent.getLongArrayExtra("multichat_locals");
			String[] poitopic_ids = intent.getStringArrayExtra("poitopic_ids");
			long[] poitopic_locals = intent.getLongArrayExtra("poitopic_locals");

			// 先更新原文件的状态为发送中
			mService.getAllTables().db.beginTransaction();
			res = new ContentValues();
			// 更新到数据库
			ContentValues values = new ContentValues();
			values.put("type", 4);
			if (single_weibos != null) {
				res.put("Count0", single_weibos.length);
				for (int i = 0; i < single_weibos.length; i++) {
					res.put("single_weibo" + i, single_weibos[i]);
					res.put("single_local" + i, single_locals[i]);
					mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[] { Long.toString(single_locals[i]) });
				}
			}
			if (multichat_ids != null) {
				res.put("Count1", multichat_ids.length);
				for (int i = 0; i < multichat_ids.length; i++) {
					res.put("multichat_id" + i, multichat_ids[i]);
					res.put("multichat_local" + i, multichat_locals[i]);
					mService.getAllTables().weiMultiSmsTable.update(values, "_id=?", new String[] { Long.toString(multichat_locals[i]) });
				}
			}
			if (poitopic_ids != null) {
				res.put("Count2", poitopic_ids.length);
				for (int i = 0; i < poitopic_ids.length; i++) {
					res.put("poitopic_id" + i, poitopic_ids[i]);
					res.put("poitopic_local" + i, poitopic_locals[i]);
					mService.getAllTables().poiTopicSmsTable.update(values, "_id=?", new String[] { Long.toString(poitopic_locals[i]) });
				}
			}

			String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
			/* 包括如果是图片的时候的宽和高 */
			int duration = UIUtil.getFileDuration(protocol, filePath);
			long totalSize = new File(filePath).length();

			int index = 1;
			byte[] content = null;
			fis = new FileInputStream(filePath);
			content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);

			String fileNameT = FileUtil.getSuffixNameOrEmpty(filePath);
			if (TextUtils.isEmpty(fileNameT))
				fileNameT = Sms.getProtocolSuffix(protocol);
			String fileName = UIUtil.getDateString() + fileNameT;

			res.put("CmdNum", 12);
			res.put("ActionType", 3);
			res.put("SmsProtocol", protocol);
			res.put("SmsSubject", subject);
			res.put("SmsFileName", fileName);
			res.put("ContentSize", totalSize);

			// 每个附件包的大小
			int blockSize = 4096;
			int offset = (int) (totalSize > blockSize ? blockSize : totalSize);
			res.put("OffsetFirst", 0);
			res.put("OffsetLast", offset);

			String SHA1 = "";// 本地文件sha1校验码
			byte[] send_content = StringUtil.copyOfRangePieces(content, 0, offset, index);
			String packet_SHA1 = "";
			try {
				packet_SHA1 = StringUtil.getByteArraySHA1String(send_content);
				// The file checksum is stored on every attachment row for all recipient groups.
				SHA1 = StringUtil.getByteArraySHA1String(filePath);// 本地文件sha1校验码
			} catch (Exception e) {
				MyLog.e("UIActionReceiver", e.getMessage(), e);
			}
			res.put("SmsBody", send_content);
			res.put("packet_SHA1", packet_SHA1);
			res.put("SHA1", SHA1);

			int size = (int) (totalSize - 1); // 避免整除有一,对于长度正好是FILE_PIECE_SIZE的倍数判断
			int step = size / blockSize + (size % blockSize == 0 ? 0 : 1);
			res.put("duration", step == 1 ? duration : 0);

			/* 将此文件保存到附件表中 */
			int first = 0;
			MyLog.d("UIActionReceiver", "Step " + step + " size " + totalSize + " " + filePath);

			for (int i = 0; i < step; i++) {
				int first2 = first;
				first = (int) (first2 + blockSize < totalSize ? first2 + blockSize : totalSize);
				ContentValues attachment = new ContentValues();
				attachment.put("offset_first", first2);
				attachment.put("offset_last", first);
				if (first2 >= content.length + (index - 1) * (StringUtil.PIECE_SIZE)) {
					index += 1;
					content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);
				}
				attachment.put("body", StringUtil.copyOfRangePieces(content, first2, first, index));
				attachment.put("subject", (i == 0 || i == step - 1) ? subject : "");
				attachment.put("total", totalSize);
				attachment.put("duration", (i == step - 1 ? duration : 0));
				attachment.put("file_name", fileName);
				attachment.put("protocol", protocol);
				attachment.put("checksum", SHA1);
				// One ContentValues is reused for every recipient, and address and attachment_id
				// are overwritten before each insert. Each block gives one row per recipient in
				// every non-null group.
				if (single_weibos != null) {
					for (int j = 0; j < single_weibos.length; j++) {
						attachment.put("address", single_weibos[j]);
						attachment.put("attachment_id", single_locals[j]);
						mService.getAllTables().weiAttTable.insert(attachment);
					}
				}
				if (multichat_ids != null) {
					for (int j = 0; j < multichat_ids.length; j++) {
						attachment.put("address", multichat_ids[j]);
						attachment.put("attachment_id", multichat_locals[j]);
						mService.getAllTables().weiMultiAttTable.insert(attachment);
					}
				}
				if (poitopic_ids != null) {
					for (int j = 0; j < poitopic_ids.length; j++) {
						attachment.put("address", poitopic_ids[j]);
						attachment.put("attachment_id", poitopic_locals[j]);
						mService.getAllTables().poiTopicAttTable.insert(attachment);
					}
				}
			}

			mService.getAllTables().db.setTransactionSuccessful();

			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));

		} catch (IOException e) {
			MyLog.e("UIActionReceiver", e.getMessage(), e);
		} finally {
			mService.getAllTables().db.endTransaction();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
			}
		}

	}
}
