/*
 * Configures the chat base for the grid chat and, unlike the group box, writes outgoing messages
 * itself into the periphery table. The chat number can change while the screen is open:
 * gridGetFinish switches it to the grid id stored in the PerfCoordinate preferences and clears the
 * cached items. Several public handlers answer broadcasts whose actions addKindActions registers.
 * Each one hides a dialog or shows a toast based on the reply's code, where 0 means success and a
 * missing code counts as failure.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.favs.MembersView;
import java.io.File;
import com.weibo.messenger.table.AbstractTable;

/**
 * Chat screen for the grid chat of the user's place. Every service broadcast sent here uses the
 * action "weiyouUserLogInAndOut" with ThreadCategory 4. Its preference keys end in "_grid", which
 * keeps them apart from keys without that suffix.
 */
@SuppressLint("ParserError")
public class MultiChatsGridBox extends ChatsBoxView implements SensorEventListener {

	private final static String TAG = "MultiChatsGridBox";
	private static final int GRID_EXIT_DIALOG = 21;

	private MultiChatsGridBox mContext;
	/**
	 * Holds the current grid chat id and its member count, which this class only reads.
	 */
	private SharedPreferences mCoordinate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "MultiChatsGridBox - onCreate()!");

		mContext = this;
		mCoordinate = getSharedPreferences("PerfCoordinate", MODE_PRIVATE);
		
		// The value 4 must stay in step with the category passed to UIUtil.getBackground and the
		// ThreadCategory sent when clearing records.
		mCategory = 4;
		mDraftSuffix = "_grid";
		mAttachmentDraftSuffix = "";
		mSmsTableName = "peripherysms";
		mSendTextActionType = 55;
		mRefreshReceiverNumber = 125;
		mOlderOnServer = true;
	 	
		// Sent before startChat and whatever its outcome; the answer is handled by
		// gridGetMembersFinish.
		Intent members = new Intent("weiyouUserLogInAndOut");
		members.putExtra("ActionType", 116);
		sendBroadcast(members);

		if (!startChat()) {
			return;
		}

		// Taken from the base rather than from a chats table, unlike the group box.
		mUnreadCount = getUnreadCount();
		showChat(R.layout.list_gridchats, "weiyouActionUnusedchatFinishGridMulti");
	}
	public void refreshSubject()
	{
		// The grid chat is named after the place, so the header keeps the name it was opened with.
		mHeaderTextView.setText(getChatName());
	}	
	public void setMemberCountTextView()
	{
		mMemberCountTextView.setVisibility(View.VISIBLE);
		mMemberCountTextView.setText(String.format(
				mContext.getString(R.string.member_count),
				mCoordinate.getInt("grid_chat_member_count", 0)));
	}

	// A grid message is stored like a group message, sent by me, in the periphery table.
	protected long insertSms(String number, String body, String subject, int protocol, String thumbnail) {
		ContentValues cv = new ContentValues();
		cv.put("address", number);
		cv.put("body", body);
		cv.put("subject", subject);
		cv.put("protocol", protocol);
		cv.put("thumbnail", thumbnail);
		// The row is stored as read, with status 0 and the current time. The sender is the
		// logged-in user's weibo id, or empty if none is stored.
		cv.put("type", 4);
		cv.put("read", 1);
		cv.put("status", 0);
		cv.put("source", 0);
		cv.put("date", System.currentTimeMillis());
		cv.put("sender", mRunnings.getString("UserWeiboId", ""));
		// Protocols 0 and 5 get no size and protocol 2 records 0; any other protocol stores the
		// length of the file named in body. For example, a protocol 1 message whose body names a
		// 2048-byte file stores 2048, and a missing file gives 0.
		if (protocol != 0 && protocol != 5) {
			cv.put("size", protocol == 2 ? 0 : new File(body).length());
		}
		return WeiyouService.mTabCollection.insertOneSmsForPeripheryChat(cv);
	}

	// My own avatar changed: my bubbles take the new one.
	public void showMemberImage(Intent intent) {
		// Avatar changes of other members are ignored here.
		if (mRunnings.getString("UserWeiboId", "").equals(intent.getStringExtra("UserWeiboId"))) {
			mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(mUserInfo.getString("UserAvatarPath", ""),
					mContext, mUserInfo.getInt("UserGender", 0));
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// Answer to entering the grid chat again (action 113): the chat of this place may be another.
	public void gridGetFinish(Intent intent) {
		// The loading dialog is removed whatever the answer is.
		removeDialog(LOADING_DIALOG);
		if (intent.getIntExtra("code", -1) != 0) {
			showToast(R.string.get_periphery_fails);
			return;
		}
		// A missing id reads as 0, which gives the string "0".
		String gridId = Long.toString(mCoordinate.getLong("grid_chat_id", 0L));
		if (!gridId.equals(getChatNumber())) {
			setChatNumber(gridId);
			// phoneno is rewritten with the "_grid" suffix so that it names the new chat.
			mPrefs.edit().putString("phoneno", getChatNumber() + "_grid").commit();
			// Cached items belong to the old chat, so they are dropped before the cursor is
			// refreshed.
			mItemMap.clear();
		}
		setMemberCountTextView();
		refreshCursor(true);
	}

	public void openMoreRecordsFaild(Intent intent) {
		showToast(R.string.cloud_syn_failure);
		// The ismore extra, false when absent, is passed on as the second argument.
		setMoreRecordRLProgressing(false, intent.getBooleanExtra("ismore", false));
	}

	// Answer to leaving the grid chat (action 115).
	public void locationClear(Intent intent) {
		removeDialog(GRID_EXIT_DIALOG);
		if (intent.getIntExtra("code", -1) == 0) {
			showToast(R.string.grid_exit_success);
			// The screen closes only on success; after a failure it stays open.
			finish();
		} else {
			showToast(R.string.grid_exit_failed);
		}
	}

	// Answer to fetching the members (action 116).
	public void gridGetMembersFinish(Intent intent) {
		if (intent.getIntExtra("code", -1) == 0) {
			setMemberCountTextView();
		} else {
			showToast(R.string.get_grid_members_failed);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 5 is the id onOptionsItemSelected looks for.
		menu.add(0, 5, 5, R.string.grid_exit);
		return true;
	}

	@Override
	protected AbstractTable getSmsTable() {
		return WeiyouService.mTabCollection.peripherySmsTable;
	}

	// A forwarded message names no grid chat.
	@Override
	protected void putChatIdExtra(Intent intent) {
	}

	@Override
	protected void openSelectBackground() {
		// Passes 99 as is rather than a stored background id.
		UIUtil.openSelectBackgroundView(mContext, getChatNumber(), 99);
	}

	@Override
	protected void openChatSettings() {
		Intent intent = new Intent(mContext, MembersView.class);
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	@Override
	protected void addKindActions(IntentFilter filter) {
		filter.addAction("weiyouActionGridGet");
		filter.addAction("weiyouActionCloundsFailure");
		filter.addAction("weiyouActionLocationCLear");
		filter.addAction("weiyouActionGetPeripheryMembersFinish");
		// Also listens for the group and poitopic finish actions.
		filter.addAction("weiyouActionUnusedchatFinishMulti");
		filter.addAction("weiyouActionUnusedchatFinishPoitopicMulti");
	}

	@Override
	protected boolean resendsForwarded() {
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == GRID_EXIT_DIALOG) {
			// Stored in the base's mProgressDialog field; any other dialog id falls through to the
			// base.
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getText(R.string.clear_location_and_exiting));
			return mProgressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 5) {
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 115);
			mContext.sendBroadcast(intent);
			// The exit dialog stays up until locationClear handles the answer.
			showDialog(GRID_EXIT_DIALOG);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// A grid dice message goes out as action 163.
	@Override
	protected void putDiceExtras(Intent intent, long lid, String smsBody) {
		intent.putExtra("ActionType", 163);
		intent.putExtra("par1", lid);
		// Carries the current chat number, which gridGetFinish may have changed since the screen
		// opened.
		intent.putExtra("par2", getChatNumber());
		intent.putExtra("par3", smsBody);
	}
}
