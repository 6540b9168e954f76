/*
 * Refreshes a stored favorite's nick and avatar from mResult. It looks up the stored name and
 * avatar URL by weiboid; when no row matches, nothing happens. A changed nick is written to both
 * the nick and name columns and broadcast with the weiboid. A changed avatar URL starts a download
 * at priority 6.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;

public class FavAvatarRefresh extends UpdateRunnable implements Runnable
{
	private static final String TAG = "FavAvatarRefresh";

    public FavAvatarRefresh(int cmd, ContentValues res, Context ct)
    {
        super(ct, res);
    }

    @Override
    public void run() 
    {
        try
        {
        	String weiboid = mResult.getAsString("FavoritesNumber");
        	String avatarurl = mResult.getAsString("UserAvatarId");
            String nick = mResult.getAsString("UserNick");
            MyLog.d(TAG, "Favorites Avatar Refresh weiboid " + weiboid + " avatarurl " + avatarurl);
 
            // Columns are read by position, so index 0 is name and 1 is avatarurl, matching this
            // projection order.
            Cursor cur = mService.getAllTables().weiFavsTable.query
                (new String[] {"name", "avatarurl"},
                 "weiboid=?", new String[] {weiboid}, null);
            
            if (cur.moveToFirst())
            {
                String oldname = cur.getString(0);
                String oldavatarurl = cur.getString(1);

                // Comparing against the stored name avoids a database write and a broadcast when
                // the nick is unchanged.
                if (! oldname.equals(nick))
                {
	                ContentValues cv = new ContentValues();
	                cv.put("nick", nick);
                    cv.put("name", nick);
	                int updateCount = mService.getAllTables().weiFavsTable.update(cv, 
	                    "weiboid=?", new String[] {weiboid});
	                MyLog.d(TAG, "Fav Nick Refresh " + nick + " updateCount " + updateCount);
                    
                    Intent intent = new Intent("weiyouActionFavNickUpdate");
                    intent.putExtra("UserWeiboId", weiboid);
                    mService.sendBroadcast(intent);
                }

                if (! oldavatarurl.equals(avatarurl))
                {
	                MyLog.d(TAG, "Fav Avatar Refresh url " + avatarurl);
	                ContentValues res = new ContentValues();
	                // 38: own avatar, 33: favorite's avatar
	                res.put("ActionType", 
                        Integer.valueOf(weiboid.equals(XmsConn.getWeiboId(mService)) ? 38 : 33));
	                res.put("UserWeiboId", weiboid);
	                res.put("UserAvatarId", avatarurl);
	                res.put("priority", Integer.valueOf(6));
	                mService.getConnectionController().launchAvatarDownloader(res);
                }
            }
            
            cur.close();
        }
        catch (Throwable t)
        {
            ErrLog.getInstance().e(TAG, "run", t);
        }
    }
}
