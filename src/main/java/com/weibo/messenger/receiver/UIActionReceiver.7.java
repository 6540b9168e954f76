package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

/**
 * Action类，主要处理来自UI的Action.
 */
public class UIActionReceiver extends ActionReceiver {

	private ContentValues res;
	
	/**
	 * Builds a forward action (CmdNum 13) for every target group in the Intent and queues it with
	 * priority 6.
	 */
	private void forwardMsgs(Intent mIntent) {
		String resPath = mIntent.getStringExtra("PATH");
		int sPtotocol = mIntent.getIntExtra("SmsProtocol", 0);
		
		String[] singleId = (String[]) mIntent
				.getStringArrayExtra("single_weibos");
		// These keys carry long[] here but String[] in sendDiceMsg, so the sender must put the
		// matching type. A mismatched type reads back as null and that group is skipped.
		long[] localSingleId = (long[]) mIntent
				.getLongArrayExtra("single_locals");
		String[] multiId = (String[]) mIntent
				.getStringArrayExtra("multichat_ids");
		long[] localMultiId = (long[]) mIntent
				.getLongArrayExtra("multichat_locals");
		String[] poiId = (String[]) mIntent.getStringArrayExtra("poitopic_ids");
		long[] localPoiId = (long[]) mIntent
				.getLongArrayExtra("poitopic_locals");

		int i;

		res = new ContentValues();
		
		res.put("PATH", resPath);
		if (singleId != null) {
			// Count0, Count1 and Count2 are written only for groups that are present. A missing
			// count means that group was absent.
			res.put("Count0", singleId.length);
			for (i = 0; i < singleId.length; i++) {
				res.put("single_weibo" + i, singleId[i]);
				// Each local array must be at least as long as its id array, since both are
				// indexed by the same i.
				res.put("single_local" + i, localSingleId[i]);
			}
		}
		if (multiId != null) {
			res.put("Count1", multiId.length);
			for (i = 0; i < multiId.length; i++) {
				res.put("multichat_id" + i, multiId[i]);
				res.put("multichat_local" + i, localMultiId[i]);
			}
		}
		if (poiId != null) {
			res.put("Count2", poiId.length);
			for (i = 0; i < poiId.length; i++) {
				res.put("poitopic_id" + i, poiId[i]);
				res.put("poitopic_local" + i, localPoiId[i]);
			}
		}
		res.put("SmsProtocol", sPtotocol);
		res.put("SHA1", mIntent.getStringExtra("SHA1"));
		res.put("SmsSubject", StringUtil.parseNull(mIntent.getStringExtra("SmsSubject")));
		res.put("fid", "");
		res.put("CmdNum", 13);
		res.put("ActionType", 3);
		
		
		res.put("duration", mIntent.getIntExtra("duration",0));

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	/**
	 * Queues a dice message (CmdNum 14) for the same target groups. When offline, it first marks
	 * the message as failed locally and notifies the UI.
	 */
	private void sendDiceMsg(Intent mIntent) {
		MyLog.d("UIActionReceiver", "dicesend");
		String sms_weiyouMsgBody = mIntent.getStringExtra("SmsBody");
		String[] singleId = (String[]) mIntent
				.getStringArrayExtra("single_weibos");
		String[] localSingleId = (String[]) mIntent
				.getStringArrayExtra("single_locals");
		String[] multiId = (String[]) mIntent
				.getStringArrayExtra("multichat_ids");
		String[] localMultiId = (String[]) mIntent
				.getStringArrayExtra("multichat_locals");
		String[] poiId = (String[]) mIntent.getStringArrayExtra("poitopic_ids");
		String[] localPoiId = (String[]) mIntent
				.getStringArrayExtra("poitopic_locals");
		int sPtotocol = mIntent.getIntExtra("SmsProtocol", 0);

		int i;

		res = new ContentValues();

		res.put("SmsBody", sms_weiyouMsgBody);

		// 离线时将消息标记为发送失败并通知界面
		if (!WeiyouService.isOnline()) {
			ContentValues values;
			Intent msg = new Intent("weiyouUpdateSmsStatus");
			values = new ContentValues();
			values.put("type", 5);

			// Only index 0 of each group is marked failed (type 5). The local id strings must
			// parse as long.
			if (singleId != null) {
				mService.getAllTables().weiSmsTable.update(values, "_id=?",
						new String[] { localSingleId[0] });
				msg.putExtra("SmsAddress", singleId[0]);
				msg.putExtra("SmsId",
						new long[] { Long.valueOf(localSingleId[0]) });

			}

			if (multiId != null) {
				mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
						new String[] { localMultiId[0] });
				// If more than one group is present, later puts overwrite SmsAddress and SmsId.
				// The broadcast therefore names the last present group, in the order single,
				// multichat, poi.
				msg.putExtra("SmsAddress", multiId[0]);
				msg.putExtra("SmsId",
						new long[] { Long.valueOf(localMultiId[0]) });

			}

			if (poiId != null) {

				mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
						new String[] { localPoiId[0] });
				msg.putExtra("SmsAddress", poiId[0]);
				msg.putExtra("SmsId", new long[] { Long.valueOf(localPoiId[0]) });

			}

			msg.putExtra("SmsProgress", 1);
			mService.sendBroadcast(msg);
		}

		// The message is still queued when offline; the status change above only updates the local
		// tables and the UI.
		if (singleId != null) {
			res.put("Count0", singleId.length);
			for (i = 0; i < singleId.length; i++) {
				res.put("single_weibo" + i, singleId[i]);
				res.put("single_local" + i, localSingleId[i]);
			}
		}
		if (multiId != null) {
			res.put("Count1", multiId.length);
			for (i = 0; i < multiId.length; i++) {
				res.put("multichat_id" + i, multiId[i]);
				res.put("multichat_local" + i, localMultiId[i]);
			}
		}
		if (poiId != null) {
			res.put("Count2", poiId.length);
			for (i = 0; i < poiId.length; i++) {
				res.put("poitopic_id" + i, poiId[i]);
				res.put("poitopic_local" + i, localPoiId[i]);
			}
		}
		res.put("CmdNum", 14);// 发送骰子消息14
		res.put("ActionType", 3);
		res.put("SmsProtocol", sPtotocol);
		
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	/**
	 * When offline, only weiyouActionNetworkFail is broadcast and nothing is queued. Otherwise the
	 * download request is built per ThreadCategory and passed to launchDownloader.
	 */
	private void downloadAttachMent(Intent mIntent) {
		if (!WeiyouService.isOnline()) {
			mService.sendBroadcast(new Intent("weiyouActionNetworkFail"));
		} else {
			int category = mIntent.getIntExtra("ThreadCategory", 0);
			ContentValues content = new ContentValues();
			String fid = mIntent.getStringExtra("AttchId");
			if (category == 0) {
				// 单聊中格子
				if (TextUtils.isEmpty(fid)
						|| Long.parseLong(fid) == 0) {
					content.put("ActionType", 45);
					content.put("SHA1",
							mIntent.getStringExtra("SHA1"));
					content.put("SmsId",
							mIntent.getLongExtra("SmsId", 0));
					content.put("SmsAddress",
							mIntent.getStringExtra("SmsAddress"));
					content.put("Suffix",
							mIntent.getStringExtra("Suffix"));
					// The extension drops the first character of Suffix, so ".jpg" gives "jpg". An
					// empty or null Suffix falls back to "3gp".
					content.put(
							"URL",
							UploadConn.SINGLE_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
					content.put("ThreadCategory", 0);
					// SmsProtocol defaults to 1 for downloads but to 0 in forwardMsgs and
					// sendDiceMsg.
					content.put(
							"SmsProtocol",
							mIntent.getIntExtra("SmsProtocol", 1));
					content.put("priority", 6);
				} else {
					content.put("ActionType", 44);
					content.put("AttchId",
							mIntent.getStringExtra("AttchId"));
					content.put("Suffix",
							mIntent.getStringExtra("Suffix"));
					content.put("SmsId",
							mIntent.getLongExtra("SmsId", 0));
					content.put("SmsAddress",
							mIntent.getStringExtra("SmsAddress"));
					content.put("SessionID", XmsConn.getSessionId(mService));
					content.put("priority", 6);
				}

			} else if (category == 4) {
				// 多微聊中格子
				content.put("ActionType", 45);
				content.put("SHA1",
						mIntent.getStringExtra("SHA1"));
				content.put("SmsId",
						mIntent.getLongExtra("SmsId", 0));
				content.put("SmsAddress",
						mIntent.getStringExtra("SmsAddress"));
				content.put("Suffix",
						mIntent.getStringExtra("Suffix"));
				// Protocol 3, or no usable attachment id, fetches by SHA1 plus extension; any
				// other case fetches by attachment id. The same rule repeats for category 6 and
				// the default branch.
				if (mIntent
						.getIntExtra("SmsProtocol", 1) == 3
						|| TextUtils.isEmpty(fid) || Long.parseLong(fid) == 0) {
					content.put(
							"URL",
							UploadConn.GRID_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
				} else {
					content.put(
							"URL",
							UploadConn.GRID_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&id="
									+ mIntent
											.getStringExtra("AttchId"));
				}
				content.put(
						"SmsProtocol",
						mIntent.getIntExtra("SmsProtocol", 1));
				content.put("priority", 6);
				content.put("ThreadCategory", 4);
			} else if (category == 6) {
				// 多微聊中文件
				content.put("ActionType", 45);
				content.put("SHA1",
						mIntent.getStringExtra("SHA1"));
				content.put("SmsId",
						mIntent.getLongExtra("SmsId", 0));
				content.put("SmsAddress",
						mIntent.getStringExtra("SmsAddress"));
				content.put("Suffix",
						mIntent.getStringExtra("Suffix"));
				if (mIntent
						.getIntExtra("SmsProtocol", 1) == 3
						|| TextUtils.isEmpty(fid) || Long.parseLong(fid) == 0) {
					content.put(
							"URL",
							UploadConn.GROUP_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
				} else {
					content.put(
							"URL",
							UploadConn.GROUP_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&id="
									+ mIntent
											.getStringExtra("AttchId"));
				}
				content.put(
						"SmsProtocol",
						mIntent.getIntExtra("SmsProtocol", 1));
				content.put("priority", 6);
				content.put("ThreadCategory", 6);
			} else {
				// 单聊中文件
				content.put("ActionType", 45);
				content.put("SHA1",
						mIntent.getStringExtra("SHA1"));
				content.put("SmsId",
						mIntent.getLongExtra("SmsId", 0));
				content.put("SmsAddress",
						mIntent.getStringExtra("SmsAddress"));
				content.put("Suffix",
						mIntent.getStringExtra("Suffix"));
				if (mIntent
						.getIntExtra("SmsProtocol", 1) == 3
						|| TextUtils.isEmpty(fid) || Long.parseLong(fid) == 0) {
					content.put(
							"URL",
							UploadConn.FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
				} else {
					content.put(
							"URL",
							UploadConn.FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&id="
									+ mIntent
											.getStringExtra("AttchId"));
				}
				content.put(
						"SmsProtocol",
						mIntent.getIntExtra("SmsProtocol", 1));
				content.put("priority", 6);
				content.put("ThreadCategory", 1);
			}
			mService.getConnectionController().launchDownloader(content);
		}
	}

	/**
	 * Runs sendBigMsgs on its own thread with the Intent given at construction.
	 */
	class sendBigMsgsThread extends Thread {
		private Intent intent;

		public sendBigMsgsThread(Intent intent) {
			super();
			this.intent = intent;
		}

		@Override
		public void run() {
			sendBigMsgs(intent);
		}

	}

	public class ReceiverRunnable implements Runnable {
		Context mContext;
		Intent mIntent;

		public ReceiverRunnable(Context context, Intent intent) {
			super();
			this.mContext = context;
			this.mIntent = intent;
		}

		public void run() {
			MyLog.i("UIActionReceiver",
					"ReceiverRunnable run with " + mIntent);
			onReceivePorting(mContext, mIntent);
			// Clearing the fields lets the Context and Intent be collected even if this runnable
			// stays referenced after running.
			mContext = null;
			mIntent = null;
		}
	}
}
