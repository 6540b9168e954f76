/*
 * Saves a banner pushed by the server and shows it once its background image is available. The
 * type, text, link, background URL and image hash are written to preferences first, each with its
 * own commit, so they are kept even when notification 2 is off and the method returns early. If
 * the background URL is non-blank and its image file is not yet present, a download (ActionType
 * 64, priority 6) is launched instead of showing the banner. Otherwise the local image path is
 * saved and weiyouActionShowBanner is broadcast.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;

public class SysBanner extends UpdateRunnable implements Runnable {

    private static final String TAG = "SysBanner";

    public SysBanner(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            int actiontype = mResult.getAsInteger("BannerType");
            String text = mResult.getAsString("BannerText");
            String url = mResult.getAsString("BannerUrl");
            String bgurl = mResult.getAsString("BannerBackground");
            byte[] sha1 = mResult.getAsByteArray("BannerSha1");
            // The string form of the hash names the cached image file and is used both for the
            // existence check and for the saved path.
            String strsha1 = StringUtil.changeToString(sha1);

            mService.mPrefs.edit().putInt("BannerType", actiontype).commit();
            mService.mPrefs.edit().putString("BannerText", text).commit();
            mService.mPrefs.edit().putString("BannerUrl", url).commit();
            mService.mPrefs.edit().putString("BannerBackground", bgurl).commit();
            mService.mPrefs.edit().putString("BannerSha1", strsha1).commit();

            if (!mService.getAllTables().weiAddOnsTable.isNotificationOn(2)) {
                MyLog.w(TAG, "Festival notification is closed!");
                return;
            }

            MyLog.d(TAG, "bgurl" + " " + bgurl + " " + "strsha1" + " " + strsha1);
            if (StringUtil.isNotBlank(bgurl) && !FileUtil.isPictureExist(strsha1)) {

                // background image not cached yet: download it first
                ContentValues res = new ContentValues();
                res.put("ActionType", 64);
                res.put("BannerSha1", strsha1);
                res.put("BannerBackground", bgurl);
                res.put("priority", 6);
                mService.getConnectionController().launchDownloader(res);

            } else {
                // This branch also runs when the background URL is blank, so a path is saved even
                // though no image was requested.
                mService.mPrefs.edit().putString("BannerBackPath", FileUtil.getImagePath(strsha1))
                        .commit();
                mService.sendBroadcast(new Intent("weiyouActionShowBanner"));
            }
        }

        catch (Throwable t) {
            MyLog.e(TAG, "run", t);

        }

    }

}
