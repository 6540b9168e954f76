/*
 * Handles a notice that a member left the group chat. handleGridMemberExit is static, so it also
 * runs without the runnable. It upserts the leaver's profile, deletes the membership row, stores a
 * system message, lowers the stored member count, refreshes the UI through broadcasts and may
 * queue an avatar download. When the notice carries a chat id other than "grid_chat_id", local
 * chat data is reset to the new id and queryGridMembers asks the server for that chat's members.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class GridMemberExit extends UpdateRunnable implements Runnable{
	static final private String TAG = "GroupMemberExit";
	
	public GridMemberExit(int mActionType, ContentValues result, Context ct){
		super(ct, result);
	}
	
	public void run(){
		try {
		    handleGridMemberExit(mResult, mService);
		} catch (Throwable t) {
		    MyLog.e(TAG, "run", t);
		}
	}
	
	public static void handleGridMemberExit(ContentValues mResult, WeiyouService mService) {
        long mucid = mResult.getAsLong("MucId");
        String value = mResult.getAsString("UserWeiboId");
        long globalId = mResult.getAsLong("GlobalId");
        long ts = mResult.getAsLong("TimeStamp");
        String name = mResult.getAsString("UserNick");
        String avatar = mResult.getAsString("UserAvatarId");
        // All handling below runs only when checkGlobalidSms returns false for this GlobalId.
        if (!mService.getAllTables().peripherySmsTable.checkGlobalidSms(globalId)) {
            // old_muc_id is read before the preference is overwritten, so isMultiChatExist below
            // still compares against the id stored before this notice.
            long old_muc_id = mService.mCoordinate.getLong("grid_chat_id", 0);
            if (mucid != old_muc_id) {
                mService.getAllTables().resetPeripheryInfo();
                mService.mCoordinate.edit().putLong("grid_chat_id", mucid).commit();
            }
            boolean needupdate = false;
            String oldavatarurl = "";
            String oldavatarfile = "";
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("nick", name);
            cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(name) + name);
            cv.put("avatarurl", avatar);
            Cursor cursor = mService.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[] {value}, null);
            if (cursor.moveToFirst()) {
                oldavatarurl = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("avatarurl")));
                oldavatarfile = StringUtil.parseNull(cursor.getString(cursor.getColumnIndex("avatarlocalfile")));
                mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { value });
            } else {
                // Users not yet stored are inserted with friend 3 and verifiedtype -1.
                cv.put("weiboid", value);
                cv.put("friend", 3);
                cv.put("verifiedtype", -1);
                mService.getAllTables().weiFavsTable.insert(cv);
            }
            cursor.close();
            int deleteCount = mService.getAllTables().gridMembersRelationTable
                    .delete("buddyid=?", new String[] { value });
            // The message names the user by nick, falling back to the weibo id when the nick is
            // empty or null.
            String msg = String.format(mService.getString(R.string.someone_group_exit), TextUtils.isEmpty(name) ? value : name);
            boolean isChatsBoxAliveAndRight = UIUtil.isGridChatsBoxActiveAndRight(mService, Long.toString(mucid));
            boolean isMultiChatExist = mucid == old_muc_id;
            // read is 1 when the chat screen for this id is active, otherwise 0; a new chat id
            // overrides it with 3.
            int read = isChatsBoxAliveAndRight ? 1 : 0;
            cv.clear();
            if (!isMultiChatExist) {
                read = 3;
                needupdate = true;
            } else {
                mService.mCoordinate.edit().putInt("grid_visible", 0).commit();
            }
            mService.getAllTables().insertGridMultiChatSystemMsg(mucid, msg, ts, read, globalId);
            // Decrements the stored count, which defaults to 0 when none is saved.
            mService.mCoordinate.edit().putInt("grid_chat_member_count", mService.mCoordinate.getInt("grid_chat_member_count", 0) - 1).commit();
            MyLog.d(TAG, msg + " deleteCount " + deleteCount);
            // For the current chat, an active chat screen gets a refresh. Otherwise the thread
            // list, tab status and a message preview with category 4 are broadcast.
            if (isMultiChatExist) {
                if (isChatsBoxAliveAndRight) {
                    Intent it = new Intent("weiyouChatsBoxRefresh");
                    it.putExtra("weiyouParActionCategory", 8);
                    mService.sendBroadcast(it);
                } else {
                    mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                    mService.getRefresher().sendStatus2TabView(23);
                    String MULTI_CHAT_NAME = mService.getString(R.string.grid_chat);
                    Intent intentForMsgPreview = new Intent(
                            "weiyouActionMsgPriview");
                    intentForMsgPreview.putExtra("name", MULTI_CHAT_NAME);
                    intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
                    intentForMsgPreview.putExtra("category", 4);
                    intentForMsgPreview.putExtra("remark", "");
                    intentForMsgPreview.putExtra("body", msg);
                    mService.sendBroadcast(intentForMsgPreview);
                }
            }
            // This uses the same avatar test as GridGet, with the old URL and file read before the
            // profile update.
            if (avatar.length() > 0 && (oldavatarfile.length() == 0 || !oldavatarurl.equals(avatar))) {
                ContentValues res = new ContentValues();
                res.put("ActionType", 33);
                res.put("UserWeiboId", value);
                res.put("UserAvatarId", avatar);
                res.put("priority", 6);
                mService.getConnectionController().launchAvatarDownloader(res);
            }
            // needupdate is set only when the notice carried a new chat id.
            if (needupdate) {
                queryGridMembers(mucid, mService);
            }
        }
	}
	
	/**
	 * Queues an upload request for the members of chat number, with SinceId and MaxId 0, Count 32,
	 * ActionType 183 and the current session id.
	 */
	private static void queryGridMembers(long number, WeiyouService mService) {
	    ContentValues res = new ContentValues();
	    res.put("GroupId", number);
	    res.put("SinceId", (long)0);
	    res.put("MaxId", (long)0); 
	    res.put("Count", 32);
	    res.put("ActionType", 183);
	    res.put("priority", 6);
	    res.put("SessionID", XmsConn.getSessionId(mService));
	    mService.getConnectionController().launchUploader(res);
    }
}
