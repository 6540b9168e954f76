/*
 * Handles the server reply to a user profile upload. On code 0 it copies each profile field
 * present in the result values into the user-info preferences and replaces this user's rows in the
 * uploaded-pictures table with the returned "albums" list. It also stores a non-empty "avatar"
 * value and broadcasts "weiyouActionUploadUserinfoStatus" with UploadStatus true. A non-zero code
 * or any exception sends the same action with UploadStatus false; only the non-zero case adds
 * "RespCode". Each field is committed on its own, so an exception partway through leaves the
 * earlier fields saved.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.SecondarySettingView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserinfoUpload extends UpdateRunnable implements Runnable
{
    private static final String TAG = "UserinfoUpload";

    protected UserinfoUpload(int type, ContentValues result, Context service)
    {
        super(service, result);
    }

    /**
     * Set only from "UserGender" in run(); as a field, it keeps its value between runs of the same
     * instance.
     */
    private int gender;

    @Override
    public void run()
    {
        try
        {

            String jsonBack = mResult.getAsString("JsonStringResult");

            JSONObject json = new JSONObject(jsonBack);

            int code = StringUtil.getJsonInt(json, "code");

            if (code == 0)
            {

                // String fields use null to mean "not part of this upload"; each field that is
                // present is committed separately.
                if (mResult.getAsString("UserNick") != null)
                {
                    mService.mUserInfo.edit().putString("UserNick", mResult.getAsString("UserNick")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserNick", "test"));
                }
                // Integer fields use -1 to mean unchanged. A province other than -1 also stores
                // City and the address text held in SecondarySettingView.addressTemp, so all three
                // change together.
                if (mResult.getAsInteger("Province") != -1)
                {
                    mService.mUserInfo.edit().putInt("Province", mResult.getAsInteger("Province")).commit();
                    MyLog.d(TAG, "provincecode " + mService.mUserInfo.getInt("Province", 0));
                    mService.mUserInfo.edit().putInt("City", mResult.getAsInteger("City")).commit();
                    MyLog.d(TAG, "citycode " + mService.mUserInfo.getInt("City", 0));
                    mService.mUserInfo.edit().putString("UserCity", SecondarySettingView.addressTemp).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserCity", ""));
                }
                if (mResult.getAsString("UserGender") != null)
                {
                    // Maps "f" to 1 and every other non-null value to 2; for example, both "m" and
                    // "" become 2.
                    if (mResult.getAsString("UserGender").equals("f"))
                    {
                        gender = 1;
                    }
                    else
                    {
                        gender = 2;
                    }
                    mService.mUserInfo.edit().putInt("UserGender", gender).commit();
                    MyLog.d(TAG, " " + mService.mUserInfo.getInt("UserGender", 0));
                }
                if (mResult.getAsString("UserNote") != null)
                {
                    mService.mUserInfo.edit().putString("UserNote", mResult.getAsString("UserNote")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserNote", "test"));
                }
                if (mResult.getAsString("UserBirthday") != null)
                {
                    mService.mUserInfo.edit().putString("UserBirthday", mResult.getAsString("UserBirthday")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserBirthday", "test"));
                }
                if (mResult.getAsString("UserInterest") != null)
                {
                    mService.mUserInfo.edit().putString("UserInterest", mResult.getAsString("UserInterest")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserInterest", "test"));
                }
                if (mResult.getAsString("UserOccupation") != null)
                {
                    mService.mUserInfo.edit().putString("UserOccupation", mResult.getAsString("UserOccupation")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserOccupation", "test"));
                }
                if (mResult.getAsString("UserCompany") != null)
                {
                    mService.mUserInfo.edit().putString("UserCompany", mResult.getAsString("UserCompany")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserCompany", "test"));
                }
                if (mResult.getAsString("UserSchool") != null)
                {
                    mService.mUserInfo.edit().putString("UserSchool", mResult.getAsString("UserSchool")).commit();
                    MyLog.d(TAG, mService.mUserInfo.getString("UserSchool", "test"));
                }
                // Follows the same -1 rule as Province.
                if (mResult.getAsInteger("UserIndustry") != -1)
                {
                    mService.mUserInfo.edit().putInt("UserIndustry", mResult.getAsInteger("UserIndustry")).commit();
                    MyLog.d(TAG, "industry" + mService.mUserInfo.getInt("UserIndustry", mResult.getAsInteger("UserIndustry")));
                }

                JSONArray avatarArray = StringUtil.getJsonArray(json, "albums");
                // This user's existing album rows are removed before the inserts, so afterwards
                // the table holds exactly the returned list; an empty list leaves no rows.
                mService.getAllTables().picturesUserUploadTable.delete("buddyid=?", new String[] {XmsConn.getWeiboId(mService)});
                if (avatarArray.length() > 0)
                {                  
                    // One ContentValues is reused and cleared for each entry, so no column from
                    // the previous album carries over.
                    ContentValues cv = new ContentValues();                  
                    for (int i = 0; i < avatarArray.length(); i++)
                    {                       
                        JSONObject avatarJson = avatarArray.getJSONObject(i);
                        // getString throws for an entry without "thumb_url" or "url". That jumps
                        // to the failure broadcast, while the rows inserted before it stay in
                        // place.
                        String thumb = avatarJson.getString("thumb_url");
                        String url = avatarJson.getString("url");                  
                        cv.clear();                      
                        cv.put("buddyid", XmsConn.getWeiboId(mService));
                        cv.put("avatarurl", url);
                        cv.put("thumb_url", thumb);
                        mService.getAllTables().picturesUserUploadTable.insert(cv);
                    }
                }

                String avatar = StringUtil.getJsonString(json, "avatar");
                // An empty or missing avatar leaves the stored avatar id unchanged.
                if (!TextUtils.isEmpty(avatar)) {
                    mService.mUserInfo.edit().putString("UserAvatarId", avatar).commit();
                }
                Intent myIntent = new Intent("weiyouActionUploadUserinfoStatus");
                myIntent.putExtra("UploadStatus", true);
                mService.sendBroadcast(myIntent);
            }
            //update error
            else
            {
                MyLog.e(TAG, "privateError1 code" + code);

                Intent myIntent = new Intent("weiyouActionUploadUserinfoStatus");
                myIntent.putExtra("UploadStatus", false);
                myIntent.putExtra("RespCode", StringUtil.getJsonInt(json, "code"));

                mService.sendBroadcast(myIntent);
                return;
            }
        }
        catch (Exception e)
        {
            // Any exception, including a malformed reply, reports failure without a RespCode.
            MyLog.e(TAG, "privateError2", e);

            Intent myIntent = new Intent("weiyouActionUploadUserinfoStatus");
            myIntent.putExtra("UploadStatus", false);
            mService.sendBroadcast(myIntent);

            return;
        }

    }
}
