/*
 * Handles the response to a favourite-user search. It takes the matching request from the queue,
 * stores the returned profile in weiFavsTable keyed by the request's weibo id, and broadcasts the
 * result to the UI. When the avatar url is new or no local avatar file is recorded, it asks the
 * connection controller to fetch the avatar. A forced-offline error for the current session stops
 * long-poll work and sends a force-exit broadcast. The search-result broadcast always carries
 * RespCode, plus the profile extras on success.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

public class SearchFavProcessor extends ResponseProcesser {
    private static final String TAG = "SearchFavProcessor";

    public SearchFavProcessor(Context context) {
        this.mService = (WeiyouService) context;
    }

    @Override
    public void process(ContentValues resp_map) {
        // The head request is polled before RespCode is read, so it is removed even when the
        // response is an error.
        ContentValues req_map = mService.pollFromPriorityQueue();
        int result_code = resp_map.getAsInteger("RespCode");
        String weiboid = req_map.getAsString("UserWeiboId");

        Intent broadcast = new Intent(
                "weiyouActionSearchResultsShow");
        broadcast.putExtra("RespCode", result_code);

        if (result_code == 0) {
            long accountid = resp_map.getAsLong("FavoritesId");
            String nick = resp_map.getAsString("UserNick");
            String sign = resp_map.getAsString("UserSignature");
            int gender = resp_map.getAsInteger("UserGender");
            String city = resp_map.getAsString("UserCity");
            String Note = resp_map.getAsString("UserNote");
            String avatarurl = resp_map.getAsString("UserAvatarId");

            ContentValues update_values = new ContentValues();
            update_values.put("accountid", accountid);
            update_values.put("gender", gender);
            update_values.put("address", city);
            update_values.put("intro", Note);
            update_values.put("nick", nick);
            update_values.put("avatarurl", avatarurl);

            long temp_long;
            Cursor cursor = mService
                    .getAllTables()
                    .weiFavsTable
                    .query(new String[] { "avatarurl" }, "weiboid=?",
                            new String[] { weiboid }, null);
            int existingCount = cursor.getCount();
            // The old avatar url is read before the upsert, because the update below overwrites
            // it; it is later compared with the new url to decide on a download.
            String oldavatarurl = cursor.moveToFirst() ? StringUtil
                    .parseNull(cursor.getString(0)) : "";
            cursor.close();
            // An existing row with this weiboid is updated; otherwise a row is inserted with
            // weiboid and friend set to 2.
            if (existingCount > 0) {
                temp_long = mService.getAllTables().weiFavsTable.update(
                        update_values, "weiboid=?", new String[] { weiboid });
            } else {
                update_values.put("weiboid", weiboid);
                update_values.put("friend", 2);
                temp_long = mService.getAllTables().weiFavsTable
                        .insert(update_values);
            }
            MyLog.d(TAG, "Nick " + nick + " Note " + Note
                    + " update resCountOrInsertId " + temp_long + " weiboid "
                    + weiboid);

            broadcast.putExtra("FavoritesId", accountid);
            broadcast.putExtra("UserNick", nick);
            broadcast.putExtra("UserSignature", sign);
            broadcast.putExtra("UserGender", gender);
            broadcast.putExtra("UserCity", city);
            broadcast.putExtra("UserNote", Note);
            broadcast.putExtra("UserAvatarId", avatarurl);
            broadcast.putExtra("UserWeiboId", weiboid);

            String oldavatarfile = "";
            // Runs after the upsert, which leaves avatarlocalfile as it was.
            cursor = mService
                    .getAllTables()
                    .weiFavsTable
                    .query(new String[] { "avatarlocalfile" },
                            "accountid=?",
                            new String[] { Long.toString(accountid) }, null);
            // The local file is looked up by accountid rather than weiboid, and its raw value,
            // possibly null, is what goes into UserAvatarPath.
            if (cursor.moveToFirst()) {
                oldavatarfile = StringUtil.parseNull(cursor.getString(0));
                broadcast.putExtra("UserAvatarPath", cursor.getString(0));
            }
            cursor.close();

            // A download is requested when the new url is non-empty and either no local file is
            // recorded or the url differs from the stored one. For example, a stored url equal to
            // the new one, with a file present, skips the download.
            if (avatarurl.length() > 0
                    && (oldavatarfile.length() == 0 || !oldavatarurl
                            .equals(avatarurl))) {
                ContentValues res = new ContentValues();
                // The fetch request carries action type 33 and priority 6 and is passed to
                // launchUploader.
                res.put("ActionType", 33);
                res.put("UserWeiboId", weiboid);
                res.put("UserAvatarId", avatarurl);
                res.put("priority", 6);
                mService.getConnectionController().launchUploader(res);
            }
        } else {
            // Same forced-offline check as in GridMucProcessor, but here the search-result
            // broadcast with the error RespCode is still sent afterwards.
            if (result_code == 99
                    && resp_map.getAsInteger("error") != null
                    && resp_map.getAsInteger("error") == 4354
                    && resp_map.getAsString("SessionID").equals(
                            XmsConn.getSessionId(mService))) {
                mService.getLongPoll().mobileCancelTasks();
                mService.getLongPoll().cancelReloginTimer();
                Intent forceExit = new Intent(
                        "weiyouActionForceExit");
                forceExit.putExtra("CmdNum", 4354);
                mService.sendBroadcast(forceExit);
                MyLog.d(TAG, "Client is forced offline!");
            }
            MyLog.d(TAG, "find no favs");
        }
        mService.sendBroadcast(broadcast);
    }
}
