/*
 * Takes one incoming chat message, already parsed into the mResult ContentValues and tagged with a
 * command number, and stores it as a row in one of several local tables: one-to-one threads,
 * multi-chats, poi-topic multi-chats, the single periphery (grid) chat, or wishes. After storing,
 * it alerts the user through sound, vibration, in-app previews or one status-bar notification, and
 * may queue a read receipt and a sender lookup. run() chooses the handler from the background id,
 * the protocol and mCmd. Attachment handlers run once per received piece and store the message
 * only when the final offset reaches the content size. Instances share only the static duplicate
 * map, and every handler works through mService.
 */
package com.weibo.messenger.handler.runnable;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.cropimage.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance handles exactly one received packet. The handlers reach tables, preferences,
 * broadcasts and the connection controller only through mService, which setService can replace
 * after construction.
 */
public class ReceiveMessage extends UpdateRunnable {

	/**
	 * Log tag used by every MyLog and ErrLog call in this class.
	 */
	private static final String TAG = "ReceiveSms";

	/**
	 * Opened by the constructor from the private "PerfStatus" file. The handlers below read their
	 * settings ("phoneno", "OpenReceipt", notification hours) through mService.mPrefs instead.
	 */
	public SharedPreferences mPrefs;

	/**
	 * Timer and task used by delayReceiveMsg. ReceiveMsgTask holds at most one pending task, and
	 * closeRefreshTask resets it to null.
	 */
	private Timer ReceiveMsgTimer = new Timer();
	private TimerTask ReceiveMsgTask = null;

	/**
	 * Command number given to the constructor. Together with the protocol, it picks the receive
	 * handler in run().
	 */
	private int mCmd = 0;

	/**
	 * Static, so it is shared by every instance. For each multi-chat id it keeps only the most
	 * recent "sender_rawId" key, so a repeat of the last message from a chat is dropped even when
	 * a new runnable delivers it.
	 */
	private static HashMap<String, String> msgDuplicateRemovalMap = new HashMap<String, String>();

	/**
	 * Stores the command number and passes the context and parsed result to UpdateRunnable. The
	 * message itself is processed only when run() executes.
	 */
	public ReceiveMessage(int cmdNum, ContentValues res, final Context ct) {
		super(ct, res);
		mCmd = cmdNum;
		mPrefs = ct.getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
	}

	/**
	 * Dispatches by message kind and then asks the tab view to refresh with status 23. Wish
	 * messages return before that refresh, because the wish handlers send their own broadcasts.
	 */
	public void run() {
		try {
			// getAsInteger returns an Integer that is unboxed here. A packet without "SmsProtocol"
			// throws a NullPointerException, which the catch at the end of run() logs.
			int protocol = mResult.getAsInteger("SmsProtocol");
			// A missing background is read as 0L, so a message without one goes down the normal
			// chat paths even when the wish add-on is installed.
			long bgid = StringUtil.parseNull(mResult.getAsLong("Background"), 0L);
			// Add-on id 2 is the same id that both wish handlers later pass to openThread.
			boolean isWishInstall = mService.getAllTables().weiAddOnsTable.isInstall(2);

			// messages with a background are wishes while the wish add-on is installed
			if (bgid != 0 && isWishInstall) {
				if (Sms.isAbsoluteTextProtocol(protocol)) {
					receiveTextWish();
				} else {
					receiveAttachmentWish();
				}
				return;
			}

			// Text protocols and attachment protocols each have their own command chain. A command
			// that appears in neither chain stores nothing, and only the tab refresh below runs.
			if (Sms.isAbsoluteTextProtocol(protocol)) {
				if (mCmd == 2) {
					receiveTextMsg();
				} else if (mCmd == 132) {
					receiveMultiChatTextMsg();
				} else if (mCmd == 168) {
					receiveGroupMultiChatTextMsg();
				} else if (mCmd == 193) {
					receivePeripheryTextMsg();
				}
			} else {
				if (mCmd == 34) {
					receiveAttachmentMsg();
				} else if (mCmd == 133) {
					receiveMultiAttachmentMsg();
				} else if (mCmd == 35) {
					receiveAttachmentForwardSms();
				} else if (mCmd == 36) {
					receiveMultiAttachmentForwardSms();
				} else if (mCmd == 169) {
					receiveGroupAttachmentMsg();
				} else if (mCmd == 170) {
					receiveGroupAttachmentForwardSms();
				} else if (mCmd == 194) {
					receivePeripheryAttachmentMsg();
				} else if (mCmd == 195) {
					receivePeripheryAttachmentForwardSms();
				}
			}

			// Runs after every non-wish dispatch. This includes handlers that returned early on a
			// duplicate or an empty file, because their return only leaves the handler, not run().
			mService.getRefresher().sendStatus2TabView(23);

		} catch (Throwable t) {
			t.printStackTrace();
			ErrLog.getInstance().e(TAG, "run ", t);
		}
	}

	/**
	 * Keeps only the last path segment of the sender's file name, so "x/y/photo.jpg" becomes
	 * "photo.jpg". Callers append ".tmp" for the piece file and pass the bare name again to
	 * renameFile once the file is complete.
	 */
	private String getAttachmentFileName() {
		String name = mResult.getAsString("SmsFileName");
		return name == null ? null : new File(name).getName();
	}

	/**
	 * Cancels the pending task and purges it from the timer queue. Clearing the field lets the
	 * next delayReceiveMsg start fresh.
	 */
	private void closeRefreshTask() {
		if (ReceiveMsgTask != null) {
			ReceiveMsgTask.cancel();
			ReceiveMsgTimer.purge();
			ReceiveMsgTask = null;
		}
	}

	/**
	 * Debounces a broadcast. Each call cancels the previous pending task and schedules the given
	 * intent 1000 ms later, so calls at 0 ms, 300 ms and 700 ms produce a single broadcast of the
	 * last intent at about 1700 ms.
	 */
	private void delayReceiveMsg(final Intent intent) {

		closeRefreshTask();

		ReceiveMsgTask = new TimerTask() {
			public void run() {
				mService.sendBroadcast(intent);
			}
		};

		ReceiveMsgTimer.schedule(ReceiveMsgTask, 1000);
	}

	/**
	 * Handles a forwarded attachment in a poi-topic multi-chat. A forward carries only metadata
	 * (size, checksum, SHA1, thumbnail reference, optional inline thumbnail bytes) and no file
	 * body, so the row is inserted in one step rather than assembled from pieces.
	 */
	private void receiveGroupAttachmentForwardSms() {
		long globalId = mResult.getAsLong("GlobalId");
		// A global id already stored in the poi-topic table ends processing before anything is
		// written, so a resent forward is not stored twice.
		if (mService.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalId))
			return;

		String mucid = mResult.getAsString("SmsAddress");

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		// The open chat box is recorded in the "phoneno" preference. For poi-topic chats that
		// value has a "_poi" suffix, so chat "123" counts as open only when the preference is
		// "123_poi" and the chat view is showing.
		if (mService.mPrefs.getString("phoneno", "").equals(mucid + "_poi")
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		long rawId = mResult.getAsLong("SmsRawId");
		int protocol = mResult.getAsInteger("SmsProtocol");
		String senderid = mResult.getAsString("SmsSender");
		String subject = mResult.getAsString("SmsSubject");
		String filename = mResult.getAsString("SmsFileName");
		long size = mResult.getAsLong("ContentSize");
		int duration = mResult.getAsInteger("duration");
		long fid = mResult.getAsLong("CheckSum");
		String sha1 = mResult.getAsString("SHA1");
		String thumbnail = mResult.getAsString("thumb");
		long timestamp = mResult.getAsLong("SmsDate");
		byte[] thumbData = mResult.getAsByteArray("thumbData");

		MyLog.d(TAG, "receive poitopicforward msg...  senderid= " + senderid
				+ " timestamp=" + timestamp + " subject=" + subject + " mucid="
				+ mucid + " protocol=" + protocol + " thumbnail=" + thumbnail
				+ " fid=" + fid + " size=" + size + " sha1=" + sha1
				+ " rawId=" + rawId + " globalid=" + globalId + " duration="
				+ duration);

		ContentValues cv = new ContentValues();
		// Flag 4 is set on the forwarded row, as in every forward handler here.
		cv.put("flag", 4);
		// For protocol 5 the subject is the visible body. For every other protocol the body holds
		// the sender's file name.
		if (protocol == 5)
			cv.put("body", subject);
		else
			cv.put("body", filename);
		cv.put("checksum", fid);
		cv.put("subject", subject);
		cv.put("size", size);
		cv.put("thumbnail", thumbnail);
		cv.put("mid", sha1);
		cv.put("duration", duration);
		cv.put("address", mucid);
		cv.put("sender", senderid);
		cv.put("date", timestamp);
		cv.put("type", 1);
		cv.put("global_id", globalId);
		cv.put("rawId", rawId);
		cv.put("source", 0);
		// The read value is 1 when the matching box is open and the protocol is not 2, 4 when it
		// is open and the protocol is 2, and 0 otherwise. The next step overrides it with 3 when
		// the chat is not yet known locally.
		cv.put("read",
				isChatsBoxAliveAndRight ? (protocol != 2 ? 1
						: 4) : 0);
		// A known chat is set visible again with state 0. An unknown chat gets read 3 and, further
		// down, only an info request instead of alerts.
		boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable
				.isMucidExist(mucid);
		if (isMultiChatExist == false) {
			cv.put("read", 3);
		} else {
			mService.getAllTables().poiTopicMultiChatsTable
					.setVisiblility(mucid, 0);
		}
		cv.put("protocol", protocol);

		long smsid = 0;
		// Protocols 1, 3 and 4 carry a thumbnail. Protocols 2 and 5 are inserted without one. Any
		// other protocol is not inserted at all, so smsid stays 0 and the broadcast below carries
		// SmsId 0.
		if (protocol == 1
				|| protocol == 4
				|| protocol == 3) {
			// Without inline thumbnail bytes, the row is inserted first so that its id can go into
			// the ActionType 46 download request. The downloader can then attach the fetched
			// thumbnail to that row, found by SmsId under ThreadCategory 6.
			if (thumbData == null) {
				smsid = mService.getAllTables()
						.insertOneSmsPoiTopicMultiChat(cv);
				if (smsid > 0) {
					ContentValues packet = new ContentValues();
					packet.put("ActionType", 46);
					packet.put("thumb", thumbnail);
					packet.put("SmsId", smsid);
					packet.put("SmsAddress", mucid);
					packet.put("ThreadCategory", 6);
					packet.put("SessionID",
							XmsConn.getSessionId(mService));
					packet.put("priority", 6);
					mService.getConnectionController()
							.launchDownloader(packet);
				}
			} else {
				// The thumbnail file is named after the SHA1 of its bytes. Identical thumbnails
				// therefore map to one file in one hashed folder under external storage, and a
				// repeat write overwrites it.
				String name = StringUtil.getByteArraySHA1String(thumbData)
						+ ".jpg";
				File path = new File(Environment.getExternalStorageDirectory(),
						UIUtil.getMD5FolderString(name));
				File imagefile = new File(path, name);
				// The folder is created before the stream is opened, because FileOutputStream
				// fails when a parent directory is missing.
				path.mkdirs();
				FileUtil.createNoMediaFile(path);
				try {
					FileOutputStream fOut = new FileOutputStream(imagefile);
					fOut.write(thumbData);
					fOut.flush();
					fOut.close();
					// The local path replaces the server thumbnail reference only after the write
					// and close succeed.
					cv.put("thumbnail",
							imagefile.getAbsolutePath());
					smsid = mService.getAllTables()
							.insertOneSmsPoiTopicMultiChat(cv);
				} catch (IOException e) {
					MyLog.e(TAG, e.getMessage(), e);
					smsid = mService.getAllTables()
							.insertOneSmsPoiTopicMultiChat(cv);
					if (smsid > 0) {
						ContentValues packet = new ContentValues();
						packet.put("ActionType", 46);
						packet.put("thumb", thumbnail);
						packet.put("SmsId", smsid);
						packet.put("SmsAddress", mucid);
						packet.put("ThreadCategory", 6);
						packet.put("SessionID",
								XmsConn.getSessionId(mService));
						packet.put("priority", 6);
						mService.getConnectionController().launchDownloader(
								packet);
					}
				}
			}
		} else if (protocol == 2
				|| protocol == 5) {
			smsid = mService.getAllTables()
					.insertOneSmsPoiTopicMultiChat(cv);
		}

		// Alerts and UI updates happen only for a chat already stored locally. For an unknown
		// chat, the code only requests its info from the server, so the first message of a new
		// chat arrives silently with read 3.
		if (isMultiChatExist == true) {
			// Chat metadata is refreshed at most once per chat. The updated flag is set before the
			// request goes out, so later messages skip the request.
			if (mService.getAllTables().poiTopicMultiChatsTable
					.isMultiChatUpdated(mucid) == false) {
				mService.getAllTables().poiTopicMultiChatsTable
						.updatedFlagOneMultiChat(mucid);
				queryPoiTopicMultiChatInfo(mucid);
			}

			// Long.parseLong requires a numeric chat id. A non-numeric id throws after the row is
			// already inserted, and run() logs the exception.
			if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(mucid)) == true)
			{
				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);
				performSoundOrVibrate(isSoundOn, isVibrateOn);
			}

			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouActionMucBigMsgForward");
				intent.putExtra("SmsId", smsid);
				intent.putExtra("SmsAddress", mucid);
				mService.sendBroadcast(intent);
				// The read receipt uses the global id, so sendReadFlagToServerWithGlobalId skips
				// it when the id is 0 or less. Protocol 2 rows are stored with read 4 instead and
				// get no receipt here.
				if (protocol != 2
						&& mService.mPrefs.getBoolean("OpenReceipt",
								true) == true)
					sendReadFlagToServerWithGlobalId(mucid, globalId, senderid);
			} else {
				String favName = mService.getAllTables()
						.getPoiTopicMultiChatSubjectInDB(mucid);
				notifyUINewSmsArrive(mucid, favName, timestamp, protocol, "",
						isChatsAlive,
						6, senderid);
			}
		} else {
			queryPoiTopicMultiChatInfo(mucid);
		}

		// Runs on every path that stored a row, known chat or not, so an unseen sender is looked
		// up once their first forward lands.
		querySenderInfo(senderid, 20);
	}

	/**
	 * Handles one piece of a poi-topic multi-chat attachment. Each call writes its bytes at offset
	 * first into the ".tmp" file. Only the call whose last offset equals the content size stores
	 * the row, for example the third piece of a 30000-byte file sent as 0-10000, 10000-20000 and
	 * 20000-30000.
	 */
	private void receiveGroupAttachmentMsg() throws Exception {
		int protocol = mResult.getAsInteger("SmsProtocol");
		String filename = getAttachmentFileName() + ".tmp";
		int duration = mResult.getAsInteger("duration");
		byte[] data = mResult.getAsByteArray("SmsBody");
		long first = mResult.getAsLong("OffsetFirst");
		long last = mResult.getAsLong("OffsetLast");
		long size = mResult.getAsLong("ContentSize");

		MyLog.d(TAG, "Receive Attach First " + first + " Last " + last
				+ " Size " + size);
		// Without an SD card the piece is dropped. The toast appears only for the piece at offset
		// 0, so the user sees one toast per attachment rather than one per piece.
		if (UIUtil.isSdcardAbsent()) {
			if (first == 0) {
				ErrLog.getInstance().showToast(R.string.sdcard_failed_receive);
			}
		} else if (protocol == 2
				&& duration == 65535) {
			FileUtil.deleteFile(filename);
			MyLog.w(TAG, "Audio is cancelled!");
		} else {
			filename = UIUtil.saveAttachmentPieces(data, filename, first);
			// A content size of 0 never completes, so such a packet only writes its piece and
			// returns.
			if (size != 0 && last == size) {
				// The global-id duplicate check happens only on the final piece, so the pieces of
				// a duplicate are still written to the ".tmp" file before it is rejected here.
				long globalId = mResult.getAsLong("GlobalId");
				if (mService.getAllTables().poiTopicSmsTable
						.checkGlobalidSms(globalId))
					return;

				// A complete file that is still empty on disk aborts the handler before any row is
				// written.
				if (FileUtil.getFileSize(filename) == 0) {
					MyLog.e(TAG,
							"receiveMultiAttachmentMsg stored file size is zero!");
					ErrLog.getInstance().d(
							TAG,
							"receiveMultiAttachmentMsg stored file size is zero!");
					return;
				}
				String subject = mResult.getAsString("SmsSubject");
				String number = mResult.getAsString("SmsAddress");
				Long date = mResult.getAsLong("SmsDate");
				long rawId = mResult.getAsLong("SmsRawId");
				String senderid = mResult.getAsString("SmsSender");

				boolean isChatsAlive = Util.isChatViewOn(mService);
				boolean isChatsBoxAliveAndRight = false;

				if (mService.mPrefs.getString("phoneno", "").equals(
						number + "_poi")
						&& isChatsAlive)
					isChatsBoxAliveAndRight = true;

				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

				// The ".tmp" file is renamed to its final name, chosen from the protocol and the
				// bare file name. The returned path is stored as the body and sent to the UI.
				filename = FileUtil.renameFile(filename, protocol,
						getAttachmentFileName());
				ContentValues cv = new ContentValues();
				cv.put("subject", subject);
				cv.put("status", last);
				cv.put("size", size);
				cv.put("duration", duration);

				// For protocol 3 the duration is measured from the finished file. The server's
				// duration stays in cv whenever the measurement returns 0.
				if (protocol == 3) {
					int duration1 = UIUtil
							.getFileDuration(
									3, filename);
					if (duration1 != 0)
						cv.put("duration", duration1);
				}
				
				if (protocol == 5)
					cv.put("body", subject);
				else
					cv.put("body", filename);

				cv.put("sender", senderid);
				cv.put("flag", 0);
				cv.put("address", number);

				cv.put("rawId", rawId);
				cv.put("global_id", globalId);
				cv.put("type", 1);
				// Same read rule as the forward handlers: 1, 4 or 0 depending on the open box and
				// protocol 2, overridden to 3 for an unknown chat.
				cv.put("read",
						isChatsBoxAliveAndRight ? (protocol != 2 ? 1
								: 4) : 0);

				boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable
						.isMucidExist(number);
				if (isMultiChatExist == false) {
					cv.put("read", 3);
				} else {
					mService.getAllTables().poiTopicMultiChatsTable
							.setVisiblility(number, 0);
				}

				cv.put("date", date);
				cv.put("protocol", protocol);

				long lid = mService.getAllTables()
						.insertOneSmsPoiTopicMultiChat(cv);

				if (isMultiChatExist == true) {
					if (mService.getAllTables().poiTopicMultiChatsTable
							.isMultiChatUpdated(number) == false) {
						mService.getAllTables().poiTopicMultiChatsTable
								.updatedFlagOneMultiChat(number);
						queryPoiTopicMultiChatInfo(number);
					}

					if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(number)) == true)
						performSoundOrVibrate(isSoundOn, isVibrateOn);
					

					MyLog.d(TAG, "Receive Attachment finish! size " + size
							+ " last " + last);

					if (isChatsBoxAliveAndRight) {
						// An open box gets a finished-progress refresh for the new row instead of
						// a notification, with isFinish set to true.
						sendProgressToUI(lid, number, filename, last, size,
								protocol, true);
						if (protocol != 2
								&& mService.mPrefs.getBoolean(
										"OpenReceipt", true) == true)
							sendReadFlagToServerWithGlobalId(number, globalId, senderid);
					} else {
						
						String favName = mService.getAllTables()
								.getPoiTopicMultiChatSubjectInDB(number);
						
						notifyUINewSmsArrive(
								number,
								favName,
								date,
								protocol,
								"",
								isChatsAlive,
								6,
								senderid);
					}
				} else {
					queryPoiTopicMultiChatInfo(number);
				}

				querySenderInfo(senderid, 20);
			}

		}
	}

	/**
	 * Stores a poi-topic multi-chat text message. It deduplicates by global id in the poi-topic
	 * table, inserts the row, and alerts only after the first sync has finished.
	 */
	private void receiveGroupMultiChatTextMsg() 
	{
		int protocol = mResult.getAsInteger("SmsProtocol");
		long rawId = mResult.getAsLong("SmsRawId");
		long globalId = mResult.getAsLong("GlobalId");
		String body = mResult.getAsString("SmsBody");
		String number = mResult.getAsString("SmsAddress");
		String senderId = mResult.getAsString("SmsSender");
		Long date = mResult.getAsLong("SmsDate");

		if (mService.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalId))
			return;

		String favName = mService.getAllTables().getPoiTopicMultiChatSubjectInDB(number);

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		if (mService.mPrefs.getString("phoneno", "").equals(number + "_poi")
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
		boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

		ContentValues cv = new ContentValues();
		cv.put("body", body);
		// The chat id is stored as a number here. A non-numeric address throws before any insert.
		cv.put("address", Long.parseLong(number));
		cv.put("rawId", rawId);
		cv.put("global_id", globalId);
		cv.put("type", 1);
		// Text rows use only 1 or 0 for an open or closed box, because there is no protocol-2 case
		// for text. An unknown chat overrides this with 3.
		cv.put("read", isChatsBoxAliveAndRight ? 1 : 0);
		cv.put("date", date);
		cv.put("protocol", 0);
		cv.put("sender", senderId);

		boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable
				.isMucidExist(number);
		if (isMultiChatExist == false) {
			cv.put("read", 3);
		} else {
			mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(
					number, 0);
		}

		long newid = mService.getAllTables().insertOneSmsPoiTopicMultiChat(cv);

		MyLog.d(TAG, "receive new text message id " + newid + " date " + date);

		// The row is already inserted at this point. Before the first sync finishes, the code
		// skips sound, UI broadcasts, receipts and the sender lookup, so historical messages do
		// not each raise an alert.
		if (mService.isFirstSyncDone() == false) {
			ErrLog.getInstance().d(TAG, "!mService.isFirstSyncDone()");
			return;
		} else {
			if (isMultiChatExist == true) {
				if (mService.getAllTables().poiTopicMultiChatsTable
						.isMultiChatUpdated(number) == false) {
					mService.getAllTables().poiTopicMultiChatsTable
							.updatedFlagOneMultiChat(number);
					queryPoiTopicMultiChatInfo(number);
				}

				if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(number))== true)
				{
					performSoundOrVibrate(isSoundOn, isVibrateOn);
				}

				// With the chat view closed the tab badge is refreshed here. notifyUINewSmsArrive
				// and run() each send status 23 again afterwards.
				if (isChatsAlive == false) {
					mService.getRefresher().sendStatus2TabView(23);
				}

				// An open box gets the text body through a chats-box refresh with action category
				// 2. A read receipt keyed by global id follows when "OpenReceipt" is on, which is
				// its default.
				if (isChatsBoxAliveAndRight) {
					Intent intent = new Intent("weiyouChatsBoxRefresh");
					intent.putExtra("weiyouParActionCategory", 2);
					intent.putExtra("SmsBody", body);
					mService.sendBroadcast(intent);
					MyLog.d(TAG, "send intent to chatsbox refresh receiver!");

					if (mService.mPrefs.getBoolean("OpenReceipt", true) == true)
						sendReadFlagToServerWithGlobalId(number, globalId, senderId);
				} else {
					notifyUINewSmsArrive(number, favName, date, protocol, body,
							isChatsAlive,
							6,
							senderId);
				}
			} else {
				queryPoiTopicMultiChatInfo(number);
			}

			querySenderInfo(senderId, 20);
		}
	}

	/**
	 * Handles a forwarded attachment in the periphery (grid) chat. The code remembers only one
	 * grid chat id in mCoordinate, so a message for a different id wipes the stored periphery data
	 * and starts over.
	 */
	private void receivePeripheryAttachmentForwardSms() {
		long globalId = mResult.getAsLong("GlobalId");
		if (mService.getAllTables().peripherySmsTable
				.checkGlobalidSms(globalId))
			return;

		String mucid = mResult.getAsString("SmsAddress");

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		// The open grid box is recorded in "phoneno" with the suffix "_grid".
		if (mService.mPrefs.getString("phoneno", "").equals(mucid + "_grid")
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		long rawId = mResult.getAsLong("SmsRawId");
		int protocol = mResult.getAsInteger("SmsProtocol");
		String senderid = mResult.getAsString("SmsSender");
		String subject = mResult.getAsString("SmsSubject");
		String filename = mResult.getAsString("SmsFileName");
		long size = mResult.getAsLong("ContentSize");
		int duration = mResult.getAsInteger("duration");
		long fid = mResult.getAsLong("CheckSum");
		String sha1 = mResult.getAsString("SHA1");
		String thumbnail = mResult.getAsString("thumb");
		long timestamp = mResult.getAsLong("SmsDate");
		byte[] thumbData = mResult.getAsByteArray("thumbData");

		MyLog.d(TAG, "receive gridforward msg...  senderid= " + senderid
				+ " timestamp=" + timestamp + " subject=" + subject + " mucid="
				+ mucid + " protocol=" + protocol + " thumbnail=" + thumbnail
				+ " fid=" + fid + " size=" + size + " sha1=" + sha1
				+ " rawId=" + rawId + " globalid=" + globalId + " duration="
				+ duration);

		ContentValues cv = new ContentValues();
		cv.put("flag", 4);
		if (protocol == 5)
			cv.put("body", subject);
		else
			cv.put("body", filename);
		cv.put("checksum", fid);
		cv.put("subject", subject);
		cv.put("size", size);
		cv.put("thumbnail", thumbnail);
		cv.put("mid", sha1);
		cv.put("duration", duration);
		cv.put("address", mucid);
		cv.put("sender", senderid);
		cv.put("date", timestamp);
		cv.put("type", 1);
		cv.put("global_id", globalId);
		cv.put("rawId", rawId);
		cv.put("source", 0);
		cv.put("read",
				isChatsBoxAliveAndRight ? (protocol != 2 ? 1
						: 4) : 0);

		boolean isMultiChatExist = true;

		long old_muc_id = mService.mCoordinate.getLong("grid_chat_id", 0);

		// Long.valueOf returns a Long, which is unboxed against the long default, so this compares
		// numbers. With the default 0, the first grid message always counts as a new chat and
		// triggers the reset.
		if (Long.valueOf(mucid) != old_muc_id) {
			isMultiChatExist = false;
			// resetPeripheryInfo runs before the new id is committed. The forward is then stored
			// with read 3 and followed by a member query rather than an alert.
			mService.getAllTables().resetPeripheryInfo();
			mService.mCoordinate.edit()
					.putLong("grid_chat_id", Long.valueOf(mucid)).commit();
		}

		if (isMultiChatExist == false) {
			cv.put("read", 3);
		} else {
			// A repeat message for the current grid chat sets "grid_visible" to 0, the mCoordinate
			// counterpart of setVisiblility for the other chat kinds.
			mService.mCoordinate.edit().putInt("grid_visible", 0).commit();
		}

		cv.put("protocol", protocol);

		long smsid = 0;
		// Same thumbnail handling as the poi-topic forward, with ThreadCategory 4. Unlike that
		// handler, every protocol other than 1, 3 and 4 is still inserted through the final else.
		if (protocol == 1
				|| protocol == 4
				|| protocol == 3) {
			if (thumbData == null) {
				smsid = mService.getAllTables().insertOneSmsForPeripheryChat(
						cv);
				if (smsid > 0) {
					ContentValues packet = new ContentValues();
					packet.put("ActionType", 46);
					packet.put("thumb", thumbnail);
					packet.put("SmsId", smsid);
					packet.put("SmsAddress", mucid);
					packet.put("ThreadCategory", 4);
					packet.put("SessionID",
							XmsConn.getSessionId(mService));
					packet.put("priority", 6);
					mService.getConnectionController()
							.launchDownloader(packet);
				}
			} else {
				String name = StringUtil.getByteArraySHA1String(thumbData)
						+ ".jpg";
				File path = new File(Environment.getExternalStorageDirectory(),
						UIUtil.getMD5FolderString(name));
				File imagefile = new File(path, name);
				path.mkdirs();
				FileUtil.createNoMediaFile(path);
				try {
					FileOutputStream fOut = new FileOutputStream(imagefile);
					fOut.write(thumbData);
					fOut.flush();
					fOut.close();
					cv.put("thumbnail",
							imagefile.getAbsolutePath());
					smsid = mService.getAllTables()
							.insertOneSmsForPeripheryChat(cv);
				} catch (IOException e) {
					MyLog.e(TAG, e.getMessage(), e);
					smsid = mService.getAllTables()
							.insertOneSmsForPeripheryChat(cv);
					if (smsid > 0) {
						ContentValues packet = new ContentValues();
						packet.put("ActionType", 46);
						packet.put("thumb", thumbnail);
						packet.put("SmsId", smsid);
						packet.put("SmsAddress", mucid);
						packet.put("ThreadCategory", 4);
						packet.put("SessionID",
								XmsConn.getSessionId(mService));
						packet.put("priority", 6);
						mService.getConnectionController().launchDownloader(
								packet);
					}
				}
			}
		} else {
			smsid = mService.getAllTables().insertOneSmsForPeripheryChat(cv);
		}

		if (isMultiChatExist == true) {
			// Sound and vibration play only while "grid_notification_chat_flag" is 0.
			// notifyUINewSmsArrive applies the same test to category 4 before showing a preview or
			// notification.
			if (mService.mCoordinate.getInt("grid_notification_chat_flag", 0) == 0) 
			{
				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);
				performSoundOrVibrate(isSoundOn, isVibrateOn);
			}

			// Grid chats never send a read receipt on any path in this class.
			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouActionMucBigMsgForward");
				intent.putExtra("SmsId", smsid);
				intent.putExtra("SmsAddress", mucid);
				mService.sendBroadcast(intent);
			} else {
				String favName = mService.getString(R.string.grid_chat);

				notifyUINewSmsArrive(mucid, favName, timestamp, protocol, "",
						isChatsAlive, 4,
						senderid);
			}
		} else {
			queryGridMembers(Long.valueOf(mucid));
		}

		querySenderInfo(senderid, 20);
	}

	/**
	 * Looks up the sender's nick and remark in the favorites table. Only when no row matches does
	 * it broadcast a user query carrying the given ActionType, which every caller passes as 20.
	 * The cursor is closed on both paths.
	 */
	private void querySenderInfo(String senderid, int type) 
	{
		Cursor cur = mService
				.getAllTables()
				.weiFavsTable
				.query(new String[] { "nick",
						"remark",

				}, "weiboid=?", new String[] { senderid },
						null);

		if (cur.moveToFirst() == false) {
			Intent queryIntent = new Intent("weiyouUserLogInAndOut");
			queryIntent.putExtra("ActionType", type); //query user
			queryIntent.putExtra("UserWeiboId", senderid);
			mService.sendBroadcast(queryIntent);
		}
		
		cur.close();
	}

	/**
	 * Handles a forwarded attachment in an ordinary multi-chat. Periphery type 1 goes to the grid
	 * handler, and any other value continues here. The value is unboxed, so a missing
	 * "SmsPeripheryType" throws.
	 */
	private void receiveMultiAttachmentForwardSms() 
	{
		int peripheryType = mResult.getAsInteger("SmsPeripheryType");

		if (peripheryType == 1) // periphery sms
		{
			receivePeripheryAttachmentForwardSms();
			return;
		}

		String mucid = mResult.getAsString("SmsAddress");

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		// Ordinary multi-chats are matched against "phoneno" with no suffix.
		if (mService.mPrefs.getString("phoneno", "").equals(mucid)
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		long rawId = mResult.getAsLong("SmsRawId");
		long globalId = mResult.getAsLong("GlobalId");
		int protocol = mResult.getAsInteger("SmsProtocol");
		String senderid = mResult.getAsString("SmsSender");
		String subject = mResult.getAsString("SmsSubject");
		String filename = mResult.getAsString("SmsFileName");
		long size = mResult.getAsLong("ContentSize");
		int duration = mResult.getAsInteger("duration");
		// This handler reads "fid" and "time" where the poi-topic and grid forwards read
		// "CheckSum" and "SmsDate".
		long fid = mResult.getAsLong("fid");
		String sha1 = mResult.getAsString("SHA1");
		String thumbnail = mResult.getAsString("thumb");
		long timestamp = mResult.getAsLong("time");
		byte[] thumbData = mResult.getAsByteArray("thumbData");

		MyLog.d(TAG,
				"receive multiforward msg...  senderid= " + senderid
						+ " timestamp=" + timestamp + " subject=" + subject
						+ " mucid=" + mucid + " protocol=" + protocol
						+ " thumbnail=" + thumbnail + " fid=" + fid + " size="
						+ size + " sha1=" + sha1 + "rawId=" + rawId
						+ "duration=" + duration);

		// Multi-chat forwards are deduplicated by sender and raw id through the shared map, not by
		// global id, so only a repeat of the chat's latest message is caught.
		if (isDulplicate(mucid, senderid, rawId))
			return;

		ContentValues cv = new ContentValues();
		cv.put("flag", 4);
		if (protocol == 5)
			cv.put("body", subject);
		else
			cv.put("body", filename);
		cv.put("checksum", fid);
		cv.put("subject", subject);
		cv.put("size", size);
		cv.put("thumbnail", thumbnail);
		cv.put("mid", sha1);
		cv.put("duration", duration);
		cv.put("address", mucid);
		cv.put("sender", senderid);
		cv.put("date", timestamp);
		cv.put("type", 1);
		cv.put("global_id", globalId);
		cv.put("rawId", rawId);
		cv.put("source", 0);
		cv.put("read",
				isChatsBoxAliveAndRight ? (protocol != 2 ? 1
						: 4) : 0);
		boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(
				mucid);
		if (isMultiChatExist == false) {
			cv.put("read", 3);
		} else {
			mService.getAllTables().weiMultiChatsTable.setVisiblility(mucid, 0);
		}
		cv.put("protocol", protocol);

		long smsid = 0;
		// Same thumbnail handling as the other forwards, with ThreadCategory 1 and
		// insertOneSmsForMultiChat. As in the poi-topic forward, protocols outside 1 to 5 are not
		// inserted and smsid stays 0.
		if (protocol == 1
				|| protocol == 4
				|| protocol == 3) {
			if (thumbData == null) {
				smsid = mService.getAllTables().insertOneSmsForMultiChat(cv);
				if (smsid > 0) {
					ContentValues packet = new ContentValues();
					packet.put("ActionType", 46);
					packet.put("thumb", thumbnail);
					packet.put("SmsId", smsid);
					packet.put("SmsAddress", mucid);
					packet.put("ThreadCategory", 1);
					packet.put("SessionID",
							XmsConn.getSessionId(mService));
					packet.put("priority", 6);
					mService.getConnectionController()
							.launchDownloader(packet);
				}
			} else {
				String name = StringUtil.getByteArraySHA1String(thumbData)
						+ ".jpg";
				File path = new File(Environment.getExternalStorageDirectory(),
						UIUtil.getMD5FolderString(name));
				File imagefile = new File(path, name);
				path.mkdirs();
				FileUtil.createNoMediaFile(path);
				try {
					FileOutputStream fOut = new FileOutputStream(imagefile);
					fOut.write(thumbData);
					fOut.flush();
					fOut.close();
					cv.put("thumbnail",
							imagefile.getAbsolutePath());
					smsid = mService.getAllTables().insertOneSmsForMultiChat(cv);
				} catch (IOException e) {
					MyLog.e(TAG, e.getMessage(), e);
					smsid = mService.getAllTables().insertOneSmsForMultiChat(cv);
					if (smsid > 0) {
						ContentValues packet = new ContentValues();
						packet.put("ActionType", 46);
						packet.put("thumb", thumbnail);
						packet.put("SmsId", smsid);
						packet.put("SmsAddress", mucid);
						packet.put("ThreadCategory", 1);
						packet.put("SessionID",
								XmsConn.getSessionId(mService));
						packet.put("priority", 6);
						mService.getConnectionController().launchDownloader(
								packet);
					}
				}
			}
		} else if (protocol == 2
				|| protocol == 5) {
			smsid = mService.getAllTables().insertOneSmsForMultiChat(cv);
		}

		if (isMultiChatExist == true) 
		{
			if (mService.getAllTables().weiMultiChatsTable
					.isMultiChatUpdated(mucid) == false) 
			{
				mService.getAllTables().weiMultiChatsTable
						.updatedFlagOneMultiChat(mucid);
				queryMultiChatInfo(mucid);
			}

			if(mService.getAllTables().getMultiChatNotificationFlag(Long.parseLong(mucid))== true)
			{
				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);
	
				performSoundOrVibrate(isSoundOn, isVibrateOn);
			}
			
			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouActionMucBigMsgForward");
				intent.putExtra("SmsId", smsid);
				intent.putExtra("SmsAddress", mucid);
				mService.sendBroadcast(intent);
				// The multi-chat receipt is keyed by the sender and raw id, not the global id.
				if (protocol != 2
						&& mService.mPrefs.getBoolean("OpenReceipt",
								true) == true)
					sendReadFlagToServer(mucid, rawId, senderid);
			} else {
				String favName = mService.getAllTables()
						.getMultiChatSubject(mucid);

				notifyUINewSmsArrive(
						mucid,
						favName,
						timestamp,
						protocol,
						"",
						isChatsAlive,
						1,
						senderid);
			}
		} else {
			queryMultiChatInfo(mucid);
		}

		querySenderInfo(senderid, 20);
	}

	/**
	 * Returns true only when the chat's last remembered key equals this sender and id. For
	 * example, with chat "7": ("u1",5) stores "u1_5" and returns false; ("u1",5) again returns
	 * true; ("u2",5) replaces the key and returns false; then ("u1",5) returns false again,
	 * because only the latest key is kept.
	 */
	private boolean isDulplicate(String mucid, String senderid, long localid) {

		boolean isDulp = false;
		if (msgDuplicateRemovalMap.containsKey(mucid)) {
			if (msgDuplicateRemovalMap.get(mucid).equals(
					senderid + "_" + localid)) {
				isDulp = true;
			} else {
				msgDuplicateRemovalMap.put(mucid, senderid + "_" + localid);
			}
		} else {
			msgDuplicateRemovalMap.put(mucid, senderid + "_" + localid);
		}

		return isDulp;
	}

	/**
	 * Handles a forwarded attachment in a one-to-one thread. Unlike the group forwards, it always
	 * plays sound and vibration, has no first-sync or per-chat notification check, and looks up
	 * the peer address rather than a separate sender.
	 */
	private void receiveAttachmentForwardSms() 
	{
		String number = mResult.getAsString("SmsAddress");
		
			boolean isChatsAlive = Util.isChatViewOn(mService);
			boolean isChatsBoxAliveAndRight = false;

			if (mService.mPrefs.getString("phoneno", "").equals(number)
					&& isChatsAlive)
				isChatsBoxAliveAndRight = true;

			long gid = mResult.getAsLong("GlobalId");
			long timestamp = mResult.getAsLong("time");
			String subject = mResult.getAsString("SmsSubject");
			int protocol = mResult.getAsInteger("SmsProtocol");
			MyLog.d(TAG, "subject:" + subject + "protocol:" + protocol);
			String thumbnail = mResult.getAsString("thumb");
			int duration = mResult.getAsInteger("duration");
			String fileName = mResult.getAsString("SmsFileName");
			// One-to-one forwards are always stored as incoming, type 1.
			int type = 1;
			long fid = mResult.getAsLong("fid");
			long size = mResult.getAsLong("ContentSize");
			String sha1 = mResult.getAsString("SHA1");
			long localid = mResult.getAsLong("SmsRawId");
			byte[] thumbData = mResult.getAsByteArray("thumbData");
	
			MyLog.d(TAG, "receive forward msg...  gid= " + gid + " timestamp="
					+ timestamp + " subject=" + subject + " number=" + number
					+ " protocol=" + protocol + " thumbnail=" + thumbnail
					+ " type=" + type + " fid=" + fid + " size=" + size
					+ " sha1=" + sha1 + "localid=" + localid);
	
			ContentValues cv = new ContentValues();
			cv.put("flag", 4);
			cv.put("mid", sha1);
			cv.put("checksum", fid);
			// For protocol 10000 the body is download HTML built from the file-get URL with the
			// fid appended, plus the file name and size. Protocol 5 uses the subject, and all
			// other protocols use the file name.
			if (protocol == 10000) {
	
				cv.put("body", Sms.getDownloadHtml(
						UploadConn.getDM_GET_FILE_URL(mService) + fid, fileName, size));
			} else if (protocol == 5) {
				cv.put("body", subject);
			} else {
				cv.put("body", fileName);
			}
			cv.put("subject", subject);
			cv.put("size", size);
			cv.put("thumbnail", thumbnail);
			cv.put("address", number);
			cv.put("global_id", gid);
			cv.put("date", timestamp);
			cv.put("type", type);
			cv.put("source", 0);
			cv.put("read",
					isChatsBoxAliveAndRight ? (protocol != 2 ? 1
							: 4) : 0);
	
			// Protocol 2 replaces the forward flag 4 with 128, so a forwarded protocol-2 row is
			// not marked 4.
			if (protocol == 2) {
				cv.put("flag", 128);
			}
	
			cv.put("rawId", localid);
			cv.put("protocol", protocol);
			cv.put("duration", duration);
	
			long smsid = 0;
			if (protocol == 1
					|| protocol == 4
					|| protocol == 3) {
				if (thumbData == null) {
					smsid = mService.getAllTables().insertOneSmsForThread(cv);
					if (smsid > 0) {
						ContentValues packet = new ContentValues();
						packet.put("ActionType", 46);
						packet.put("thumb", thumbnail);
						packet.put("SmsId", smsid);
						// This download request has no ThreadCategory, unlike the group forwards,
						// which pass 1, 4 or 6.
						packet.put("SmsAddress", number);
						packet.put("SessionID",
								XmsConn.getSessionId(mService));
						packet.put("priority", 6);
						mService.getConnectionController().launchDownloader(
								packet);
					}
				} else {
					String name = StringUtil.getByteArraySHA1String(thumbData)
							+ ".jpg";
					File path = new File(
							Environment.getExternalStorageDirectory(),
							UIUtil.getMD5FolderString(name));
					File imagefile = new File(path, name);
					path.mkdirs();
					FileUtil.createNoMediaFile(path);
					try {
						FileOutputStream fOut = new FileOutputStream(imagefile);
						fOut.write(thumbData);
						fOut.flush();
						fOut.close();
						cv.put("thumbnail",
								imagefile.getAbsolutePath());
						smsid = mService.getAllTables()
								.insertOneSmsForThread(cv);
					} catch (IOException e) {
						MyLog.e(TAG, e.getMessage(), e);
						smsid = mService.getAllTables()
								.insertOneSmsForThread(cv);
						if (smsid > 0) {
							ContentValues packet = new ContentValues();
							packet.put(
									"ActionType",
									46);
							packet.put("thumb", thumbnail);
							packet.put("SmsId", smsid);
							packet.put("SmsAddress", number);
							packet.put("SessionID",
									XmsConn.getSessionId(mService));
							packet.put("priority", 6);
							mService.getConnectionController().launchDownloader(
									packet);
						}
					}
				}
			} else if (protocol == 5) {
	
				// A protocol-5 forward with a positive global id that is already stored updates
				// that row in place instead of adding one. smsid then stays 0, and the box
				// broadcast below carries SmsId 0.
				if (gid > 0) {
	
					final Cursor mcur1 = mService
							.getAllTables()
							.weiSmsTable
							.query(new String[] { "rawId",
									"date" },
									"global_id=?",
									new String[] { Long.toString(gid) }, null);
	
					if (mcur1.moveToFirst() == false) {
						smsid = mService.getAllTables().insertOneSmsForThread(cv);
	
					} else {
						if (protocol == 5) {
							mService.getAllTables()
									.weiSmsTable
									.update(cv,
											"global_id=?",
											new String[] { Long.toString(gid) });
						}
					}
	
					mcur1.close();
				} else {
					smsid = mService.getAllTables().insertOneSmsForThread(cv);
				}
			} else {
				smsid = mService.getAllTables().insertOneSmsForThread(cv);
			}
	
			boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
			boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);
	
			performSoundOrVibrate(isSoundOn, isVibrateOn);
	
			if (isChatsBoxAliveAndRight) {
				// Here the receipt is queued before the box is told about the new row, the reverse
				// of the multi-chat forward. It is skipped for protocol 2 and when the raw id is 0
				// or less.
				if (protocol != 2
						&& mService.mPrefs.getBoolean("OpenReceipt", true) == true)
					sendReadFlagToServer(number, localid);
				Intent intent = new Intent("weiyouActionBigMsgForward");
				intent.putExtra("SmsId", smsid);
				intent.putExtra("SmsAddress", number);
				mService.sendBroadcast(intent);
			} else {
				// The second argument to getFavoriteNameOrFetchFromServer is true, the same value
				// every caller here passes.
				String favName = mService.getAllTables()
						.getFavoriteNameOrFetchFromServer(number, true);
	
				notifyUINewSmsArrive(number, favName, timestamp, protocol, "",
						isChatsAlive, 0,
						"");
			}
	
			querySenderInfo(number, 20);
	}

	/**
	 * Receives one piece of a wish attachment, with the same offset, SD-card and cancel rules as
	 * the chat attachments. The complete file goes to the wishes table with its background id and
	 * read 0, with no duplicate check.
	 */
	private void receiveAttachmentWish() throws Exception {
		int protocol = mResult.getAsInteger("SmsProtocol");
		String filename = getAttachmentFileName() + ".tmp";
		int duration = mResult.getAsInteger("duration");
		byte[] data = mResult.getAsByteArray("SmsBody");
		long first = mResult.getAsLong("OffsetFirst");
		long last = mResult.getAsLong("OffsetLast");
		long size = mResult.getAsLong("ContentSize");

		MyLog.d(TAG, "Receive Attach First " + first + " Last " + last
				+ " Size " + size);
		if (UIUtil.isSdcardAbsent()) 
		{
			if (first == 0) 
			{
				ErrLog.getInstance().showToast(R.string.sdcard_failed_receive);
			}
		} else if (protocol == 2
				&& duration == 65535) {
			FileUtil.deleteFile(filename);
			MyLog.w(TAG, "Audio is cancelled!");
		} else {
			filename = UIUtil.saveAttachmentPieces(data, filename, first);
			if (size != 0 && last == size) {
				if (FileUtil.getFileSize(filename) == 0) {
					MyLog.e(TAG, "receiveAttachmentMsg stored file size is zero!");
					return;
				}
				String subject = mResult.getAsString("SmsSubject");
				String number = mResult.getAsString("SmsAddress");
				Long date = mResult.getAsLong("SmsDate");
				long rawId = mResult.getAsLong("SmsRawId");
				// Unboxed without a fallback. run() only sends messages here when their background
				// id was non-zero.
				long bgid = mResult.getAsLong("Background");

				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

				filename = FileUtil.renameFile(filename, protocol,
						getAttachmentFileName());
				ContentValues cv = new ContentValues();
				cv.put("subject", subject);
				cv.put("status", last);
				cv.put("size", size);
				cv.put("duration", duration);
				cv.put("body", filename);
				cv.put("background", bgid);
				cv.put("flag", 0);
				cv.put("address", number);
				cv.put("rawId", rawId);
				cv.put("type", 1);
				cv.put("read", 0);
				cv.put("date", date);
				cv.put("protocol", protocol);

				long lid = mService.getAllTables().weiWishesTable.receiveWish(
						cv, number);

				performSoundOrVibrate(isSoundOn, isVibrateOn);

				MyLog.d(TAG, "Receive Attachment finish! size " + size
						+ " last " + last + " id " + lid);
				// Opening add-on thread 2 and then sending the two broadcasts shows the wish in
				// the thread list and refreshes any open wish screen.
				mService.getAllTables().weiAddOnsTable
						.openThread(2);
				mService.sendBroadcast(new Intent(
						"weiyouThreadsShow"));
				mService.sendBroadcast(new Intent(
						"weiyouWishRefresh"));
			}
		}
	}

	/**
	 * Stores a text wish immediately with global id 0. Sound and the refresh broadcasts wait for
	 * the first sync, as with chat text.
	 */
	private void receiveTextWish() {
		long rawId = mResult.getAsLong("SmsRawId");
		String body = mResult.getAsString("SmsBody");
		String number = mResult.getAsString("SmsAddress");
		Long date = mResult.getAsLong("SmsDate");
		long bgid = mResult.getAsLong("Background");

		boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
		boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

		ContentValues cv = new ContentValues();
		cv.put("body", body);
		cv.put("address", number);
		cv.put("rawId", rawId);
		cv.put("type", 1);
		cv.put("read", 0);
		cv.put("date", date);
		cv.put("protocol", 0);
		cv.put("global_id", 0);
		cv.put("background", bgid);

		long newid = mService.getAllTables().weiWishesTable.receiveWish(cv,
				number);

		MyLog.d(TAG, "receive new text wish id " + newid);

		if (mService.isFirstSyncDone()) {
			performSoundOrVibrate(isSoundOn, isVibrateOn);
			mService.getAllTables().weiAddOnsTable.openThread(2);
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.sendBroadcast(new Intent("weiyouWishRefresh"));
		}
	}

	/**
	 * Receives one piece of a grid chat attachment. It combines the piece assembly of the other
	 * attachment handlers with the single-current-grid reset and sound rule of the grid forward.
	 */
	private void receivePeripheryAttachmentMsg() throws Exception 
	{
		int protocol = mResult.getAsInteger("SmsProtocol");
		String filename = getAttachmentFileName() + ".tmp";
		int duration = mResult.getAsInteger("duration");
		byte[] data = mResult.getAsByteArray("SmsBody");
		long first = mResult.getAsLong("OffsetFirst");
		long last = mResult.getAsLong("OffsetLast");
		long size = mResult.getAsLong("ContentSize");

		MyLog.d(TAG, "Receive Attach First " + first + " Last " + last
				+ " Size " + size);
		if (UIUtil.isSdcardAbsent()) 
		{
			if (first == 0) 
			{
				ErrLog.getInstance().showToast(R.string.sdcard_failed_receive);
			}
		} else if (protocol == 2
				&& duration == 65535) {
			FileUtil.deleteFile(filename);
			MyLog.w(TAG, "Audio is cancelled!");
		} else {
			filename = UIUtil.saveAttachmentPieces(data, filename, first);
			if (size != 0 && last == size) {
				long globalId = mResult.getAsLong("GlobalId");
				if (mService.getAllTables().peripherySmsTable
						.checkGlobalidSms(globalId))
					return;

				if (FileUtil.getFileSize(filename) == 0) {
					MyLog.e(TAG,
							"receiveGridAttachmentMsg stored file size is zero!");
					ErrLog.getInstance().d(TAG,
							"receiveGridAttachmentMsg stored file size is zero!");
					return;
				}
				String subject = mResult.getAsString("SmsSubject");
				String number = mResult.getAsString("SmsAddress");
				Long date = mResult.getAsLong("SmsDate");
				long rawId = mResult.getAsLong("SmsRawId");
				String senderid = mResult.getAsString("SmsSender");

				boolean isChatsAlive = Util.isChatViewOn(mService);
				boolean isChatsBoxAliveAndRight = false;

				if (mService.mPrefs.getString("phoneno", "").equals(
						number + "_grid")
						&& isChatsAlive)
					isChatsBoxAliveAndRight = true;

				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

				filename = FileUtil.renameFile(filename, protocol,
						getAttachmentFileName());
				ContentValues cv = new ContentValues();
				cv.put("subject", subject);
				cv.put("status", last);
				cv.put("size", size);
				cv.put("duration", duration);

				if (protocol == 3) {
					int duration1 = UIUtil
							.getFileDuration(
									3, filename);
					if (duration1 != 0)
						cv.put("duration", duration1);
				}
				// Unlike the other attachment handlers, protocol 5 is not special here, so the
				// body is always the renamed file path.
				cv.put("body", filename);

				cv.put("sender", senderid);
				cv.put("flag", 0);
				cv.put("address", number);

				cv.put("rawId", rawId);
				cv.put("global_id", globalId);
				cv.put("type", 1);
				cv.put("read",
						isChatsBoxAliveAndRight ? (protocol != 2 ? 1
								: 4) : 0);

				boolean isMultiChatExist = true;

				long old_muc_id = mService.mCoordinate.getLong("grid_chat_id",
						0);

				// Same single-grid rule as the forward: a different chat id resets periphery data,
				// commits the new id, stores this message with read 3 and requests grid members.
				if (Long.valueOf(number) != old_muc_id) {
					isMultiChatExist = false;
					mService.getAllTables().resetPeripheryInfo();
					mService.mCoordinate
							.edit()
							.putLong("grid_chat_id", Long.valueOf(number))
							.commit();
				}

				if (isMultiChatExist == false) {
					cv.put("read", 3);
				} else {
					mService.mCoordinate.edit().putInt("grid_visible", 0)
							.commit();
				}

				cv.put("date", date);
				cv.put("protocol", protocol);

				long lid = mService.getAllTables().insertOneSmsForPeripheryChat(
						cv);

				if (isMultiChatExist == true) {
					if (mService.mCoordinate.getInt("grid_notification_chat_flag", 0) == 0) 
					{
						performSoundOrVibrate(isSoundOn, isVibrateOn);
					}

					MyLog.d(TAG, "Receive Attachment finish! size " + size
							+ " last " + last);

					if (isChatsBoxAliveAndRight) {
						sendProgressToUI(lid, number, filename, last, size,
								protocol, true);
					} else {
						String favName = mService.getString(R.string.grid_chat);

						notifyUINewSmsArrive(
								number,
								favName,
								date,
								protocol,
								"",
								isChatsAlive,
								4,
								senderid);
					}
				} else {
					queryGridMembers(Long.valueOf(number));
				}

				querySenderInfo(senderid, 20);
			}
		}
	}

	/**
	 * Receives one piece of an ordinary multi-chat attachment. Periphery type 1 goes to the grid
	 * handler before any piece is written.
	 */
	private void receiveMultiAttachmentMsg() throws Exception {

		int peripheryType = mResult.getAsInteger("SmsPeripheryType");

		if (peripheryType == 1) // periphery sms
		{
			receivePeripheryAttachmentMsg();
			return;
		}

		int protocol = mResult.getAsInteger("SmsProtocol");
		String filename = getAttachmentFileName() + ".tmp";
		int duration = mResult.getAsInteger("duration");
		byte[] data = mResult.getAsByteArray("SmsBody");
		long first = mResult.getAsLong("OffsetFirst");
		long last = mResult.getAsLong("OffsetLast");
		long size = mResult.getAsLong("ContentSize");
		String senderid = mResult.getAsString("SmsSender");

		MyLog.d(TAG, "Receive Attach First " + first + " Last " + last
				+ " Size " + size);
		if (UIUtil.isSdcardAbsent()) {
			if (first == 0) {
				ErrLog.getInstance().showToast(R.string.sdcard_failed_receive);
			}
		} else if (protocol == 2
				&& duration == 65535) {
			FileUtil.deleteFile(filename);
			MyLog.w(TAG, "Audio is cancelled!");
		} else {
			filename = UIUtil.saveAttachmentPieces(data, filename, first);
			if (size != 0 && last == size) {
				if (FileUtil.getFileSize(filename) == 0) {
					MyLog.e(TAG,
							"receiveMultiAttachmentMsg stored file size is zero!");
					ErrLog.getInstance().d(
							TAG,
							"receiveMultiAttachmentMsg stored file size is zero!");
					return;
				}

				String subject = mResult.getAsString("SmsSubject");
				String number = mResult.getAsString("SmsAddress");
				Long date = mResult.getAsLong("SmsDate");
				long rawId = mResult.getAsLong("SmsRawId");
				long globalId = mResult.getAsLong("GlobalId");

				// The chat subject is read before the duplicate check, and only when the file is
				// complete.
				String favName = mService.getAllTables().getMultiChatSubject(
						number);

				// The duplicate check runs after the whole file has been assembled and checked. A
				// duplicate leaves the completed ".tmp" file on disk and writes no row.
				if (isDulplicate(number, senderid, rawId))
					return;

				boolean isChatsAlive = Util.isChatViewOn(mService);
				boolean isChatsBoxAliveAndRight = false;

				if (mService.mPrefs.getString("phoneno", "").equals(number)
						&& isChatsAlive)
					isChatsBoxAliveAndRight = true;

				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

				filename = FileUtil.renameFile(filename, protocol,
						getAttachmentFileName());
				ContentValues cv = new ContentValues();
				cv.put("subject", subject);
				cv.put("status", last);
				cv.put("size", size);
				cv.put("duration", duration);

				if (protocol == 3) {
					int duration1 = UIUtil
							.getFileDuration(
									3, filename);
					if (duration1 != 0)
						cv.put("duration", duration1);
				}
				cv.put("body", filename);

				cv.put("sender", senderid);
				cv.put("flag", 0);
				cv.put("address", number);

				cv.put("rawId", rawId);
				cv.put("global_id", globalId);
				cv.put("type", 1);
				cv.put("read",
						isChatsBoxAliveAndRight ? (protocol != 2 ? 1
								: 4) : 0);

				boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(number);
				
				if (isMultiChatExist == false) {
					cv.put("read", 3);
				} else {
					mService.getAllTables().weiMultiChatsTable.setVisiblility(number, 0);
				}

				cv.put("date", date);
				cv.put("protocol", protocol);

				long lid = mService.getAllTables().insertOneSmsForMultiChat(cv);

				if (isMultiChatExist == true) {
					if (mService.getAllTables().weiMultiChatsTable
							.isMultiChatUpdated(number) == false) {
						mService.getAllTables().weiMultiChatsTable
								.updatedFlagOneMultiChat(number);
						queryMultiChatInfo(number);
					}

					if (mService.getAllTables().getMultiChatNotificationFlag(Long.parseLong(number)) == true)
						performSoundOrVibrate(isSoundOn, isVibrateOn);

					MyLog.d(TAG, "Receive Attachment finish! size " + size
							+ " last " + last);

					if (isChatsBoxAliveAndRight) 
					{
						sendProgressToUI(lid, number, filename, last, size,
								protocol, true);
						if (protocol != 2
								&& mService.mPrefs.getBoolean(
										"OpenReceipt", true) == true) {
							sendReadFlagToServer(number, rawId, senderid);
						}
					} else 
					{
						notifyUINewSmsArrive(
								number,
								favName,
								date,
								protocol,
								"",
								isChatsAlive,
								1,
								senderid);
					}
				} else {
					queryMultiChatInfo(number);
				}

				querySenderInfo(senderid, 20);
			}
		}
	}

	/**
	 * Receives one piece of a one-to-one attachment. Every saved piece, including the last,
	 * broadcasts a typing signal for the sender. When complete, a global id that is already stored
	 * means a duplicate rather than a new row.
	 */
	private void receiveAttachmentMsg() throws Exception {
		int protocol = mResult.getAsInteger("SmsProtocol");
		String filename = getAttachmentFileName() + ".tmp";
		int duration = mResult.getAsInteger("duration");
		byte[] data = mResult.getAsByteArray("SmsBody");
		long first = mResult.getAsLong("OffsetFirst");
		long last = mResult.getAsLong("OffsetLast");
		long size = mResult.getAsLong("ContentSize");

		MyLog.d(TAG, "Receive Attach First " + first + " Last " + last
				+ " Size " + size);
		if (UIUtil.isSdcardAbsent()) 
		{
			if (first == 0) 
			{
				ErrLog.getInstance().showToast(R.string.sdcard_failed_receive);
			}
		} else if (protocol == 2
				&& duration == 65535) 
		{
			FileUtil.deleteFile(filename);
			MyLog.w(TAG, "Audio is cancelled!");
		} else 
		{
			filename = UIUtil.saveAttachmentPieces(data, filename, first);
			MyLog.d(TAG, "Receive pieces msg typing from UID: "
					+ mResult.getAsString("SmsAddress"));
			Intent intent = new Intent("weiyouReceiveMsgTyping");
			intent.putExtra("UserWeiboId", mResult.getAsString("SmsAddress"));
			mService.sendBroadcast(intent);

			if (size != 0 && last == size) 
			{
				if (FileUtil.getFileSize(filename) == 0) 
				{
					MyLog.e(TAG, "receiveAttachmentMsg stored file size is zero!");
					return;
				}

				String subject = mResult.getAsString("SmsSubject");
				String number = mResult.getAsString("SmsAddress");
				Long date = mResult.getAsLong("SmsDate");
				long rawId = mResult.getAsLong("SmsRawId");

				// The one-argument parseNull turns a missing global id into the number used below.
				// Only positive ids are treated as possible duplicates.
				long gid = StringUtil
						.parseNull(mResult.getAsLong("GlobalId"));

				String favName = mService.getAllTables()
						.getFavoriteNameOrFetchFromServer(number, true);

				boolean isChatsAlive = Util.isChatViewOn(mService);
				boolean isChatsBoxAliveAndRight = false;

				if (mService.mPrefs.getString("phoneno", "").equals(number)
						&& isChatsAlive)
					isChatsBoxAliveAndRight = true;

				boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
				boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

				final Cursor mcur1 = mService
						.getAllTables()
						.weiSmsTable
						.query(new String[] { "rawId",
								"date" },
								"global_id=?",
								new String[] { Long.toString(gid) }, null);

				// moveToFirst runs before the gid test, so the cursor is always positioned. A
				// global id of 0 never counts as a duplicate, even when rows with global id 0
				// exist.
				if (mcur1.moveToFirst() == true && gid > 0) {
					// A duplicate discards the assembled ".tmp" file. A positive raw id is copied
					// onto the existing row so later receipts can use it.
					FileUtil.deleteFile(filename);
					int updateCount = 0;
					if (rawId > 0) {
						ContentValues cv = new ContentValues();
						cv.put("rawId", rawId);
						updateCount = mService
								.getAllTables()
								.weiSmsTable
								.update(cv,
										"global_id=?",
										new String[] { Long.toString(gid) });
					}

					MyLog.e(TAG, "Receive duplicated attachment gid" + " "
							+ gid + " update rawid result " + updateCount);
					mcur1.close();
				} else 
				{
					mcur1.close();

					filename = FileUtil.renameFile(filename, protocol,
							getAttachmentFileName());
					ContentValues cv = new ContentValues();
					cv.put("subject", subject);
					cv.put("status", last);
					cv.put("size", size);
					cv.put("duration", duration);

					if (protocol == 3) {
						int duration1 = UIUtil
								.getFileDuration(
										3,
										filename);
						if (duration1 != 0)
							cv.put("duration", duration1);
					}
					cv.put("body", filename);
					cv.put("flag", 0);
					cv.put("address", number);
					cv.put("rawId", rawId);
					cv.put("type", 1);
					cv.put("read",
							isChatsBoxAliveAndRight ? (protocol != 2 ? 1
									: 4) : 0);
					cv.put("date", date);
					cv.put("protocol", protocol);
					cv.put("global_id", gid);
					long lid = mService.getAllTables().insertOneSmsForThread(
							cv);

					// One-to-one attachments alert on every completed message, with no first-sync
					// check, unlike one-to-one text.
					performSoundOrVibrate(isSoundOn, isVibrateOn);

					MyLog.d(TAG, "Receive Attachment finish! size " + size
							+ " last " + last + " lid " + lid + " gid " + gid);

					if (isChatsBoxAliveAndRight) {
						sendProgressToUI(lid, number, filename, last, size,
								protocol, true);
						if (protocol != 2
								&& mService.mPrefs.getBoolean(
										"OpenReceipt", true) == true) {
							sendReadFlagToServer(number, rawId);
						}
					} else {
						notifyUINewSmsArrive(number, favName, date, protocol,
								"", isChatsAlive,
								0, "");
					}

					querySenderInfo(number, 20);
				}
			}
		}
	}

	/**
	 * Stores a grid chat text message, with global-id dedupe in the periphery table and the
	 * single-grid reset. Alerts follow only after the first sync.
	 */
	private void receivePeripheryTextMsg() 
	{
		int protocol = mResult.getAsInteger("SmsProtocol");
		long rawId = mResult.getAsLong("SmsRawId");
		long globalId = mResult.getAsLong("GlobalId");
		String body = mResult.getAsString("SmsBody");
		String number = mResult.getAsString("SmsAddress");
		String senderId = mResult.getAsString("SmsSender");
		Long date = mResult.getAsLong("SmsDate");

		if (mService.getAllTables().peripherySmsTable
				.checkGlobalidSms(globalId))
			return;

		String favName = mService.getString(R.string.grid_chat);

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		if (mService.mPrefs.getString("phoneno", "").equals(number + "_grid")
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
		boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

		ContentValues cv = new ContentValues();
		cv.put("body", body);
		cv.put("address", Long.parseLong(number));
		cv.put("rawId", rawId);
		cv.put("global_id", globalId);
		cv.put("type", 1);
		cv.put("read", isChatsBoxAliveAndRight ? 1 : 0);
		cv.put("date", date);
		cv.put("protocol", 0);
		cv.put("sender", senderId);

		boolean isMultiChatExist = true;

		long old_muc_id = mService.mCoordinate.getLong("grid_chat_id", 0);

		// Same single-grid switch as the grid attachment handlers: a new id resets periphery data
		// and stores the message with read 3.
		if (Long.valueOf(number) != old_muc_id) {
			isMultiChatExist = false;
			mService.getAllTables().resetPeripheryInfo();
			mService.mCoordinate.edit()
					.putLong("grid_chat_id", Long.valueOf(number)).commit();
		}

		if (isMultiChatExist == false) {
			cv.put("read", 3);
		} else {
			mService.mCoordinate.edit().putInt("grid_visible", 0).commit();
		}

		long newid = mService.getAllTables().insertOneSmsForPeripheryChat(cv);

		MyLog.d(TAG, "receive new text message id " + newid + " date " + date);

		if (mService.isFirstSyncDone() == false) {
			ErrLog.getInstance().d(TAG, "!mService.isFirstSyncDone()");
			return;
		} else {
			if (isMultiChatExist == true) {
				if (mService.mCoordinate
						.getInt("grid_notification_chat_flag", 0) == 0) 
				{
					performSoundOrVibrate(isSoundOn, isVibrateOn);
				}

				if (isChatsAlive == false) 
				{
					mService.getRefresher().sendStatus2TabView(23);
				}

				if (isChatsBoxAliveAndRight) {
					Intent intent = new Intent("weiyouChatsBoxRefresh");
					intent.putExtra("weiyouParActionCategory", 2);
					intent.putExtra("SmsBody", body);
					mService.sendBroadcast(intent);
					MyLog.d(TAG, "send intent to chatsbox refresh receiver!");
				} else {
					notifyUINewSmsArrive(number, favName, date, protocol, body,
							isChatsAlive,
							4, senderId);
				}
			} else {
				queryGridMembers(Long.valueOf(number));
			}

			querySenderInfo(senderId, 20);
		}
	}

	/**
	 * Queues a grid member query for the given group id, with SinceId and MaxId 0, a count of 32
	 * and ActionType 183, through the uploader at priority 6.
	 */
	private void queryGridMembers(long number) 
	{
		ContentValues res = new ContentValues();
		res.put("GroupId", Long.valueOf(number));
		res.put("SinceId", Long.valueOf(0));
		res.put("MaxId", Long.valueOf(0));
		res.put("Count", 32);
		res.put("ActionType", 183);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));

		mService.getConnectionController().launchUploader(res);
	}

	/**
	 * Stores an ordinary multi-chat text message. Periphery type 1 goes to the grid handler.
	 * Others are deduplicated through the shared map before anything else is read or written.
	 */
	private void receiveMultiChatTextMsg() 
	{
		int peripheryType = mResult.getAsInteger("SmsPeripheryType");

		if (peripheryType == 1) // periphery sms
		{
			receivePeripheryTextMsg();
			return;
		}

		int protocol = mResult.getAsInteger("SmsProtocol");
		long rawId = mResult.getAsLong("SmsRawId");
		long globalId = mResult.getAsLong("GlobalId");
		String body = mResult.getAsString("SmsBody");
		String number = mResult.getAsString("SmsAddress");
		String senderId = mResult.getAsString("SmsSender");
		Long date = mResult.getAsLong("SmsDate");
		if (isDulplicate(number, senderId, rawId))
			return;

		String favName = mService.getAllTables().getMultiChatSubject(number);

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		if (mService.mPrefs.getString("phoneno", "").equals(number)
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
		boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

		ContentValues cv = new ContentValues();
		cv.put("body", body);
		cv.put("address", Long.parseLong(number));
		cv.put("rawId", rawId);
		cv.put("global_id", globalId);
		cv.put("type", 1);
		cv.put("read", isChatsBoxAliveAndRight ? 1 : 0);
		cv.put("date", date);
		cv.put("protocol", 0);
		cv.put("sender", senderId);

		boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(number);
		if (isMultiChatExist == false) {
			cv.put("read", 3);
		} else {
			mService.getAllTables().weiMultiChatsTable.setVisiblility(number, 0);
		}

		long newid = mService.getAllTables().insertOneSmsForMultiChat(cv);

		MyLog.d(TAG, "receive new text message id " + newid + " date " + date);

		if (mService.isFirstSyncDone() == false) 
		{
			ErrLog.getInstance().d(TAG, "!mService.isFirstSyncDone()");
			return;
		} 
		else 
		{
			if (isMultiChatExist == true) 
			{
				if (mService.getAllTables().weiMultiChatsTable.isMultiChatUpdated(number) == false) 
				{
					mService.getAllTables().weiMultiChatsTable.updatedFlagOneMultiChat(number);
					queryMultiChatInfo(number);
				}

				if(mService.getAllTables().getMultiChatNotificationFlag(Long.parseLong(number))== true)
				{
					performSoundOrVibrate(isSoundOn, isVibrateOn);
				}
				
				if (isChatsAlive == false) 
				{
					mService.getRefresher().sendStatus2TabView(23);
				}

				if (isChatsBoxAliveAndRight) {
					Intent intent = new Intent("weiyouChatsBoxRefresh");
					intent.putExtra("weiyouParActionCategory", 2);
					intent.putExtra("SmsBody", body);
					mService.sendBroadcast(intent);
					MyLog.d(TAG, "send intent to chatsbox refresh receiver!");

					// The receipt is sent when the box is open and "OpenReceipt" is on, with no
					// protocol-2 exception because the row is text.
					if (mService.mPrefs.getBoolean("OpenReceipt", true) == true)
						sendReadFlagToServer(number, rawId, senderId);
				} else {
					notifyUINewSmsArrive(
							number,
							favName,
							date,
							protocol,
							body,
							isChatsAlive,
							1,
							senderId);
				}
			} else {
				queryMultiChatInfo(number);
			}

			querySenderInfo(senderId, 20);
		}
	}

	/**
	 * Requests ordinary multi-chat info with ActionType 58 at priority 3, lower than the priority
	 * 6 used for downloads and receipts here.
	 */
	private void queryMultiChatInfo(String number) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", 58);
		res.put("priority", 3);
		res.put("SessionID", XmsConn.getSessionId(mService));

		mService.getConnectionController().launchUploader(res);
	}
	
	/**
	 * Same request for poi-topic chats, with ActionType 156.
	 */
	private void queryPoiTopicMultiChatInfo(String number) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", 156);
		res.put("priority", 3);
		res.put("SessionID", XmsConn.getSessionId(mService));

		mService.getConnectionController().launchUploader(res);
	}

	/**
	 * Stores a one-to-one text message. A positive global id already in the table only copies the
	 * new raw id onto the stored row. Otherwise the row is inserted, and alerts wait for the first
	 * sync.
	 */
	private void receiveTextMsg() {
		int protocol = mResult.getAsInteger("SmsProtocol");
		long rawId = mResult.getAsLong("SmsRawId");
		String body = mResult.getAsString("SmsBody");
		String number = mResult.getAsString("SmsAddress");
		Long date = mResult.getAsLong("SmsDate");

		long gid = StringUtil.parseNull(mResult.getAsLong("GlobalId"));

		String favName = mService.getAllTables()
				.getFavoriteNameOrFetchFromServer(number, true);

		boolean isChatsAlive = Util.isChatViewOn(mService);
		boolean isChatsBoxAliveAndRight = false;

		if (mService.mPrefs.getString("phoneno", "").equals(number)
				&& isChatsAlive)
			isChatsBoxAliveAndRight = true;

		boolean isSoundOn = UIUtil.decideWhetherSoundIsOn(mService);
		boolean isVibrateOn = UIUtil.decideWhetherVibrateIsOn(mService);

		final Cursor mcur1 = mService
				.getAllTables()
				.weiSmsTable
				.query(new String[] { "rawId",
						"date" },
						"global_id=?",
						new String[] { Long.toString(gid) }, null);

		// As in the attachment path, a gid of 0 skips the duplicate branch even when the query
		// returns rows.
		if (mcur1.moveToFirst() == true && gid > 0) {
			int updateCount = 0;

			if (rawId > 0)
			{
				ContentValues cv = new ContentValues();
				cv.put("rawId", rawId);
				updateCount = mService.getAllTables().weiSmsTable.update(cv,
						"global_id=?",
						new String[] { Long.toString(gid) });
			}
			MyLog.w(TAG, "Receive duplicated sms " + body
					+ " update rawid result " + updateCount);
			ErrLog.getInstance().w(TAG, "Receive duplicated sms " + body);
			mcur1.close();
		} else {
			mcur1.close();

			ContentValues cv = new ContentValues();
			cv.put("body", body);
			cv.put("address", number);
			cv.put("rawId", rawId);
			cv.put("type", 1);
			cv.put("read",
					isChatsBoxAliveAndRight ? 1 : 0);
			cv.put("date", date);
			cv.put("protocol", 0);
			cv.put("global_id", gid);

			long newid = mService.getAllTables().insertOneSmsForThread(cv);

			MyLog.d(TAG, "receive new text message id " + newid);

			// Before the first sync this also skips querySenderInfo, which the group text handlers
			// likewise reach only after the sync check.
			if (mService.isFirstSyncDone() == false) {
				return;
			} else {
				performSoundOrVibrate(isSoundOn, isVibrateOn);

				if (isChatsAlive == false) {
					mService.getRefresher().sendStatus2TabView(23);
				}

				if (isChatsBoxAliveAndRight) {
					Intent intent = new Intent("weiyouChatsBoxRefresh");
					intent.putExtra("weiyouParActionCategory", 2);
					intent.putExtra("SmsBody", body);
					mService.sendBroadcast(intent);
					MyLog.d(TAG, "send intent to chatsbox refresh receiver!");

					if (mService.mPrefs.getBoolean("OpenReceipt", true) == true)
						sendReadFlagToServer(number, rawId);
				} else {
					notifyUINewSmsArrive(number, favName, date, protocol, body,
							isChatsAlive,
							0, "");
				}

				querySenderInfo(number, 20);
			}
		}
	}

	/**
	 * Chooses how to announce a new message from "StatusUIInFront". Status 3 refreshes the thread
	 * list, and status 2 only refreshes the tab. Any other value builds preview text and either
	 * broadcasts an in-app preview while the chat view is on or posts status-bar notification 1.
	 */
	@SuppressLint("ParserError") 
	private void notifyUINewSmsArrive(String number, String favName, long date,
			int protocol, String body, boolean isChatsAlive, int category,
			String senderid) {

		mService.getRefresher().sendStatus2TabView(23);

		final int status = mService.mPrefs.getInt("StatusUIInFront", 0);

		if (status == 3) {
			Intent intent = new Intent("weiyouThreadsShow");
			mService.sendBroadcast(intent);
			MyLog.d(TAG, "send to Threads refresh receiver!");
		} else if (status == 2) {
			MyLog.d(TAG, "just display activity threads!");
			mService.getRefresher().sendStatus2TabView(23);
		} else {
			String remark = "";
			// Any protocol that is not text-like shows its protocol name as the preview text.
			// Protocol 5 then replaces that with the dice string.
			if (!Sms.isTextLikeProtocol(protocol)) {
				body = mService.getString(Sms.getProtocolName(protocol));
			}

			if (protocol == 5) {
				body = (String) mService.getText(R.string.attachment_dice);
			}

			// Category 0 looks up the remark of the peer number, used later as the notification
			// title. Categories 1, 4 and 6 look up the sender and prefix the body instead, so
			// their title stays the chat name.
			if (category == 0) {
				final Cursor mcur = WeiyouService.mTabCollection
						.getRemarkByWeiboId(number);

				// Column 0 of the remark cursor is preferred. Column 1 is used when column 0 is
				// empty, and the remark stays empty when no row is found.
				if (mcur.moveToFirst()) {
					if (TextUtils.isEmpty(mcur.getString(0)))
						remark = mcur.getString(1);
					else {
						remark = mcur.getString(0);
					}
				}

				mcur.close();
			} 
			else if(category == 1)
			{
				final Cursor mcur = WeiyouService.mTabCollection
						.getRemarkByWeiboId(senderid);

				if (mcur.moveToFirst()) {
					if (TextUtils.isEmpty(mcur.getString(0)))
						remark = mcur.getString(1);
					else {
						remark = mcur.getString(0);
					}
				}

				mcur.close();

				// The sender label falls back to the raw id. For example, no remark, sender "123"
				// and body "hi" give "123：hi", joined with a full-width colon.
				body = (TextUtils.isEmpty(remark) ? senderid : remark) + "："+ body;
			}
			else if (category == 6) 
			{
				final Cursor mcur = WeiyouService.mTabCollection
						.getRemarkByWeiboId(senderid);

				if (mcur.moveToFirst()) {
					if (TextUtils.isEmpty(mcur.getString(0)))
						remark = mcur.getString(1);
					else {
						remark = mcur.getString(0);
					}
				}

				mcur.close();

				body = (TextUtils.isEmpty(remark) ? senderid : remark) + "："+ body;
			} 
			else if(category == 4)
			{
				final Cursor mcur = WeiyouService.mTabCollection
						.getRemarkByWeiboId(senderid);

				if (mcur.moveToFirst()) {
					if (TextUtils.isEmpty(mcur.getString(0)))
						remark = mcur.getString(1);
					else {
						remark = mcur.getString(0);
					}
				}

				mcur.close();

				body = (TextUtils.isEmpty(remark) ? senderid : remark) + "："+ body;
			}

			// While the chat view is on, only the preview broadcast is sent, with no status-bar
			// notification. The remark extra is filled only for category 0.
			if (isChatsAlive) 
			{
				Intent intentForMsgPreview = new Intent(
						"weiyouActionMsgPriview");
				intentForMsgPreview.putExtra("name", favName);
				intentForMsgPreview.putExtra("phoneno", number);
				intentForMsgPreview.putExtra("category", category);
				intentForMsgPreview
						.putExtra(
								"remark",
								category == 0 ? remark
										: "");
				intentForMsgPreview.putExtra("SmsProtocol", protocol);
				intentForMsgPreview.putExtra("body", body);

				// Each group category repeats its own mute test before the preview: the grid flag
				// for 4, the multi-chat flag for 1 and the poi-topic flag for 6. Category 0 is
				// never muted here.
				if (category == 4) {
					if (mService.mCoordinate.getInt(
							"grid_notification_chat_flag", 0) == 0) 
					{
						mService.sendBroadcast(intentForMsgPreview);
					}
				} 
				else if (category == 1) 
				{
					if(mService.getAllTables().getMultiChatNotificationFlag(Long.parseLong(number))== true)
					{
						mService.sendBroadcast(intentForMsgPreview);
					}
				}
				else if(category == 6)
				{
					if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(number)) == true)
					{
						mService.sendBroadcast(intentForMsgPreview);
					}
				}
				else 
				{
					mService.sendBroadcast(intentForMsgPreview);
				}
			} 
			else 
			{
				// The ticker formats the "send_you_a_message" string with the chat or contact
				// name.
				final String ticker = String.format(mService
						.getString(R.string.send_you_a_message), favName);
				final Notification notification = new Notification(
						R.drawable.status_new_msg_icon, ticker, date);
				Intent notificationIntent = new Intent();
				notificationIntent.putExtra("phoneno", number);
				notificationIntent.putExtra("name", favName);
				notificationIntent.putExtra("ThreadCategory", category);
				// The unread thread count travels with the intent so the opened screen receives it
				// as an extra.
				notificationIntent.putExtra("ThreadCount",
						WeiyouService.mTabCollection.getUnreadThreadCount());

				notificationIntent = chooseIntent(notificationIntent,
						isChatsAlive, category);

				// Request code 0 together with FLAG_UPDATE_CURRENT reuses a single PendingIntent
				// and replaces its extras, so tapping the notification opens the newest message's
				// chat.
				PendingIntent contentIntent = PendingIntent.getActivity(
						mService.getApplicationContext(), 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				
				// The title is the chat name for group categories or when there is no remark, and
				// the remark otherwise. getNotificationTitle then appends the unread count.
				notification.setLatestEventInfo(mService
						.getApplicationContext(), getNotificationTitle(TextUtils
						.isEmpty(remark) || category == 1 || category == 6
						|| category == 4 ? favName : remark), body, contentIntent);

				notification.flags = Notification.FLAG_AUTO_CANCEL;

				notification.ledARGB = Color.GREEN;
				notification.ledOnMS = 1000;
				notification.ledOffMS = 1000;

				// FLAG_SHOW_LIGHTS is added with |= so the auto-cancel flag set above is kept, and
				// the green LED blinks one second on and one second off.
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				// Posts only when popups are on and the current hour is inside the notify window.
				// With the defaults 0 and 24, every hour passes; with start 8 and end 22, hours 8
				// through 21 pass; with start 22 and end 7, hours 22 through 6.
				if (mService.mPrefs.getBoolean("NotificationPopup", true) == true &&
						((mService.mPrefs.getInt("NotifyTimeEnd", 24) >= mService.mPrefs.getInt("NotifyTimeStart", 0)
						&& DateUtil.getHour(System.currentTimeMillis()) >= mService.mPrefs.getInt("NotifyTimeStart", 0)
						&& DateUtil.getHour(System.currentTimeMillis()) < mService.mPrefs.getInt("NotifyTimeEnd", 24))
						|| (mService.mPrefs.getInt("NotifyTimeEnd", 24) < mService.mPrefs.getInt("NotifyTimeStart", 0)
						&& (DateUtil.getHour(System.currentTimeMillis()) >= mService.mPrefs.getInt("NotifyTimeStart", 0)
						|| DateUtil.getHour(System.currentTimeMillis()) < mService.mPrefs.getInt("NotifyTimeEnd", 24))))){
					// Every category posts under id 1, and cancel(1) clears the previous one
					// first, so only the latest message notification is shown. Group categories
					// are skipped when their chat is muted.
					if (category == 4) {
						if (mService.mCoordinate.getInt(
								"grid_notification_chat_flag", 0) == 0) {
							WeiyouService.nm.cancel(1);
							WeiyouService.nm.notify(1, notification);
						}
					} 
					else if (category == 1) 
					{
						if(mService.getAllTables().getMultiChatNotificationFlag(Long.parseLong(number))== true)
						{
							WeiyouService.nm.cancel(1);
							WeiyouService.nm.notify(1, notification);
						}
					}
					else if(category == 6)
					{
						if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(number)) == true)
						{
							WeiyouService.nm.cancel(1);
							WeiyouService.nm.notify(1, notification);
						}
					}
					else 
					{
						WeiyouService.nm.cancel(1);
						WeiyouService.nm.notify(1, notification);
					}
				}
			}
		}
	}

	/**
	 * Sends a chats-box refresh with action category 4, carrying the row id, file path, progress
	 * offset, total size, protocol and finish flag. Every caller here passes true once the file is
	 * complete.
	 */
	private void sendProgressToUI(long smsid, String number, String filename,
			long last, long contentSize, int protocol, boolean isFinish) {
		Intent intent = new Intent("weiyouChatsBoxRefresh");
		intent.putExtra("weiyouParActionCategory", 4);
		intent.putExtra("SmsId", smsid);
		intent.putExtra("SmsAddress", number);
		intent.putExtra("SmsBody", filename);
		intent.putExtra("SmsProgress", last);
		intent.putExtra("ContentSize", contentSize);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("IsFinish", isFinish);
		mService.sendBroadcast(intent);
	}

	/**
	 * Queues a poi-topic read receipt at priority 6 for one chat holding one global id. The "_0"
	 * and "_0_0" keys index the first entry and its first id. Broadcasting "weiyouDataPost" then
	 * prompts the queue to send. A global id of 0 or less sends nothing.
	 */
	private void sendReadFlagToServerWithGlobalId(String number, long globalId, String senderId) 
	{
		if (globalId > 0) 
		{
			ContentValues dataCV = new ContentValues();
			dataCV.put("SmsAddress", number);
			dataCV.put("FavoritesCount", Integer.valueOf(1));
			dataCV.put("ThreadCategory", Integer.valueOf(6));
			dataCV.put("CmdNum", Integer.valueOf(171));
			dataCV.put("UserWeiboId_0", senderId);
			dataCV.put("IdCount_0", Integer.valueOf(1));
			dataCV.put("SmsRawId_0_0", Long.valueOf(globalId));
			dataCV.put("SmsProgress_0", Integer.valueOf(3));
			dataCV.put("ActionType", Integer.valueOf(172));

			mService.addToPriorityQueue(dataCV, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));

			MyLog.d(TAG, "Notify server poitopic multi-chat-sms is read global-id "
					+ globalId);
		}
	}

	/**
	 * Multi-chat version of the receipt. It carries the sender's raw id with ThreadCategory 1,
	 * CmdNum 134 and ActionType 54, and is skipped when the raw id is 0 or less.
	 */
	private void sendReadFlagToServer(String number, long rawId, String senderId) 
	{
		if (rawId > 0) 
		{
			ContentValues dataCV = new ContentValues();
			dataCV.put("SmsAddress", number);
			dataCV.put("FavoritesCount", Integer.valueOf(1));
			dataCV.put("ThreadCategory", Integer.valueOf(1));
			dataCV.put("CmdNum", Integer.valueOf(134));
			dataCV.put("UserWeiboId_0", senderId);
			dataCV.put("IdCount_0", Integer.valueOf(1));
			dataCV.put("SmsRawId_0_0", Long.valueOf(rawId));
			dataCV.put("SmsProgress_0", Integer.valueOf(3));
			dataCV.put("ActionType", Integer.valueOf(54));

			mService.addToPriorityQueue(dataCV, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));

			MyLog.d(TAG, "Notify server multi-chat-sms is read raw-id " + rawId);
		}
	}

	/**
	 * One-to-one version of the receipt, with flat keys and ActionType 25. The Long is unboxed for
	 * the comparison. Every caller here passes an autoboxed long, so it is never null from this
	 * class.
	 */
	private void sendReadFlagToServer(String number, Long rawId) {
		if (rawId > 0) {
			ContentValues dataCV = new ContentValues();
			dataCV.put("SmsAddress", number);
			dataCV.put("Count", Integer.valueOf(1));
			dataCV.put("SmsRawId_0", rawId);
			dataCV.put("SmsProgress", Integer.valueOf(3));
			dataCV.put("ActionType", Integer.valueOf(25));
			mService.addToPriorityQueue(dataCV, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
			MyLog.d(TAG, "notify server sms is read with raw id " + rawId);
		}
	}

	/**
	 * Cancels notification 1, the single id under which every message notification in this class
	 * is posted.
	 */
	public static void decreaseUnreadNumbersByOne(String number, int unreadCount, Context context) 
	{
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}

	/**
	 * Appends the total unread count only when it exceeds 1. For example, "Chat" with 3 unread
	 * becomes "Chat (3)", and with 1 unread it stays "Chat".
	 */
	private CharSequence getNotificationTitle(String favName) {
		String title = favName;
		final int i = WeiyouService.mTabCollection.getUnReadCount();
		if (i > 1) {
			title += " (" + i + ")";
		}
		return title;
	}

	/**
	 * Replaces the service that every handler uses for tables, preferences, broadcasts and
	 * connections.
	 */
	public void setService(WeiyouService wService) {
		mService = wService;
	}

	public WeiyouService getService() {
		return mService;
	}

	/**
	 * Copies the notification extras into the TabMainFrame intent built by showNewActivity.
	 */
	private Intent chooseIntent(Intent data, boolean isChatsAlive, int category) {
		Intent intent = showNewActivity(category);
		intent.putExtras(data);

		return intent;
	}

	/**
	 * When "StatusUIInFront" is 1, the existing screen is reordered to the front and the status is
	 * passed along. setFlags runs first, so the later addFlags keeps that flag.
	 */
	private Intent showNewActivity(int category) {

		int status = mService.mPrefs.getInt("StatusUIInFront", 0);

		Intent intent = new Intent(mService.getApplication()
				.getBaseContext(), TabMainFrame.class);

		if (status == 1) {
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("StatusUIInFront", status);
		}

		// NEW_TASK is required because the activity is started from a PendingIntent created with
		// the application context rather than from an activity. CLEAR_TOP returns to an existing
		// TabMainFrame instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}

	/**
	 * Each effect is played independently, so the caller's two settings give sound only, vibration
	 * only, both, or neither.
	 */
	private void performSoundOrVibrate(boolean isSoundOn, boolean isVibrateOn)
	{
		if (isSoundOn)
			UIUtil.performMyNotificationSound(mService);

		if (isVibrateOn)
			UIUtil.performVibrate(mService);
	}
}
